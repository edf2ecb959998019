/*
 * Wraps one inflated item_player_video_grid card with typed references to nine child views. These
 * are the same fields as ItemPlayerVideoBinding except videoStatus, which this layout does not
 * have to provide. inflate creates the tree, optionally adds it to a parent, and hands it to bind.
 * bind resolves each child by id in turn and returns a binding only when all are present.
 * Otherwise it throws with the resource name of the first missing id.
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

public final class ItemPlayerVideoGridBinding implements ViewBinding {
  /**
   * The card root, returned as is by getRoot.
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
  public final ImageView videoThumbIcon;

  @NonNull
  public final ImageView videoThumbPlaceholder;

  @NonNull
  public final TextView videoTitle;

  /**
   * Private, so instances exist only after bind has found every view, and none of the fields can
   * be null.
   */
  private ItemPlayerVideoGridBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView videoBadgeFormat, @NonNull TextView videoBadgeSrt,
      @NonNull TextView videoDuration, @NonNull TextView videoMeta, @NonNull ImageView videoMore,
      @NonNull ProgressBar videoProgress, @NonNull ImageView videoThumbIcon,
      @NonNull ImageView videoThumbPlaceholder, @NonNull TextView videoTitle) {
    this.rootView = rootView;
    this.videoBadgeFormat = videoBadgeFormat;
    this.videoBadgeSrt = videoBadgeSrt;
    this.videoDuration = videoDuration;
    this.videoMeta = videoMeta;
    this.videoMore = videoMore;
    this.videoProgress = videoProgress;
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
  public static ItemPlayerVideoGridBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's layout parameters from the layout file are ignored. Passing the
    // eventual container to the three-argument overload keeps them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPlayerVideoGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used here only to build layout parameters. The explicit addView below attaches
    // the card, and it throws NullPointerException if attachToParent is true while parent is null.
    View root = inflater.inflate(R.layout.item_player_video_grid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPlayerVideoGridBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    // Any break leaves this block early, skipping the return, and reaches the throw with id set to
    // the lookup that failed. The nine lookups run alphabetically by id name, from
    // video_badge_format to video_title, so only the first missing one in that order is reported.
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

      // Only reached when every lookup found its view. The root must be a MaterialCardView or this
      // cast throws ClassCastException.
      return new ItemPlayerVideoGridBinding((MaterialCardView) rootView, videoBadgeFormat,
          videoBadgeSrt, videoDuration, videoMeta, videoMore, videoProgress, videoThumbIcon,
          videoThumbPlaceholder, videoTitle);
    }
    // Looks up the resource name of the failed id so the exception text is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
