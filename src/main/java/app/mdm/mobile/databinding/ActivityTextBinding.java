/*
 * Typed holder for the text screen layout, giving a RecyclerView and a MaterialToolbar under a
 * LinearLayout root. inflate loads R.layout.activity_text and passes the result to bind, which
 * looks up both ids and throws a NullPointerException naming the first one not found.
 */
package app.mdm.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.mdm.mobile.R;

import com.google.android.material.appbar.MaterialToolbar;

public final class ActivityTextBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView lines;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityTextBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView lines,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.lines = lines;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps root as the inflated layout rather than parent; attaching is done
    // separately, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTextBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error message.
    int id;
    missingId: {
      // lines is checked before toolbar, so if both are absent the error names lines.
      id = R.id.lines;
      RecyclerView lines = ViewBindings.findChildViewById(rootView, id);
      if (lines == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast needs the layout root to be a LinearLayout, or a ClassCastException follows both
      // lookups.
      return new ActivityTextBinding((LinearLayout) rootView, lines, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
