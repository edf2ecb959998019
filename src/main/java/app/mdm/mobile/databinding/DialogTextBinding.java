/*
 * Gives typed access to the text input of the dialog_text layout: a TextInputEditText named field
 * and a TextInputLayout named layout, under a FrameLayout root. bind looks up field before layout,
 * so when both ids are absent the error names field.
 */
package app.mdm.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.mdm.mobile.R;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class DialogTextBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextInputEditText field;

  @NonNull
  public final TextInputLayout layout;

  /**
   * Private; instances exist only once bind has found both views.
   */
  private DialogTextBinding(@NonNull FrameLayout rootView, @NonNull TextInputEditText field,
      @NonNull TextInputLayout layout) {
    this.rootView = rootView;
    this.field = field;
    this.layout = layout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the inflater returns this layout's root; any parent only lends layout
    // params.
    View root = inflater.inflate(R.layout.dialog_text, parent, false);
    // Needs a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTextBinding bind(@NonNull View rootView) {
    // Required child views are looked up in order; the first missing one breaks out to the error.
    int id;
    missingId: {
      id = R.id.field;
      TextInputEditText field = ViewBindings.findChildViewById(rootView, id);
      if (field == null) {
        break missingId;
      }

      id = R.id.layout;
      // Assignment casts the found view to TextInputLayout, so a different class under R.id.layout
      // throws ClassCastException.
      TextInputLayout layout = ViewBindings.findChildViewById(rootView, id);
      if (layout == null) {
        break missingId;
      }

      // Cast fails with ClassCastException unless the root is a FrameLayout.
      return new DialogTextBinding((FrameLayout) rootView, field, layout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
