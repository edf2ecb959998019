/*
 * Binds the browser screen's layout to typed references: inflate turns the layout resource into
 * views, and bind looks up each required child by id and hands all of them to the private
 * constructor. Callers get one immutable object whose public fields point at the views for the
 * address field, the top and bottom bars, the navigation buttons, the shield badge, the download
 * strip, the progress bar and the web view. bind is the only path that builds an instance, so
 * every instance has all of its fields set. If any child is missing, bind throws instead of
 * returning a partly filled object.
 */
package app.mdm.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.mdm.mobile.R;

import com.google.android.material.button.MaterialButton;

/**
 * Each public field is final and set once in the constructor, so the references stay fixed for the
 * life of the binding even if views are later removed from the hierarchy.
 */
public final class ActivityBrowserBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot so the root is read-only, unlike the public child
   * fields.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText address;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnClear;

  @NonNull
  public final MaterialButton btnFoundVideos;

  @NonNull
  public final ImageButton btnGo;

  @NonNull
  public final ImageButton btnNavBack;

  @NonNull
  public final ImageButton btnNavBookmark;

  @NonNull
  public final ImageButton btnNavDesktop;

  @NonNull
  public final ImageButton btnNavForward;

  @NonNull
  public final ImageButton btnNavRefresh;

  @NonNull
  public final ImageButton btnNavSearch;

  @NonNull
  public final ImageButton btnNavShare;

  @NonNull
  public final ImageButton btnNavTabs;

  @NonNull
  public final LinearLayout btnShieldBadge;

  @NonNull
  public final MaterialButton btnViewDownloads;

  @NonNull
  public final LinearLayout downloadStatusStrip;

  @NonNull
  public final ImageView imgShieldIcon;

  @NonNull
  public final LinearLayout omniboxContainer;

  @NonNull
  public final ImageView omniboxIcon;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView txtDownloadStatus;

  @NonNull
  public final TextView txtShieldCounter;

  @NonNull
  public final ProgressBar webProgress;

  @NonNull
  public final WebView webview;

  /**
   * Private so that bind, which has already checked every view for null, is the only caller.
   */
  private ActivityBrowserBinding(@NonNull LinearLayout rootView, @NonNull EditText address,
      @NonNull LinearLayout bottomBar, @NonNull ImageButton btnBack, @NonNull ImageButton btnClear,
      @NonNull MaterialButton btnFoundVideos, @NonNull ImageButton btnGo,
      @NonNull ImageButton btnNavBack, @NonNull ImageButton btnNavBookmark,
      @NonNull ImageButton btnNavDesktop, @NonNull ImageButton btnNavForward,
      @NonNull ImageButton btnNavRefresh, @NonNull ImageButton btnNavSearch,
      @NonNull ImageButton btnNavShare, @NonNull ImageButton btnNavTabs,
      @NonNull LinearLayout btnShieldBadge, @NonNull MaterialButton btnViewDownloads,
      @NonNull LinearLayout downloadStatusStrip, @NonNull ImageView imgShieldIcon,
      @NonNull LinearLayout omniboxContainer, @NonNull ImageView omniboxIcon,
      @NonNull LinearLayout topBar, @NonNull TextView txtDownloadStatus,
      @NonNull TextView txtShieldCounter, @NonNull ProgressBar webProgress,
      @NonNull WebView webview) {
    this.rootView = rootView;
    this.address = address;
    this.bottomBar = bottomBar;
    this.btnBack = btnBack;
    this.btnClear = btnClear;
    this.btnFoundVideos = btnFoundVideos;
    this.btnGo = btnGo;
    this.btnNavBack = btnNavBack;
    this.btnNavBookmark = btnNavBookmark;
    this.btnNavDesktop = btnNavDesktop;
    this.btnNavForward = btnNavForward;
    this.btnNavRefresh = btnNavRefresh;
    this.btnNavSearch = btnNavSearch;
    this.btnNavShare = btnNavShare;
    this.btnNavTabs = btnNavTabs;
    this.btnShieldBadge = btnShieldBadge;
    this.btnViewDownloads = btnViewDownloads;
    this.downloadStatusStrip = downloadStatusStrip;
    this.imgShieldIcon = imgShieldIcon;
    this.omniboxContainer = omniboxContainer;
    this.omniboxIcon = omniboxIcon;
    this.topBar = topBar;
    this.txtDownloadStatus = txtDownloadStatus;
    this.txtShieldCounter = txtShieldCounter;
    this.webProgress = webProgress;
    this.webview = webview;
  }

  /**
   * Returns the top-level layout, which callers typically pass to setContentView or add to a
   * container.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment; the returned root has no parent layout params
   * applied.
   */
  @NonNull
  public static ActivityBrowserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only supplies layout params to the inflater; attaching is done separately below.
   */
  @NonNull
  public static ActivityBrowserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here because LayoutInflater.inflate returns the parent rather
    // than the new view when attaching, and bind needs the inflated root itself.
    View root = inflater.inflate(R.layout.activity_browser, parent, false);
    // Adding the view manually keeps root pointing at the inflated layout while still honouring
    // the caller's request to attach it.
    if (attachToParent) {
      parent.addView(root);
    }
    // Inflating and binding happen together, so a layout that lacks a required child fails here at
    // once.
    return bind(root);
  }

  /**
   * Checks 25 children one after another in a fixed order and stops at the first one that is
   * missing, so the exception names only that first id.
   */
  @NonNull
  public static ActivityBrowserBinding bind(@NonNull View rootView) {
    // Any missing child view leaves the block with its id for the error message.
    int id;
    // The labelled block acts as a single exit: any failed lookup breaks out to the error code
    // below, and success returns from inside it.
    missingId: {
      // id is set before each lookup so that after a break it still holds the id that failed,
      // which the error message then resolves to a name.
      id = R.id.address;
      // The generic return is cast to the declared type on assignment, so a view with the right id
      // but the wrong class throws ClassCastException rather than reaching the missing-id path.
      EditText address = ViewBindings.findChildViewById(rootView, id);
      if (address == null) {
        break missingId;
      }

      // The same pattern repeats for every child: set id, look it up under rootView, and break out
      // if it is absent.
      id = R.id.bottom_bar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_clear;
      ImageButton btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btn_found_videos;
      MaterialButton btnFoundVideos = ViewBindings.findChildViewById(rootView, id);
      if (btnFoundVideos == null) {
        break missingId;
      }

      id = R.id.btn_go;
      ImageButton btnGo = ViewBindings.findChildViewById(rootView, id);
      if (btnGo == null) {
        break missingId;
      }

      id = R.id.btn_nav_back;
      ImageButton btnNavBack = ViewBindings.findChildViewById(rootView, id);
      if (btnNavBack == null) {
        break missingId;
      }

      id = R.id.btn_nav_bookmark;
      ImageButton btnNavBookmark = ViewBindings.findChildViewById(rootView, id);
      if (btnNavBookmark == null) {
        break missingId;
      }

      id = R.id.btn_nav_desktop;
      ImageButton btnNavDesktop = ViewBindings.findChildViewById(rootView, id);
      if (btnNavDesktop == null) {
        break missingId;
      }

      id = R.id.btn_nav_forward;
      ImageButton btnNavForward = ViewBindings.findChildViewById(rootView, id);
      if (btnNavForward == null) {
        break missingId;
      }

      id = R.id.btn_nav_refresh;
      ImageButton btnNavRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnNavRefresh == null) {
        break missingId;
      }

      id = R.id.btn_nav_search;
      ImageButton btnNavSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnNavSearch == null) {
        break missingId;
      }

      id = R.id.btn_nav_share;
      ImageButton btnNavShare = ViewBindings.findChildViewById(rootView, id);
      if (btnNavShare == null) {
        break missingId;
      }

      id = R.id.btn_nav_tabs;
      ImageButton btnNavTabs = ViewBindings.findChildViewById(rootView, id);
      if (btnNavTabs == null) {
        break missingId;
      }

      id = R.id.btn_shield_badge;
      LinearLayout btnShieldBadge = ViewBindings.findChildViewById(rootView, id);
      if (btnShieldBadge == null) {
        break missingId;
      }

      id = R.id.btn_view_downloads;
      MaterialButton btnViewDownloads = ViewBindings.findChildViewById(rootView, id);
      if (btnViewDownloads == null) {
        break missingId;
      }

      id = R.id.download_status_strip;
      LinearLayout downloadStatusStrip = ViewBindings.findChildViewById(rootView, id);
      if (downloadStatusStrip == null) {
        break missingId;
      }

      id = R.id.img_shield_icon;
      ImageView imgShieldIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgShieldIcon == null) {
        break missingId;
      }

      id = R.id.omnibox_container;
      LinearLayout omniboxContainer = ViewBindings.findChildViewById(rootView, id);
      if (omniboxContainer == null) {
        break missingId;
      }

      id = R.id.omnibox_icon;
      ImageView omniboxIcon = ViewBindings.findChildViewById(rootView, id);
      if (omniboxIcon == null) {
        break missingId;
      }

      id = R.id.top_bar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.txt_download_status;
      TextView txtDownloadStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtDownloadStatus == null) {
        break missingId;
      }

      id = R.id.txt_shield_counter;
      TextView txtShieldCounter = ViewBindings.findChildViewById(rootView, id);
      if (txtShieldCounter == null) {
        break missingId;
      }

      id = R.id.web_progress;
      ProgressBar webProgress = ViewBindings.findChildViewById(rootView, id);
      if (webProgress == null) {
        break missingId;
      }

      // The web view is checked last; if this lookup fails, the error message names the webview id
      // even though all 24 earlier views were found.
      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // rootView is cast only after every child has been found, so a root that is not a
      // LinearLayout throws ClassCastException here rather than a missing-view error.
      return new ActivityBrowserBinding((LinearLayout) rootView, address, bottomBar, btnBack,
          btnClear, btnFoundVideos, btnGo, btnNavBack, btnNavBookmark, btnNavDesktop, btnNavForward,
          btnNavRefresh, btnNavSearch, btnNavShare, btnNavTabs, btnShieldBadge, btnViewDownloads,
          downloadStatusStrip, imgShieldIcon, omniboxContainer, omniboxIcon, topBar,
          txtDownloadStatus, txtShieldCounter, webProgress, webview);
    }
    // Only reached through a break; getResourceName turns the numeric id into a readable
    // package:type/entry name, so the message shows which layout child was absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException so the failure reads as a missing required reference, raised
    // once with the first missing id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
