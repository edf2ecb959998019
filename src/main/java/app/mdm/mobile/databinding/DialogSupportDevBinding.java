/*
 * Gives typed access to the two MaterialButtons of the dialog_support_dev layout, btnDialogCoffee
 * and btnDialogUpi, inside a LinearLayout root. inflate builds the layout and hands its root to
 * bind; bind finds btn_dialog_coffee first, then btn_dialog_upi, and throws naming whichever is
 * missing first, so a returned binding always holds both buttons.
 */
package app.mdm.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.mdm.mobile.R;

import com.google.android.material.button.MaterialButton;

public final class DialogSupportDevBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnDialogCoffee;

  @NonNull
  public final MaterialButton btnDialogUpi;

  /**
   * Private; bind is the only caller, after both lookups succeed.
   */
  private DialogSupportDevBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnDialogCoffee, @NonNull MaterialButton btnDialogUpi) {
    this.rootView = rootView;
    this.btnDialogCoffee = btnDialogCoffee;
    this.btnDialogUpi = btnDialogUpi;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSupportDevBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSupportDevBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the returned view is the layout root itself, never the parent.
    View root = inflater.inflate(R.layout.dialog_support_dev, parent, false);
    // attachToParent true requires a non-null parent; addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSupportDevBinding bind(@NonNull View rootView) {
    // Required child views are looked up in order; the first missing one breaks out to the error.
    int id;
    missingId: {
      id = R.id.btn_dialog_coffee;
      MaterialButton btnDialogCoffee = ViewBindings.findChildViewById(rootView, id);
      if (btnDialogCoffee == null) {
        break missingId;
      }

      id = R.id.btn_dialog_upi;
      MaterialButton btnDialogUpi = ViewBindings.findChildViewById(rootView, id);
      if (btnDialogUpi == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; another root class throws
      // ClassCastException here.
      return new DialogSupportDevBinding((LinearLayout) rootView, btnDialogCoffee, btnDialogUpi);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
