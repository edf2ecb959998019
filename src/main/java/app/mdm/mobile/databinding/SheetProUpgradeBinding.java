/*
 * Gives typed access to the views of the layout sheet_pro_upgrade: five MaterialButtons and four
 * TextViews under a LinearLayout root. Both inflate overloads end in bind, and bind is the only
 * caller of the private constructor. bind looks up each ID in a fixed order. It either returns an
 * instance whose fields are all non-null or throws, naming the first ID it could not find.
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

import com.google.android.material.button.MaterialButton;

/**
 * Fields are final and set only in the constructor, so a binding keeps pointing at the same views
 * for its whole life.
 */
public final class SheetProUpgradeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnActivateKey;

  @NonNull
  public final MaterialButton btnClosePro;

  @NonNull
  public final MaterialButton btnMaybeLater;

  @NonNull
  public final MaterialButton btnTrialAd;

  @NonNull
  public final MaterialButton btnUpgradePro;

  @NonNull
  public final TextView proOfferLabel;

  @NonNull
  public final TextView proPriceText;

  @NonNull
  public final TextView proSubtitle;

  @NonNull
  public final TextView proTitle;

  private SheetProUpgradeBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnActivateKey, @NonNull MaterialButton btnClosePro,
      @NonNull MaterialButton btnMaybeLater, @NonNull MaterialButton btnTrialAd,
      @NonNull MaterialButton btnUpgradePro, @NonNull TextView proOfferLabel,
      @NonNull TextView proPriceText, @NonNull TextView proSubtitle, @NonNull TextView proTitle) {
    this.rootView = rootView;
    this.btnActivateKey = btnActivateKey;
    this.btnClosePro = btnClosePro;
    this.btnMaybeLater = btnMaybeLater;
    this.btnTrialAd = btnTrialAd;
    this.btnUpgradePro = btnUpgradePro;
    this.proOfferLabel = proOfferLabel;
    this.proPriceText = proPriceText;
    this.proSubtitle = proSubtitle;
    this.proTitle = proTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetProUpgradeBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, so the caller is responsible for placing the
    // returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetProUpgradeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attachToRoot is false still lets the inflater apply layout params of
    // that parent's type to the root.
    View root = inflater.inflate(R.layout.sheet_pro_upgrade, parent, false);
    // When this is true, parent must not be null; the root is added before binding, so bind sees
    // the same view either way.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetProUpgradeBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // A break from any step skips the return and falls through to the throw, with id already set
    // to the missing view's ID.
    missingId: {
      // id is assigned before each lookup so that, after a break, it names exactly the view that
      // failed; for example, a missing btn_trial_ad stops the search after four lookups.
      id = R.id.btn_activate_key;
      MaterialButton btnActivateKey = ViewBindings.findChildViewById(rootView, id);
      if (btnActivateKey == null) {
        break missingId;
      }

      id = R.id.btn_close_pro;
      MaterialButton btnClosePro = ViewBindings.findChildViewById(rootView, id);
      if (btnClosePro == null) {
        break missingId;
      }

      id = R.id.btn_maybe_later;
      MaterialButton btnMaybeLater = ViewBindings.findChildViewById(rootView, id);
      if (btnMaybeLater == null) {
        break missingId;
      }

      id = R.id.btn_trial_ad;
      MaterialButton btnTrialAd = ViewBindings.findChildViewById(rootView, id);
      if (btnTrialAd == null) {
        break missingId;
      }

      id = R.id.btn_upgrade_pro;
      MaterialButton btnUpgradePro = ViewBindings.findChildViewById(rootView, id);
      if (btnUpgradePro == null) {
        break missingId;
      }

      id = R.id.pro_offer_label;
      TextView proOfferLabel = ViewBindings.findChildViewById(rootView, id);
      if (proOfferLabel == null) {
        break missingId;
      }

      id = R.id.pro_price_text;
      TextView proPriceText = ViewBindings.findChildViewById(rootView, id);
      if (proPriceText == null) {
        break missingId;
      }

      id = R.id.pro_subtitle;
      TextView proSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (proSubtitle == null) {
        break missingId;
      }

      id = R.id.pro_title;
      TextView proTitle = ViewBindings.findChildViewById(rootView, id);
      if (proTitle == null) {
        break missingId;
      }

      // The cast of rootView fails with ClassCastException if the layout root is any other view
      // type.
      return new SheetProUpgradeBinding((LinearLayout) rootView, btnActivateKey, btnClosePro,
          btnMaybeLater, btnTrialAd, btnUpgradePro, proOfferLabel, proPriceText, proSubtitle,
          proTitle);
    }
    // The message uses the full resource name, in package:type/entry form, rather than the bare
    // integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
