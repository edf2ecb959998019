/*
 * Wraps an inflated activity_player_library tree in typed, non-null fields, using the same scheme
 * as the main binding. inflate loads the layout and passes its root to bind. bind resolves every
 * required child by id in a fixed order and throws a NullPointerException naming the first one
 * absent; otherwise it calls the private constructor. The root is a LinearLayout here, and getRoot
 * returns it as that type. Ids such as toolbar and empty_text share names with the main layout,
 * but each lookup is confined to the tree under the given root.
 */
package app.mdm.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.mdm.mobile.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.tabs.TabLayout;

/**
 * One immutable set of view references for a single inflated activity_player_library tree; each
 * bind or inflate call produces a separate instance.
 */
public final class ActivityPlayerLibraryBinding implements ViewBinding {
  /**
   * Typed LinearLayout because bind casts the root to it; a layout whose root is another ViewGroup
   * fails that cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout adContainerLibrary;

  @NonNull
  public final LinearLayout adPlaceholderLibrary;

  @NonNull
  public final ImageView btnClearSearch;

  @NonNull
  public final MaterialButton btnGrantPermission;

  @NonNull
  public final ImageView btnToggleGridList;

  @NonNull
  public final ChipGroup chipGroupBrowse;

  @NonNull
  public final Chip chipLastWatched;

  @NonNull
  public final Chip chipNewest;

  @NonNull
  public final Chip chipSize;

  /**
   * Declared as a plain EditText, so any EditText subclass in the layout satisfies the lookup.
   */
  @NonNull
  public final EditText editSearch;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final LinearLayout filterBar;

  @NonNull
  public final LinearLayout permissionBanner;

  @NonNull
  public final LinearLayout searchBarContainer;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final RecyclerView videoRecycler;

  /**
   * Stores the references that bind resolved. Parameters of the same type, such as the three Chips
   * or the several LinearLayouts, can be swapped without a compile error, so this order must match
   * the call in bind.
   */
  private ActivityPlayerLibraryBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout adContainerLibrary, @NonNull LinearLayout adPlaceholderLibrary,
      @NonNull ImageView btnClearSearch, @NonNull MaterialButton btnGrantPermission,
      @NonNull ImageView btnToggleGridList, @NonNull ChipGroup chipGroupBrowse,
      @NonNull Chip chipLastWatched, @NonNull Chip chipNewest, @NonNull Chip chipSize,
      @NonNull EditText editSearch, @NonNull TextView emptyText, @NonNull LinearLayout filterBar,
      @NonNull LinearLayout permissionBanner, @NonNull LinearLayout searchBarContainer,
      @NonNull TabLayout tabs, @NonNull MaterialToolbar toolbar,
      @NonNull RecyclerView videoRecycler) {
    this.rootView = rootView;
    this.adContainerLibrary = adContainerLibrary;
    this.adPlaceholderLibrary = adPlaceholderLibrary;
    this.btnClearSearch = btnClearSearch;
    this.btnGrantPermission = btnGrantPermission;
    this.btnToggleGridList = btnToggleGridList;
    this.chipGroupBrowse = chipGroupBrowse;
    this.chipLastWatched = chipLastWatched;
    this.chipNewest = chipNewest;
    this.chipSize = chipSize;
    this.editSearch = editSearch;
    this.emptyText = emptyText;
    this.filterBar = filterBar;
    this.permissionBanner = permissionBanner;
    this.searchBarContainer = searchBarContainer;
    this.tabs = tabs;
    this.toolbar = toolbar;
    this.videoRecycler = videoRecycler;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout params from the XML are not applied against any
   * parent.
   */
  @NonNull
  public static ActivityPlayerLibraryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null when attachToParent is true, since the root is then added to it
   * directly.
   */
  @NonNull
  public static ActivityPlayerLibraryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches on its own; a given parent only supplies layout params. The
    // explicit addView below does the attaching before bind runs, so a bind failure leaves the
    // root already in parent.
    View root = inflater.inflate(R.layout.activity_player_library, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in this order, and the first null stops them, so only the earliest missing id is
   * reported.
   */
  @NonNull
  public static ActivityPlayerLibraryBinding bind(@NonNull View rootView) {
    // Updated before each lookup so that the error path can report which id failed.
    int id;
    missingId: {
      id = R.id.ad_container_library;
      // Searches only the descendants of rootView. The generic result is cast to FrameLayout on
      // assignment, so a view with this id but of another class throws ClassCastException instead
      // of the missing-view error.
      FrameLayout adContainerLibrary = ViewBindings.findChildViewById(rootView, id);
      if (adContainerLibrary == null) {
        break missingId;
      }

      id = R.id.ad_placeholder_library;
      LinearLayout adPlaceholderLibrary = ViewBindings.findChildViewById(rootView, id);
      if (adPlaceholderLibrary == null) {
        break missingId;
      }

      id = R.id.btn_clear_search;
      ImageView btnClearSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnClearSearch == null) {
        break missingId;
      }

      id = R.id.btn_grant_permission;
      MaterialButton btnGrantPermission = ViewBindings.findChildViewById(rootView, id);
      if (btnGrantPermission == null) {
        break missingId;
      }

      id = R.id.btn_toggle_grid_list;
      ImageView btnToggleGridList = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleGridList == null) {
        break missingId;
      }

      id = R.id.chip_group_browse;
      ChipGroup chipGroupBrowse = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupBrowse == null) {
        break missingId;
      }

      id = R.id.chip_last_watched;
      Chip chipLastWatched = ViewBindings.findChildViewById(rootView, id);
      if (chipLastWatched == null) {
        break missingId;
      }

      id = R.id.chip_newest;
      Chip chipNewest = ViewBindings.findChildViewById(rootView, id);
      if (chipNewest == null) {
        break missingId;
      }

      id = R.id.chip_size;
      Chip chipSize = ViewBindings.findChildViewById(rootView, id);
      if (chipSize == null) {
        break missingId;
      }

      id = R.id.edit_search;
      EditText editSearch = ViewBindings.findChildViewById(rootView, id);
      if (editSearch == null) {
        break missingId;
      }

      id = R.id.empty_text;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.filter_bar;
      LinearLayout filterBar = ViewBindings.findChildViewById(rootView, id);
      if (filterBar == null) {
        break missingId;
      }

      id = R.id.permission_banner;
      LinearLayout permissionBanner = ViewBindings.findChildViewById(rootView, id);
      if (permissionBanner == null) {
        break missingId;
      }

      id = R.id.search_bar_container;
      LinearLayout searchBarContainer = ViewBindings.findChildViewById(rootView, id);
      if (searchBarContainer == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      // This is the same R.id name that ActivityMainBinding uses, which causes no clash because
      // the search is limited to this rootView.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.video_recycler;
      RecyclerView videoRecycler = ViewBindings.findChildViewById(rootView, id);
      if (videoRecycler == null) {
        break missingId;
      }

      // Reached only when all seventeen child lookups succeed; the cast then requires the root
      // itself to be a LinearLayout.
      return new ActivityPlayerLibraryBinding((LinearLayout) rootView, adContainerLibrary,
          adPlaceholderLibrary, btnClearSearch, btnGrantPermission, btnToggleGridList,
          chipGroupBrowse, chipLastWatched, chipNewest, chipSize, editSearch, emptyText, filterBar,
          permissionBanner, searchBarContainer, tabs, toolbar, videoRecycler);
    }
    // Converts the failing id into its full resource name for the message. For example, a missing
    // video_recycler leaves id at R.id.video_recycler, and the name ends in id/video_recycler.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
