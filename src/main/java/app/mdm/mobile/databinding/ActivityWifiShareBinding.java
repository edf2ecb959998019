/*
 * Gives typed access to the views of the activity_wifi_share layout so callers need no per-view id
 * lookups. A caller gets an instance from inflate, which builds the layout and hands its root to
 * bind, or calls bind on a root already inflated from that layout. bind resolves eighteen child
 * ids and either returns a binding whose fields are all non-null or throws naming the first id it
 * could not find. All fields are final, so one binding always refers to the same view objects for
 * its whole life.
 */
package app.mdm.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.mdm.mobile.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;

public final class ActivityWifiShareBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; typed LinearLayout because bind casts the inflated
   * root to that class, so a layout with another root type fails there with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout adContainerWifi;

  @NonNull
  public final TextView adLabelWifi;

  @NonNull
  public final LinearLayout adPlaceholderWifi;

  @NonNull
  public final MaterialButton btnCopyUrl;

  @NonNull
  public final MaterialButton btnOpenBrowser;

  @NonNull
  public final MaterialButton btnToggleServer;

  @NonNull
  public final MaterialCardView cardLiveActivity;

  @NonNull
  public final LinearLayout layoutPinBadge;

  @NonNull
  public final ProgressBar progressTransfer;

  @NonNull
  public final ImageView qrCodeImage;

  @NonNull
  public final TextView serverUrl;

  /**
   * Declared as plain View, so any view class under the status_dot id is accepted; every other
   * field requires its exact declared class or a subclass.
   */
  @NonNull
  public final View statusDot;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final MaterialSwitch switchVoice;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView txtConnectedCount;

  @NonNull
  public final TextView txtSecurityPin;

  @NonNull
  public final TextView txtTransferStatus;

  /**
   * Private, so only bind creates instances, and only after every lookup has succeeded.
   */
  private ActivityWifiShareBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout adContainerWifi, @NonNull TextView adLabelWifi,
      @NonNull LinearLayout adPlaceholderWifi, @NonNull MaterialButton btnCopyUrl,
      @NonNull MaterialButton btnOpenBrowser, @NonNull MaterialButton btnToggleServer,
      @NonNull MaterialCardView cardLiveActivity, @NonNull LinearLayout layoutPinBadge,
      @NonNull ProgressBar progressTransfer, @NonNull ImageView qrCodeImage,
      @NonNull TextView serverUrl, @NonNull View statusDot, @NonNull TextView statusText,
      @NonNull MaterialSwitch switchVoice, @NonNull MaterialToolbar toolbar,
      @NonNull TextView txtConnectedCount, @NonNull TextView txtSecurityPin,
      @NonNull TextView txtTransferStatus) {
    this.rootView = rootView;
    this.adContainerWifi = adContainerWifi;
    this.adLabelWifi = adLabelWifi;
    this.adPlaceholderWifi = adPlaceholderWifi;
    this.btnCopyUrl = btnCopyUrl;
    this.btnOpenBrowser = btnOpenBrowser;
    this.btnToggleServer = btnToggleServer;
    this.cardLiveActivity = cardLiveActivity;
    this.layoutPinBadge = layoutPinBadge;
    this.progressTransfer = progressTransfer;
    this.qrCodeImage = qrCodeImage;
    this.serverUrl = serverUrl;
    this.statusDot = statusDot;
    this.statusText = statusText;
    this.switchVoice = switchVoice;
    this.toolbar = toolbar;
    this.txtConnectedCount = txtConnectedCount;
    this.txtSecurityPin = txtSecurityPin;
    this.txtTransferStatus = txtTransferStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent: the root gets no layout params from a container and is not attached
   * anywhere.
   */
  @NonNull
  public static ActivityWifiShareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWifiShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false here: with a parent given, the inflater still builds layout params from
    // it, and it returns the new root instead of the parent, which is what bind must receive.
    View root = inflater.inflate(R.layout.activity_wifi_share, parent, false);
    // Attaching by hand afterwards keeps the same result; a true flag with a null parent throws
    // NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view inflated from this layout, not only on one from inflate; rootView must be a
   * LinearLayout for the cast at the end.
   */
  @NonNull
  public static ActivityWifiShareBinding bind(@NonNull View rootView) {
    // Required child views are looked up in order; the first missing one breaks out to the error.
    int id;
    missingId: {
      // id is overwritten before each lookup, so after a break it holds the failing id; if
      // btn_copy_url were absent, the three ad lookups would pass and id would equal
      // R.id.btn_copy_url.
      id = R.id.ad_container_wifi;
      // The generic result is cast to the declared type on assignment, so a view of the wrong
      // class under this id throws ClassCastException rather than reaching the missing-view
      // message.
      FrameLayout adContainerWifi = ViewBindings.findChildViewById(rootView, id);
      if (adContainerWifi == null) {
        break missingId;
      }

      id = R.id.ad_label_wifi;
      TextView adLabelWifi = ViewBindings.findChildViewById(rootView, id);
      if (adLabelWifi == null) {
        break missingId;
      }

      id = R.id.ad_placeholder_wifi;
      LinearLayout adPlaceholderWifi = ViewBindings.findChildViewById(rootView, id);
      if (adPlaceholderWifi == null) {
        break missingId;
      }

      id = R.id.btn_copy_url;
      MaterialButton btnCopyUrl = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyUrl == null) {
        break missingId;
      }

      id = R.id.btn_open_browser;
      MaterialButton btnOpenBrowser = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenBrowser == null) {
        break missingId;
      }

      id = R.id.btn_toggle_server;
      MaterialButton btnToggleServer = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleServer == null) {
        break missingId;
      }

      id = R.id.card_live_activity;
      MaterialCardView cardLiveActivity = ViewBindings.findChildViewById(rootView, id);
      if (cardLiveActivity == null) {
        break missingId;
      }

      id = R.id.layout_pin_badge;
      LinearLayout layoutPinBadge = ViewBindings.findChildViewById(rootView, id);
      if (layoutPinBadge == null) {
        break missingId;
      }

      id = R.id.progress_transfer;
      ProgressBar progressTransfer = ViewBindings.findChildViewById(rootView, id);
      if (progressTransfer == null) {
        break missingId;
      }

      id = R.id.qr_code_image;
      ImageView qrCodeImage = ViewBindings.findChildViewById(rootView, id);
      if (qrCodeImage == null) {
        break missingId;
      }

      id = R.id.server_url;
      TextView serverUrl = ViewBindings.findChildViewById(rootView, id);
      if (serverUrl == null) {
        break missingId;
      }

      id = R.id.status_dot;
      View statusDot = ViewBindings.findChildViewById(rootView, id);
      if (statusDot == null) {
        break missingId;
      }

      id = R.id.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.switch_voice;
      MaterialSwitch switchVoice = ViewBindings.findChildViewById(rootView, id);
      if (switchVoice == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.txt_connected_count;
      TextView txtConnectedCount = ViewBindings.findChildViewById(rootView, id);
      if (txtConnectedCount == null) {
        break missingId;
      }

      id = R.id.txt_security_pin;
      TextView txtSecurityPin = ViewBindings.findChildViewById(rootView, id);
      if (txtSecurityPin == null) {
        break missingId;
      }

      id = R.id.txt_transfer_status;
      TextView txtTransferStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtTransferStatus == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups returned non-null views.
      return new ActivityWifiShareBinding((LinearLayout) rootView, adContainerWifi, adLabelWifi,
          adPlaceholderWifi, btnCopyUrl, btnOpenBrowser, btnToggleServer, cardLiveActivity,
          layoutPinBadge, progressTransfer, qrCodeImage, serverUrl, statusDot, statusText,
          switchVoice, toolbar, txtConnectedCount, txtSecurityPin, txtTransferStatus);
    }
    // getResourceName yields the full name in package:type/entry form, so the message ends with,
    // for example, id/btn_copy_url.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so a layout that lacks a required view fails at the bind call itself
    // rather than later when a field is used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
