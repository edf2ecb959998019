/*
 * Wraps an inflated activity_main view tree in typed, non-null fields. inflate loads the layout
 * and hands its root to bind. bind looks up each required child by id in a fixed order; it stops
 * at the first one not found and throws a NullPointerException naming that id. If every lookup
 * succeeds, bind builds the binding through the private constructor. All fields are final and set
 * once, so a binding is a fixed record of one inflated tree, and callers reach the root through
 * getRoot.
 */
package app.mdm.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.mdm.mobile.R;
import app.mdm.mobile.ui.Confetti;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Holds one reference per required view in an inflated activity_main tree, plus the root.
 * Instances come only from bind, because the constructor is private, so every field is non-null
 * once a binding exists.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Private and exposed through getRoot, which returns it as a CoordinatorLayout because bind
   * casts the root view to that type.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FrameLayout adContainer;

  @NonNull
  public final TextView adLabel;

  @NonNull
  public final LinearLayout adPlaceholder;

  @NonNull
  public final ExtendedFloatingActionButton add;

  @NonNull
  public final LinearLayout announcementBar;

  @NonNull
  public final ImageView announcementIcon;

  @NonNull
  public final TextView announcementText;

  @NonNull
  public final ImageView announcementToggle;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final TextView banner;

  @NonNull
  public final FloatingActionButton btnHeart;

  /**
   * Typed as the app's own Confetti class, so the view with this id in the layout must be a
   * Confetti or a subclass, or the lookup in bind fails with ClassCastException.
   */
  @NonNull
  public final Confetti confetti;

  @NonNull
  public final LinearLayout empty;

  @NonNull
  public final ImageView emptyIcon;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final TextView emptyTitle;

  @NonNull
  public final Chip filterActive;

  @NonNull
  public final Chip filterAll;

  @NonNull
  public final Chip filterCompressed;

  @NonNull
  public final Chip filterDocuments;

  @NonNull
  public final Chip filterDone;

  @NonNull
  public final Chip filterImages;

  @NonNull
  public final Chip filterMusic;

  @NonNull
  public final Chip filterOther;

  @NonNull
  public final Chip filterPrograms;

  @NonNull
  public final Chip filterTorrents;

  @NonNull
  public final Chip filterVideo;

  /**
   * The ChipGroup and each filter chip are looked up separately by their own ids; bind does not
   * check that the chips sit inside this group.
   */
  @NonNull
  public final ChipGroup filters;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final MaterialToolbar selectionBar;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Only bind calls this, after every view is resolved; it stores the references with no lookup or
   * check of its own. Argument order must match the call in bind exactly, because many parameters
   * share a type such as Chip or TextView and a swap would still compile.
   */
  private ActivityMainBinding(@NonNull CoordinatorLayout rootView, @NonNull FrameLayout adContainer,
      @NonNull TextView adLabel, @NonNull LinearLayout adPlaceholder,
      @NonNull ExtendedFloatingActionButton add, @NonNull LinearLayout announcementBar,
      @NonNull ImageView announcementIcon, @NonNull TextView announcementText,
      @NonNull ImageView announcementToggle, @NonNull AppBarLayout appbar,
      @NonNull TextView banner, @NonNull FloatingActionButton btnHeart,
      @NonNull Confetti confetti, @NonNull LinearLayout empty, @NonNull ImageView emptyIcon,
      @NonNull TextView emptyText, @NonNull TextView emptyTitle, @NonNull Chip filterActive,
      @NonNull Chip filterAll, @NonNull Chip filterCompressed, @NonNull Chip filterDocuments,
      @NonNull Chip filterDone, @NonNull Chip filterImages, @NonNull Chip filterMusic,
      @NonNull Chip filterOther, @NonNull Chip filterPrograms, @NonNull Chip filterTorrents,
      @NonNull Chip filterVideo, @NonNull ChipGroup filters, @NonNull RecyclerView list,
      @NonNull MaterialToolbar selectionBar, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.adContainer = adContainer;
    this.adLabel = adLabel;
    this.adPlaceholder = adPlaceholder;
    this.add = add;
    this.announcementBar = announcementBar;
    this.announcementIcon = announcementIcon;
    this.announcementText = announcementText;
    this.announcementToggle = announcementToggle;
    this.appbar = appbar;
    this.banner = banner;
    this.btnHeart = btnHeart;
    this.confetti = confetti;
    this.empty = empty;
    this.emptyIcon = emptyIcon;
    this.emptyText = emptyText;
    this.emptyTitle = emptyTitle;
    this.filterActive = filterActive;
    this.filterAll = filterAll;
    this.filterCompressed = filterCompressed;
    this.filterDocuments = filterDocuments;
    this.filterDone = filterDone;
    this.filterImages = filterImages;
    this.filterMusic = filterMusic;
    this.filterOther = filterOther;
    this.filterPrograms = filterPrograms;
    this.filterTorrents = filterTorrents;
    this.filterVideo = filterVideo;
    this.filters = filters;
    this.list = list;
    this.selectionBar = selectionBar;
    this.toolbar = toolbar;
  }

  /**
   * Meets the ViewBinding contract with a covariant CoordinatorLayout return, so callers can use
   * the root as that type without a cast.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root's layout params from the XML are not
   * resolved against any parent.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false, because the attach branch calls
   * parent.addView directly.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach even when a parent is given; the parent then only
    // supplies layout params. The add happens once, in the branch below, before bind runs, so if
    // bind throws, the root is already in parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves the required views under rootView in this fixed order. The first lookup that comes
   * back null ends the search, so a layout missing several ids reports only the earliest one in
   * this sequence.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Reassigned before each lookup, so after a break it holds exactly the id of the view that was
    // missing.
    int id;
    // The labeled block works as a forward jump: every failed lookup breaks out to the error code
    // after the block, and only a full run of lookups reaches the return inside it.
    missingId: {
      id = R.id.ad_container;
      // findChildViewById searches the descendants of rootView, not rootView itself. Its generic
      // result is cast to the declared type on assignment, so a view with this id but a different
      // class throws ClassCastException here instead of the missing-view error.
      FrameLayout adContainer = ViewBindings.findChildViewById(rootView, id);
      if (adContainer == null) {
        break missingId;
      }

      id = R.id.ad_label;
      TextView adLabel = ViewBindings.findChildViewById(rootView, id);
      if (adLabel == null) {
        // For example, if ad_container is present but ad_label is absent, this break leaves id
        // equal to R.id.ad_label, and the message below names that resource.
        break missingId;
      }

      id = R.id.ad_placeholder;
      LinearLayout adPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (adPlaceholder == null) {
        break missingId;
      }

      id = R.id.add;
      ExtendedFloatingActionButton add = ViewBindings.findChildViewById(rootView, id);
      if (add == null) {
        break missingId;
      }

      id = R.id.announcement_bar;
      LinearLayout announcementBar = ViewBindings.findChildViewById(rootView, id);
      if (announcementBar == null) {
        break missingId;
      }

      id = R.id.announcement_icon;
      ImageView announcementIcon = ViewBindings.findChildViewById(rootView, id);
      if (announcementIcon == null) {
        break missingId;
      }

      id = R.id.announcement_text;
      TextView announcementText = ViewBindings.findChildViewById(rootView, id);
      if (announcementText == null) {
        break missingId;
      }

      id = R.id.announcement_toggle;
      ImageView announcementToggle = ViewBindings.findChildViewById(rootView, id);
      if (announcementToggle == null) {
        break missingId;
      }

      id = R.id.appbar;
      AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.banner;
      TextView banner = ViewBindings.findChildViewById(rootView, id);
      if (banner == null) {
        break missingId;
      }

      id = R.id.btn_heart;
      FloatingActionButton btnHeart = ViewBindings.findChildViewById(rootView, id);
      if (btnHeart == null) {
        break missingId;
      }

      id = R.id.confetti;
      Confetti confetti = ViewBindings.findChildViewById(rootView, id);
      if (confetti == null) {
        break missingId;
      }

      id = R.id.empty;
      LinearLayout empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.empty_icon;
      ImageView emptyIcon = ViewBindings.findChildViewById(rootView, id);
      if (emptyIcon == null) {
        break missingId;
      }

      id = R.id.empty_text;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.empty_title;
      TextView emptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (emptyTitle == null) {
        break missingId;
      }

      id = R.id.filter_active;
      Chip filterActive = ViewBindings.findChildViewById(rootView, id);
      if (filterActive == null) {
        break missingId;
      }

      id = R.id.filter_all;
      Chip filterAll = ViewBindings.findChildViewById(rootView, id);
      if (filterAll == null) {
        break missingId;
      }

      id = R.id.filter_compressed;
      Chip filterCompressed = ViewBindings.findChildViewById(rootView, id);
      if (filterCompressed == null) {
        break missingId;
      }

      id = R.id.filter_documents;
      Chip filterDocuments = ViewBindings.findChildViewById(rootView, id);
      if (filterDocuments == null) {
        break missingId;
      }

      id = R.id.filter_done;
      Chip filterDone = ViewBindings.findChildViewById(rootView, id);
      if (filterDone == null) {
        break missingId;
      }

      id = R.id.filter_images;
      Chip filterImages = ViewBindings.findChildViewById(rootView, id);
      if (filterImages == null) {
        break missingId;
      }

      id = R.id.filter_music;
      Chip filterMusic = ViewBindings.findChildViewById(rootView, id);
      if (filterMusic == null) {
        break missingId;
      }

      id = R.id.filter_other;
      Chip filterOther = ViewBindings.findChildViewById(rootView, id);
      if (filterOther == null) {
        break missingId;
      }

      id = R.id.filter_programs;
      Chip filterPrograms = ViewBindings.findChildViewById(rootView, id);
      if (filterPrograms == null) {
        break missingId;
      }

      id = R.id.filter_torrents;
      Chip filterTorrents = ViewBindings.findChildViewById(rootView, id);
      if (filterTorrents == null) {
        break missingId;
      }

      id = R.id.filter_video;
      Chip filterVideo = ViewBindings.findChildViewById(rootView, id);
      if (filterVideo == null) {
        break missingId;
      }

      id = R.id.filters;
      ChipGroup filters = ViewBindings.findChildViewById(rootView, id);
      if (filters == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.selection_bar;
      MaterialToolbar selectionBar = ViewBindings.findChildViewById(rootView, id);
      if (selectionBar == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all 31 child lookups succeed. The cast then requires the layout's root
      // to be a CoordinatorLayout; any other root type throws ClassCastException.
      return new ActivityMainBinding((CoordinatorLayout) rootView, adContainer, adLabel,
          adPlaceholder, add, announcementBar, announcementIcon, announcementText,
          announcementToggle, appbar, banner, btnHeart, confetti, empty, emptyIcon, emptyText,
          emptyTitle, filterActive, filterAll, filterCompressed, filterDocuments, filterDone,
          filterImages, filterMusic, filterOther, filterPrograms, filterTorrents, filterVideo,
          filters, list, selectionBar, toolbar);
    }
    // getResourceName turns the numeric id into its full package:type/entry name for the message.
    // This local String shares its name with the block label, which Java allows because labels and
    // variables live in separate namespaces.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException, so a caller that wants to handle a layout mismatch must
    // catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
