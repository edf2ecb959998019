/*
 * Wraps one inflated item_player_video card and keeps typed, non-null references to its ten child
 * views, so callers use fields instead of repeated lookups. Control runs from inflate, which
 * builds the view tree and may attach it, into bind. bind finds each child by id and returns a
 * full binding, or throws naming the first id it could not find. The constructor is private, so
 * every instance comes from bind and holds no nulls.
 */
package app.mdm.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.mdm.mobile.R;

import com.google.android.material.card.MaterialCardView;

public final class ItemPlayerVideoBinding implements ViewBinding {
  /**
   * The card that bind received. getRoot returns this same object, so whatever places the card in
   * a container uses this view.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView videoBadgeFormat;

  @NonNull
  public final TextView videoBadgeSrt;

  @NonNull
  public final TextView videoDuration;

  @NonNull
  public final TextView videoMeta;

  @NonNull
  public final ImageView videoMore;

  @NonNull
  public final ProgressBar videoProgress;

  @NonNull
  public final TextView videoStatus;

  @NonNull
  public final ImageView videoThumbIcon;

  @NonNull
  public final ImageView videoThumbPlaceholder;

  @NonNull
  public final TextView videoTitle;

  /**
   * Private so that only bind can create an instance after every lookup has succeeded. It stores
   * the references as given.
   */
  private ItemPlayerVideoBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView videoBadgeFormat, @NonNull TextView videoBadgeSrt,
      @NonNull TextView videoDuration, @NonNull TextView videoMeta, @NonNull ImageView videoMore,
      @NonNull ProgressBar videoProgress, @NonNull TextView videoStatus,
      @NonNull ImageView videoThumbIcon, @NonNull ImageView videoThumbPlaceholder,
      @NonNull TextView videoTitle) {
    this.rootView = rootView;
    this.videoBadgeFormat = videoBadgeFormat;
    this.videoBadgeSrt = videoBadgeSrt;
    this.videoDuration = videoDuration;
    this.videoMeta = videoMeta;
    this.videoMore = videoMore;
    this.videoProgress = videoProgress;
    this.videoStatus = videoStatus;
    this.videoThumbIcon = videoThumbIcon;
    this.videoThumbPlaceholder = videoThumbPlaceholder;
    this.videoTitle = videoTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPlayerVideoBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout parameters from the layout file are not
    // resolved against any container. A card meant for a list should use the three-argument form.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPlayerVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching, so the parent only supplies layout
    // parameters and the add happens explicitly below. With attachToParent true and a null parent,
    // addView throws NullPointerException.
    View root = inflater.inflate(R.layout.item_player_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPlayerVideoBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    // The labeled block gives failures a single exit: any break skips the return and falls to the
    // throw, with id still set to the failed lookup. Lookups run in alphabetical order of id name,
    // so if both video_meta and video_title are missing, only video_meta is reported.
    missingId: {
      id = R.id.video_badge_format;
      TextView videoBadgeFormat = ViewBindings.findChildViewById(rootView, id);
      if (videoBadgeFormat == null) {
        break missingId;
      }

      id = R.id.video_badge_srt;
      TextView videoBadgeSrt = ViewBindings.findChildViewById(rootView, id);
      if (videoBadgeSrt == null) {
        break missingId;
      }

      id = R.id.video_duration;
      TextView videoDuration = ViewBindings.findChildViewById(rootView, id);
      if (videoDuration == null) {
        break missingId;
      }

      id = R.id.video_meta;
      TextView videoMeta = ViewBindings.findChildViewById(rootView, id);
      if (videoMeta == null) {
        break missingId;
      }

      id = R.id.video_more;
      ImageView videoMore = ViewBindings.findChildViewById(rootView, id);
      if (videoMore == null) {
        break missingId;
      }

      id = R.id.video_progress;
      ProgressBar videoProgress = ViewBindings.findChildViewById(rootView, id);
      if (videoProgress == null) {
        break missingId;
      }

      id = R.id.video_status;
      TextView videoStatus = ViewBindings.findChildViewById(rootView, id);
      if (videoStatus == null) {
        break missingId;
      }

      id = R.id.video_thumb_icon;
      ImageView videoThumbIcon = ViewBindings.findChildViewById(rootView, id);
      if (videoThumbIcon == null) {
        break missingId;
      }

      id = R.id.video_thumb_placeholder;
      ImageView videoThumbPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (videoThumbPlaceholder == null) {
        break missingId;
      }

      id = R.id.video_title;
      TextView videoTitle = ViewBindings.findChildViewById(rootView, id);
      if (videoTitle == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeed. The cast needs the root to be a
      // MaterialCardView and throws ClassCastException otherwise.
      return new ItemPlayerVideoBinding((MaterialCardView) rootView, videoBadgeFormat,
          videoBadgeSrt, videoDuration, videoMeta, videoMore, videoProgress, videoStatus,
          videoThumbIcon, videoThumbPlaceholder, videoTitle);
    }
    // Turns the numeric id into its resource name, so the message names the layout's id instead of
    // a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
