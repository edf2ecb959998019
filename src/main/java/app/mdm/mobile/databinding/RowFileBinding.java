/*
 * Binds one row_file row: a LinearLayout holding name and status text views and a MaterialCheckBox
 * named wanted. inflate builds the row, optionally attaches it, and calls bind. bind resolves the
 * three children by id and returns the binding, or throws NullPointerException with the first
 * missing id's name.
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

import com.google.android.material.checkbox.MaterialCheckBox;

public final class RowFileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView status;

  @NonNull
  public final MaterialCheckBox wanted;

  private RowFileBinding(@NonNull LinearLayout rootView, @NonNull TextView name,
      @NonNull TextView status, @NonNull MaterialCheckBox wanted) {
    this.rootView = rootView;
    this.name = name;
    this.status = status;
    this.wanted = wanted;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowFileBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout parameters from the layout file are dropped.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowFileBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent only supplies layout parameters here. A true attachToParent with a null parent
    // makes the addView below throw NullPointerException.
    View root = inflater.inflate(R.layout.row_file, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowFileBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    // Any break jumps past the return to the throw, with id naming the failed lookup. The order is
    // name, status, wanted.
    missingId: {
      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.wanted;
      // The lookup's result type is taken from this variable. A view with this id that is not a
      // MaterialCheckBox fails with ClassCastException here rather than being reported as missing.
      MaterialCheckBox wanted = ViewBindings.findChildViewById(rootView, id);
      if (wanted == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new RowFileBinding((LinearLayout) rootView, name, status, wanted);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
