package app.mdm.mobile.ui

import android.Manifest
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.Context.MODE_PRIVATE
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import app.mdm.mobile.R
import app.mdm.mobile.core.Downloads
import app.mdm.mobile.core.ProTrialManager
import app.mdm.mobile.core.TorrentFile
import app.mdm.mobile.core.VideoChoice
import app.mdm.mobile.databinding.RowFileBinding
import app.mdm.mobile.databinding.SheetAddBinding
import app.mdm.mobile.util.Files
import app.mdm.mobile.util.Format
import app.mdm.mobile.util.Links
import app.mdm.mobile.util.TorrentFiles
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File
import java.util.concurrent.CancellationException
import java.util.Locale

class AddSheet : BottomSheetDialogFragment() {

    /** Told when the add sheet closes. */
    interface Host {
        fun onAddSheetClosed()
    }

    companion object {
        private const val TAG = "add"
        private const val ARG_TEXT = "text"
        private const val ARG_TORRENT = "torrent"
        private const val CHOOSE_FIRST = "choose_first"
        private const val ASKED_NOTIFICATIONS = "asked_notifications"
        private const val MAX_FILES = 300
        private const val STATE_TICKED = "torrent_ticked"
        private const val STATE_COPY = "torrent_copy"

        fun show(manager: FragmentManager, text: String?) {
            // show() after state is saved would throw. A sheet already under TAG is not opened
            // twice.
            if (manager.isStateSaved || manager.findFragmentByTag(TAG) != null) return
            AddSheet().apply {
                arguments = bundleOf(ARG_TEXT to text)
            }.show(manager, TAG)
        }

        fun showTorrent(manager: FragmentManager, file: Uri) {
            if (manager.isStateSaved || manager.findFragmentByTag(TAG) != null) return
            AddSheet().apply {
                arguments = bundleOf(ARG_TORRENT to file.toString())
            }.show(manager, TAG)
        }
    }

    internal var binding: SheetAddBinding? = null
    private var looking: Job? = null

    /** One file from the torrent just opened, with its own box to tick. */
    private class FileRow(val views: RowFileBinding, val file: TorrentFile)

    private var torrent: TorrentFiles.Opened.Ready? = null
    private var torrentChoice = false
    private val torrentRows = mutableListOf<FileRow>()

    /** The video chosen from the page. */
    private var selectedVideo: VideoChoice? = null

    /** The page the user asked us to capture video from. */
    private var videoSourceUrl: String? = null

    /** Set once something is queued; until then closing drops the probe and the torrent copy. */
    internal var added = false

    /** The name filled in by the last look, so it is not pinned as the user's own. */
    private var foundName: String? = null

    /** Numbers each look so a slow reply can't overwrite a newer one. */
    private var lookNumber = 0

    /** Set while the view is torn down, so a dismissal then keeps the torrent copy. */
    private var putAway = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The window resizes for the keyboard so the fields stay reachable.
        dialog.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
        )
        (dialog as? BottomSheetDialog)?.behavior?.apply {
            // skipCollapsed makes a drag down hide the sheet instead of stopping half open.
            state = BottomSheetBehavior.STATE_EXPANDED
            skipCollapsed = true
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = SheetAddBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val b = binding ?: return

        val settings = Downloads.state.value.settings
        // 8 is used until settings have loaded.
        val current = settings?.connections ?: 8
        val context = requireContext()
        val maxAllowed = ProTrialManager.getMaxConnections(context)
        b.connections.valueTo = maxAllowed.toFloat()
        // Material's Slider rejects a value outside its range, so valueTo is set first and the
        // saved count is clamped. With a saved 16 and a cap of 4, the slider shows 4.
        b.connections.value = current.coerceIn(1, maxAllowed).toFloat()
        b.connectionsValue.text = b.connections.value.toInt().toString()
        b.connections.addOnChangeListener { _, value, _ ->
            b.connectionsValue.text = value.toInt().toString()
        }

        b.urlLayout.setEndIconOnClickListener { paste() }

        b.torrentFile.setOnClickListener { pickTorrentFile() }

        b.url.doAfterTextChanged {
            b.urlLayout.error = null
            look()
        }

        // Looks for videos on the page and offers them as choices.
        b.findVideos.setOnClickListener { findVideos() }

        b.moreToggle.setOnClickListener {
            b.moreBox.isVisible = !b.moreBox.isVisible
        }
        // Editing the hash clears an earlier complaint about it.
        b.checksum.doAfterTextChanged { b.checksumLayout.error = null }

        b.chooseFirst.isChecked = prefs().getBoolean(CHOOSE_FIRST, false)

        b.torrentAll.setOnClickListener { tickAll(true) }
        b.torrentNone.setOnClickListener { tickAll(false) }

        b.start.setOnClickListener { add(start = true) }
        b.later.setOnClickListener { add(start = false) }

        // Schedule for a specific time — pick hour/minute then queue for that time.
        b.schedule.setOnClickListener {
            val ctx = requireContext()
            if (ProTrialManager.isFreeAndLocked(ctx)) {
                ProUpgradeSheet.show(parentFragmentManager)
                return@setOnClickListener
            }
            val now = java.util.Calendar.getInstance()
            android.app.TimePickerDialog(
                ctx,
                { _, hour, minute ->
                    add(start = false, scheduleHour = hour, scheduleMinute = minute)
                },
                now.get(java.util.Calendar.HOUR_OF_DAY),
                now.get(java.util.Calendar.MINUTE),
                false,
            ).show()
        }

        // STATE_COPY is saved only while a torrent was open. The sheet then reopens from that
        // saved copy, not from the original Uri. Returning here skips the shared text and
        // ARG_TORRENT, so the file is not read a second time.
        val copied = savedInstanceState?.getString(STATE_COPY)
        if (copied != null) {
            // Back after a rotation: open our `.torrent` copy again.
            val ticked = savedInstanceState.getIntArray(STATE_TICKED)?.toSet()
            busy(true)
            said(busy = true, getString(R.string.add_reading_torrent), bad = false)
            lifecycleScope.launch {
                // handed is false, so a refusal after a rotation shows in the sheet instead of
                // closing it.
                opened(TorrentFiles.reopen(context, File(copied)), handed = false, ticked)
            }
            return
        }

        if (savedInstanceState == null) {
            val shared = arguments?.getString(ARG_TEXT)
            if (!shared.isNullOrBlank()) {
                b.url.setText(shared)
            } else {
                autoFillClipboard()
            }
            askForNotificationsOnce()
        }

        // A `.torrent` handed to us from outside.
        arguments?.getString(ARG_TORRENT)?.let { one ->
            readTorrentFile(one.toUri(), handed = true)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing is saved unless a torrent is open.
        val shown = torrent ?: return
        outState.putString(STATE_COPY, shown.copy.path)
        outState.putIntArray(STATE_TICKED, ticked().toIntArray())
    }

    private fun prefs() = requireContext().getSharedPreferences("app", MODE_PRIVATE)

    /**
     * DialogFragment dismisses its dialog while its view is destroyed, which calls onDismiss from
     * inside super.onDestroyView(). putAway is set only for that call, so onDismiss can tell this
     * teardown apart from the user closing the sheet. It is cleared again once super returns.
     */
    override fun onDestroyView() {
        binding = null
        // The rows belong to the destroyed view. showTorrent builds them again.
        torrentRows.clear()
        putAway = true
        super.onDestroyView()
        putAway = false
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        val host = activity ?: return
        // On a rotation, or a teardown while the activity lives on, the sheet will come back. So
        // the probe, the torrent copy and the host callback are all left alone.
        if (host.isChangingConfigurations || (putAway && !host.isFinishing)) return
        // Only a sheet that queued nothing drops its probe and its `.torrent` copy. Once added is
        // true, the copy belongs to what was queued.
        if (!added) Downloads.cancelProbe()
        if (!added) TorrentFiles.discard(torrent?.copy)
        (host as? Host)?.onAddSheetClosed()
    }

    // --- Reading the links ------------------------------------------------

    private fun links(): List<String> = Links.typed(binding?.url?.text?.toString())

    private fun headers(): Map<String, String> {
        val b = binding ?: return emptyMap()
        return buildMap {
            b.referer.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { put("Referer", it) }
            b.cookie.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { put("Cookie", it) }
        }
    }

    /** Tells the user what they are about to download, before they press Add. */
    private fun look() {
        val b = binding ?: return
        // Each look takes a new number. A probe that answers after a newer look started, or after
        // a torrent was opened, sees a different number and is dropped.
        val my = ++lookNumber
        looking?.cancel()
        looking = null

        val found = links()
        val single = found.size == 1
        // Magnets get no file options. An empty field still shows them.
        b.fileOptions.isVisible = found.isEmpty() || found.any { !Links.isMagnet(it) }
        b.chooseFirst.isVisible = found.any { Links.isMagnet(it) }
        if (!single) {
            // Several links are not looked up one by one; only say how many.
            Downloads.cancelProbe()
            // With no links, the empty summary clears the line.
            val summary = if (found.size > 1) {
                resources.getQuantityString(R.plurals.add_many, found.size, found.size)
            } else {
                ""
            }
            said(busy = false, text = summary, bad = false)
            return
        }

        val link = found[0]
        val isMagnet = Links.isMagnet(link)
        if (isMagnet) {
            // The name inside the magnet shows at once. The probe's name replaces it when it
            // answers.
            said(busy = false, torrentWords(Links.magnetName(link)), bad = false)
        }
        // A magnet is looked up without the page's headers.
        val withCredentials = if (isMagnet) emptyMap() else headers()

        looking = viewLifecycleOwner.lifecycleScope.launch {
            if (!isMagnet) {
                said(busy = true, text = getString(R.string.add_looking), bad = false)
            }
            // A probe the engine refuses leaves the size unknown rather than ending the look.
            val probe = try { Downloads.probe(link, withCredentials) } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
            // Cancelling the job may not stop Downloads.probe in time, so a stale result is also
            // caught here.
            if (my != lookNumber) {
                return@launch
            }
            val name = probe?.name
            if (isMagnet) {
                said(busy = false, text = torrentWords(name), bad = false)
                return@launch
            }
            // A manifest's own name is not the video's, so it is not filled in.
            if (name != null && b.name.text.isNullOrBlank() && !isVideoManifest(link)) {
                b.name.setText(name)
                foundName = name
            }
            val size = probe?.size?.let { Format.size(it) }
                ?: getString(R.string.add_size_unknown)
            said(busy = false, text = size, bad = false)
        }
    }

    /** Names a torrent that is about to be added, or says it has no name yet. */
    private fun torrentWords(name: String?): String =
        name?.let { getString(R.string.add_torrent_named, it) }
            ?: getString(R.string.add_torrent_hint)

    /** Shows [text] under the links, with a spinner while [busy] and in the error colour when [bad]. */
    internal fun said(
        busy: Boolean,
        text: String,
        bad: Boolean,
    ) {
        val b = binding ?: return
        b.lookBusy.isVisible = busy
        b.lookText.text = text
        b.lookText.setTextColor(
            MaterialColors.getColor(
                b.lookText,
                if (bad) {
                    R.attr.colorError
                } else {
                    R.attr.colorOnSurfaceVariant
                },
            ),
        )
    }

    /** Whether the address names an HLS or DASH manifest. */
    private fun isVideoManifest(link: String): Boolean {
        // A link that cannot be parsed counts as no manifest.
        val path = runCatching { (Uri.parse(link).path ?: "").lowercase(Locale.ROOT) }
            .getOrDefault("")
        return path.endsWith(".m3u8") || path.endsWith(".mpd")
    }

    /** Looks for videos on the page before anything downloads. */
    private fun findVideos() {
        val b = binding ?: return
        // Once a video is chosen, its page is used even if the field changed later.
        val page = videoSourceUrl ?: links().singleOrNull()
        if (page.isNullOrBlank()) return

        busy(true)
        said(busy = true, text = getString(R.string.add_looking), bad = false)
        val withCredentials = headers()

        viewLifecycleOwner.lifecycleScope.launch {
            // Offers the choices, or says why there are none and offers the page in the browser.
            findVideos(page, withCredentials, b)
        }
    }

    /** Offers the videos found on [source] to choose from. */
    internal fun showVideoChoices(source: String, choices: List<VideoChoice>) {
        val labels = choices.map { choice ->
            val size = choice.estimatedBytes?.let { Format.size(it) }
                ?: getString(R.string.add_size_unknown)
            val quality = choice.quality.ifBlank { "original" }
            buildString {
                append(getString(R.string.video_quality_size, quality, size))
                // A refused choice says why right in the list.
                choice.refusal?.let { append(" — ").append(it) }
            }
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.video_discovery_title)
            .setItems(labels.toTypedArray()) { _, index ->
                val choice = choices.getOrNull(index) ?: return@setItems
                choice.refusal?.let { refusal ->
                    MaterialAlertDialogBuilder(requireContext())
                        .setMessage(getString(R.string.video_refused, refusal))
                        .setPositiveButton(R.string.close, null)
                        .show()
                    return@setItems
                }
                selectedVideo = choice
                videoSourceUrl = source
                binding?.let { b ->
                    b.videoRightsNote.isVisible = true
                    said(false, getString(R.string.video_ready), bad = false)
                }
            }
            .setNegativeButton(R.string.close, null)
            .show()
    }

    /** Reads one link off the clipboard to save time. */
    private fun autoFillClipboard() {
        val b = binding ?: return
        val context = context ?: return
        try {
            val clip = context.getSystemService(ClipboardManager::class.java)
                ?.primaryClip ?: return
            if (clip.itemCount == 0) return
            val item = clip.getItemAt(0) ?: return
            val text = item.coerceToText(context)?.toString()?.trim() ?: return
            if (text.isBlank()) return
            // Only auto-fill if it looks like a download link.
            val looksLinky = Links.isMagnet(text) ||
                text.startsWith("http://", ignoreCase = true) ||
                text.startsWith("https://", ignoreCase = true)
            // Auto-fill takes only link-like text. paste() below puts in whatever was copied.
            if (!looksLinky) return
            val found = Links.find(text)
            if (found.isNotEmpty()) {
                b.url.setText(found.joinToString("\n"))
                // Puts the caret after the last link.
                b.url.setSelection(b.url.text?.length ?: 0)
            }
        } catch (e: Exception) {
            // Clipboard may be empty or inaccessible; ignore.
        }
    }

    /** Fills the field from the clipboard. */
    private fun paste() {
        val b = binding ?: return
        val context = requireContext()
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        val text = clipboard?.primaryClip
            ?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)
            ?.coerceToText(context)
            ?.toString()

        if (text.isNullOrBlank()) {
            Files.toast(context, R.string.add_clipboard_empty)
            return
        }
        val found = Links.find(text)
        // With no link found, the trimmed text goes in as it is, and links() decides later.
        b.url.setText(if (found.isEmpty()) text.trim() else found.joinToString("\n"))
        b.url.setSelection(b.url.text?.length ?: 0)
    }

    // --- Starting ---------------------------------------------------------

    private fun add(
        start: Boolean,
        scheduleHour: Int? = null,
        scheduleMinute: Int? = null,
    ) {
        val b = binding ?: return

        // An open torrent replaces the link field, so its files are what gets added.
        if (torrent != null) {
            addTorrent(start, scheduleHour, scheduleMinute)
            return
        }

        selectedVideo?.let { choice ->
            val source = videoSourceUrl ?: links().singleOrNull() ?: run {
                b.urlLayout.error = getString(R.string.add_no_link)
                return
            }
            val newName = b.name.text?.toString()?.trim().orEmpty()
            val pinned =
                newName.takeIf { it.isNotEmpty() && it != foundName }
            val extras = headers()
            busy(true)
            viewLifecycleOwner.lifecycleScope.launch {
                // Queued now, and with a time started then; sets added and dismisses, or keeps the
                // sheet open and says why it failed.
                addVideo(source, choice, pinned, start, extras, scheduleHour, scheduleMinute)
            }
            return
        }

        val typed = links()
        if (typed.isEmpty()) {
            b.urlLayout.error = getString(R.string.add_no_link)
            return
        }

        // One box cannot answer for several files.
        val checksum = b.checksum.text?.toString()?.trim().orEmpty()
        // A checksum is refused with several links or a magnet. The More box is opened so the
        // error can be seen.
        if (checksum.isNotEmpty() && (typed.size != 1 || Links.isMagnet(typed[0]))) {
            b.moreBox.isVisible = true
            b.checksumLayout.error = getString(R.string.add_checksum_one)
            return
        }

        val chooseFirst = b.chooseFirst.isChecked
        if (typed.any { Links.isMagnet(it) }) {
            // Kept for next time.
            prefs().edit().putBoolean(CHOOSE_FIRST, chooseFirst).apply()
        }

        // Only a single link can be renamed, and not to the name the look found.
        val newName = b.name.text?.toString()?.trim().orEmpty()
        // A name the look filled in is not passed on. An unchanged field lets the download keep
        // whatever name it gets later.
        val pinned = newName
            .takeIf { typed.size == 1 && it.isNotEmpty() && it != foundName }

        // `null` asks for the default instead of copying it.
        val chose = b.connections.value.toInt()
        val settings = Downloads.state.value.settings
        // With settings at 8 and the slider at 8, connections is null and the default applies. At
        // 12, it is 12. With no settings, the slider value is always passed.
        val connections = chose.takeIf { it != settings?.connections }

        val extras = headers()

        // A look still running is dropped.
        if (looking?.isActive == true) {
            // Bumped as well as cancelled, so a probe answering after the links were queued cannot
            // fill in the name or the size line.
            lookNumber++
            looking?.cancel()
            Downloads.cancelProbe()
        }

        busy(true)

        viewLifecycleOwner.lifecycleScope.launch {
            // Sets added and dismisses once queued; a failure keeps the sheet open and says why.
            addLinks(
                links = typed,
                start = start,
                chooseFirst = chooseFirst,
                name = pinned,
                connections = connections,
                headers = extras,
                checksum = checksum,
                scheduleHour = scheduleHour,
                scheduleMinute = scheduleMinute,
            )
        }
    }

    internal fun busy(on: Boolean) {
        val b = binding ?: return
        b.start.isEnabled = !on
        b.later.isEnabled = !on
        b.torrentFile.isEnabled = !on
    }

    // --- A `.torrent` from disk ------------------------------------------

    private fun pickTorrentFile() {
        try {
            torrentFile.launch("*/*")
        } catch (missing: ActivityNotFoundException) {
            Files.toast(requireContext(), R.string.file_no_app)
        }
    }

    private val torrentFile = registerForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri != null) readTorrentFile(uri, handed = false)
    }

    /** The permission prompt whose answer this never acts on. */
    private val notifications = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    /**
     * Asks once, the first time the sheet opens, for permission to show
     * notifications.
     */
    private fun askForNotificationsOnce() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val context = requireContext()
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        ) return
        val prefs = context.getSharedPreferences("app", MODE_PRIVATE)
        if (prefs.getBoolean(ASKED_NOTIFICATIONS, false)) return
        // The flag is written before the prompt, so the user is asked once even if no answer
        // comes.
        prefs.edit().putBoolean(ASKED_NOTIFICATIONS, true).apply()
        notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Reads the `.torrent` at [uri] off the main thread. */
    private fun readTorrentFile(uri: Uri, handed: Boolean) {
        val context = context ?: return

        // A look still running must not land on top of the torrent.
        lookNumber++
        looking?.cancel()
        Downloads.cancelProbe()
        busy(true)
        said(busy = true, text = getString(R.string.add_reading_torrent), bad = false)

        // This runs in the fragment's scope, not the view's, so reading survives a view teardown.
        // opened() copes with a null binding.
        lifecycleScope.launch {
            opened(TorrentFiles.open(context, uri), handed, ticked = null)
        }
    }

    /** [ticked] only survives a rotation; a picked file has none yet. */
    private fun opened(opened: TorrentFiles.Opened, handed: Boolean, ticked: Set<Int>?) {
        busy(false)
        when (opened) {
            is TorrentFiles.Opened.Refused -> {
                // A torrent handed in from outside has no sheet to fall back to. A refusal is
                // toasted and the sheet closes. A picked file shows the reason under the links.
                if (binding == null || handed) {
                    val context = context
                    if (context != null) Files.toast(context, opened.why)
                    if (handed) dismissAllowingStateLoss()
                } else {
                    said(busy = false, text = opened.why, bad = true)
                }
            }
            is TorrentFiles.Opened.Ready -> {
                val listed = opened.holds.listed
                // A handed torrent with a non-null listed is not shown. Its copy is discarded,
                // listed is toasted and the sheet closes.
                if (handed && listed != null) {
                    TorrentFiles.discard(opened.copy)
                    val context = context
                    if (context != null) Files.toast(context, sentence(listed))
                    dismissAllowingStateLoss()
                    return
                }
                // After a reopen the old copy is the same file, so it is kept.
                torrent?.copy?.takeIf { it != opened.copy }?.let(TorrentFiles::discard)
                torrent = opened
                // The torrent is kept even with no view, so onSaveInstanceState and onDismiss
                // still see its copy.
                if (binding == null) return
                showTorrent(opened, ticked)
            }
        }
    }

    private fun showTorrent(shown: TorrentFiles.Opened.Ready, ticked: Set<Int>?) {
        val b = binding ?: return
        val holds = shown.holds
        // The first MAX_FILES files in the torrent's order are kept, and only they are sorted by
        // path. Files past the cap never get a row.
        val visible = holds.files.take(MAX_FILES).sortedWith(TorrentFile.BY_PATH)

        b.torrentBox.isVisible = true
        b.urlLayout.isVisible = false
        b.fileOptions.isVisible = false
        b.chooseFirst.isVisible = false
        b.torrentName.text = holds.name

        // The user may choose files only when every file fits in the list and there are at least
        // two. With 420 files and 300 rows, nothing can be unticked and the whole torrent is
        // added.
        torrentChoice = holds.filesTotal <= visible.size && visible.size > 1
        b.torrentPick.isVisible = torrentChoice

        b.torrentFiles.removeAllViews()
        torrentRows.clear()
        val inflater = LayoutInflater.from(b.root.context)
        for (entry in visible) {
            val views = RowFileBinding.inflate(inflater, b.torrentFiles, true)
            val row = FileRow(views, entry)
            // Every row is inflated from the same layout and shares its view ids. Saving them with
            // the parent would restore one checkbox state onto all of them. Ticks come back
            // through STATE_TICKED instead.
            views.root.setSaveFromParentEnabled(false)
            views.name.text = entry.name.substringAfterLast('/')

            val folder = entry.name.substringBeforeLast('/', "")
            views.status.text = listOf(Format.size(entry.size), folder)
                .filter { it.isNotEmpty() }
                .joinToString(" " + Typography.bullet + " ")

            // A row starts ticked when nothing can be chosen or the torrent was just opened. After
            // a rotation, a row starts ticked only if its index was saved as ticked.
            views.wanted.isChecked = !torrentChoice || ticked == null || entry.index in ticked
            views.wanted.isEnabled = torrentChoice
            // Skips the check animation for a state set while the row is built.
            views.wanted.jumpDrawablesToCurrentState()
            views.wanted.setOnCheckedChangeListener { _, _ -> summed() }

            if (torrentChoice) {
                views.root.setOnClickListener { views.wanted.toggle() }
            } else {
                // It cannot be chosen, so it is not clickable either.
                views.root.isClickable = false
            }
            torrentRows.add(row)
        }

        // For example, 420 files in total and 300 rows gives a note of 120 more.
        val more = holds.filesTotal - visible.size
        b.torrentNote.isVisible = more > 0
        if (more > 0) b.torrentNote.text = resources.getQuantityString(
            R.plurals.files_more,
            more,
            more,
        )

        summed()

        val refused = holds.listed
        said(
            busy = false,
            text = refused?.let { sentence(it) } ?: "",
            bad = refused != null,
        )

        // A non-null listed is shown as an error and blocks both add buttons.
        b.start.isEnabled = refused == null
        b.later.isEnabled = refused == null
    }

    /** Opens [words] with a capital letter. */
    internal fun sentence(words: String): String {
        // An empty string comes back unchanged.
        if (words.isEmpty()) return words
        return words[0].titlecase() + words.substring(1)
    }

    /** Indexes of the ticked files. */
    private fun ticked(): List<Int> = torrentRows
        .filter { it.views.wanted.isChecked }
        .map { it.file.index }

    private fun tickAll(on: Boolean) {
        for (row in torrentRows) row.views.wanted.isChecked = on
    }

    private fun summed() {
        val b = binding ?: return
        val shown = torrent?.holds ?: return
        val count = resources.getQuantityString(
            R.plurals.files_count,
            shown.filesTotal,
            shown.filesTotal,
        )
        val chosen = torrentRows.filter { it.views.wanted.isChecked }

        b.torrentSummary.text = when {
            // With 5 files and 2 ticked, the line reads the chosen count, the total count and the
            // two files' summed size. With no choice, or all ticked, it shows the count and
            // shown.total.
            !torrentChoice || chosen.size == torrentRows.size -> {
                "$count " + Typography.bullet + " ${Format.size(shown.total)}"
            }
            else -> getString(
                R.string.files_chosen,
                chosen.size,
                count,
                Format.size(chosen.sumOf { it.file.size }),
            )
        }
    }

    private fun addTorrent(start: Boolean, scheduleHour: Int?, scheduleMinute: Int?) {
        val shown = torrent ?: return
        val context = context ?: return

        val wanted = ticked()
        // When files can be chosen, at least one must stay ticked.
        if (torrentChoice && wanted.isEmpty()) {
            said(
                busy = false,
                text = getString(R.string.files_keep_one),
                bad = true,
            )
            return
        }
        // Everything ticked means everything, rather than a list of it all.
        val only = wanted.takeIf { torrentChoice && it.size < torrentRows.size }

        busy(true)
        // Clears any earlier line under the links.
        said(busy = false, text = "", bad = false)

        // This uses the fragment's scope, so queuing is not cancelled if the view goes first.
        lifecycleScope.launch {
            // Sets added and dismisses once queued; a refusal keeps the sheet open and says why.
            addTorrent(shown, start, only, context, scheduleHour, scheduleMinute)
        }
    }
}
