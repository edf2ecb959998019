/*
 * Binds one row_slider row: a LinearLayout with a Slider and title and value text views. inflate
 * creates the row and may attach it, then bind resolves the three children by id. bind returns the
 * binding or throws NullPointerException naming the first id not found.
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

import com.google.android.material.slider.Slider;

public final class RowSliderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Slider slider;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView value;

  private RowSliderBinding(@NonNull LinearLayout rootView, @NonNull Slider slider,
      @NonNull TextView title, @NonNull TextView value) {
    this.rootView = rootView;
    this.slider = slider;
    this.title = title;
    this.value = value;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowSliderBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout parameters from the layout file are ignored.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowSliderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is used only for layout parameters. The explicit addView below attaches the row
    // and needs a non-null parent.
    View root = inflater.inflate(R.layout.row_slider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowSliderBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    // Any break skips the return and reaches the throw with id holding the failed lookup. The
    // order is slider, title, value.
    missingId: {
      id = R.id.slider;
      // A view with this id that is not a Slider fails here with ClassCastException, not as a
      // missing view.
      Slider slider = ViewBindings.findChildViewById(rootView, id);
      if (slider == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.value;
      TextView value = ViewBindings.findChildViewById(rootView, id);
      if (value == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new RowSliderBinding((LinearLayout) rootView, slider, title, value);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
