/*
 * Holds typed references to the views of the settings screen layout so callers can reach them
 * without repeated lookups. Instances come only from bind, which both inflate methods call after
 * inflating R.layout.activity_settings. bind looks up each required view by id in a fixed order
 * under the given root, wraps row views in their own binding classes, and passes everything to the
 * private constructor. The first id with no matching view stops the lookups and raises a
 * NullPointerException naming that id, so a built binding has every field set. getRoot hands back
 * the same root that bind received, cast to LinearLayout.
 */
package app.mdm.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.mdm.mobile.R;

import com.google.android.material.appbar.MaterialToolbar;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Root passed to bind, kept as a LinearLayout because bind casts it; getRoot returns it
   * unchanged.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Binding built by RowSettingBinding.bind over the view with id about, so the row's inner views
   * are reached through about's own fields rather than through this class; most setting rows below
   * follow the same pattern.
   */
  @NonNull
  public final RowSettingBinding about;

  @NonNull
  public final RowSettingBinding adPlaceholderSetting;

  @NonNull
  public final RowSettingBinding agent;

  @NonNull
  public final RowSettingBinding autoRetry;

  @NonNull
  public final RowSettingBinding battery;

  @NonNull
  public final RowSettingBinding batteryPause;

  /**
   * Plain view with no binding wrapper; bind assigns it straight from the lookup, so its declared
   * type must match the view in the layout or a ClassCastException follows.
   */
  @NonNull
  public final TextView cardProSummary;

  @NonNull
  public final TextView cardProTitle;

  /**
   * Looked up as a LinearLayout, unlike the rows, which are found as plain View and then wrapped.
   */
  @NonNull
  public final LinearLayout cardProUpgrade;

  @NonNull
  public final RowSettingBinding colours;

  /**
   * Wrapped by RowSliderBinding rather than RowSettingBinding, so its inner fields differ from the
   * neighbouring rows; maxActive is the other row of this kind.
   */
  @NonNull
  public final RowSliderBinding connections;

  @NonNull
  public final RowSettingBinding customTrackers;

  @NonNull
  public final RowSettingBinding design;

  @NonNull
  public final RowSettingBinding diagnostics;

  @NonNull
  public final RowSettingBinding dns;

  @NonNull
  public final RowSettingBinding folder;

  @NonNull
  public final RowSettingBinding instagram;

  @NonNull
  public final RowSettingBinding landingPage;

  @NonNull
  public final RowSettingBinding libraries;

  @NonNull
  public final RowSettingBinding licence;

  @NonNull
  public final RowSliderBinding maxActive;

  @NonNull
  public final RowSettingBinding motion;

  @NonNull
  public final RowSettingBinding notifications;

  @NonNull
  public final RowSettingBinding privacyPolicy;

  @NonNull
  public final RowSettingBinding publicTrackers;

  /**
   * The only field wrapped by ItemDownloadBinding, bound from the view with id sample.
   */
  @NonNull
  public final ItemDownloadBinding sample;

  /**
   * Looked up directly as a ScrollView; bind fails if no view with id scroll exists under the
   * root.
   */
  @NonNull
  public final ScrollView scroll;

  @NonNull
  public final RowSettingBinding speed;

  @NonNull
  public final RowSettingBinding supportMdm;

  @NonNull
  public final RowSettingBinding telegram;

  @NonNull
  public final RowSettingBinding theme;

  /**
   * MaterialToolbar found directly by id toolbar, with no sub-binding.
   */
  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final RowSettingBinding upload;

  @NonNull
  public final RowSettingBinding voice;

  @NonNull
  public final RowSettingBinding voiceNight;

  @NonNull
  public final RowSettingBinding voicePack;

  @NonNull
  public final RowSettingBinding voiceSays;

  @NonNull
  public final RowSettingBinding wifiOnly;

  @NonNull
  public final RowSettingBinding youtube;

  /**
   * Private so that bind is the only way to create an instance; it does no checking of its own and
   * relies on bind having found every view first.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull RowSettingBinding about,
      @NonNull RowSettingBinding adPlaceholderSetting, @NonNull RowSettingBinding agent,
      @NonNull RowSettingBinding autoRetry, @NonNull RowSettingBinding battery,
      @NonNull RowSettingBinding batteryPause, @NonNull TextView cardProSummary,
      @NonNull TextView cardProTitle, @NonNull LinearLayout cardProUpgrade,
      @NonNull RowSettingBinding colours, @NonNull RowSliderBinding connections,
      @NonNull RowSettingBinding customTrackers, @NonNull RowSettingBinding design,
      @NonNull RowSettingBinding diagnostics, @NonNull RowSettingBinding dns,
      @NonNull RowSettingBinding folder, @NonNull RowSettingBinding instagram,
      @NonNull RowSettingBinding landingPage, @NonNull RowSettingBinding libraries,
      @NonNull RowSettingBinding licence, @NonNull RowSliderBinding maxActive,
      @NonNull RowSettingBinding motion, @NonNull RowSettingBinding notifications,
      @NonNull RowSettingBinding privacyPolicy, @NonNull RowSettingBinding publicTrackers,
      @NonNull ItemDownloadBinding sample, @NonNull ScrollView scroll,
      @NonNull RowSettingBinding speed, @NonNull RowSettingBinding supportMdm,
      @NonNull RowSettingBinding telegram, @NonNull RowSettingBinding theme,
      @NonNull MaterialToolbar toolbar, @NonNull RowSettingBinding upload,
      @NonNull RowSettingBinding voice, @NonNull RowSettingBinding voiceNight,
      @NonNull RowSettingBinding voicePack, @NonNull RowSettingBinding voiceSays,
      @NonNull RowSettingBinding wifiOnly, @NonNull RowSettingBinding youtube) {
    // Only references are stored, so the binding points at the same view objects that sit in the
    // inflated hierarchy.
    this.rootView = rootView;
    this.about = about;
    this.adPlaceholderSetting = adPlaceholderSetting;
    this.agent = agent;
    this.autoRetry = autoRetry;
    this.battery = battery;
    this.batteryPause = batteryPause;
    this.cardProSummary = cardProSummary;
    this.cardProTitle = cardProTitle;
    this.cardProUpgrade = cardProUpgrade;
    this.colours = colours;
    this.connections = connections;
    this.customTrackers = customTrackers;
    this.design = design;
    this.diagnostics = diagnostics;
    this.dns = dns;
    this.folder = folder;
    this.instagram = instagram;
    this.landingPage = landingPage;
    this.libraries = libraries;
    this.licence = licence;
    this.maxActive = maxActive;
    this.motion = motion;
    this.notifications = notifications;
    this.privacyPolicy = privacyPolicy;
    this.publicTrackers = publicTrackers;
    this.sample = sample;
    this.scroll = scroll;
    this.speed = speed;
    this.supportMdm = supportMdm;
    this.telegram = telegram;
    this.theme = theme;
    this.toolbar = toolbar;
    this.upload = upload;
    this.voice = voice;
    this.voiceNight = voiceNight;
    this.voicePack = voicePack;
    this.voiceSays = voiceSays;
    this.wifiOnly = wifiOnly;
    this.youtube = youtube;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so LayoutInflater ignores the layout parameters declared on the
   * layout's root; use the three-argument form when the result goes into a known container.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing attachToParent true needs a non-null parent, since parent.addView is called on it
   * directly.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false so inflate returns the layout's own root rather than parent, while
    // parent still supplies suitable layout parameters; attaching is done by hand below, keeping
    // root as the view to bind.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing id throws only once the view has already been added
    // to parent.
    return bind(root);
  }

  /**
   * Builds a binding over an already inflated hierarchy; rootView must be a LinearLayout, or the
   * cast at construction throws ClassCastException after all lookups pass.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error message.
    int id;
    missingId: {
      // Each step sets id before its lookup, so that on a break id still names the view that was
      // not found; lookups stop at the first miss, so later ids are never checked.
      id = R.id.about;
      // findChildViewById searches the views beneath rootView, not rootView itself, and returns
      // null rather than throwing when nothing matches.
      View about = ViewBindings.findChildViewById(rootView, id);
      if (about == null) {
        break missingId;
      }
      // The sub-binding is built as soon as its view is found, so sub-bindings are created in the
      // same order as the lookups.
      RowSettingBinding binding_about = RowSettingBinding.bind(about);

      id = R.id.ad_placeholder_setting;
      View adPlaceholderSetting = ViewBindings.findChildViewById(rootView, id);
      if (adPlaceholderSetting == null) {
        break missingId;
      }
      RowSettingBinding binding_adPlaceholderSetting = RowSettingBinding.bind(adPlaceholderSetting);

      id = R.id.agent;
      View agent = ViewBindings.findChildViewById(rootView, id);
      if (agent == null) {
        break missingId;
      }
      RowSettingBinding binding_agent = RowSettingBinding.bind(agent);

      id = R.id.auto_retry;
      View autoRetry = ViewBindings.findChildViewById(rootView, id);
      if (autoRetry == null) {
        break missingId;
      }
      RowSettingBinding binding_autoRetry = RowSettingBinding.bind(autoRetry);

      id = R.id.battery;
      View battery = ViewBindings.findChildViewById(rootView, id);
      if (battery == null) {
        break missingId;
      }
      RowSettingBinding binding_battery = RowSettingBinding.bind(battery);

      id = R.id.battery_pause;
      View batteryPause = ViewBindings.findChildViewById(rootView, id);
      if (batteryPause == null) {
        break missingId;
      }
      RowSettingBinding binding_batteryPause = RowSettingBinding.bind(batteryPause);

      id = R.id.card_pro_summary;
      // No cast is written because findChildViewById is generic; if the view with this id is not a
      // TextView, the implicit cast throws ClassCastException here rather than a
      // NullPointerException.
      TextView cardProSummary = ViewBindings.findChildViewById(rootView, id);
      if (cardProSummary == null) {
        break missingId;
      }

      id = R.id.card_pro_title;
      TextView cardProTitle = ViewBindings.findChildViewById(rootView, id);
      if (cardProTitle == null) {
        break missingId;
      }

      id = R.id.card_pro_upgrade;
      // Same generic lookup, so the view with id card_pro_upgrade has to be a LinearLayout.
      LinearLayout cardProUpgrade = ViewBindings.findChildViewById(rootView, id);
      if (cardProUpgrade == null) {
        break missingId;
      }

      id = R.id.colours;
      View colours = ViewBindings.findChildViewById(rootView, id);
      if (colours == null) {
        break missingId;
      }
      RowSettingBinding binding_colours = RowSettingBinding.bind(colours);

      id = R.id.connections;
      // Wrapped with RowSliderBinding to match the field type; the field type and this bind call
      // must change together.
      View connections = ViewBindings.findChildViewById(rootView, id);
      if (connections == null) {
        break missingId;
      }
      RowSliderBinding binding_connections = RowSliderBinding.bind(connections);

      id = R.id.custom_trackers;
      View customTrackers = ViewBindings.findChildViewById(rootView, id);
      if (customTrackers == null) {
        break missingId;
      }
      RowSettingBinding binding_customTrackers = RowSettingBinding.bind(customTrackers);

      id = R.id.design;
      View design = ViewBindings.findChildViewById(rootView, id);
      if (design == null) {
        break missingId;
      }
      RowSettingBinding binding_design = RowSettingBinding.bind(design);

      id = R.id.diagnostics;
      View diagnostics = ViewBindings.findChildViewById(rootView, id);
      if (diagnostics == null) {
        break missingId;
      }
      RowSettingBinding binding_diagnostics = RowSettingBinding.bind(diagnostics);

      id = R.id.dns;
      View dns = ViewBindings.findChildViewById(rootView, id);
      if (dns == null) {
        break missingId;
      }
      RowSettingBinding binding_dns = RowSettingBinding.bind(dns);

      id = R.id.folder;
      View folder = ViewBindings.findChildViewById(rootView, id);
      if (folder == null) {
        break missingId;
      }
      RowSettingBinding binding_folder = RowSettingBinding.bind(folder);

      id = R.id.instagram;
      View instagram = ViewBindings.findChildViewById(rootView, id);
      if (instagram == null) {
        break missingId;
      }
      RowSettingBinding binding_instagram = RowSettingBinding.bind(instagram);

      id = R.id.landing_page;
      View landingPage = ViewBindings.findChildViewById(rootView, id);
      if (landingPage == null) {
        break missingId;
      }
      RowSettingBinding binding_landingPage = RowSettingBinding.bind(landingPage);

      id = R.id.libraries;
      View libraries = ViewBindings.findChildViewById(rootView, id);
      if (libraries == null) {
        break missingId;
      }
      RowSettingBinding binding_libraries = RowSettingBinding.bind(libraries);

      id = R.id.licence;
      View licence = ViewBindings.findChildViewById(rootView, id);
      if (licence == null) {
        break missingId;
      }
      RowSettingBinding binding_licence = RowSettingBinding.bind(licence);

      // Second row bound with RowSliderBinding, handled the same way as connections.
      id = R.id.max_active;
      View maxActive = ViewBindings.findChildViewById(rootView, id);
      if (maxActive == null) {
        break missingId;
      }
      RowSliderBinding binding_maxActive = RowSliderBinding.bind(maxActive);

      id = R.id.motion;
      View motion = ViewBindings.findChildViewById(rootView, id);
      if (motion == null) {
        break missingId;
      }
      RowSettingBinding binding_motion = RowSettingBinding.bind(motion);

      id = R.id.notifications;
      View notifications = ViewBindings.findChildViewById(rootView, id);
      if (notifications == null) {
        break missingId;
      }
      RowSettingBinding binding_notifications = RowSettingBinding.bind(notifications);

      id = R.id.privacy_policy;
      View privacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicy == null) {
        break missingId;
      }
      RowSettingBinding binding_privacyPolicy = RowSettingBinding.bind(privacyPolicy);

      id = R.id.public_trackers;
      View publicTrackers = ViewBindings.findChildViewById(rootView, id);
      if (publicTrackers == null) {
        break missingId;
      }
      RowSettingBinding binding_publicTrackers = RowSettingBinding.bind(publicTrackers);

      id = R.id.sample;
      View sample = ViewBindings.findChildViewById(rootView, id);
      if (sample == null) {
        break missingId;
      }
      // sample is the one view wrapped with ItemDownloadBinding.
      ItemDownloadBinding binding_sample = ItemDownloadBinding.bind(sample);

      id = R.id.scroll;
      // scroll and toolbar below are kept as raw views, found with the same generic lookup and
      // null check.
      ScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.speed;
      View speed = ViewBindings.findChildViewById(rootView, id);
      if (speed == null) {
        break missingId;
      }
      RowSettingBinding binding_speed = RowSettingBinding.bind(speed);

      id = R.id.support_mdm;
      View supportMdm = ViewBindings.findChildViewById(rootView, id);
      if (supportMdm == null) {
        break missingId;
      }
      RowSettingBinding binding_supportMdm = RowSettingBinding.bind(supportMdm);

      id = R.id.telegram;
      View telegram = ViewBindings.findChildViewById(rootView, id);
      if (telegram == null) {
        break missingId;
      }
      RowSettingBinding binding_telegram = RowSettingBinding.bind(telegram);

      id = R.id.theme;
      View theme = ViewBindings.findChildViewById(rootView, id);
      if (theme == null) {
        break missingId;
      }
      RowSettingBinding binding_theme = RowSettingBinding.bind(theme);

      id = R.id.toolbar;
      // Must be a MaterialToolbar, or the implicit cast throws ClassCastException.
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.upload;
      View upload = ViewBindings.findChildViewById(rootView, id);
      if (upload == null) {
        break missingId;
      }
      RowSettingBinding binding_upload = RowSettingBinding.bind(upload);

      id = R.id.voice;
      View voice = ViewBindings.findChildViewById(rootView, id);
      if (voice == null) {
        break missingId;
      }
      RowSettingBinding binding_voice = RowSettingBinding.bind(voice);

      id = R.id.voice_night;
      View voiceNight = ViewBindings.findChildViewById(rootView, id);
      if (voiceNight == null) {
        break missingId;
      }
      RowSettingBinding binding_voiceNight = RowSettingBinding.bind(voiceNight);

      id = R.id.voice_pack;
      View voicePack = ViewBindings.findChildViewById(rootView, id);
      if (voicePack == null) {
        break missingId;
      }
      RowSettingBinding binding_voicePack = RowSettingBinding.bind(voicePack);

      id = R.id.voice_says;
      View voiceSays = ViewBindings.findChildViewById(rootView, id);
      if (voiceSays == null) {
        break missingId;
      }
      RowSettingBinding binding_voiceSays = RowSettingBinding.bind(voiceSays);

      id = R.id.wifi_only;
      View wifiOnly = ViewBindings.findChildViewById(rootView, id);
      if (wifiOnly == null) {
        break missingId;
      }
      RowSettingBinding binding_wifiOnly = RowSettingBinding.bind(wifiOnly);

      id = R.id.youtube;
      View youtube = ViewBindings.findChildViewById(rootView, id);
      if (youtube == null) {
        break missingId;
      }
      RowSettingBinding binding_youtube = RowSettingBinding.bind(youtube);

      // Reached only when every lookup found its view. The argument order must match the
      // constructor's parameter list, because many arguments share the type RowSettingBinding and
      // a swap would still compile but bind the wrong rows.
      return new ActivitySettingsBinding((LinearLayout) rootView, binding_about,
          binding_adPlaceholderSetting, binding_agent, binding_autoRetry, binding_battery,
          binding_batteryPause, cardProSummary, cardProTitle, cardProUpgrade, binding_colours,
          binding_connections, binding_customTrackers, binding_design, binding_diagnostics,
          binding_dns, binding_folder, binding_instagram, binding_landingPage, binding_libraries,
          binding_licence, binding_maxActive, binding_motion, binding_notifications,
          binding_privacyPolicy, binding_publicTrackers, binding_sample, scroll, binding_speed,
          binding_supportMdm, binding_telegram, binding_theme, toolbar, binding_upload, binding_voice,
          binding_voiceNight, binding_voicePack, binding_voiceSays, binding_wifiOnly, binding_youtube);
    }
    // Reached only through a break, so id holds the first missing view's id. For example, if
    // card_pro_title were absent, getResourceName gives a name ending in id/card_pro_title, and
    // the message reads "Missing required view with ID:" followed by that name.
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the resource name, which shows directly which id in the layout has no
    // view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
