/*
 * Gives typed access to the views of the item_folder_card layout, a MaterialCardView root with two
 * ImageViews (folderIcon, folderThumb) and two TextViews (folderTitle, folderMeta). inflate builds
 * the layout and passes its root to bind, which looks up folder_icon, folder_meta, folder_thumb
 * and folder_title in that order and throws at the first one absent.
 */
package app.mdm.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.mdm.mobile.R;

import com.google.android.material.card.MaterialCardView;

public final class ItemFolderCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView folderIcon;

  @NonNull
  public final TextView folderMeta;

  @NonNull
  public final ImageView folderThumb;

  @NonNull
  public final TextView folderTitle;

  /**
   * Private; only bind constructs, and only with all four children found.
   */
  private ItemFolderCardBinding(@NonNull MaterialCardView rootView, @NonNull ImageView folderIcon,
      @NonNull TextView folderMeta, @NonNull ImageView folderThumb, @NonNull TextView folderTitle) {
    this.rootView = rootView;
    this.folderIcon = folderIcon;
    this.folderMeta = folderMeta;
    this.folderThumb = folderThumb;
    this.folderTitle = folderTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFolderCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFolderCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is passed for layout params but attachment stays off, so the returned view is the
    // card itself.
    View root = inflater.inflate(R.layout.item_folder_card, parent, false);
    // Requires a non-null parent when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFolderCardBinding bind(@NonNull View rootView) {
    // Required child views are looked up in order; the first missing one breaks out to the error.
    int id;
    missingId: {
      id = R.id.folder_icon;
      // A view of another class under folder_icon throws ClassCastException on this assignment
      // instead of the missing-view error.
      ImageView folderIcon = ViewBindings.findChildViewById(rootView, id);
      if (folderIcon == null) {
        break missingId;
      }

      id = R.id.folder_meta;
      TextView folderMeta = ViewBindings.findChildViewById(rootView, id);
      if (folderMeta == null) {
        break missingId;
      }

      id = R.id.folder_thumb;
      ImageView folderThumb = ViewBindings.findChildViewById(rootView, id);
      if (folderThumb == null) {
        break missingId;
      }

      id = R.id.folder_title;
      TextView folderTitle = ViewBindings.findChildViewById(rootView, id);
      if (folderTitle == null) {
        break missingId;
      }

      // The root must be a MaterialCardView or subclass for this cast to succeed.
      return new ItemFolderCardBinding((MaterialCardView) rootView, folderIcon, folderMeta,
          folderThumb, folderTitle);
    }
    // For a missing folder_thumb, id holds R.id.folder_thumb here because folder_icon and
    // folder_meta were already found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
