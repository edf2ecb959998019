/*
 * Wraps the inflated add sheet as a ViewBinding that holds typed, non-null references to its child
 * views and its LinearLayout root. Both inflate overloads take the same path. They inflate
 * R.layout.sheet_add without attaching it, add it to the parent only when asked, and hand the root
 * to bind. bind resolves every required id under the root in a fixed order. It then either builds
 * the binding through the private constructor or throws, naming the first id it could not find.
 * All fields are final and set once, so the binding keeps the views found at bind time even if the
 * tree is changed later.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * The class is final and has only a private constructor, so bind is the only way to get an
 * instance, and every public field is guaranteed to be non-null.
 */
public final class SheetAddBinding implements ViewBinding {
  /**
   * bind casts the root to LinearLayout, so a layout whose top-level view is of another type fails
   * there with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field holds the view whose id is the snake_case form of its name; for example,
   * checksumLayout is R.id.checksum_layout. The field type must match the widget class in the
   * layout, or bind fails at the assignment.
   */
  @NonNull
  public final TextInputEditText checksum;

  @NonNull
  public final TextInputLayout checksumLayout;

  @NonNull
  public final MaterialCheckBox chooseFirst;

  /**
   * connectionsValue is a separate TextView, and nothing in this class keeps its text in step with
   * this slider.
   */
  @NonNull
  public final Slider connections;

  @NonNull
  public final TextView connectionsValue;

  @NonNull
  public final TextInputEditText cookie;

  @NonNull
  public final LinearLayout fileOptions;

  @NonNull
  public final MaterialButton findVideos;

  @NonNull
  public final Button later;

  @NonNull
  public final CircularProgressIndicator lookBusy;

  @NonNull
  public final LinearLayout lookRow;

  @NonNull
  public final TextView lookText;

  @NonNull
  public final LinearLayout moreBox;

  @NonNull
  public final TextView moreToggle;

  @NonNull
  public final TextInputEditText name;

  @NonNull
  public final TextInputEditText referer;

  @NonNull
  public final Button schedule;

  /**
   * This scroll view sits inside the LinearLayout root, unlike SheetDetailBinding, where the
   * NestedScrollView is the root itself.
   */
  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final Button start;

  @NonNull
  public final Button torrentAll;

  @NonNull
  public final LinearLayout torrentBox;

  @NonNull
  public final Button torrentFile;

  @NonNull
  public final LinearLayout torrentFiles;

  @NonNull
  public final TextView torrentName;

  @NonNull
  public final Button torrentNone;

  @NonNull
  public final TextView torrentNote;

  @NonNull
  public final LinearLayout torrentPick;

  @NonNull
  public final TextView torrentSummary;

  /**
   * url and urlLayout are found by their own ids, not through the layout's edit text, so the
   * layout must give both an id.
   */
  @NonNull
  public final TextInputEditText url;

  @NonNull
  public final TextInputLayout urlLayout;

  @NonNull
  public final TextView videoRightsNote;

  /**
   * Arguments are positional, and several share a type: later, schedule, start, torrentAll,
   * torrentFile and torrentNone are all Buttons. Reordering them in bind's call still compiles but
   * wires views to the wrong fields.
   */
  private SheetAddBinding(@NonNull LinearLayout rootView, @NonNull TextInputEditText checksum,
      @NonNull TextInputLayout checksumLayout, @NonNull MaterialCheckBox chooseFirst,
      @NonNull Slider connections, @NonNull TextView connectionsValue,
      @NonNull TextInputEditText cookie, @NonNull LinearLayout fileOptions,
      @NonNull MaterialButton findVideos, @NonNull Button later,
      @NonNull CircularProgressIndicator lookBusy, @NonNull LinearLayout lookRow,
      @NonNull TextView lookText, @NonNull LinearLayout moreBox, @NonNull TextView moreToggle,
      @NonNull TextInputEditText name, @NonNull TextInputEditText referer,
      @NonNull Button schedule, @NonNull NestedScrollView scroll, @NonNull Button start,
      @NonNull Button torrentAll, @NonNull LinearLayout torrentBox, @NonNull Button torrentFile,
      @NonNull LinearLayout torrentFiles, @NonNull TextView torrentName,
      @NonNull Button torrentNone, @NonNull TextView torrentNote, @NonNull LinearLayout torrentPick,
      @NonNull TextView torrentSummary, @NonNull TextInputEditText url,
      @NonNull TextInputLayout urlLayout, @NonNull TextView videoRightsNote) {
    this.rootView = rootView;
    this.checksum = checksum;
    this.checksumLayout = checksumLayout;
    this.chooseFirst = chooseFirst;
    this.connections = connections;
    this.connectionsValue = connectionsValue;
    this.cookie = cookie;
    this.fileOptions = fileOptions;
    this.findVideos = findVideos;
    this.later = later;
    this.lookBusy = lookBusy;
    this.lookRow = lookRow;
    this.lookText = lookText;
    this.moreBox = moreBox;
    this.moreToggle = moreToggle;
    this.name = name;
    this.referer = referer;
    this.schedule = schedule;
    this.scroll = scroll;
    this.start = start;
    this.torrentAll = torrentAll;
    this.torrentBox = torrentBox;
    this.torrentFile = torrentFile;
    this.torrentFiles = torrentFiles;
    this.torrentName = torrentName;
    this.torrentNone = torrentNone;
    this.torrentNote = torrentNote;
    this.torrentPick = torrentPick;
    this.torrentSummary = torrentSummary;
    this.url = url;
    this.urlLayout = urlLayout;
    this.videoRightsNote = videoRightsNote;
  }

  /**
   * Narrows ViewBinding's View return type to LinearLayout so callers need no cast. It returns the
   * same object that was passed to bind.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): the root gets no layout params from a parent and stays
   * detached.
   */
  @NonNull
  public static SheetAddBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetAddBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the inflater returns the new root itself, which is what
    // bind needs. Passing parent still lets the inflater build layout params from it.
    View root = inflater.inflate(R.layout.sheet_add, parent, false);
    // If attachToParent is true and parent is null, addView throws a NullPointerException after
    // the layout has already been inflated.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view tree, not only one inflated from sheet_add, as long as the root is a
   * LinearLayout and every id is found. ViewBindings.findChildViewById searches the root's
   * children and their subtrees, not the root itself.
   */
  @NonNull
  public static SheetAddBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    // Any failed lookup breaks out of this block and skips all later lookups, so only the first
    // missing id in this order is reported. For example, if both cookie and url are absent, the
    // message names cookie.
    missingId: {
      id = R.id.checksum;
      // findChildViewById is generic, so its result is cast to the declared type at this
      // assignment. An id bound to a different widget class throws ClassCastException here instead
      // of breaking to missingId.
      TextInputEditText checksum = ViewBindings.findChildViewById(rootView, id);
      if (checksum == null) {
        break missingId;
      }

      id = R.id.checksum_layout;
      TextInputLayout checksumLayout = ViewBindings.findChildViewById(rootView, id);
      if (checksumLayout == null) {
        break missingId;
      }

      id = R.id.choose_first;
      MaterialCheckBox chooseFirst = ViewBindings.findChildViewById(rootView, id);
      if (chooseFirst == null) {
        break missingId;
      }

      id = R.id.connections;
      Slider connections = ViewBindings.findChildViewById(rootView, id);
      if (connections == null) {
        break missingId;
      }

      id = R.id.connections_value;
      TextView connectionsValue = ViewBindings.findChildViewById(rootView, id);
      if (connectionsValue == null) {
        break missingId;
      }

      id = R.id.cookie;
      TextInputEditText cookie = ViewBindings.findChildViewById(rootView, id);
      if (cookie == null) {
        break missingId;
      }

      id = R.id.file_options;
      LinearLayout fileOptions = ViewBindings.findChildViewById(rootView, id);
      if (fileOptions == null) {
        break missingId;
      }

      id = R.id.find_videos;
      MaterialButton findVideos = ViewBindings.findChildViewById(rootView, id);
      if (findVideos == null) {
        break missingId;
      }

      id = R.id.later;
      Button later = ViewBindings.findChildViewById(rootView, id);
      if (later == null) {
        break missingId;
      }

      id = R.id.look_busy;
      CircularProgressIndicator lookBusy = ViewBindings.findChildViewById(rootView, id);
      if (lookBusy == null) {
        break missingId;
      }

      id = R.id.look_row;
      LinearLayout lookRow = ViewBindings.findChildViewById(rootView, id);
      if (lookRow == null) {
        break missingId;
      }

      id = R.id.look_text;
      TextView lookText = ViewBindings.findChildViewById(rootView, id);
      if (lookText == null) {
        break missingId;
      }

      id = R.id.more_box;
      LinearLayout moreBox = ViewBindings.findChildViewById(rootView, id);
      if (moreBox == null) {
        break missingId;
      }

      id = R.id.more_toggle;
      TextView moreToggle = ViewBindings.findChildViewById(rootView, id);
      if (moreToggle == null) {
        break missingId;
      }

      id = R.id.name;
      TextInputEditText name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.referer;
      TextInputEditText referer = ViewBindings.findChildViewById(rootView, id);
      if (referer == null) {
        break missingId;
      }

      id = R.id.schedule;
      Button schedule = ViewBindings.findChildViewById(rootView, id);
      if (schedule == null) {
        break missingId;
      }

      id = R.id.scroll;
      NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.start;
      Button start = ViewBindings.findChildViewById(rootView, id);
      if (start == null) {
        break missingId;
      }

      id = R.id.torrent_all;
      Button torrentAll = ViewBindings.findChildViewById(rootView, id);
      if (torrentAll == null) {
        break missingId;
      }

      id = R.id.torrent_box;
      LinearLayout torrentBox = ViewBindings.findChildViewById(rootView, id);
      if (torrentBox == null) {
        break missingId;
      }

      id = R.id.torrent_file;
      Button torrentFile = ViewBindings.findChildViewById(rootView, id);
      if (torrentFile == null) {
        break missingId;
      }

      id = R.id.torrent_files;
      LinearLayout torrentFiles = ViewBindings.findChildViewById(rootView, id);
      if (torrentFiles == null) {
        break missingId;
      }

      id = R.id.torrent_name;
      TextView torrentName = ViewBindings.findChildViewById(rootView, id);
      if (torrentName == null) {
        break missingId;
      }

      id = R.id.torrent_none;
      Button torrentNone = ViewBindings.findChildViewById(rootView, id);
      if (torrentNone == null) {
        break missingId;
      }

      id = R.id.torrent_note;
      TextView torrentNote = ViewBindings.findChildViewById(rootView, id);
      if (torrentNote == null) {
        break missingId;
      }

      id = R.id.torrent_pick;
      LinearLayout torrentPick = ViewBindings.findChildViewById(rootView, id);
      if (torrentPick == null) {
        break missingId;
      }

      id = R.id.torrent_summary;
      TextView torrentSummary = ViewBindings.findChildViewById(rootView, id);
      if (torrentSummary == null) {
        break missingId;
      }

      id = R.id.url;
      TextInputEditText url = ViewBindings.findChildViewById(rootView, id);
      if (url == null) {
        break missingId;
      }

      id = R.id.url_layout;
      TextInputLayout urlLayout = ViewBindings.findChildViewById(rootView, id);
      if (urlLayout == null) {
        break missingId;
      }

      id = R.id.video_rights_note;
      TextView videoRightsNote = ViewBindings.findChildViewById(rootView, id);
      if (videoRightsNote == null) {
        break missingId;
      }

      // Reached only when every lookup has succeeded. The LinearLayout cast happens here, so a
      // wrong root type is only detected once all ids exist.
      return new SheetAddBinding((LinearLayout) rootView, checksum, checksumLayout, chooseFirst,
          connections, connectionsValue, cookie, fileOptions, findVideos, later, lookBusy, lookRow,
          lookText, moreBox, moreToggle, name, referer, schedule, scroll, start, torrentAll,
          torrentBox, torrentFile, torrentFiles, torrentName, torrentNone, torrentNote, torrentPick,
          torrentSummary, url, urlLayout, videoRightsNote);
    }
    // id still holds the value of the lookup that failed. getResourceName turns it into the
    // package:type/entry form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException, so code that catches other exception
    // types will not intercept it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
