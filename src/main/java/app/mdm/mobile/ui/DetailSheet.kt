package app.mdm.mobile.ui

import android.app.TimePickerDialog
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.mdm.mobile.R
import app.mdm.mobile.core.Detail
import app.mdm.mobile.core.DownloadScheduler
import app.mdm.mobile.core.Downloads
import app.mdm.mobile.core.Item
import app.mdm.mobile.core.Peer
import app.mdm.mobile.core.ProTrialManager
import app.mdm.mobile.core.RemoteConfig
import app.mdm.mobile.core.SpeedHistory
import app.mdm.mobile.core.Status
import app.mdm.mobile.core.Storage
import app.mdm.mobile.core.TorrentFile
import app.mdm.mobile.databinding.RowFactBinding
import app.mdm.mobile.databinding.RowFileBinding
import app.mdm.mobile.databinding.SheetDetailBinding
import app.mdm.mobile.util.Files
import app.mdm.mobile.util.Format
import app.mdm.mobile.util.StatusText
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.util.Calendar
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The bottom sheet for a single download: what it is, how it is going, and what can be done about
 * it. Refreshes every half second while the download runs and every second otherwise, and closes
 * itself once the download can no longer be read.
 */
class DetailSheet : BottomSheetDialogFragment() {

  private var _binding: SheetDetailBinding? = null
  private val binding get() = _binding!!

  /**
   * The labelled rows, keyed by the label resource so a row can be shown, hidden or refilled
   * without depending on where it sits.
   */
  private val rows = HashMap<Int, View>()
  private val facts = HashMap<Int, TextView>()

  /** The torrent's files, one persistent row each so a refresh can move values, not views. */
  private val fileRows = ArrayList<FileRow>()

  private var item: Item? = null

  private var technicalExpanded = false

  /**
   * chosenUntil is on the elapsedRealtime clock. Zero means no pick is being held.
   */
  internal class FileRow(val views: RowFileBinding, var file: TorrentFile) {
    var chosenUntil = 0L
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, saved: Bundle?): View {
    _binding = SheetDetailBinding.inflate(inflater, container, false)
    // A recreated view starts with empty maps, so no row points into a destroyed layout.
    rows.clear()
    facts.clear()
    fileRows.clear()
    for (label in LABELS) {
      val row = RowFactBinding.inflate(inflater, binding.facts, true)
      row.label.setText(label)
      rows[label] = row.root
      facts[label] = row.value
    }
    // The link is kept to two lines.
    facts[R.string.fact_link]?.maxLines = 2
    facts[R.string.fact_link]?.ellipsize = TextUtils.TruncateAt.END
    facts[R.string.fact_order]?.setTextColor(MaterialColors.getColor(binding.root, R.attr.colorPrimary))
    return binding.root
  }

  override fun onViewCreated(view: View, saved: Bundle?) {
    val binding = _binding ?: return
    val id = requireArguments().getLong(ARG_ID)
    val activity = requireActivity()

    facts[R.string.fact_link]?.setOnClickListener {
      val download = item ?: return@setOnClickListener
      Files.copy(activity, download.url, R.string.link_copied)
    }
    // The whole row takes the tap, not just the value.
    rows[R.string.fact_order]?.setOnClickListener {
      val download = item ?: return@setOnClickListener
      chooseOrder(download)
    }
    facts[R.string.fact_checksum]?.setOnClickListener {
      val download = item ?: return@setOnClickListener
      // With no checksum the tap does nothing.
      val sum = download.checksum ?: return@setOnClickListener
      Files.copy(activity, sum, R.string.text_copied)
    }

    binding.address.setOnClickListener {
      val download = item ?: return@setOnClickListener
      changeAddress(download)
    }
    binding.toggle.setOnClickListener {
      val download = item ?: return@setOnClickListener
      Actions.toggle(activity, download)
    }

    binding.schedule.setOnClickListener {
      val download = item ?: return@setOnClickListener
      val context = requireContext()
      // Locked free users get the upgrade sheet instead of the picker.
      if (ProTrialManager.isFreeAndLocked(context)) {
        ProUpgradeSheet.show(parentFragmentManager)
        return@setOnClickListener
      }
      val calendar = Calendar.getInstance()
      val listener = TimePickerDialog.OnTimeSetListener { _, hour, minute ->
        DownloadScheduler.scheduleDownload(context, download.id, hour, minute)
        Toast.makeText(
          context,
          getString(R.string.schedule_toast_success, String.format("%02d:%02d", hour, minute)),
          Toast.LENGTH_LONG
        ).show()
      }
      // The picker opens at the current time in 12-hour mode. The toast pads the picked time, so 7
      // and 5 read "07:05".
      TimePickerDialog(
        context,
        listener,
        calendar.get(Calendar.HOUR_OF_DAY),
        calendar.get(Calendar.MINUTE),
        false
      ).show()
    }
    binding.open.setOnClickListener {
      val download = item ?: return@setOnClickListener
      Files.open(activity, download.path)
    }
    binding.share.setOnClickListener {
      val download = item ?: return@setOnClickListener
      Files.share(activity, download.path)
    }
    binding.again.setOnClickListener {
      val download = item ?: return@setOnClickListener
      Actions.again(activity, download)
    }
    binding.boost.setOnClickListener {
      val download = item ?: return@setOnClickListener
      Actions.run(activity) { Downloads.reannounce(download.id) }
      Files.toast(activity, R.string.swarm_boost_toast)
    }
    binding.remove.setOnClickListener {
      val download = item ?: return@setOnClickListener
      Actions.remove(activity, download)
    }
    binding.delete.setOnClickListener {
      val download = item ?: return@setOnClickListener
      Actions.delete(activity, download)
    }
    binding.technicalToggle.setOnClickListener {
      technicalExpanded = !technicalExpanded
      updateTechnicalVisibility()
    }

    // A download that can no longer be read leaves the sheet nothing to describe.
    val owner = viewLifecycleOwner
    owner.lifecycleScope.launch {
      owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
        while (true) {
          // Cancellation is rethrown so that stopping or leaving STARTED ends the loop. Otherwise
          // it would be taken as an unreadable download and close the sheet.
          val detail = try { Downloads.detail(id) } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
          if (detail == null) {
            dismissAllowingStateLoss()
            // This leaves the repeat block. The sheet is already being dismissed, so no later
            // reading is tried.
            return@repeatOnLifecycle
          }
          show(detail)
          val active = detail.item.status == Status.RUNNING
          // A running download is read twice as often, for example four readings in two seconds
          // against two when paused.
          delay(if (active) 500L else 1000L)
        }
      }
    }
  }

  /**
   * The fragment can outlive its view, so the view references are dropped here.
   */
  override fun onDestroyView() {
    _binding = null
    rows.clear()
    facts.clear()
    fileRows.clear()
    super.onDestroyView()
  }

  /** Fills the sheet from one fresh reading of the download. */
  internal fun show(detail: Detail) {
    val binding = _binding ?: return
    val context = binding.root.context
    val download = detail.item
    val torrent = download.torrent
    // Every click handler reads this item, so it always acts on the latest reading.
    item = download

    binding.name.text = download.name
    binding.status.text = StatusText.line(context, download, Downloads.state.value.summary.blocked != null)
    // Without a span, the segments are laid over the whole size.
    binding.segments.show(detail.span ?: download.size, detail.segments)

    // The chart needs at least two samples and shows only while running. Otherwise an empty array
    // hides it.
    val samples = if (download.status == Status.RUNNING) SpeedHistory.of(download.id) else LongArray(0)
    binding.chart.visibility = if (samples.size >= 2) View.VISIBLE else View.GONE
    if (samples.size >= 2) binding.chart.show(samples)

    val showTeaser = download.status == Status.RUNNING &&
        ProTrialManager.isFreeAndLocked(context) &&
        RemoteConfig.isProTeaserEnabled(context)
    binding.proSpeedTeaser.isVisible = showTeaser
    if (showTeaser) {
      // The listener is set again on each refresh, replacing the previous one.
      binding.proSpeedTeaser.setOnClickListener { ProUpgradeSheet.show(parentFragmentManager) }
    }

    fact(R.string.fact_link, download.url)
    // A folder download shows its own path, and a file shows its parent. For example,
    // "/x/Download/a.zip" gives "/x/Download". With no path, or no parent, it falls back to the
    // download's directory.
    val folder = download.path?.let { if (download.isFolder) it else File(it).parent } ?: download.dir
    fact(R.string.fact_folder, Storage.label(folder))
    fact(R.string.fact_size, download.size?.let(Format::size) ?: getString(R.string.unknown))

    fact(R.string.fact_have, listOfNotNull(
      Format.size(download.downloaded),
      download.fraction?.let(Format::percent)
    ).joinToString(" \u2022 "))

    val active = download.status == Status.RUNNING
    // Connections and resumability only describe direct downloads.
    rows[R.string.fact_connections]?.isVisible = torrent == null
    rows[R.string.fact_resumable]?.isVisible = torrent == null

    // Peers, upload and piece order only describe torrents.
    rows[R.string.fact_peers]?.isVisible = torrent != null
    rows[R.string.fact_uploaded]?.isVisible = torrent != null
    rows[R.string.fact_order]?.isVisible = torrent != null
    rows[R.string.fact_checksum]?.isVisible = download.checksum != null

    download.checksum?.let { fact(R.string.fact_checksum, it) }

    if (torrent != null) {
      fact(R.string.fact_order, getString(
        if (torrent.rarestFirst) R.string.order_rarest else R.string.order_files
      ))
    }

    if (torrent == null) {
      // A dash stands in for the count whenever the download is not running.
      fact(R.string.fact_connections, if (active) download.connections.toString() else "\u2013")
      fact(R.string.fact_resumable, when (download.resumable) {
        true -> getString(R.string.yes)
        false -> getString(R.string.resumable_no)
        null -> getString(R.string.unknown)
      })
    } else {
      val noData = active && torrent.peers == 0 && torrent.askedAgain > 0
      val wastedPasses = active && torrent.peers > 0 && download.speed == 0L
      val zeroSeeds = active && torrent.peers == 0 && download.speed == 0L
      // Order matters here. With zero peers and zero speed, zeroSeeds wins over noData, so the
      // asked-again count shows only when data still arrives without peers.
      val peersLine = when {
        wastedPasses -> "${getString(R.string.peers_value, torrent.peers, torrent.peersSeen)} \u2022 ${getString(R.string.peers_swarm_choke)}"
        zeroSeeds    -> "${getString(R.string.peers_value, torrent.peers, torrent.peersSeen)} \u2022 ${getString(R.string.status_swarm_zero_seeds)}"
        noData -> listOf(
          getString(R.string.peers_value, torrent.peers, torrent.peersSeen),
          resources.getQuantityString(R.plurals.peers_asked_again, torrent.askedAgain, torrent.askedAgain)
        ).joinToString(" \u2022 ")
        else -> getString(R.string.peers_value, torrent.peers, torrent.peersSeen)
      }
      // A dash stands in for peers whenever the torrent is not running.
      fact(R.string.fact_peers, if (active) peersLine else "\u2013")
      fact(R.string.fact_uploaded, listOfNotNull(
        Format.size(torrent.uploaded),
        Format.speed(torrent.upSpeed).takeIf { torrent.upSpeed > 0 }
      ).joinToString(" \u2022 "))
    }
    fact(R.string.fact_added, DateUtils.formatDateTime(
      context,
      download.addedAt,
      DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
    ))

    val finished = download.status == Status.DONE
    binding.toggle.isVisible = !finished
    // Scheduling is offered only for paused, failed or waiting downloads.
    binding.schedule.isVisible = !finished &&
        (download.status == Status.PAUSED || download.status == Status.FAILED || download.status == Status.WAITING)
    // A download still waiting for its file choice is offered adding first, whatever its status.
    binding.toggle.setText(when {
      download.isChoosing  -> R.string.add_download
      download.status == Status.PAUSED -> R.string.resume
      download.status == Status.FAILED -> R.string.retry
      else -> R.string.pause
    })
    binding.chooseNote.isVisible = download.isChoosing
    binding.address.isVisible = torrent == null &&
        (download.status == Status.PAUSED || download.status == Status.FAILED || download.status == Status.WAITING)
    // Open and share apply to a single finished file and never to a folder.
    binding.open.isVisible = finished && !download.isFolder
    binding.share.isVisible = finished && !download.isFolder
    binding.again.isVisible = !download.isUnknownTorrent
    binding.again.setText(if (torrent != null) R.string.check_again else R.string.download_again)
    binding.boost.isVisible = torrent != null && !finished
    binding.delete.isVisible = finished
    binding.delete.setText(if (download.isFolder) R.string.delete_files else R.string.delete_file)

    showFiles(detail)
    showPeers(detail.peers)

    // Only the last 40 log lines are kept, one per line.
    val log = detail.log.takeLast(LOG_LINES).joinToString("\n")
    binding.logTitle.isVisible = log.isNotEmpty()
    binding.log.isVisible = log.isNotEmpty()
    binding.log.text = log

    val hasTechnical = detail.peers.isNotEmpty() || log.isNotEmpty()
    binding.technicalToggle.isVisible = hasTechnical
    // The container opens only when there is something in it. The toggle's state survives
    // refreshes even while the toggle is hidden.
    binding.technicalContainer.isVisible = hasTechnical && technicalExpanded
  }

  /** Shows or hides the technical logs and peers list to match [technicalExpanded]. */
  private fun updateTechnicalVisibility() {
    val binding = _binding ?: return
    binding.technicalContainer.isVisible = technicalExpanded
    binding.technicalToggle.setText(
      if (technicalExpanded) R.string.technical_logs_hide else R.string.technical_logs_show
    )
    binding.technicalToggle.setIconResource(
      if (technicalExpanded) R.drawable.ic_close else R.drawable.ic_chevron_right
    )
  }

  private fun fact(label: Int, value: String) {
    (facts[label] ?: return).text = value
  }

  /**
   * Fills, in place, the table of a torrent's files.
   *
   * The rows are kept from one tick to the next while the same files are listed, so a refresh only
   * updates their values.
   */
  private fun showFiles(detail: Detail) {
    val binding = _binding ?: return
    // The cap applies before sorting, so the rows are the first MAX_FILES entries in the engine's
    // order, shown by path.
    val files = detail.files.take(MAX_FILES).sortedWith(TorrentFile.BY_PATH)
    val any = files.isNotEmpty()
    binding.filesTitle.isVisible = any
    binding.files.isVisible = any
    if (!any) {
      binding.files.removeAllViews()
      fileRows.clear()
      binding.filesNote.isVisible = false
      return
    }
    binding.filesTitle.text = resources.getQuantityString(
      R.plurals.files_count, detail.filesTotal, detail.filesTotal
    )

    // Rows are reused only when the same file indices sit at the same positions. Because the list
    // is sorted by path, an unchanged file set keeps its rows and only their values are rewritten.
    val rebuild = fileRows.size != files.size ||
      fileRows.indices.any { fileRows[it].file.index != files[it].index }

    if (rebuild) {
      binding.files.removeAllViews()
      fileRows.clear()
      val inflater = LayoutInflater.from(binding.root.context)
      for (file in files) {
        val row = FileRow(RowFileBinding.inflate(inflater, binding.files, true), file)
        // The rows share view ids, so their state is not saved or restored through the parent.
        row.views.root.setSaveFromParentEnabled(false)
        // The listeners capture the row, not the file, so they stay valid while the row's file is
        // replaced.
        row.views.wanted.setOnClickListener { choose(row) }
        row.views.root.setOnClickListener { open(row.file) }
        fileRows += row
      }
    }

    // Files can only be chosen while the whole list is shown.
    val choosable = detail.filesTotal <= files.size

    // One reading for every row: the rows whose ticks straddle this moment would otherwise disagree
    // about whether a recent pick is being honoured.
    val now = SystemClock.elapsedRealtime()

    files.forEachIndexed { i, file ->
      val row = fileRows[i]
      // The index is the same, but size, progress and wanted can change, so the row's file is
      // replaced. The click handlers read row.file and so see the latest values.
      row.file = file
      row.views.name.text = file.name.substringAfterLast('/')

      val done = file.done
      val line = when {
        !file.wanted && !file.complete -> getString(R.string.file_skipped)
        // For example, 512 KB done of 2 MB reads "512 KB / 2 MB • 25%". The ratio is clamped, so a
        // done count above size still shows 100%.
        done != null && !file.complete && file.size > 0 ->
          Format.size(done) + " / " + Format.size(file.size) + " \u2022 " +
            Format.percent((done.toDouble() / file.size).coerceIn(0.0, 1.0).toFloat())
        else -> Format.size(file.size)
      }
      // A path "a/b/c.txt" gives the name "c.txt" and the suffix "a/b". A top-level file has an
      // empty folder part, which is dropped rather than leaving a trailing bullet.
      row.views.status.text = listOf(line, file.name.substringBeforeLast('/', "")).filter { it.isNotEmpty() }.joinToString(" \u2022 ")

      row.views.wanted.isEnabled = choosable
      // While a recent pick is held, the box keeps the user's tap and the engine's reading is
      // ignored for that row only.
      if (now >= row.chosenUntil) row.views.wanted.isChecked = file.wanted
      // Freshly built rows show their state without animating into it.
      if (rebuild) row.views.wanted.jumpDrawablesToCurrentState()
    }

    // For example, 1200 files in total with 300 shown gives a note for 900 more.
    val more = detail.filesTotal - files.size
    binding.filesNote.isVisible = more > 0
    if (more > 0) binding.filesNote.text = resources.getQuantityString(R.plurals.files_more, more, more)
  }

  /** Lists the peers of the transfer, the ones that sent the most first. */
  private fun showPeers(peers: List<Peer>) {
    val binding = _binding ?: return
    val any = peers.isNotEmpty()
    binding.peersTitle.isVisible = any
    binding.peers.isVisible = any
    if (!any) return

    binding.peersTitle.text = resources.getQuantityString(R.plurals.peers_title, peers.size, peers.size)
    binding.peers.text = peers
      .sortedByDescending { it.received }
      .joinToString("\n") { peer ->
        listOf(
          peer.client ?: getString(R.string.peer_unnamed),
          peer.address,
          getString(R.string.peer_received, Format.size(peer.received))
        ).joinToString(" \u2022 ")
      }
  }

  /** Offers the two ways of driving a swarm and applies the one picked. */
  private fun chooseOrder(download: Item) {
    val torrent = download.torrent ?: return
    val labels = arrayOf(
      getString(R.string.order_files_long),
      getString(R.string.order_rarest_long)
    )
    MaterialAlertDialogBuilder(requireContext())
      .setTitle(R.string.fact_order)
      .setSingleChoiceItems(labels, if (torrent.rarestFirst) 1 else 0) { dialog, which ->
        dialog.dismiss()
        Actions.run(requireActivity()) { Downloads.setOrder(download.id, which == 1) }
      }
      .setNegativeButton(android.R.string.cancel, null)
      .show()
  }

  private fun changeAddress(download: Item) {
    Actions.changeAddress(requireActivity(), download)
  }

  /** Sends the checked files to the engine. Refuses to go below one file. */
  private fun choose(row: FileRow) {
    val download = item ?: return
    // This is read after the click has already toggled the box, so it includes the tap. The boxes
    // are enabled only when every file has a row, so this list covers the whole torrent.
    val kept = fileRows.filter { it.views.wanted.isChecked }.map { it.file.index }
    if (kept.isEmpty()) {
      // Unchecking the last file is undone on screen, and nothing is sent.
      row.views.wanted.isChecked = true
      Files.toast(requireContext(), R.string.files_keep_one)
      return
    }
    // A finished download with a newly checked file has to be resumed to fetch it.
    val revive = download.status == Status.DONE && row.views.wanted.isChecked
    // The engine learns of the pick on its own schedule; without this hold a refresh that lands
    // in that gap reasserts the picture from before the tap and the box bounces back for a moment.
    row.chosenUntil = SystemClock.elapsedRealtime() + CHOICE_HOLDS
    Actions.run(requireActivity()) {
      try { Downloads.chooseFiles(download.id, kept) }
      catch (error: Exception) { row.chosenUntil = 0; throw error }
      if (revive) Downloads.resume(listOf(download.id))
    }
  }

  private fun open(file: TorrentFile) {
    val context = requireContext()
    val path = file.path
    if (path == null || !file.complete) {
      // A file never started while the download is unfinished needs a resume. Any other incomplete
      // or unlocated file is just not ready.
      if (file.done == null && file.wanted && item?.status != Status.DONE) {
        Files.toast(context, R.string.file_resume_first)
      } else {
        Files.toast(context, R.string.file_not_ready)
      }
      return
    }
    Files.open(context, path)
  }

  companion object {
    private const val TAG = "detail"
    private const val ARG_ID = "id"
    private const val LOG_LINES = 40
    private const val MAX_FILES = 300

    /**
     * How long a file choice outranks the picture read back from the engine.
     *
     * A pick travels to the engine and comes back with a later reading; until then a refresh may
     * still show the state from before the tap.
     */
    private const val CHOICE_HOLDS = 2_000L

    private val LABELS = intArrayOf(
      R.string.fact_link, R.string.fact_folder, R.string.fact_size, R.string.fact_have,
      R.string.fact_connections, R.string.fact_resumable, R.string.fact_peers, R.string.fact_uploaded,
      R.string.fact_order, R.string.fact_checksum, R.string.fact_added,
    )

    fun show(manager: FragmentManager, id: Long) {
      // Showing after state is saved would throw. The tag check also stops a second tap from
      // stacking a second sheet.
      if (manager.isStateSaved || manager.findFragmentByTag(TAG) != null) return
      DetailSheet().apply { arguments = bundleOf(ARG_ID to id) }.show(manager, TAG)
    }
  }
}
