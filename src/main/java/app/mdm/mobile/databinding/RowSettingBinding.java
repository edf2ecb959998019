/*
 * Binds one row_setting row: a LinearLayout root with two image views, title and summary text, and
 * a MaterialSwitch. inflate creates the row, optionally adds it to a parent, and passes it to
 * bind. bind finds all five children by id. It returns a binding only if every one is present;
 * otherwise it throws NullPointerException naming the first missing id.
 */
package app.mdm.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.mdm.mobile.R;

import com.google.android.material.materialswitch.MaterialSwitch;

public final class RowSettingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView arrow;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView summary;

  @NonNull
  public final TextView title;

  @NonNull
  public final MaterialSwitch toggle;

  /**
   * Private, so each instance comes from bind and all five view fields are non-null.
   */
  private RowSettingBinding(@NonNull LinearLayout rootView, @NonNull ImageView arrow,
      @NonNull ImageView icon, @NonNull TextView summary, @NonNull TextView title,
      @NonNull MaterialSwitch toggle) {
    this.rootView = rootView;
    this.arrow = arrow;
    this.icon = icon;
    this.summary = summary;
    this.title = title;
    this.toggle = toggle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowSettingBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the row's root layout parameters from the layout file are not
    // applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so attaching happens only through the explicit addView, which throws
    // if attachToParent is true but parent is null.
    View root = inflater.inflate(R.layout.row_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowSettingBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    // A break skips the return and leads to the throw, with id still set to the failed lookup.
    // Lookups run alphabetically, arrow, icon, summary, title, toggle, so with both icon and
    // toggle missing, icon is reported.
    missingId: {
      id = R.id.arrow;
      ImageView arrow = ViewBindings.findChildViewById(rootView, id);
      if (arrow == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.toggle;
      // The variable type fixes the expected class. A view with this id that is not a
      // MaterialSwitch throws ClassCastException instead of being reported as missing.
      MaterialSwitch toggle = ViewBindings.findChildViewById(rootView, id);
      if (toggle == null) {
        break missingId;
      }

      // Reached only when all five lookups succeed. The root must be a LinearLayout for this cast.
      return new RowSettingBinding((LinearLayout) rootView, arrow, icon, summary, title, toggle);
    }
    // The resource name lets the message name the id instead of showing a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
