/*
 * Binds the detail sheet, whose root is a NestedScrollView rather than a LinearLayout. inflate
 * inflates R.layout.sheet_detail detached, adds it to a parent only when asked, and hands the root
 * to bind. bind resolves each required child id in a fixed order, including the app's SpeedChart
 * and SegmentBar views. It either constructs a binding with final, non-null references or throws,
 * naming the first id it could not find. A NestedScrollView holds a single direct child, so every
 * view bound here lies inside that child's subtree.
 */
package app.mdm.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.mdm.mobile.R;
import app.mdm.mobile.ui.SegmentBar;
import app.mdm.mobile.ui.SpeedChart;

import com.google.android.material.button.MaterialButton;

public final class SheetDetailBinding implements ViewBinding {
  /**
   * Because the root type differs from the other sheets, getRoot returns NestedScrollView and bind
   * casts the root to it.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final Button address;

  @NonNull
  public final Button again;

  @NonNull
  public final Button boost;

  /**
   * SpeedChart and SegmentBar are app view classes. The layout must use those classes or
   * subclasses under chart and segments, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final SpeedChart chart;

  @NonNull
  public final TextView chooseNote;

  @NonNull
  public final Button delete;

  @NonNull
  public final LinearLayout facts;

  @NonNull
  public final LinearLayout files;

  @NonNull
  public final TextView filesNote;

  @NonNull
  public final TextView filesTitle;

  @NonNull
  public final TextView log;

  @NonNull
  public final TextView logTitle;

  /**
   * Here name is a TextView, while SheetAddBinding binds the same R.id.name as a
   * TextInputEditText. Ids are shared across layouts, so the type comes from whichever layout is
   * being bound.
   */
  @NonNull
  public final TextView name;

  @NonNull
  public final Button open;

  @NonNull
  public final TextView peers;

  @NonNull
  public final TextView peersTitle;

  @NonNull
  public final LinearLayout proSpeedTeaser;

  @NonNull
  public final TextView proSpeedTeaserText;

  @NonNull
  public final Button remove;

  @NonNull
  public final Button schedule;

  @NonNull
  public final SegmentBar segments;

  @NonNull
  public final Button share;

  @NonNull
  public final TextView status;

  @NonNull
  public final LinearLayout technicalContainer;

  /**
   * Declared as MaterialButton, unlike the plain Button fields, so the view under technical_toggle
   * must be a MaterialButton or a subclass.
   */
  @NonNull
  public final MaterialButton technicalToggle;

  @NonNull
  public final Button toggle;

  /**
   * Arguments are positional, and nine share the Button type: address, again, boost, delete, open,
   * remove, schedule, share and toggle. Swapping any two in bind's call compiles but binds the
   * wrong views.
   */
  private SheetDetailBinding(@NonNull NestedScrollView rootView, @NonNull Button address,
      @NonNull Button again, @NonNull Button boost, @NonNull SpeedChart chart,
      @NonNull TextView chooseNote, @NonNull Button delete, @NonNull LinearLayout facts,
      @NonNull LinearLayout files, @NonNull TextView filesNote, @NonNull TextView filesTitle,
      @NonNull TextView log, @NonNull TextView logTitle, @NonNull TextView name,
      @NonNull Button open, @NonNull TextView peers, @NonNull TextView peersTitle,
      @NonNull LinearLayout proSpeedTeaser, @NonNull TextView proSpeedTeaserText,
      @NonNull Button remove, @NonNull Button schedule, @NonNull SegmentBar segments,
      @NonNull Button share, @NonNull TextView status,
      @NonNull LinearLayout technicalContainer, @NonNull MaterialButton technicalToggle,
      @NonNull Button toggle) {
    this.rootView = rootView;
    this.address = address;
    this.again = again;
    this.boost = boost;
    this.chart = chart;
    this.chooseNote = chooseNote;
    this.delete = delete;
    this.facts = facts;
    this.files = files;
    this.filesNote = filesNote;
    this.filesTitle = filesTitle;
    this.log = log;
    this.logTitle = logTitle;
    this.name = name;
    this.open = open;
    this.peers = peers;
    this.peersTitle = peersTitle;
    this.proSpeedTeaser = proSpeedTeaser;
    this.proSpeedTeaserText = proSpeedTeaserText;
    this.remove = remove;
    this.schedule = schedule;
    this.segments = segments;
    this.share = share;
    this.status = status;
    this.technicalContainer = technicalContainer;
    this.technicalToggle = technicalToggle;
    this.toggle = toggle;
  }

  /**
   * Returns the same NestedScrollView passed to bind, typed so callers can scroll it without a
   * cast.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with a null parent and no attaching, so the root gets no parent layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that bind receives the scroll view itself rather than a parent.
    View root = inflater.inflate(R.layout.sheet_detail, parent, false);
    // If attachToParent is true and parent is null, addView throws a NullPointerException after
    // inflation has already happened.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any tree whose root is a NestedScrollView containing every required id, not only one
   * inflated from sheet_detail.
   */
  @NonNull
  public static SheetDetailBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    // Lookups run in this order, and any failure breaks out of the block at once. For example, if
    // both files and log are missing, only files is reported, because it is checked first.
    missingId: {
      id = R.id.address;
      Button address = ViewBindings.findChildViewById(rootView, id);
      if (address == null) {
        break missingId;
      }

      id = R.id.again;
      Button again = ViewBindings.findChildViewById(rootView, id);
      if (again == null) {
        break missingId;
      }

      id = R.id.boost;
      Button boost = ViewBindings.findChildViewById(rootView, id);
      if (boost == null) {
        break missingId;
      }

      id = R.id.chart;
      // The generic result is cast to SpeedChart at this assignment, so a different view class
      // under R.id.chart throws ClassCastException rather than a missing-view error.
      SpeedChart chart = ViewBindings.findChildViewById(rootView, id);
      if (chart == null) {
        break missingId;
      }

      id = R.id.choose_note;
      TextView chooseNote = ViewBindings.findChildViewById(rootView, id);
      if (chooseNote == null) {
        break missingId;
      }

      id = R.id.delete;
      Button delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
        break missingId;
      }

      id = R.id.facts;
      LinearLayout facts = ViewBindings.findChildViewById(rootView, id);
      if (facts == null) {
        break missingId;
      }

      id = R.id.files;
      LinearLayout files = ViewBindings.findChildViewById(rootView, id);
      if (files == null) {
        break missingId;
      }

      id = R.id.files_note;
      TextView filesNote = ViewBindings.findChildViewById(rootView, id);
      if (filesNote == null) {
        break missingId;
      }

      id = R.id.files_title;
      TextView filesTitle = ViewBindings.findChildViewById(rootView, id);
      if (filesTitle == null) {
        break missingId;
      }

      id = R.id.log;
      TextView log = ViewBindings.findChildViewById(rootView, id);
      if (log == null) {
        break missingId;
      }

      id = R.id.log_title;
      TextView logTitle = ViewBindings.findChildViewById(rootView, id);
      if (logTitle == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.open;
      Button open = ViewBindings.findChildViewById(rootView, id);
      if (open == null) {
        break missingId;
      }

      id = R.id.peers;
      TextView peers = ViewBindings.findChildViewById(rootView, id);
      if (peers == null) {
        break missingId;
      }

      id = R.id.peers_title;
      TextView peersTitle = ViewBindings.findChildViewById(rootView, id);
      if (peersTitle == null) {
        break missingId;
      }

      id = R.id.pro_speed_teaser;
      LinearLayout proSpeedTeaser = ViewBindings.findChildViewById(rootView, id);
      if (proSpeedTeaser == null) {
        break missingId;
      }

      id = R.id.pro_speed_teaser_text;
      TextView proSpeedTeaserText = ViewBindings.findChildViewById(rootView, id);
      if (proSpeedTeaserText == null) {
        break missingId;
      }

      id = R.id.remove;
      Button remove = ViewBindings.findChildViewById(rootView, id);
      if (remove == null) {
        break missingId;
      }

      id = R.id.schedule;
      Button schedule = ViewBindings.findChildViewById(rootView, id);
      if (schedule == null) {
        break missingId;
      }

      id = R.id.segments;
      SegmentBar segments = ViewBindings.findChildViewById(rootView, id);
      if (segments == null) {
        break missingId;
      }

      id = R.id.share;
      Button share = ViewBindings.findChildViewById(rootView, id);
      if (share == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.technical_container;
      LinearLayout technicalContainer = ViewBindings.findChildViewById(rootView, id);
      if (technicalContainer == null) {
        break missingId;
      }

      id = R.id.technical_toggle;
      MaterialButton technicalToggle = ViewBindings.findChildViewById(rootView, id);
      if (technicalToggle == null) {
        break missingId;
      }

      id = R.id.toggle;
      Button toggle = ViewBindings.findChildViewById(rootView, id);
      if (toggle == null) {
        break missingId;
      }

      // Reached only after every lookup has succeeded. The cast to NestedScrollView happens here,
      // so a wrong root type is only detected once all ids are present.
      return new SheetDetailBinding((NestedScrollView) rootView, address, again, boost, chart,
          chooseNote, delete, facts, files, filesNote, filesTitle, log, logTitle, name, open, peers,
          peersTitle, proSpeedTeaser, proSpeedTeaserText, remove, schedule, segments, share,
          status, technicalContainer, technicalToggle, toggle);
    }
    // id still holds the value of the failed lookup. getResourceName yields its package:type/entry
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is signalled as a NullPointerException whose message carries that resource
    // name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
