/*
 * Gives typed access to the views of the layout sheet_download_complete. Both inflate overloads
 * build the view tree and then call bind, which can also be used on a tree that already exists.
 * bind finds nine child views by ID and passes them, with the root, to the private constructor. A
 * returned instance therefore has every field set, while a tree that lacks one of the IDs makes
 * bind throw instead.
 */
package app.mdm.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.mdm.mobile.R;

import com.google.android.material.button.MaterialButton;

public final class SheetDownloadCompleteBinding implements ViewBinding {
  /**
   * The root of the bound tree, returned by getRoot; all the child fields are looked up beneath
   * it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout adContainerComplete;

  @NonNull
  public final LinearLayout adPlaceholderComplete;

  @NonNull
  public final MaterialButton btnClose;

  @NonNull
  public final MaterialButton btnOpenFile;

  @NonNull
  public final MaterialButton btnPlayMdm;

  @NonNull
  public final MaterialButton btnShareFile;

  @NonNull
  public final TextView fileName;

  @NonNull
  public final TextView fileSize;

  @NonNull
  public final ImageView iconComplete;

  /**
   * Private, so instances come only from bind, after each argument has been checked for null.
   */
  private SheetDownloadCompleteBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout adContainerComplete, @NonNull LinearLayout adPlaceholderComplete,
      @NonNull MaterialButton btnClose, @NonNull MaterialButton btnOpenFile,
      @NonNull MaterialButton btnPlayMdm, @NonNull MaterialButton btnShareFile,
      @NonNull TextView fileName, @NonNull TextView fileSize, @NonNull ImageView iconComplete) {
    this.rootView = rootView;
    this.adContainerComplete = adContainerComplete;
    this.adPlaceholderComplete = adPlaceholderComplete;
    this.btnClose = btnClose;
    this.btnOpenFile = btnOpenFile;
    this.btnPlayMdm = btnPlayMdm;
    this.btnShareFile = btnShareFile;
    this.fileName = fileName;
    this.fileSize = fileSize;
    this.iconComplete = iconComplete;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetDownloadCompleteBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is neither attached nor given layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetDownloadCompleteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent goes to the inflater only so it can build matching layout params; attaching is
    // left to addView below.
    View root = inflater.inflate(R.layout.sheet_download_complete, parent, false);
    // Setting attachToParent to true requires a non-null parent, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetDownloadCompleteBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // Every break leaves this block with id still holding the ID that was not found; the return at
    // its end runs only when all nine lookups succeeded.
    missingId: {
      // The order of these lookups decides which ID is reported when several are missing: if both
      // btn_close and file_size are absent, the message names btn_close.
      id = R.id.ad_container_complete;
      FrameLayout adContainerComplete = ViewBindings.findChildViewById(rootView, id);
      if (adContainerComplete == null) {
        break missingId;
      }

      id = R.id.ad_placeholder_complete;
      LinearLayout adPlaceholderComplete = ViewBindings.findChildViewById(rootView, id);
      if (adPlaceholderComplete == null) {
        break missingId;
      }

      id = R.id.btn_close;
      MaterialButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_open_file;
      MaterialButton btnOpenFile = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenFile == null) {
        break missingId;
      }

      id = R.id.btn_play_mdm;
      MaterialButton btnPlayMdm = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayMdm == null) {
        break missingId;
      }

      id = R.id.btn_share_file;
      MaterialButton btnShareFile = ViewBindings.findChildViewById(rootView, id);
      if (btnShareFile == null) {
        break missingId;
      }

      id = R.id.file_name;
      TextView fileName = ViewBindings.findChildViewById(rootView, id);
      if (fileName == null) {
        break missingId;
      }

      id = R.id.file_size;
      TextView fileSize = ViewBindings.findChildViewById(rootView, id);
      if (fileSize == null) {
        break missingId;
      }

      id = R.id.icon_complete;
      ImageView iconComplete = ViewBindings.findChildViewById(rootView, id);
      if (iconComplete == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout.
      return new SheetDownloadCompleteBinding((LinearLayout) rootView, adContainerComplete,
          adPlaceholderComplete, btnClose, btnOpenFile, btnPlayMdm, btnShareFile, fileName,
          fileSize, iconComplete);
    }
    // getResourceName turns the numeric ID into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
