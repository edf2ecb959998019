/*
 * Gives typed access to the views of the item_download layout, whose root is an ArtRow holding
 * eight required children: two MaterialButtons, three TextViews, an ArtIcon, an ArtBar and a
 * FrameLayout. inflate builds the layout, optionally attaches it to a parent, and hands the root
 * to bind. bind resolves the ids in the order action, icon, more, name, percent, progress,
 * progress_box, status and stops at the first that is missing, so a returned binding never holds a
 * null field.
 */
package app.mdm.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.mdm.mobile.R;
import app.mdm.mobile.ui.ArtBar;
import app.mdm.mobile.ui.ArtIcon;
import app.mdm.mobile.ui.ArtRow;

import com.google.android.material.button.MaterialButton;

public final class ItemDownloadBinding implements ViewBinding {
  /**
   * Typed ArtRow because bind casts the root to that class; a layout rooted in any other class
   * fails there.
   */
  @NonNull
  private final ArtRow rootView;

  @NonNull
  public final MaterialButton action;

  @NonNull
  public final ArtIcon icon;

  @NonNull
  public final MaterialButton more;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView percent;

  /**
   * Must be an ArtBar or subclass; a plain view under the progress id makes the cast in bind
   * throw.
   */
  @NonNull
  public final ArtBar progress;

  @NonNull
  public final FrameLayout progressBox;

  @NonNull
  public final TextView status;

  /**
   * Private, reachable only through bind.
   */
  private ItemDownloadBinding(@NonNull ArtRow rootView, @NonNull MaterialButton action,
      @NonNull ArtIcon icon, @NonNull MaterialButton more, @NonNull TextView name,
      @NonNull TextView percent, @NonNull ArtBar progress, @NonNull FrameLayout progressBox,
      @NonNull TextView status) {
    this.rootView = rootView;
    this.action = action;
    this.icon = icon;
    this.more = more;
    this.name = name;
    this.percent = percent;
    this.progress = progress;
    this.progressBox = progressBox;
    this.status = status;
  }

  @Override
  @NonNull
  public ArtRow getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDownloadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDownloadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so bind receives this layout's root; a given parent only supplies layout
    // params.
    View root = inflater.inflate(R.layout.item_download, parent, false);
    // A true flag with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDownloadBinding bind(@NonNull View rootView) {
    // Required child views are looked up in order; the first missing one breaks out to the error.
    int id;
    missingId: {
      // id tracks the current lookup; if percent were missing, action, icon, more and name would
      // be found first and id would end as R.id.percent.
      id = R.id.action;
      MaterialButton action = ViewBindings.findChildViewById(rootView, id);
      if (action == null) {
        break missingId;
      }

      id = R.id.icon;
      ArtIcon icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.more;
      MaterialButton more = ViewBindings.findChildViewById(rootView, id);
      if (more == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.percent;
      TextView percent = ViewBindings.findChildViewById(rootView, id);
      if (percent == null) {
        break missingId;
      }

      id = R.id.progress;
      ArtBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.progress_box;
      FrameLayout progressBox = ViewBindings.findChildViewById(rootView, id);
      if (progressBox == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      // Runs only after all eight lookups returned views.
      return new ItemDownloadBinding((ArtRow) rootView, action, icon, more, name, percent, progress,
          progressBox, status);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
