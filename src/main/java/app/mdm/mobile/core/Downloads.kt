package app.mdm.mobile.core

import android.content.Context
import android.media.MediaScannerConnection
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import app.mdm.mobile.R
import app.mdm.mobile.service.Notifier
import app.mdm.mobile.util.Links
import app.mdm.mobile.voice.Announcer
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject

object Downloads {
  data class State(
    val ready: Boolean = false,
    val failure: String? = null,
    val items: List<Item> = emptyList(),
    val summary: Summary = Summary(),
    val settings: Settings? = null,
    val notice: String? = null,
    val parts: Map<Long, Parts> = emptyMap(),
  ) {
    /**
     * Nothing counts as busy while the summary reports a block, and items waiting to retry count
     * as busy.
     */
    val busy
      get() = summary.blocked == null &&
        items.any { it.status == Status.RUNNING || it.status == Status.QUEUED || (it.status == Status.WAITING && it.waitReason == "retry") }
  }

  internal val _state = MutableStateFlow(State())
  val state: StateFlow<State> = _state.asStateFlow()
  /** The engine's settings, each time they change. */
  val settings: Flow<Settings> = state.mapNotNull { it.settings }.distinctUntilChanged()

  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  internal val ready = CompletableDeferred<Unit>()
  internal val refreshing = Mutex()
  /**
   * CONFLATED keeps only one pending poke, so a burst of pokes wakes the loop once.
   */
  internal val pokes = Channel<Unit>(Channel.CONFLATED)
  internal val screens = AtomicInteger(0)
  private val services = AtomicInteger(0)
  private val watched = MutableStateFlow(false)

  /** Whether chunk maps are fetched on refresh; set through showParts. */
  internal val partsWanted = AtomicBoolean(false)

  // When each running torrent was first seen without any speed.
  private val stalledSince = ConcurrentHashMap<Long, Long>()

  // Ids the user has just paused or resumed.
  internal val pendingPauses: MutableSet<Long> = ConcurrentHashMap.newKeySet()
  internal val pendingResumes: MutableSet<Long> = ConcurrentHashMap.newKeySet()

  internal val network = MutableStateFlow<NetworkMonitor.Net?>(null)

  fun start(context: Context) {
    val app = context.applicationContext
    // Later calls only swap the context. The engine boots once, on the first call.
    synchronized(this) {
      val started = appContext != null
      appContext = app
      if (started) return
    }
    scope.launch { startDownloads(app) }
  }

  /** Starts the engine; every call that waits on ready goes on once this has finished. */
  internal suspend fun boot(app: Context): Boolean = try {
    val source = withContext(Dispatchers.IO) { bootFolder(app) }
    val now = NetworkMonitor.now(app)
    val inited = Engine.call("init") {
      put("data_dir", File(app.filesDir, "mdm").path)
      put("download_dir", source)
      put("online", now.online)
      put("metered", now.metered)
    }
    var settings = Settings.from(inited.getJSONObject("settings"))

    // Point the engine at the current folder when its stored one differs.
    var notice: String? = null
    val previous = settings.downloadDir
    if (previous != source) {
      val moved = withContext(Dispatchers.IO) { moveDownloads(previous) }
      // While the stored folder can still be used (null), the engine keeps it and no notice is shown.
      if (moved != null) {
        val set = Engine.call("settings") { put("set", JSONObject().put("download_dir", source)) }
        settings = Settings.from(set.getJSONObject("settings"))
        notice = app.getString(R.string.notice_folder_changed, Storage.label(previous), Storage.label(source))
      }
    }

    _state.update { it.copy(settings = settings, notice = notice) }
    // This must come before refresh below, which awaits ready and would otherwise suspend for
    // good.
    ready.complete(Unit)

    NetworkMonitor.watch(app) { network.value = it }
    // collectNetwork skips the null held before the first network report.
    scope.launch { collectNetwork(app) }

    // The engine is up: a first list that fails is read again by the loop.
    try {
      refresh()
    } catch (trouble: Exception) {
      Log.w(TAG, "list: ${trouble.message}")
    }
    true
  } catch (trouble: Exception) {
    val detail = trouble.message ?: trouble.toString()
    Log.e(TAG, "the engine did not start: $detail")
    _state.update { it.copy(failure = detail) }
    // Every later ready.await() now throws this instead of waiting.
    ready.completeExceptionally(EngineException(detail))
    false
  }

  internal suspend fun tellNetwork(app: Context, now: NetworkMonitor.Net) {
    // Hold a short wake lock while transfers are active.
    try {
      if (_state.value.summary.active > 0) {
        val power = app.getSystemService(PowerManager::class.java)
        // The 8 s timeout releases the lock by itself, so no release call is made.
        power?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mdm:network")?.let { it.acquire(8_000); it }
      }
      Engine.call("network") { put("online", now.online); put("metered", now.metered) }
      refresh()
    } catch (trouble: Exception) {
      Log.w(TAG, "network: ${trouble.message}")
    }
  }

  internal suspend fun loop() {
    while (true) {
      // The loop suspends here while no screen or service is watching.
      watched.first { loopCheck(it) }
      try {
        refresh()
      } catch (trouble: Exception) {
        Log.w(TAG, "list: ${trouble.message}")
      }
      // A shown screen with active transfers reads every 500 ms, otherwise every 1 s. A poke cuts
      // the wait short.
      val gap = if (screens.get() > 0 && _state.value.summary.active > 0) 500L else 1_000L
      withTimeoutOrNull(gap) { awaitPoke() }
    }
  }

  /** The screen shows progress. Pace the reads to match, only while something runs. */
  fun screenShown() { screens.incrementAndGet(); watched.value = true; pokes.trySend(Unit) }
  /**
   * Watching stops only when both the screen and service counts reach zero.
   */
  fun screenHidden() { screens.decrementAndGet(); watched.value = screens.get() > 0 || services.get() > 0; flush() }

  fun serviceStarted() { services.incrementAndGet(); watched.value = true; pokes.trySend(Unit) }
  fun serviceStopped() {
    services.decrementAndGet()
    watched.value = screens.get() > 0 || services.get() > 0
    flush()
  }

  /** Turns the fetching of chunk maps on or off; turning it on asks for a refresh at once. */
  fun showParts(wanted: Boolean) {
    // Only a switch from off to on pokes. Repeated on calls and switching off do not.
    if (partsWanted.getAndSet(wanted) != wanted && wanted) pokes.trySend(Unit)
  }

  /**
   * Chunk maps of the unfinished items that have data: a held map is reused while the downloaded
   * count is unchanged, and at most PARTS_ASKED new ones are asked of the engine per pass.
   */
  internal suspend fun partsOf(items: List<Item>, held: Map<Long, Parts>): Map<Long, Parts> {
    val out = HashMap<Long, Parts>()
    var asked = 0
    // Items with the most data go first, so they claim the PARTS_ASKED budget.
    for (item in items.sortedByDescending { it.downloaded }) {
      if (item.status == Status.DONE || item.downloaded <= 0) continue
      val had = held[item.id]
      // Once 12 maps are asked for, changed items keep their held map. Items with no held map get
      // none until a later pass.
      if (had != null && (had.downloaded == item.downloaded || asked >= PARTS_ASKED)) { out[item.id] = had; continue }
      if (asked >= PARTS_ASKED) continue
      asked++
      try {
        val detail = Detail.from(Engine.call("detail") { put("id", item.id) })
        // An item with no span and no size is skipped, but still uses up one of the asked slots.
        val size = detail.span ?: item.size ?: continue
        if (detail.segments.isNotEmpty()) out[item.id] = Parts(Parts.of(detail.segments, size), item.downloaded)
      } catch (ignored: Exception) {
        // No bar for this one. The row draws without it.
      }
    }
    return out
  }

  suspend fun refresh() {
    ready.await()
    val app = appContext ?: return
    // Once the list is fetched, the state update and stall check finish even if the caller is
    // cancelled.
    withContext(NonCancellable) {
      // Refreshes run one at a time, in refreshDownloads. The Mutex is not reentrant, so nothing
      // inside may call refresh.
      val items = refreshDownloads(app)
      // Outside the lock, because the calls it makes refresh again.
      checkStalledTorrents(items)
    }
  }

  internal fun happened(context: Context, event: Event) {
    Notifier.event(context, event)
    // Without a file list, a single file event scans its path, and a folder event scans nothing.
    val files = event.files.ifEmpty { listOfNotNull(if (event.folder) null else event.path) }
    if (event.kind == "done" && files.isNotEmpty()) {
      try {
        MediaScannerConnection.scanFile(context, files.toTypedArray(), null, null)
      } catch (trouble: RuntimeException) {
        Log.w(TAG, "scan: $trouble")
      }
    }
  }

  internal suspend fun checkStalledTorrents(items: List<Item>) {
    val timestamp = SystemClock.elapsedRealtime()
    for (item in items) {
      val torrent = item.torrent
      if (torrent == null || item.status != Status.RUNNING || item.speed != 0L) {
        // The mark is dropped only once the item shows speed again.
        if (item.speed > 0) stalledSince.remove(item.id)
        continue
      }
      // The first stalled pass records the time. Later passes keep the older mark, so the wait
      // counts from when the speed first read zero.
      val start = stalledSince.putIfAbsent(item.id, timestamp) ?: timestamp
      if (timestamp - start < 45_000) continue
      // Pushing the mark 120 s past now means the next kick needs another 45 s on top, so a
      // torrent still stuck after a kick at t=100 s is kicked again at t=265 s.
      stalledSince[item.id] = 120_000 + timestamp

      // A failure here is swallowed so one torrent cannot stop the others from being checked.
      runCatching {
        if (!torrent.rarestFirst) setOrder(item.id, true)
        restart(item.id)
      }
    }
  }

  suspend fun discoverVideos(url: String, headers: Map<String, String>): VideoDiscovery {
    ready.await()
    val result = Engine.call("discover_videos") {
      put("url", url)
      val values = JSONObject()
      for ((key, value) in headers) values.put(key, value)
      put("headers", values)
    }
    return VideoDiscovery.from(result)
  }

  suspend fun addVideo(
    sourceUrl: String,
    choice: VideoChoice,
    name: String?,
    start: Boolean,
    headers: Map<String, String>,
  ): Long {
    ready.await()
    // An IllegalArgumentException carrying the refusal text is thrown when the stream is refused.
    require(choice.refusal == null) { choice.refusal ?: "This stream cannot be downloaded" }
    val cleanName = name?.takeIf { it.isNotBlank() }?.let { wanted ->
      val safe = wanted.replace(Regex("""[\\/:*?"<>|]"""), " ").trim()
      val extension = safe.substringAfterLast('.', "").lowercase(Locale.ROOT)
      // The extension check ignores case: "Clip.MKV" stays as is, and "clip" becomes "clip.mp4".
      if (extension in setOf("mp4", "mkv", "webm", "avi", "mov", "flv", "3gp", "ts", "m4v")) safe else "$safe.mp4"
    }
    // Direct links go through add, which does its own refresh and announcement.
    if (choice.format == "direct") return add(choice.url, cleanName, null, start, headers)

    val result = Engine.call("add_stream") {
      // HLS goes straight to the playlist; other formats send the page address.
      put("url", if (choice.format == "hls") choice.url else sourceUrl)
      put("format", choice.format)
      // The page address is sent as media_url only when the playlist lives elsewhere.
      if (choice.format == "hls" && choice.url != sourceUrl) put("media_url", sourceUrl)
      choice.representationId?.let { if (it.isNotBlank()) put("representation_id", it) }
      choice.audioUrl?.let { if (it.isNotBlank()) put("audio_url", it) }
      choice.audioId?.let { if (it.isNotBlank()) put("audio_id", it) }
      cleanName?.let { if (it.isNotBlank()) put("name", it) }
      choice.estimatedBytes?.let { put("estimated_bytes", it) }
      put("start", start)

      val values = JSONObject()
      for ((key, value) in headers) values.put(key, value)
      put("headers", values)
    }
    val id = result.getLong("id")
    refresh()
    if (start) appContext?.let { Announcer.added(it, id) }
    return id
  }

  suspend fun add(
    url: String,
    name: String?,
    connections: Int?,
    start: Boolean,
    headers: Map<String, String>,
    checksum: String? = null,
    chooseFirst: Boolean = false,
  ): Long {
    ready.await()

    // Magnet links pass through Links.boostMagnet before they reach the engine.
    val link = if (Links.isMagnet(url)) Links.boostMagnet(url, appContext) else url

    val result = Engine.call("add") {
      put("url", link)
      if (!name.isNullOrBlank()) put("name", name)
      if (connections != null) put("connections", connections)
      put("start", start)
      val values = JSONObject()
      for ((key, value) in headers) values.put(key, value)
      put("headers", values)
      if (!checksum.isNullOrBlank()) put("checksum", checksum)
      if (chooseFirst) put("choose_first", true)
    }
    val id = result.getLong("id")

    // Magnets start in rarest-first order; a failure here leaves the download as added.
    if (Links.isMagnet(url)) runCatching { setOrder(id, true) }

    refresh()
    if (start) appContext?.let { Announcer.added(it, id) }
    return id
  }

  /** Reads what a torrent file holds without adding it. */
  suspend fun previewTorrent(file: File): TorrentPreview {
    ready.await()
    val result = Engine.call("torrent_preview") {
      put("file", file.path)
    }
    return TorrentPreview.from(result)
  }

  suspend fun addTorrent(file: File, start: Boolean, files: List<Int>? = null): String {
    ready.await()
    val result = Engine.call("add_torrent") {
      put("file", file.path)
      put("start", start)
      files?.let { put("files", JSONArray(it)) }
    }
    val name = result.optString("name")
    refresh()
    if (start) {
      // The item announced is the one with the highest id after the refresh.
      val newest = _state.value.items.maxByOrNull { it.id }
      if (newest != null) appContext?.let { a -> Announcer.added(a, newest.id) }
    }
    return name
  }

  /** Switches a torrent between rarest-first and in-order piece picking. */
  suspend fun setOrder(id: Long, rarestFirst: Boolean) {
    ready.await()
    Engine.call("torrent_order") {
      put("id", id)
      put("order", if (rarestFirst) "rarest" else "in_order")
    }
    refresh()
  }

  /** Switches the torrent to rarest-first and restarts it. */
  suspend fun reannounce(id: Long) {
    ready.await()
    setOrder(id, true)
    restart(id)
    refresh()
  }

  suspend fun setUrl(id: Long, url: String) {
    ready.await()
    Engine.call("set_url") { put("id", id); put("url", url) }
    refresh()
  }

  /** Chooses which files of a torrent to fetch. */
  suspend fun chooseFiles(id: Long, files: List<Int>) {
    ready.await()
    Engine.call("torrent_files") { put("id", id); put("files", JSONArray(files)) }
    refresh()
  }

  /** Asks the engine what a link points to without adding it. */
  suspend fun probe(url: String, headers: Map<String, String>): Probe {
    ready.await()
    val result = Engine.call("probe") {
      put("url", url)
      val values = JSONObject()
      for ((key, value) in headers) values.put(key, value)
      put("headers", values)
    }
    return Probe(
      result.optString("name"),
      result.longOrNull("size"),
      result.optString("final_url"),
      result.textOrNull("category") ?: "other",
      result.textOrNull("type"),
    )
  }

  /** Cancels a probe in flight. */
  fun cancelProbe() {
    // This returns at once. The cancel runs on the shared scope.
    scope.launch { cancelProbeJob() }
  }

  suspend fun pause(ids: List<Long>?) = act("pause", ids)
  suspend fun resume(ids: List<Long>?) = act("resume", ids)

  private suspend fun act(op: String, ids: List<Long>?) {
    ready.await()
    if (op == "pause") {
      // A null ids means every item. The screen shows the new status before the engine answers.
      // Only queued, running and waiting items pause: any other would show paused for good.
      val targets = _state.value.items.filter { (ids == null || it.id in ids) && (it.status == Status.RUNNING || it.status == Status.QUEUED || it.status == Status.WAITING) }.map { it.id }
      pendingPauses.addAll(targets)
      // An id sits in at most one of the pending sets.
      pendingResumes.removeAll(targets.toSet())
      _state.update { s -> s.copy(items = s.items.map { if (it.id in targets) it.copy(status = Status.PAUSED, speed = 0L) else it }) }
    } else if (op == "resume") {
      // Only paused and failed items resume: a finished one would show waiting until the refresh.
      val targets = _state.value.items.filter { (ids == null || it.id in ids) && (it.status == Status.PAUSED || it.status == Status.FAILED) }.map { it.id }
      pendingResumes.addAll(targets)
      pendingPauses.removeAll(targets.toSet())
      _state.update { s -> s.copy(items = s.items.map { if (it.id in targets) it.copy(status = Status.WAITING) else it }) }
    }
    try {
      // A failed call is only logged. The refresh below then reads the engine's actual status.
      Engine.call(op) { if (ids == null) put("all", true) else put("ids", JSONArray(ids)) }
    } catch (trouble: Exception) {
      Log.w(TAG, "$op failed: ${trouble.message}")
    }
    if (op == "resume") Announcer.resumed(ids)
    refresh()
    if (op == "pause" || op == "resume") scope.launch { settled() }
  }

  suspend fun remove(ids: List<Long>, deleteFiles: Boolean) {
    // The pending marks are dropped even if the engine call below throws.
    pendingPauses.removeAll(ids.toSet())
    pendingResumes.removeAll(ids.toSet())
    ready.await()
    Engine.call("remove") { put("ids", JSONArray(ids)); put("delete_files", deleteFiles) }
    // Notifications are forgotten only after the engine removed the items, since a failure throws
    // before this.
    for (id in ids) appContext?.let { Notifier.forget(it, id) }
    refresh()
  }

  suspend fun restart(id: Long) {
    ready.await()
    Engine.call("restart") { put("id", id) }
    refresh()
  }

  suspend fun clearFinished(): Int {
    ready.await()
    // A missing count reads as 0.
    val n = Engine.call("clear_finished").optInt("removed")
    refresh()
    return n
  }

  suspend fun detail(id: Long): Detail {
    ready.await()
    return Detail.from(Engine.call("detail") { put("id", id) })
  }

  suspend fun change(patch: JSONObject.() -> Unit): Settings {
    ready.await()
    val r = Engine.call("settings") { put("set", JSONObject().apply(patch)) }
    val updated = Settings.from(r.getJSONObject("settings"))
    _state.update { it.copy(settings = updated) }
    refresh()
    return updated
  }

  suspend fun version(): JSONObject = Engine.call("version")
  suspend fun logs(): List<String> {
    // A reply without lines gives an empty list.
    return Engine.call("logs").optJSONArray("lines")?.let { a -> List(a.length()) { a.optString(it) } } ?: emptyList()
  }

  fun noticeShown() = _state.update { it.copy(notice = null) }

  /** Launches a flush once the engine is ready. */
  fun flush() { if (ready.isCompleted) scope.launch { flushLater() } }

  /**
   * Pauses every download and flushes before the app exits. The work runs on this object's scope,
   * so the finishing screen that called this cannot cancel it.
   */
  suspend fun exitApp() {
    scope.launch {
      try { pause(null) } catch (trouble: Exception) { Log.w(TAG, "exit: ${trouble.message}") }
      flushLater()
    }.join()
  }

  /**
   * The stored folder stays while it can still be written to (null). Otherwise its files are moved
   * to the boot folder and their count returned, and the engine is pointed there.
   */
  private fun moveDownloads(previous: String): Int? {
    if (Storage.check(File(previous)) == null) return null
    val target = File(bootFolder(appContext ?: return null))
    return File(previous).listFiles().orEmpty().count { it.isFile && it.renameTo(File(target, it.name)) }
  }

  // Set by start; the first call also boots the engine.
  @Volatile
  private var appContext: Context? = null

  private const val TAG = "MDM"
  private const val PARTS_ASKED = 12
}
