/*
 * Binds one row_browser_item row: a LinearLayout root holding a delete ImageButton and three text
 * views. inflate creates the row and optionally attaches it, then bind resolves the four children
 * by id. bind either returns the binding or throws NullPointerException naming the first id it
 * could not find.
 */
package app.mdm.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.mdm.mobile.R;

public final class RowBrowserItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnDelete;

  @NonNull
  public final TextView txtInitial;

  @NonNull
  public final TextView txtTitle;

  @NonNull
  public final TextView txtUrl;

  /**
   * Private, so a binding exists only once bind has found all four views.
   */
  private RowBrowserItemBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnDelete,
      @NonNull TextView txtInitial, @NonNull TextView txtTitle, @NonNull TextView txtUrl) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.txtInitial = txtInitial;
    this.txtTitle = txtTitle;
    this.txtUrl = txtUrl;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowBrowserItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowBrowserItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so the parent only shapes layout parameters. A true attachToParent
    // with a null parent makes the addView below throw.
    View root = inflater.inflate(R.layout.row_browser_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowBrowserItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    // A break from any lookup skips the return and lands on the throw with id still holding the
    // failed lookup. The checks run btn_delete, txt_initial, txt_title, txt_url, and stop at the
    // first miss.
    missingId: {
      id = R.id.btn_delete;
      ImageButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.txt_initial;
      TextView txtInitial = ViewBindings.findChildViewById(rootView, id);
      if (txtInitial == null) {
        break missingId;
      }

      id = R.id.txt_title;
      TextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      id = R.id.txt_url;
      TextView txtUrl = ViewBindings.findChildViewById(rootView, id);
      if (txtUrl == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new RowBrowserItemBinding((LinearLayout) rootView, btnDelete, txtInitial, txtTitle,
          txtUrl);
    }
    // The resource name makes the exception name the id rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
