/*
 * Gives typed access to the five buttons of the layout sheet_show_love, held under a LinearLayout
 * root. inflate creates the tree and hands it to bind. bind finds each button by ID and then calls
 * the private constructor. A missing button makes bind throw rather than return a partial binding.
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

public final class SheetShowLoveBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCloseLove;

  @NonNull
  public final MaterialButton btnLoveFeedback;

  @NonNull
  public final MaterialButton btnLoveInstagram;

  @NonNull
  public final MaterialButton btnLoveSupportDev;

  @NonNull
  public final MaterialButton btnLoveWhatsapp;

  /**
   * Only bind calls this, after each button has been found.
   */
  private SheetShowLoveBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnCloseLove, @NonNull MaterialButton btnLoveFeedback,
      @NonNull MaterialButton btnLoveInstagram, @NonNull MaterialButton btnLoveSupportDev,
      @NonNull MaterialButton btnLoveWhatsapp) {
    this.rootView = rootView;
    this.btnCloseLove = btnCloseLove;
    this.btnLoveFeedback = btnLoveFeedback;
    this.btnLoveInstagram = btnLoveInstagram;
    this.btnLoveSupportDev = btnLoveSupportDev;
    this.btnLoveWhatsapp = btnLoveWhatsapp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetShowLoveBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent to supply layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetShowLoveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so attaching happens only through addView below, and only when
    // attachToParent is true, in which case parent must be non-null.
    View root = inflater.inflate(R.layout.sheet_show_love, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetShowLoveBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // Leaving the block by break reaches the throw with id set to the lookup that failed;
    // finishing all five lookups reaches the return instead.
    missingId: {
      // Lookups run in this order, so if btn_close_love and btn_love_whatsapp are both missing,
      // only btn_close_love is reported.
      id = R.id.btn_close_love;
      MaterialButton btnCloseLove = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseLove == null) {
        break missingId;
      }

      id = R.id.btn_love_feedback;
      MaterialButton btnLoveFeedback = ViewBindings.findChildViewById(rootView, id);
      if (btnLoveFeedback == null) {
        break missingId;
      }

      id = R.id.btn_love_instagram;
      MaterialButton btnLoveInstagram = ViewBindings.findChildViewById(rootView, id);
      if (btnLoveInstagram == null) {
        break missingId;
      }

      id = R.id.btn_love_support_dev;
      MaterialButton btnLoveSupportDev = ViewBindings.findChildViewById(rootView, id);
      if (btnLoveSupportDev == null) {
        break missingId;
      }

      id = R.id.btn_love_whatsapp;
      MaterialButton btnLoveWhatsapp = ViewBindings.findChildViewById(rootView, id);
      if (btnLoveWhatsapp == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, which throws ClassCastException for any other root type.
      return new SheetShowLoveBinding((LinearLayout) rootView, btnCloseLove, btnLoveFeedback,
          btnLoveInstagram, btnLoveSupportDev, btnLoveWhatsapp);
    }
    // The numeric id is converted to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
