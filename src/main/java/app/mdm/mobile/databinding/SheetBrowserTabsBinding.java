/*
 * Binds the browser tabs sheet, whose root is a LinearLayout. Both inflate overloads inflate
 * R.layout.sheet_browser_tabs detached, add it to the parent only when asked, and pass the root to
 * bind. bind finds the six required children in a fixed order and either returns a binding with
 * final, non-null references or throws, naming the first missing id.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.mdm.mobile.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

public final class SheetBrowserTabsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnClearHistory;

  @NonNull
  public final ImageButton btnCloseSheet;

  /**
   * layoutEmpty, txtEmpty and recyclerItems are bound independently. This class sets no visibility
   * on them and only holds the references.
   */
  @NonNull
  public final LinearLayout layoutEmpty;

  @NonNull
  public final RecyclerView recyclerItems;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final TextView txtEmpty;

  /**
   * Arguments are positional, so the order in bind's call must match the parameter list.
   */
  private SheetBrowserTabsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnClearHistory, @NonNull ImageButton btnCloseSheet,
      @NonNull LinearLayout layoutEmpty, @NonNull RecyclerView recyclerItems,
      @NonNull TabLayout tabs, @NonNull TextView txtEmpty) {
    this.rootView = rootView;
    this.btnClearHistory = btnClearHistory;
    this.btnCloseSheet = btnCloseSheet;
    this.layoutEmpty = layoutEmpty;
    this.recyclerItems = recyclerItems;
    this.tabs = tabs;
    this.txtEmpty = txtEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetBrowserTabsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetBrowserTabsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so that bind receives the new root. If attachToParent is
    // true and parent is null, addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.sheet_browser_tabs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetBrowserTabsBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    // The first missing id ends the search. For example, if recycler_items is absent, tabs and
    // txt_empty are never looked up, and only recycler_items is named.
    missingId: {
      id = R.id.btn_clear_history;
      MaterialButton btnClearHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnClearHistory == null) {
        break missingId;
      }

      id = R.id.btn_close_sheet;
      ImageButton btnCloseSheet = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseSheet == null) {
        break missingId;
      }

      id = R.id.layout_empty;
      LinearLayout layoutEmpty = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmpty == null) {
        break missingId;
      }

      id = R.id.recycler_items;
      RecyclerView recyclerItems = ViewBindings.findChildViewById(rootView, id);
      if (recyclerItems == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.txt_empty;
      TextView txtEmpty = ViewBindings.findChildViewById(rootView, id);
      if (txtEmpty == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all six lookups pass, so a wrong root type
      // surfaces as a ClassCastException rather than a missing-view error.
      return new SheetBrowserTabsBinding((LinearLayout) rootView, btnClearHistory, btnCloseSheet,
          layoutEmpty, recyclerItems, tabs, txtEmpty);
    }
    // getResourceName turns the failing id into its package:type/entry name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
