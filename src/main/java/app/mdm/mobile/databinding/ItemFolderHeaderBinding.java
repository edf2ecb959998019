/*
 * Gives typed access to the two TextViews of the item_folder_header layout, folderCount and
 * folderName, under a LinearLayout root. bind looks up folder_count before folder_name and either
 * returns a binding with both set or throws naming the missing id.
 */
package app.mdm.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.mdm.mobile.R;

public final class ItemFolderHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView folderCount;

  @NonNull
  public final TextView folderName;

  /**
   * Private; bind is the only way to obtain an instance.
   */
  private ItemFolderHeaderBinding(@NonNull LinearLayout rootView, @NonNull TextView folderCount,
      @NonNull TextView folderName) {
    this.rootView = rootView;
    this.folderCount = folderCount;
    this.folderName = folderName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFolderHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFolderHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Left unattached so bind gets this layout's root; the parent, if any, only supplies layout
    // params.
    View root = inflater.inflate(R.layout.item_folder_header, parent, false);
    // Needs a non-null parent when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFolderHeaderBinding bind(@NonNull View rootView) {
    // Required child views are looked up in order; the first missing one breaks out to the error.
    int id;
    missingId: {
      id = R.id.folder_count;
      TextView folderCount = ViewBindings.findChildViewById(rootView, id);
      if (folderCount == null) {
        break missingId;
      }

      id = R.id.folder_name;
      TextView folderName = ViewBindings.findChildViewById(rootView, id);
      if (folderName == null) {
        break missingId;
      }

      // Casting requires the root to be a LinearLayout; otherwise ClassCastException.
      return new ItemFolderHeaderBinding((LinearLayout) rootView, folderCount, folderName);
    }
    // If both views are absent, only folder_count appears in the message, since the block exits at
    // the first gap.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
