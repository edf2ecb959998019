/*
 * Gives typed access to the two text inputs of the dialog_add_custom_dns layout, dnsName and
 * dnsUrl, under a LinearLayout root. inflate builds the layout and passes its root to bind, which
 * checks dns_name before dns_url and returns a binding only when both exist.
 */
package app.mdm.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.mdm.mobile.R;

import com.google.android.material.textfield.TextInputEditText;

public final class DialogAddCustomDnsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText dnsName;

  @NonNull
  public final TextInputEditText dnsUrl;

  /**
   * Private so that every instance comes out of bind with both inputs found.
   */
  private DialogAddCustomDnsBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText dnsName, @NonNull TextInputEditText dnsUrl) {
    this.rootView = rootView;
    this.dnsName = dnsName;
    this.dnsUrl = dnsUrl;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAddCustomDnsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAddCustomDnsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag is kept false so the call returns the new root; the parent, if given, only
    // supplies layout params.
    View root = inflater.inflate(R.layout.dialog_add_custom_dns, parent, false);
    // A true flag needs a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAddCustomDnsBinding bind(@NonNull View rootView) {
    // Required child views are looked up in order; the first missing one breaks out to the error.
    int id;
    missingId: {
      id = R.id.dns_name;
      TextInputEditText dnsName = ViewBindings.findChildViewById(rootView, id);
      if (dnsName == null) {
        break missingId;
      }

      id = R.id.dns_url;
      TextInputEditText dnsUrl = ViewBindings.findChildViewById(rootView, id);
      if (dnsUrl == null) {
        break missingId;
      }

      return new DialogAddCustomDnsBinding((LinearLayout) rootView, dnsName, dnsUrl);
    }
    // If dns_name is absent, id still holds R.id.dns_name and dns_url is never checked, so the
    // message names only that first gap.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
