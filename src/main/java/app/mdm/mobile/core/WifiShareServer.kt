/*
 * Runs a small HTTP/1.1 server on the local network that lists, streams, zips and receives files
 * for the device's download folders. start binds the first free port from 8080 to 8090, takes
 * Wi-Fi and wake locks, advertises the port over NSD and runs an accept loop on a cached thread
 * pool. Each connection is handled on its own pool thread by handleClient, which reads one
 * request, checks the PIN from a cookie or a query parameter, and routes to a page, a JSON list, a
 * file or zip response, or an upload writer. The PIN lockout maps are shared by all connection
 * threads and guarded by one monitor. The transfer callbacks are always invoked on those worker
 * threads, and stop undoes start in reverse.
 */
package app.mdm.mobile.core

import android.content.Context
import android.media.MediaScannerConnection
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.webkit.MimeTypeMap
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.text.Charsets

/**
 * MDM Wi-Fi Share Drop Engine
 *
 * A lightweight local HTTP server that serves completed downloaded files from
 * this Android device's storage to other devices on the same Wi-Fi network
 * and accepts uploads from them.
 *
 * Features:
 *  • Binds the first free port from 8080 to 8090 and advertises it over NSD.
 *  • Web portal with drag-and-drop upload, video streaming and downloads.
 *  • Optional PIN check via cookie or `pin` query parameter.
 *  • Rejects file names containing "..", "/" or "\".
 *  • JSON file list at /api/files.
 */
class WifiShareServer(private val context: Context) {

    /**
     * DEFAULT_PORT is both the first port tried and the base of the scan in start, which covers
     * DEFAULT_PORT through DEFAULT_PORT + 10, that is 8080 to 8090. It is also the value
     * activePort holds before any start.
     */
    companion object {
        const val DEFAULT_PORT = 8080
    }

    // Server socket & threading
    private var serverSocket: ServerSocket? = null
    /**
     * One pool thread runs the accept loop for the server's lifetime, and every accepted
     * connection gets another thread from the same pool. A cached pool grows without a fixed cap,
     * so a long stream never blocks new connections. stop calls shutdownNow on it and drops the
     * reference.
     */
    private var executor: ExecutorService? = null
    
    /**
     * isRunning is written by start and stop on the caller's thread and read by the accept-loop
     * thread. Volatile makes the false written by stop visible to that loop, so it breaks out once
     * the closed socket makes accept throw.
     */
    @Volatile
    var isRunning: Boolean = false
        private set

    /**
     * activePort holds the port actually bound by the last successful start, for example 8082 when
     * 8080 and 8081 were taken. getWebUrl builds its URL from it. stop does not reset it.
     */
    var activePort: Int = DEFAULT_PORT
        private set

    /**
     * The manager and the listener are kept after registration, because unregisterService needs
     * the same listener object that was passed to registerService.
     */
    private var nsdManager: NsdManager? = null
    /**
     * A fresh NsdRegistrationListener is created on every start, since NsdManager does not accept
     * a listener object that is already registered.
     */
    private var nsdRegistrationListener: NsdManager.RegistrationListener? = null

    // Transfer callbacks
    var onTransferProgress: ((mode: String, fileName: String, bytesTransferred: Long, totalBytes: Long) -> Unit)? = null
    /**
     * The mode argument of these callbacks is "STREAM", "DOWNLOAD" or "UPLOAD". They run on
     * connection worker threads, not on the main thread. For uploads of unknown length,
     * onTransferProgress gets totalBytes of -1.
     */
    var onTransferCompleted: ((mode: String, fileName: String) -> Unit)? = null
    /**
     * onClientConnected is called with the peer's address only on the stream, download, zip and
     * upload routes. It is not called for the portal page, the PIN page or the JSON list.
     */
    var onClientConnected: ((clientIp: String) -> Unit)? = null
    /**
     * A null or blank securityPin turns the cookie check into a pass, so every request is let in.
     * Otherwise every request needs this exact string in its mdm_pin cookie or its pin query
     * parameter. The value is read once per request and again inside pinAccepted.
     */
    var securityPin: String? = null
    // Each client's wrong PINs, and until when its tries are refused after every fifth one
    private val wrongPins = HashMap<String, MutableSet<String>>()
    /**
     * pinLockedUntil maps a client's address to the epoch millisecond until which all of its PIN
     * attempts fail. Both maps are keyed by that address string and guarded by the monitor of
     * wrongPins. Nothing in this class removes entries, so a client's distinct wrong PINs keep
     * adding up: the 5th, 10th and 15th each start a new lockout.
     */
    private val pinLockedUntil = HashMap<String, Long>()

    /**
     * Both locks are taken in acquireHardwareLocks when the server starts and released in stop.
     * They keep the radio and CPU active while a transfer runs with the screen off.
     */
    private var wifiLock: WifiManager.WifiLock? = null
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Start listening for HTTP traffic on a port starting at 8080 (scanning through 8080-8090 if occupied).
     */
    fun start(): String? {
        // A second start while running binds nothing new and just reports the current URL, which
        // can be null if no IPv4 address is found.
        if (isRunning) return getWebUrl()

        // socket stays null until a bind succeeds, so it doubles as the "found a port" flag after
        // the loop.
        var socket: ServerSocket? = null
        var chosenPort = DEFAULT_PORT
        // The range is inclusive, so the loop tries 11 ports. ServerSocket(port) binds on all
        // interfaces, and any bind failure, such as a port already in use, moves on to the next
        // port.
        for (port in DEFAULT_PORT..DEFAULT_PORT + 10) {
            try {
                socket = ServerSocket(port)
                chosenPort = port
                break
            } catch (e: Exception) {
                continue
            }
        }
        // When all 11 binds fail, start returns null before touching any state. isRunning stays
        // false and no lock, NSD registration or pool is created.
        val boundSocket = socket ?: return null
        serverSocket = boundSocket
        activePort = chosenPort

        // isRunning must be true before the accept loop is submitted, because the loop checks it
        // first and would end at once if it were still false.
        isRunning = true
        // Locks and NSD are best-effort. Both helpers swallow their own failures, so the server
        // still runs without them.
        acquireHardwareLocks()
        registerNsdService(chosenPort)
        executor = Executors.newCachedThreadPool()

        // This task occupies one pool thread until the server stops.
        executor?.execute {
            // The loop ends when stop clears isRunning or when the socket is closed.
            while (isRunning && !boundSocket.isClosed) {
                try {
                    // accept blocks until a client connects. When stop closes the socket, accept
                    // throws and the catch below ends the loop.
                    val client = boundSocket.accept()
                    // Each connection runs on its own pool thread, so a slow download does not
                    // block accept. After shutdownNow, execute throws, and the catch below treats
                    // that as shutdown because isRunning is already false.
                    executor?.execute {
                        handleClient(client)
                    }
                } catch (e: Exception) {
                    // When server stops, accept() throws exception
                    if (!isRunning) break
                }
            }
        }

        // The result can be null even though the server is now running, when getLocalIp finds no
        // IPv4 address.
        return getWebUrl()
    }

    /**
     * Close server and clean up
     */
    fun stop() {
        // stop clears the flag first. The accept loop then reads the exception from the socket
        // closed below as a shutdown signal instead of looping again.
        isRunning = false
        // The locks are released and the NSD advert removed before the socket closes, so peers
        // stop seeing the service.
        releaseHardwareLocks()
        unregisterNsdService()
        try {
            // Closing the listening socket is what unblocks the accept call in the loop thread.
            serverSocket?.close()
        } catch (_: Exception) {}
        serverSocket = null
        // shutdownNow interrupts the pool threads. Blocking reads and writes on plain java.net
        // sockets do not react to interrupts, so a transfer in progress runs on until it ends,
        // fails or hits its 120-second read timeout.
        executor?.shutdownNow()
        executor = null
    }

    /**
     * The suppression covers the deprecation warnings raised by the Wi-Fi lock APIs used below.
     */
    @Suppress("DEPRECATION")
    private fun acquireHardwareLocks() {
        // runCatching swallows any failure here, such as a SecurityException when a lock
        // permission is missing. Locks created before the failure keep their state, and the rest
        // are skipped.
        runCatching {
            val wifiMgr = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            // From Android Q the low-latency mode is requested. Older versions get the
            // high-performance mode, since the low-latency constant only exists from Q.
            wifiLock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                wifiMgr?.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "mdm:wifi_share_lock")
            } else {
                wifiMgr?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "mdm:wifi_share_lock")
            }
            // With reference counting off, a single release in releaseHardwareLocks frees the lock
            // however many times start acquired it.
            wifiLock?.setReferenceCounted(false)
            wifiLock?.acquire()

            val pm = context.applicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
            wakeLock = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mdm:wifi_transfer_wake")
            wakeLock?.setReferenceCounted(false)
            // 4 * 60 * 60 * 1000 ms is 14,400,000 ms, or four hours. After that the system drops
            // the wake lock even if the server is still running. The Wi-Fi lock above has no
            // timeout.
            wakeLock?.acquire(4 * 60 * 60 * 1000L)
        }
    }

    /**
     * Both release calls sit inside runCatching, so a failure here never stops stop from closing
     * the socket and shutting down the pool.
     */
    private fun releaseHardwareLocks() {
        runCatching {
            // Release only happens while the lock is held, which skips locks that were never
            // acquired or whose timeout has already released them. The fields are nulled so the
            // next start creates fresh locks.
            if (wifiLock?.isHeld == true) {
                wifiLock?.release()
            }
            wifiLock = null
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
            wakeLock = null
        }
    }

    /**
     * The registration advertises the bound port under a DNS-SD service type, so discovery clients
     * can find this device without typing its address.
     */
    private fun registerNsdService(port: Int) {
        runCatching {
            nsdManager = context.applicationContext.getSystemService(Context.NSD_SERVICE) as? NsdManager
            // Every character other than ASCII letters, digits, underscore and hyphen becomes an
            // underscore. For example "Pixel 7 Pro" gives the service name
            // "MDM-Mobile-Pixel_7_Pro".
            val safeModel = Build.MODEL.replace(Regex("[^a-zA-Z0-9_\\-]"), "_")
            val serviceInfo = NsdServiceInfo().apply {
                serviceName = "MDM-Mobile-$safeModel"
                serviceType = "_mdmshare._tcp."
                setPort(port)
            }
            // The listener is stored before registerService is called. unregisterNsdService can
            // then find it even if stop runs before any registration callback arrives.
            val listener = NsdRegistrationListener()
            nsdRegistrationListener = listener
            nsdManager?.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, listener)
        }
    }

    /**
     * All four callbacks are empty. Registration success or failure has no effect on the server,
     * and a failed advert only means peers must use the URL instead.
     */
    private inner class NsdRegistrationListener : NsdManager.RegistrationListener {
        override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {}
        override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}
        override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {}
        override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}
    }

    /**
     * If registration had failed, unregisterService may throw. runCatching swallows that, but then
     * the two fields below are not nulled. start overwrites both on the next registration.
     */
    private fun unregisterNsdService() {
        runCatching {
            val listener = nsdRegistrationListener
            if (listener != null) {
                nsdManager?.unregisterService(listener)
            }
            nsdRegistrationListener = null
            nsdManager = null
        }
    }

    /**
     * Helper to discover the private LAN IPv4 address of this device on the active Wi-Fi network.
     */
    fun getLocalIp(): String? {
        // The method makes three passes over the interfaces, each looser than the one before, and
        // returns the first IPv4 string any pass accepts.
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null
            // sortedByDescending on a Boolean puts the interfaces whose names start with "wlan"
            // first. The sort is stable, so the others keep the enumeration order.
            val all = Collections.list(interfaces).sortedByDescending { it.name.lowercase().startsWith("wlan") }

            // Priority 1: private LAN IP on a non-cellular interface that is UP
            for (intf in all) {
                // The first pass skips loopback interfaces, interfaces that are down, and names
                // with the prefixes rmnet, ccmni or pdp. Wi-Fi addresses therefore win over those
                // interfaces.
                if (intf.isLoopback || !intf.isUp) continue
                val name = intf.name.lowercase()
                if (name.startsWith("rmnet") || name.startsWith("ccmni") || name.startsWith("pdp")) continue
                
                for (addr in intf.inetAddresses) {
                    if (addr is Inet4Address && !addr.isLoopbackAddress) {
                        val host = addr.hostAddress
                        if (host?.startsWith("192.168.") == true ||
                            host?.startsWith("10.") == true ||
                            host?.startsWith("172.") == true) {
                            return host
                        }
                    }
                }
            }

            // Priority 2: private LAN IP on any non-loopback interface that is UP
            for (intf in all) {
                // The second pass repeats the prefix test without the name filter. A matching
                // address on an interface the first pass skipped is still picked before the third
                // pass.
                if (intf.isLoopback || !intf.isUp) continue
                for (addr in intf.inetAddresses) {
                    if (addr is Inet4Address && !addr.isLoopbackAddress) {
                        val host = addr.hostAddress
                        if (host?.startsWith("192.168.") == true ||
                            host?.startsWith("10.") == true ||
                            host?.startsWith("172.") == true) {
                            return host
                        }
                    }
                }
            }

            // Priority 3: Return first non-loopback Inet4Address we can find
            for (intf in all) {
                // The last resort drops the up, loopback-interface and prefix checks and takes the
                // first non-loopback IPv4 address in the sorted order.
                for (addr in intf.inetAddresses) {
                    if (addr is Inet4Address && !addr.isLoopbackAddress) {
                        return addr.hostAddress
                    }
                }
            }
        } catch (_: Exception) {}
        // null means enumeration threw or no IPv4 address exists. start and getWebUrl pass that
        // null on to their callers.
        return null
    }

    /**
     * Web URL to open this portal
     */
    fun getWebUrl(): String? {
        val ip = getLocalIp() ?: return null
        return "http://$ip:$activePort"
    }

    /**
     * Read completed files. Match what Downloads Tab displays.
     */
    private fun getAvailableFiles(): List<File> {
        // The map is keyed by bare file name, so two files with the same name in different folders
        // show up once. The first one added wins, and every route looks files up by this name.
        val files = mutableMapOf<String, File>()
        // 1. Add files from current item list (Completed tab downloads)
        val currentItems = Downloads.state.value.items.filter { it.status == Status.DONE && it.path != null }
        // Entries whose path no longer points to an existing regular file are skipped.
        for (item in currentItems) {
            val file = File(item.path!!)
            if (file.isFile && file.exists()) {
                files[file.name] = file
            }
        }

        // 2. Add files directly from public Download folders (fallback)
        val fallbacks = listOfNotNull(
            getStorageFolder(),
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MDM"),
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        )
        // The three folders are the storage folder, the public Downloads/MDM folder and the
        // app-specific Downloads folder. getExternalFilesDir can return null, which listOfNotNull
        // drops. Only the top level of each folder is listed.
        for (dir in fallbacks) {
            if (dir.exists() && dir.isDirectory) {
                // listFiles returns null for an unreadable folder, and such a folder is skipped.
                // Names starting with a dot are skipped too.
                dir.listFiles()?.filter { it.isFile && !it.name.startsWith(".") }?.forEach {
                    // A name already present, from a completed item or an earlier folder, keeps
                    // its first file.
                    if (!files.containsKey(it.name)) {
                        files[it.name] = it
                    }
                }
            }
        }

        // 3. Newest first
        return files.values.sortedByDescending { it.lastModified() }
    }

    /**
     * Uploads are written here, and the folder is listed as a download source. A non-blank
     * downloadDir from the settings is used if it exists or can be created. Otherwise the public
     * Downloads folder is used.
     */
    private fun getStorageFolder(): File {
        val settings = Downloads.state.value.settings
        // settings may be null; isNullOrBlank covers both a null settings object and a null or
        // blank downloadDir.
        if (!settings?.downloadDir.isNullOrBlank()) {
            val customFolder = File(settings!!.downloadDir!!)
            // mkdirs runs as a side effect of merely listing files, so calling this can create the
            // custom folder.
            if (customFolder.exists() || customFolder.mkdirs()) {
                return customFolder
            }
        }
        // Fallback to public android Downloads folder
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    }

    /**
     * The stream is read one byte at a time up to LF, and the bytes are decoded as UTF-8. Reading
     * this way consumes nothing past the header block, so the body stays in the same stream for
     * the upload handlers. For example "GET / HTTP/1.1\r\n" gives "GET / HTTP/1.1".
     */
    private fun readHttpLine(input: InputStream): String? {
        val buffer = ByteArrayOutputStream()
        var b: Int
        while (input.read().also { b = it } != -1) {
            if (b == '\n'.code) {
                val bytes = buffer.toByteArray()
                // Strip trailing carriage return byte (0x0D) if present
                val end = if (bytes.isNotEmpty() && bytes[bytes.size - 1] == '\r'.code.toByte()) {
                    bytes.size - 1
                } else {
                    bytes.size
                }
                // Only one trailing CR is removed. Any other bytes, including a CR in the middle,
                // stay in the line.
                return String(bytes, 0, end, Charsets.UTF_8)
            }
            buffer.write(b)
        }
        // At end of stream, leftover bytes come back as a last line without CR stripping. A stream
        // already at its end gives null, which the callers treat as no request or the end of the
        // headers.
        return if (buffer.size() > 0) buffer.toString("UTF-8") else null
    }

    /**
     * Handle incoming HTTP socket request
     */
    private fun handleClient(client: Socket) {
        try {
            // 120000 ms is two minutes. A blocking read that waits longer throws
            // SocketTimeoutException. The catch below absorbs it and the socket is closed.
            client.soTimeout = 120000
            client.tcpNoDelay = true // Disable Nagle's algorithm for fast "drip-fed" chunks
            // These are size hints to the OS. The platform may pick other buffer sizes.
            client.sendBufferSize = 1024 * 1024
            client.receiveBufferSize = 1024 * 1024
            // The address string keys the PIN lockout maps. Connections without an
            // InetSocketAddress all share the label "Client", and with it one lockout record.
            val clientIp = (client.remoteSocketAddress as? InetSocketAddress)?.address?.hostAddress ?: "Client"
            // Every handler must read the body from this same buffered stream. Bytes of the body
            // may already sit in its buffer after the headers are read, and reading the raw socket
            // stream would skip them.
            val input = BufferedInputStream(client.getInputStream(), 256 * 1024)
            val output = BufferedOutputStream(client.getOutputStream(), 256 * 1024)

            // A connection closed before sending any byte gives null and is closed without a
            // response.
            val requestLine = readHttpLine(input) ?: return
            // Splitting on single spaces keeps the query string in rawPath. For example "GET
            // /download?file=a.mp4 HTTP/1.1" gives method GET and rawPath "/download?file=a.mp4".
            val parts = requestLine.split(" ")
            if (parts.size < 2) return

            val method = parts[0].uppercase()
            val rawPath = parts[1]

            // Parse HTTP Headers line by line
            val requestHeaders = mutableMapOf<String, String>()
            var line: String?
            while (readHttpLine(input).also { line = it } != null) {
                // The first blank line ends the header block, and the next byte in input is the
                // first byte of the body.
                if (line!!.isBlank()) break
                // Lines without a colon, or starting with one, are ignored.
                val colonIdx = line!!.indexOf(':')
                if (colonIdx > 0) {
                    // Keys are lowercased so the lookups below can use fixed names like
                    // "content-length". For a repeated header the last value wins.
                    val key = line!!.substring(0, colonIdx).trim().lowercase()
                    val value = line!!.substring(colonIdx + 1).trim()
                    requestHeaders[key] = value
                }
            }

            // Authentication check
            val cookieHeader = requestHeaders["cookie"] ?: ""
            // The PIN is read once here, so the routing below and the cookie set by sendLoggedIn
            // use the same value even if securityPin changes meanwhile.
            val pin = securityPin
            // For example "theme=dark; mdm_pin=1234" gives "1234". Without such a cookie the value
            // is null.
            val cookiePin = cookieHeader.split(";").map { it.trim() }.find { it.startsWith("mdm_pin=") }?.substringAfter("=")
            // With no PIN set, this alone lets every request in. Otherwise the cookie value goes
            // through pinAccepted, so a wrong cookie counts toward the lockout just like a typed
            // PIN.
            val isAuthedViaCookie = pin.isNullOrBlank() || pinAccepted(cookiePin, clientIp)
            val paramPin = extractQueryParam(rawPath, "pin")
            // pinAccepted runs for the query parameter even when the cookie already passed. A
            // missing parameter returns false before anything is recorded.
            val isAuthedViaParam = pinAccepted(paramPin, clientIp)
            val isAuthenticated = isAuthedViaCookie || isAuthedViaParam

            // /auth is routed before the authentication check, because it is how a browser without
            // the cookie submits the PIN form.
            if (method == "POST" && rawPath == "/auth") {
                handleAuthPin(input, requestHeaders, output, clientIp)
            } else if (!isAuthenticated) {
                // An unauthenticated GET of the root gets the PIN page, with the error banner when
                // the query contains "error=1". Every other unauthenticated request gets a 401
                // JSON body.
                if (method == "GET" && (rawPath == "/" || rawPath.startsWith("/?"))) {
                    servePinEntryPage(output, rawPath.contains("error=1"))
                } else {
                    val msg = "{\"error\":\"PIN authentication required\"}".toByteArray()
                    sendResponse(output, 401, "Unauthorized", "application/json", msg)
                }
            } else if (isAuthedViaParam && method == "GET" && rawPath.startsWith("/?")) {
                // The QR code's login link: keep the browser logged in as /auth does.
                sendLoggedIn(output, pin)
            } else if (method == "GET" && (rawPath == "/" || rawPath.startsWith("/?"))) {
                // The portal page uses the root route, and the "uploaded=1" query marks the
                // redirect made after a multipart upload.
                servePortalPage(output, rawPath.contains("uploaded=1"), clientIp)
            } else if (method == "GET" && rawPath.startsWith("/api/files")) {
                // startsWith also matches any query string after "/api/files".
                serveFilesJson(output)
            } else if (method == "GET" && rawPath.startsWith("/stream")) {
                onClientConnected?.invoke(clientIp)
                // forceInline selects the inline disposition and the "STREAM" label for the
                // callbacks.
                serveFileStreamOrDownload(rawPath, requestHeaders, output, forceInline = true, clientIp = clientIp)
            } else if (method == "GET" && (rawPath == "/download-all" || rawPath.startsWith("/download-all?"))) {
                onClientConnected?.invoke(clientIp)
                // The exact-path test keeps "/download-all" from matching longer paths.
                serveBatchZipDownload(output, clientIp)
            } else if (method == "GET" && rawPath.startsWith("/download")) {
                // This branch must come after "/download-all", because that path also starts with
                // "/download".
                onClientConnected?.invoke(clientIp)
                serveFileStreamOrDownload(rawPath, requestHeaders, output, forceInline = false, clientIp = clientIp)
            } else if (method == "POST" && rawPath.startsWith("/api/upload")) {
                onClientConnected?.invoke(clientIp)
                // The page's script uploads each file as a raw request body to this route, with
                // the name in the file query parameter.
                handleDirectUpload(rawPath, requestHeaders, input, output, clientIp)
            } else if (method == "POST" && rawPath == "/upload") {
                onClientConnected?.invoke(clientIp)
                // Plain form posts carry multipart/form-data bodies and arrive here.
                handleMultipartUpload(requestHeaders, input, output, clientIp)
            } else {
                val msg = "404 Not Found".toByteArray()
                sendResponse(output, 404, "Not Found", "text/plain", msg)
            }
            // Handlers write into the 256 KiB buffered stream, and sendResponse never flushes.
            // This flush is what sends small responses out before the socket closes.
            output.flush()
        } catch (e: Exception) {
            // Ignore client socket drops
        } finally {
            try {
                // The socket is always closed after one request, even when a response header said
                // keep-alive. Every request therefore needs a new connection.
                client.close()
            } catch (_: Exception) {}
        }
    }

    /**
     * The method returns the URL-decoded value of the first pair whose key equals name. For
     * example "/?pin=1234&x=1" with "pin" gives "1234". Pairs without "=" are skipped. A value
     * with a second "=" keeps only the text before it, and a "+" decodes to a space.
     */
    private fun extractQueryParam(rawPath: String, name: String): String? {
        val qIndex = rawPath.indexOf('?')
        if (qIndex < 0) return null
        val qs = rawPath.substring(qIndex + 1)
        val pairs = qs.split("&")
        for (p in pairs) {
            val kv = p.split("=")
            if (kv.size >= 2 && kv[0] == name) {
                // A malformed percent escape makes URLDecoder throw IllegalArgumentException.
                // handleClient catches it and closes the connection without a response.
                return java.net.URLDecoder.decode(kv[1], "UTF-8")
            }
        }
        return null
    }

    /** Whether [supplied] is the PIN. Every fifth wrong PIN from a client shuts it out for a minute, so the PINs cannot all be tried. */
    private fun pinAccepted(supplied: String?, clientIp: String): Boolean = synchronized(wrongPins) {
        // securityPin is read under the lock, so one call compares and records against a single
        // value.
        val pin = securityPin
        val now = System.currentTimeMillis()
        // A missing PIN, no PIN configured, or an active lockout returns false without recording
        // anything. During a lockout even the right PIN is refused until the minute has passed.
        if (supplied.isNullOrBlank() || pin.isNullOrBlank() || now < (pinLockedUntil[clientIp] ?: 0L)) return false
        // A correct PIN clears neither the wrong-PIN set nor the lockout time.
        if (supplied == pin) return true
        val wrong = wrongPins.getOrPut(clientIp) { mutableSetOf() }
        // A stale cookie repeats one wrong PIN, so only a PIN not tried before counts.
        if (wrong.add(supplied) && wrong.size % 5 == 0) pinLockedUntil[clientIp] = now + 60_000
        // This line is reached only for a wrong PIN, whether or not it started a lockout.
        false
    }

    private fun handleAuthPin(input: InputStream, headers: Map<String, String>, output: OutputStream, clientIp: String) {
        // A missing or non-numeric Content-Length becomes 0. Then no body is read, no PIN is
        // found, and the reply is the error redirect.
        val length = headers["content-length"]?.toIntOrNull() ?: 0
        // Cap read length at 1 KB to prevent exception on malformed/large POST body
        val safeLength = length.coerceAtMost(1024)
        val postData = ByteArray(safeLength)
        var readCount = 0
        // read may return fewer bytes than asked, so the loop continues until safeLength bytes
        // have arrived or the stream ends.
        while (readCount < safeLength) {
            val b = input.read(postData, readCount, safeLength - readCount)
            if (b < 0) break
            readCount += b
        }
        val bodyString = String(postData, 0, readCount, Charsets.UTF_8)
        // For a form body "pin=1234" this gives "1234". The value is trimmed but not URL-decoded,
        // and a body without a pin field gives null.
        val supplied = bodyString.split("&").find { it.startsWith("pin=") }?.substringAfter("pin=")?.trim()

        val pin = securityPin
        // On success the browser is sent back to the portal with the cookie. On failure it goes to
        // "/?error=1", which the unauthenticated branch of handleClient answers with the PIN page
        // and its error banner.
        if (pinAccepted(supplied, clientIp)) {
            sendLoggedIn(output, pin)
        } else {
            val response = "HTTP/1.1 302 Found\r\nLocation: /?error=1\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
            output.write(response.toByteArray(Charsets.UTF_8))
        }
    }

    /** A right PIN's answer: back to the portal, with the cookie that keeps the browser logged in. */
    private fun sendLoggedIn(output: OutputStream, pin: String?) {
        // Both callers reach here only after pinAccepted returned true, so pin is the non-blank
        // configured value. Max-Age=86400 keeps the cookie for 24 hours, and Path=/ sends it on
        // every route.
        output.write("HTTP/1.1 302 Found\r\nLocation: /\r\nSet-Cookie: mdm_pin=$pin; Path=/; Max-Age=86400; SameSite=Lax\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray(Charsets.UTF_8))
    }

    /**
     * The form posts to /auth, which handleClient routes before any authentication. The four-digit
     * pattern and maxlength are checks in the browser only; the server compares whatever string
     * arrives.
     */
    private fun servePinEntryPage(output: OutputStream, isError: Boolean) {
        val errorHtml = if (isError) {
            "<div style=\"background:#ef444422;border:1px solid #ef4444;color:#fca5a5;padding:12px;border-radius:12px;margin-bottom:16px;text-align:center;font-weight:600;\">Incorrect PIN. Check your phone screen.</div>"
        } else ""
        // The error banner is placed in the card only when isError is true, and it is an empty
        // string otherwise.
        val html = """
            <!DOCTYPE html>
            <html lang="en">
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <title>MDM Drop - Security PIN</title>
                <style>
                    * { box-sizing: border-box; margin: 0; padding: 0; font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif; }
                    body { background: #0b0f19; color: #f1f5f9; min-height: 100vh; display: flex; align-items: center; justify-content: center; padding: 20px; }
                    .card { background: #131b2e; border: 1px solid #1e293b; border-radius: 20px; padding: 32px; width: 100%; max-width: 400px; box-shadow: 0 20px 40px rgba(0,0,0,0.5); text-align: center; }
                    .icon { width: 64px; height: 64px; background: #3b82f622; border-radius: 50%; display: flex; align-items: center; justify-content: center; margin: 0 auto 20px; font-size: 30px; }
                    h1 { font-size: 22px; font-weight: 700; margin-bottom: 8px; }
                    p { color: #94a3b8; font-size: 14px; margin-bottom: 24px; line-height: 1.5; }
                    input { width: 100%; background: #0f172a; border: 2px solid #334155; border-radius: 12px; padding: 14px; color: #fff; font-size: 24px; text-align: center; letter-spacing: 8px; font-weight: bold; margin-bottom: 20px; outline: none; transition: border-color 0.2s; }
                    input:focus { border-color: #3b82f6; }
                    button { width: 100%; background: #3b82f6; color: white; border: none; border-radius: 12px; padding: 14px; font-size: 16px; font-weight: 600; cursor: pointer; transition: background 0.2s; }
                    button:hover { background: #2563eb; }
                </style>
            </head>
            <body>
                <div class="card">
                    <div class="icon">🔒</div>
                    <h1>Security PIN Required</h1>
                    <p>Enter the 4-digit PIN displayed on your Android phone's MDM screen to connect.</p>
                    $errorHtml
                    <form method="POST" action="/auth">
                        <input type="text" name="pin" maxlength="4" pattern="[0-9]{4}" inputmode="numeric" placeholder="••••" required autofocus />
                        <button type="submit">Unlock MDM Drop</button>
                    </form>
                </div>
            </body>
            </html>
        """.trimIndent()
        val htmlBytes = html.toByteArray(Charsets.UTF_8)
        // The PIN page is always sent with status 200, even when it shows the error banner.
        sendResponse(output, 200, "OK", "text/html; charset=UTF-8", htmlBytes)
    }

    /**
     * Response with a JSON list containing files
     */
    private fun serveFilesJson(output: OutputStream) {
        // The JSON list uses the same list and order as the portal page, newest first.
        val files = getAvailableFiles()
        val sb = StringBuilder("[")
        // A comma is written before every entry except the first, so an empty list gives "[]".
        files.forEachIndexed { idx, file ->
            if (idx > 0) sb.append(",")
            sb.append("{\"name\":\"")
                .append(escapeJson(file.name))
                .append("\",\"size\":")
                .append(file.length())
                .append(",\"sizeFormatted\":\"")
                .append(formatFileSize(file.length()))
                .append("\",\"isVideo\":")
                .append(isVideoFileName(file.name))
                .append(",\"isMkv\":")
                .append(file.name.endsWith(".mkv", ignoreCase = true))
                .append("}")
        }
        sb.append("]")
        val jsonBytes = sb.toString().toByteArray(Charsets.UTF_8)
        sendResponse(output, 200, "OK", "application/json", jsonBytes)
    }

    /**
     * Serve the web portal
     */
    private fun servePortalPage(output: OutputStream, justUploaded: Boolean, clientIp: String) {
        // The page is built fresh on every request from the current file list, so an upload shows
        // up after the script reloads the page.
        val files = getAvailableFiles()

        val listHtml = StringBuilder()
        // The empty-state block replaces the card list when no file is found.
        if (files.isEmpty()) {
            listHtml.append("""
                <div class="empty-state">
                    <div style="font-size:36px; margin-bottom:8px;">📥</div>
                    <div style="font-weight:600; color:#e2e8f0;">No downloads found yet</div>
                    <div style="font-size:13px; color:#94a3b8; margin-top:4px;">Download files in MDM Mobile or upload files below!</div>
                </div>
            """.trimIndent())
        } else {
            for (f in files) {
                val sizeStr = formatFileSize(f.length())
                // isVideo decides whether a Stream button is shown.
                val isVideo = isVideoFileName(f.name)
                // Despite its name, this flag covers mkv, avi, flv, wmv and webm. It goes to
                // handleStreamClick, which on Apple devices shows the external-player dialog
                // instead of the page's video element.
                val isMkv = f.name.endsWith(".mkv", ignoreCase = true) || 
                            f.name.endsWith(".avi", ignoreCase = true) || 
                            f.name.endsWith(".flv", ignoreCase = true) || 
                            f.name.endsWith(".wmv", ignoreCase = true) || 
                            f.name.endsWith(".webm", ignoreCase = true)
                // URLEncoder encodes spaces as "+", and replacing them with "%20" lets the name go
                // into both query strings and player URLs. For example "My Video.mp4" becomes
                // "My%20Video.mp4", while a literal "+" becomes "%2B" and still decodes back to
                // "+".
                val safeName = java.net.URLEncoder.encode(f.name, "UTF-8").replace("+", "%20")
                // The badge text is the extension in upper case, for example "movie.mkv" gives
                // "MKV". A name without a dot gives "" and no badge.
                val extRaw = f.name.substringAfterLast('.', "").uppercase()
                // The checks run top to bottom, so a video extension gets the film icon before any
                // later rule is tried.
                val icon = when {
                    isVideo -> "🎬"
                    f.name.endsWith(".mp3", true) || f.name.endsWith(".m4a", true) || f.name.endsWith(".flac", true) -> "🎵"
                    f.name.endsWith(".apk", true) -> "📦"
                    f.name.endsWith(".zip", true) || f.name.endsWith(".rar", true) || f.name.endsWith(".7z", true) -> "🗜️"
                    f.name.endsWith(".pdf", true) || f.name.endsWith(".docx", true) -> "📄"
                    f.name.endsWith(".jpg", true) || f.name.endsWith(".png", true) || f.name.endsWith(".jpeg", true) -> "🖼️"
                    else -> "📁"
                }

                // The display name sits inside a JavaScript string inside an HTML attribute. It is
                // escaped for JavaScript first and for HTML last, because the browser decodes the
                // attribute before running the script. For example "it's.mp4" becomes it\'s.mp4,
                // then it\&#39;s.mp4 in the markup, which the script reads back as it's.mp4.
                listHtml.append("""
                    <div class="file-card">
                        <div class="file-icon-box">$icon</div>
                        <div class="file-info">
                            <div class="file-name">${escapeHtml(f.name)}</div>
                            <div class="file-meta">
                                ${if(extRaw.isNotEmpty()) """<span class="badge-format">${escapeHtml(extRaw)}</span>""" else ""}
                                <span>$sizeStr</span>
                            </div>
                        </div>
                        <div class="file-actions">
                            ${if(isVideo) """<button onclick="handleStreamClick('$safeName', '${escapeHtml(escapeJs(f.name))}', $isMkv)" class="btn-stream">▶ Stream</button>""" else ""}
                            <a href="/download?file=$safeName" class="btn-download" download="${escapeHtml(f.name)}">⬇ Download</a>
                        </div>
                    </div>
                """.trimIndent())
            }
        }

        val count = files.size
        // The Download All link is shown only when files exist. For an empty list the server would
        // answer /download-all with 404.
        val downloadAllBtn = if (files.isNotEmpty()) {
            """<a href="/download-all" class="btn-download" style="padding:4px 10px; font-size:11px;" download>📦 Download All (.zip)</a>"""
        } else ""

        // The template is a Kotlin raw string with $count, $downloadAllBtn and $listHtml
        // interpolated. Any literal dollar sign added to the CSS or script must be written as
        // ${'$'}. The script uploads the selected files one at a time as raw bodies to
        // /api/upload, stops at the first failure, and reloads the page after all succeed.
        val html = """
            <!DOCTYPE html>
            <html lang="en">
            <head>
                <meta charset="utf-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no">
                <title>MDM Mobile Drop</title>
                <style>
                    :root {
                        --bg: #0B0F17;
                        --card: #151D2A;
                        --card-hover: #1C2638;
                        --border: #233044;
                        --primary: #2563EB;
                        --primary-hover: #1D4ED8;
                        --accent: #10B981;
                        --accent-hover: #059669;
                        --text: #F8FAFC;
                        --subtext: #94A3B8;
                    }
                    * { box-sizing: border-box; margin: 0; padding: 0; }
                    body {
                        font-family: -apple-system, BlinkMacSystemFont, "Segoe UI", Roboto, Helvetica, Arial, sans-serif;
                        background: var(--bg);
                        color: var(--text);
                        padding: 16px;
                        display: flex;
                        justify-content: center;
                        -webkit-font-smoothing: antialiased;
                    }
                    .container { max-width: 680px; width: 100%; }
                    header {
                        display: flex;
                        align-items: center;
                        justify-content: space-between;
                        gap: 12px;
                        margin-bottom: 20px;
                        padding-bottom: 16px;
                        border-bottom: 1px solid var(--border);
                    }
                    .brand { display: flex; align-items: center; gap: 10px; }
                    .brand-logo {
                        width: 36px;
                        height: 36px;
                        background: linear-gradient(135deg, #2563EB, #10B981);
                        border-radius: 10px;
                        display: flex;
                        align-items: center;
                        justify-content: center;
                        font-weight: 800;
                        font-size: 18px;
                        color: #fff;
                    }
                    h1 { font-size: 19px; font-weight: 700; letter-spacing: -0.02em; }
                    p.sub { font-size: 12px; color: var(--subtext); margin-top: 2px; }
                    .badge-online {
                        background: rgba(16, 185, 129, 0.15);
                        color: #34D399;
                        border: 1px solid rgba(16, 185, 129, 0.3);
                        padding: 4px 10px;
                        border-radius: 9999px;
                        font-size: 11px;
                        font-weight: 600;
                        display: inline-flex;
                        align-items: center;
                        gap: 5px;
                        white-space: nowrap;
                    }
                    .dot { width: 7px; height: 7px; background: #34D399; border-radius: 50%; animation: pulse 2s infinite; }
                    @keyframes pulse { 0% { opacity: 1; } 50% { opacity: 0.4; } 100% { opacity: 1; } }

                    .card {
                        background: var(--card);
                        border: 1px solid var(--border);
                        border-radius: 16px;
                        padding: 18px;
                        margin-bottom: 16px;
                        box-shadow: 0 4px 12px rgba(0,0,0,0.25);
                    }
                    .card-header {
                        display: flex;
                        align-items: center;
                        justify-content: space-between;
                        margin-bottom: 14px;
                    }
                    .card-title { font-size: 15px; font-weight: 700; color: #F1F5F9; }
                    .count-badge {
                        background: #1E293B;
                        color: #94A3B8;
                        padding: 2px 8px;
                        border-radius: 8px;
                        font-size: 11px;
                        font-weight: 600;
                    }

                    /* Upload Area */
                    .upload-dropzone {
                        border: 2px dashed #2A3B55;
                        border-radius: 14px;
                        padding: 22px 16px;
                        text-align: center;
                        cursor: pointer;
                        background: rgba(30, 41, 59, 0.2);
                        transition: all 0.2s;
                    }
                    .upload-dropzone:hover, .upload-dropzone.dragover {
                        border-color: #38BDF8;
                        background: rgba(56, 189, 248, 0.08);
                    }
                    .upload-icon { font-size: 32px; margin-bottom: 6px; }
                    .upload-prompt { font-size: 14px; font-weight: 600; color: #F8FAFC; }
                    .upload-hint { font-size: 11px; color: var(--subtext); margin-top: 3px; }

                    .upload-selected-box {
                        display: none;
                        margin-top: 14px;
                        background: #1E293B;
                        border-radius: 12px;
                        padding: 12px;
                    }
                    .selected-file-info {
                        display: flex;
                        align-items: center;
                        justify-content: space-between;
                        gap: 10px;
                        margin-bottom: 10px;
                    }
                    .selected-file-name {
                        font-size: 13px;
                        font-weight: 600;
                        word-break: break-all;
                        color: #E2E8F0;
                        max-lines: 1;
                    }
                    .btn-send-file {
                        width: 100%;
                        background: linear-gradient(135deg, #2563EB, #1D4ED8);
                        color: #fff;
                        border: none;
                        padding: 12px;
                        border-radius: 10px;
                        font-size: 14px;
                        font-weight: 700;
                        cursor: pointer;
                        display: flex;
                        align-items: center;
                        justify-content: center;
                        gap: 8px;
                        box-shadow: 0 4px 10px rgba(37, 99, 235, 0.3);
                        transition: all 0.15s;
                    }
                    .btn-send-file:active { transform: scale(0.98); }

                    /* Progress Bar */
                    .progress-wrap {
                        display: none;
                        margin-top: 12px;
                    }
                    .progress-labels {
                        display: flex;
                        justify-content: space-between;
                        font-size: 12px;
                        font-weight: 600;
                        margin-bottom: 6px;
                    }
                    .progress-track {
                        width: 100%;
                        height: 8px;
                        background: #0F172A;
                        border-radius: 9999px;
                        overflow: hidden;
                    }
                    .progress-fill {
                        height: 100%;
                        width: 0%;
                        background: linear-gradient(90deg, #38BDF8, #10B981);
                        border-radius: 9999px;
                        transition: width 0.1s linear;
                    }
                    .progress-subtext {
                        display: flex;
                        justify-content: space-between;
                        font-size: 11px;
                        color: var(--subtext);
                        margin-top: 5px;
                    }

                    /* File Cards */
                    .file-card {
                        background: rgba(30, 41, 59, 0.4);
                        border: 1px solid var(--border);
                        border-radius: 14px;
                        padding: 14px;
                        margin-bottom: 10px;
                        display: flex;
                        align-items: center;
                        gap: 12px;
                        transition: background 0.15s;
                    }
                    .file-card:hover { background: rgba(30, 41, 59, 0.7); }
                    .file-icon-box {
                        width: 44px;
                        height: 44px;
                        background: #1E293B;
                        border-radius: 10px;
                        display: flex;
                        align-items: center;
                        justify-content: center;
                        font-size: 22px;
                        flex-shrink: 0;
                    }
                    .file-info {
                        flex: 1;
                        min-width: 0;
                    }
                    .file-name {
                        font-size: 13.5px;
                        font-weight: 600;
                        color: #F1F5F9;
                        word-break: break-word;
                        line-height: 1.35;
                        display: -webkit-box;
                        -webkit-line-clamp: 2;
                        -webkit-box-orient: vertical;
                        overflow: hidden;
                    }
                    .file-meta {
                        display: flex;
                        align-items: center;
                        gap: 8px;
                        font-size: 11.5px;
                        color: var(--subtext);
                        margin-top: 4px;
                    }
                    .badge-format {
                        background: #2563EB;
                        color: #fff;
                        padding: 1px 6px;
                        border-radius: 4px;
                        font-size: 10px;
                        font-weight: 700;
                        letter-spacing: 0.05em;
                    }
                    .file-actions {
                        display: flex;
                        align-items: center;
                        gap: 6px;
                        flex-shrink: 0;
                    }
                    .btn-stream {
                        background: rgba(16, 185, 129, 0.18);
                        color: #34D399;
                        border: 1px solid rgba(16, 185, 129, 0.35);
                        padding: 8px 12px;
                        border-radius: 8px;
                        font-size: 12px;
                        font-weight: 700;
                        cursor: pointer;
                        transition: all 0.15s;
                    }
                    .btn-stream:hover { background: var(--accent); color: #fff; }
                    .btn-download {
                        background: rgba(37, 99, 235, 0.18);
                        color: #60A5FA;
                        border: 1px solid rgba(37, 99, 235, 0.35);
                        padding: 8px 12px;
                        border-radius: 8px;
                        text-decoration: none;
                        font-size: 12px;
                        font-weight: 700;
                        display: inline-flex;
                        align-items: center;
                        transition: all 0.15s;
                    }
                    .btn-download:hover { background: var(--primary); color: #fff; }

                    /* Video Player */
                    #cinema-modal {
                        display: none;
                        background: #000;
                        border: 1px solid #334155;
                        border-radius: 16px;
                        padding: 14px;
                        margin-bottom: 16px;
                        overflow: hidden;
                    }
                    #cinema-video {
                        width: 100%;
                        max-height: 420px;
                        border-radius: 10px;
                        background: #000;
                        outline: none;
                    }
                    .player-header {
                        display: flex;
                        align-items: center;
                        justify-content: space-between;
                        margin-bottom: 10px;
                    }
                    #player-title {
                        font-size: 13.5px;
                        font-weight: 600;
                        color: #38BDF8;
                        overflow: hidden;
                        text-overflow: ellipsis;
                        white-space: nowrap;
                        flex: 1;
                        padding-right: 12px;
                    }
                    .btn-close-player {
                        background: #1E293B;
                        border: none;
                        color: #94A3B8;
                        width: 28px;
                        height: 28px;
                        border-radius: 50%;
                        font-size: 16px;
                        cursor: pointer;
                    }
                    #player-error-banner {
                        display: none;
                        background: rgba(239, 68, 68, 0.15);
                        border: 1px solid rgba(239, 68, 68, 0.35);
                        color: #FCA5A5;
                        padding: 12px;
                        border-radius: 10px;
                        font-size: 12.5px;
                        margin-top: 10px;
                        line-height: 1.4;
                    }

                    /* Modal Notice for iOS Safari MKV */
                    .modal-backdrop {
                        display: none;
                        position: fixed;
                        top: 0; left: 0; right: 0; bottom: 0;
                        background: rgba(0,0,0,0.75);
                        backdrop-filter: blur(4px);
                        z-index: 999;
                        align-items: center;
                        justify-content: center;
                        padding: 20px;
                    }
                    .modal-box {
                        background: #151D2A;
                        border: 1px solid #2D3D56;
                        border-radius: 18px;
                        padding: 22px;
                        max-width: 400px;
                        width: 100%;
                        box-shadow: 0 10px 25px rgba(0,0,0,0.5);
                    }
                    .modal-title { font-size: 16px; font-weight: 700; color: #F8FAFC; margin-bottom: 8px; }
                    .modal-body { font-size: 13px; color: #94A3B8; line-height: 1.45; margin-bottom: 18px; }
                    .modal-actions { display: flex; gap: 10px; }
                    .modal-btn-download {
                        flex: 1;
                        background: var(--primary);
                        color: #fff;
                        padding: 10px;
                        border-radius: 10px;
                        font-size: 13px;
                        font-weight: 700;
                        text-align: center;
                        text-decoration: none;
                    }
                    .modal-btn-cancel {
                        background: #1E293B;
                        color: #CBD5E1;
                        border: none;
                        padding: 10px 16px;
                        border-radius: 10px;
                        font-size: 13px;
                        font-weight: 600;
                        cursor: pointer;
                    }

                    .empty-state {
                        text-align: center;
                        padding: 36px 16px;
                        background: rgba(30, 41, 59, 0.2);
                        border-radius: 14px;
                    }

                    @media (max-width: 480px) {
                        body { padding: 12px; }
                        .file-card { flex-direction: column; align-items: stretch; gap: 10px; }
                        .file-actions { justify-content: flex-end; }
                        .btn-stream, .btn-download { flex: 1; text-align: center; justify-content: center; }
                    }
                </style>
            </head>
            <body>
                <div class="container">
                    <header>
                        <div class="brand">
                            <div class="brand-logo">M</div>
                            <div>
                                <h1>MDM Mobile Drop</h1>
                                <p class="sub">High-Speed Local Wi-Fi Sharing &amp; Streaming</p>
                            </div>
                        </div>
                        <div class="badge-online">
                            <span class="dot"></span> Online
                        </div>
                    </header>

                    <!-- Video Cinema Player -->
                    <div id="cinema-modal">
                        <div class="player-header">
                            <div id="player-title">Now Playing</div>
                            <button onclick="closePlayer()" class="btn-close-player">✕</button>
                        </div>
                        <video id="cinema-video" controls playsinline preload="auto"></video>
                        <div id="player-error-banner"></div>
                    </div>

                    <!-- Upload to Phone Card -->
                    <div class="card">
                        <div class="card-header">
                            <span class="card-title">Send Files to Android Phone</span>
                            <span class="count-badge">Ultra-Fast P2P</span>
                        </div>

                        <div class="upload-dropzone" id="dropzone" onclick="document.getElementById('file-input').click()">
                            <input type="file" id="file-input" style="display:none;" multiple onchange="handleFileSelect(this.files)">
                            <div class="upload-icon">📤</div>
                            <div class="upload-prompt">Tap or Drop files here</div>
                            <div class="upload-hint">Direct Wi-Fi Transfer • Multi-file support • No limits</div>
                        </div>

                        <div class="upload-selected-box" id="selected-box">
                            <div class="selected-file-info">
                                <div>
                                    <div class="selected-file-name" id="selected-file-name">file.mp4</div>
                                    <div style="font-size:11px; color:#94A3B8; margin-top:2px;" id="selected-file-size">0 MB</div>
                                </div>
                                <button onclick="clearSelectedFile()" style="background:none; border:none; color:#EF4444; font-size:12px; cursor:pointer;">Remove</button>
                            </div>
                            <button id="btn-upload-action" onclick="performFastUpload()" class="btn-send-file">
                                <span>🚀 Send to Phone</span>
                            </button>

                            <div class="progress-wrap" id="progress-wrap">
                                <div class="progress-labels">
                                    <span id="speed-label" style="color:#38BDF8;">0 MB/s</span>
                                    <span id="percent-label" style="color:#34D399;">0%</span>
                                </div>
                                <div class="progress-track">
                                    <div class="progress-fill" id="progress-fill"></div>
                                </div>
                                <div class="progress-subtext">
                                    <span id="transfer-status-text">Transferring directly over Wi-Fi...</span>
                                    <span id="bytes-label">0 MB / 0 MB</span>
                                </div>
                            </div>
                        </div>
                    </div>

                    <!-- Completed Files on Phone -->
                    <div class="card">
                        <div class="card-header">
                            <span class="card-title">Files on Android Phone</span>
                            <div style="display:flex; align-items:center; gap:8px;">
                                <span class="count-badge">$count Available</span>
                                $downloadAllBtn
                            </div>
                        </div>
                        <div id="files-list-container">
                            $listHtml
                        </div>
                    </div>
                </div>

                <!-- iOS MKV Modal Notice -->
                <div class="modal-backdrop" id="mkv-modal">
                    <div class="modal-box">
                        <div class="modal-title">🎬 iPhone / iPad Video Player</div>
                        <div class="modal-body">
                            Apple iOS web browsers (both <b>Safari &amp; Chrome</b>) cannot decode <b>MKV container format</b> inside web pages.<br><br>
                            👉 Choose your streaming app or save directly to your iPhone:
                        </div>
                        <div class="modal-actions" style="flex-direction: column; gap: 8px;">
                            <a id="mkv-vlc-link" href="#" class="modal-btn-download" style="background:#EA580C; color:#fff; text-align:center;">⚡ Direct Stream in VLC App</a>
                            <div style="display:grid; grid-template-columns:1fr 1fr; gap:8px;">
                                <a id="mkv-outplayer-link" href="#" class="modal-btn-download" style="background:#2563EB; color:#fff; text-align:center; padding:8px 6px; font-size:12px;">▶ Outplayer</a>
                                <a id="mkv-infuse-link" href="#" class="modal-btn-download" style="background:#7C3AED; color:#fff; text-align:center; padding:8px 6px; font-size:12px;">▶ Infuse</a>
                            </div>
                            <button onclick="copyStreamUrl()" class="modal-btn-cancel" style="width:100%; border:1px solid #334155; color:#F8FAFC; background:#1E293B; padding:9px;">📋 Copy Stream URL (Any iOS Player)</button>
                            <a id="mkv-download-link" href="#" class="modal-btn-download" style="text-align:center;" download>⬇ Download to iPhone (Apple Files)</a>
                            <a href="https://apps.apple.com/app/vlc-for-mobile/id650377962" target="_blank" style="font-size:11px; color:#94A3B8; text-align:center; text-decoration:underline; margin-top:2px;">Don't have a player? Get free VLC on App Store ↗</a>
                            <button onclick="closeMkvModal()" class="modal-btn-cancel" style="width:100%; margin-top:4px;">Close</button>
                        </div>
                    </div>
                </div>

                <script>
                    var uploadQueue = [];
                    var currentUploadIndex = 0;
                    var currentEncodedVideo = '';
                    var isIOS = /iPad|iPhone|iPod/.test(navigator.userAgent) || 
                                (navigator.platform === 'MacIntel' && navigator.maxTouchPoints > 1);

                    function handleFileSelect(files) {
                        if (!files || files.length === 0) return;
                        uploadQueue = Array.from(files);
                        currentUploadIndex = 0;
                        var totalBytes = uploadQueue.reduce(function(acc, f) { return acc + f.size; }, 0);
                        document.getElementById('selected-file-name').innerText = uploadQueue.length > 1 
                            ? uploadQueue.length + ' files selected' 
                            : uploadQueue[0].name;
                        document.getElementById('selected-file-size').innerText = formatSize(totalBytes);
                        document.getElementById('selected-box').style.display = 'block';
                        document.getElementById('btn-upload-action').style.display = 'flex';
                        document.getElementById('progress-wrap').style.display = 'none';
                    }

                    function clearSelectedFile() {
                        uploadQueue = [];
                        currentUploadIndex = 0;
                        document.getElementById('file-input').value = '';
                        document.getElementById('selected-box').style.display = 'none';
                    }

                    function formatSize(bytes) {
                        if (bytes <= 0) return '0 B';
                        var k = 1024, sizes = ['B', 'KB', 'MB', 'GB', 'TB'];
                        var i = Math.floor(Math.log(bytes) / Math.log(k));
                        return parseFloat((bytes / Math.pow(k, i)).toFixed(1)) + ' ' + sizes[i];
                    }

                    function performFastUpload() {
                        if (uploadQueue.length === 0) return;
                        var btn = document.getElementById('btn-upload-action');
                        btn.style.display = 'none';
                        var progressWrap = document.getElementById('progress-wrap');
                        progressWrap.style.display = 'block';

                        uploadNextFileInQueue();
                    }

                    function uploadNextFileInQueue() {
                        if (currentUploadIndex >= uploadQueue.length) {
                            var statusText = document.getElementById('transfer-status-text');
                            statusText.innerText = '✓ All ' + uploadQueue.length + ' files sent to Android phone!';
                            statusText.style.color = '#34D399';
                            setTimeout(function() {
                                window.location.reload();
                            }, 1200);
                            return;
                        }

                        var file = uploadQueue[currentUploadIndex];
                        var fill = document.getElementById('progress-fill');
                        var percentLabel = document.getElementById('percent-label');
                        var speedLabel = document.getElementById('speed-label');
                        var bytesLabel = document.getElementById('bytes-label');
                        var statusText = document.getElementById('transfer-status-text');

                        var fileIdxText = uploadQueue.length > 1 
                            ? 'Sending (' + (currentUploadIndex + 1) + '/' + uploadQueue.length + '): ' + file.name 
                            : 'Sending: ' + file.name;
                        statusText.innerText = fileIdxText;
                        statusText.style.color = '#F8FAFC';

                        var startTime = Date.now();
                        var lastLoaded = 0;
                        var lastTime = startTime;

                        var xhr = new XMLHttpRequest();
                        xhr.open('POST', '/api/upload?file=' + encodeURIComponent(file.name), true);

                        xhr.upload.onprogress = function(e) {
                            if (e.lengthComputable) {
                                var now = Date.now();
                                var elapsedSec = (now - lastTime) / 1000;
                                if (elapsedSec >= 0.3) {
                                    var bytesDiff = e.loaded - lastLoaded;
                                    var speedMB = (bytesDiff / elapsedSec) / (1024 * 1024);
                                    speedLabel.innerText = speedMB.toFixed(1) + ' MB/s';
                                    lastLoaded = e.loaded;
                                    lastTime = now;
                                }

                                var pct = Math.round((e.loaded / e.total) * 100);
                                fill.style.width = pct + '%';
                                percentLabel.innerText = pct + '%';
                                bytesLabel.innerText = formatSize(e.loaded) + ' / ' + formatSize(e.total);
                            }
                        };

                        xhr.onload = function() {
                            if (xhr.status >= 200 && xhr.status < 300) {
                                currentUploadIndex++;
                                uploadNextFileInQueue();
                            } else {
                                statusText.innerText = '⚠️ Transfer error on file ' + file.name;
                                statusText.style.color = '#EF4444';
                                document.getElementById('btn-upload-action').style.display = 'flex';
                            }
                        };

                        xhr.onerror = function() {
                            statusText.innerText = '⚠️ Connection failed. Check Wi-Fi.';
                            statusText.style.color = '#EF4444';
                            document.getElementById('btn-upload-action').style.display = 'flex';
                        };

                        xhr.send(file);
                    }

                    // Drag and drop handlers
                    var dropzone = document.getElementById('dropzone');
                    ['dragenter', 'dragover'].forEach(function(evt) {
                        dropzone.addEventListener(evt, function(e) {
                            e.preventDefault();
                            dropzone.classList.add('dragover');
                        }, false);
                    });
                    ['dragleave', 'drop'].forEach(function(evt) {
                        dropzone.addEventListener(evt, function(e) {
                            e.preventDefault();
                            dropzone.classList.remove('dragover');
                        }, false);
                    });
                    dropzone.addEventListener('drop', function(e) {
                        var dt = e.dataTransfer;
                        if (dt && dt.files && dt.files.length > 0) {
                            handleFileSelect(dt.files);
                        }
                    }, false);

                    // Streaming & Video Handlers
                    function handleStreamClick(encodedFile, name, isMkv) {
                        var streamUrl = window.location.origin + '/stream?file=' + encodedFile;
                        window.currentStreamUrl = streamUrl;
                        if (isIOS && isMkv) {
                            document.getElementById('mkv-download-link').href = '/download?file=' + encodedFile;
                            var vlcLink = document.getElementById('mkv-vlc-link');
                            if (vlcLink) {
                                vlcLink.href = 'vlc-x-callback://x-callback-url/stream?url=' + encodeURIComponent(streamUrl);
                            }
                            var outLink = document.getElementById('mkv-outplayer-link');
                            if (outLink) {
                                outLink.href = 'outplayer://' + encodeURIComponent(streamUrl);
                            }
                            var infuseLink = document.getElementById('mkv-infuse-link');
                            if (infuseLink) {
                                infuseLink.href = 'infuse://' + encodeURIComponent(streamUrl);
                            }
                            document.getElementById('mkv-modal').style.display = 'flex';
                            return;
                        }
                        openPlayer(encodedFile, name);
                    }

                    function copyStreamUrl() {
                        if (window.currentStreamUrl) {
                            if (navigator.clipboard && navigator.clipboard.writeText) {
                                navigator.clipboard.writeText(window.currentStreamUrl).then(function() {
                                    alert('✓ Stream link copied! Open any media player on your iPhone (VLC, KMPlayer, Infuse, Outplayer) and paste into "Open Network Stream".');
                                }).catch(function() {
                                    prompt('Copy this stream link:', window.currentStreamUrl);
                                });
                            } else {
                                prompt('Copy this stream link:', window.currentStreamUrl);
                            }
                        }
                    }

                    function closeMkvModal() {
                        document.getElementById('mkv-modal').style.display = 'none';
                    }

                    function openPlayer(encodedFile, name) {
                        currentEncodedVideo = encodedFile;
                        var modal = document.getElementById('cinema-modal');
                        var video = document.getElementById('cinema-video');
                        var title = document.getElementById('player-title');
                        var errBanner = document.getElementById('player-error-banner');

                        errBanner.style.display = 'none';
                        title.innerText = '🎬 ' + name;
                        video.src = '/stream?file=' + encodedFile;
                        modal.style.display = 'block';

                        video.onerror = function() {
                            errBanner.style.display = 'block';
                            errBanner.innerHTML = '⚠️ Playback Notice: This browser cannot decode this video container/codec directly.<br>' +
                                '<a href="/download?file=' + currentEncodedVideo + '" class="btn-download" style="margin-top:8px; display:inline-block;" download>⬇ Download to Play in VLC / External App</a>';
                        };

                        video.play().catch(function(){});
                        window.scrollTo({ top: 0, behavior: 'smooth' });
                    }

                    function closePlayer() {
                        var modal = document.getElementById('cinema-modal');
                        var video = document.getElementById('cinema-video');
                        video.pause();
                        video.src = '';
                        modal.style.display = 'none';
                    }
                </script>
            </body>
            </html>
        """.trimIndent()

        // The page is encoded as UTF-8, so the Content-Length set by sendResponse counts bytes,
        // not characters, which matters for the emoji.
        val htmlBytes = html.toByteArray(Charsets.UTF_8)
        sendResponse(output, 200, "OK", "text/html; charset=utf-8", htmlBytes)
    }

    /**
     * Names are lowercased first, so "CLIP.MP4" counts as a video. The test looks only at the
     * extension, not at the file's contents.
     */
    private fun isVideoFileName(name: String): Boolean {
        val low = name.lowercase()
        return low.endsWith(".mp4") || low.endsWith(".mkv") || low.endsWith(".webm") || 
               low.endsWith(".mov") || low.endsWith(".avi") || low.endsWith(".flv") || 
               low.endsWith(".3gp") || low.endsWith(".ts") || low.endsWith(".m4v")
    }

    /**
     * The method serves one listed file, whole or as one byte range, with progress callbacks per
     * buffer. forceInline picks the inline disposition and the "STREAM" label; otherwise the
     * response is an attachment labelled "DOWNLOAD".
     */
    private fun serveFileStreamOrDownload(
        rawPath: String,
        headers: Map<String, String>,
        output: OutputStream,
        forceInline: Boolean,
        clientIp: String
    ) {
        // An empty string means no query string was given, which gives no "file" parameter and a
        // 400 response.
        val query = rawPath.substringAfter("?", "")
        // Pairs without exactly one "=" collapse to the key "". For a repeated key the last pair
        // wins. For example "file=My%20Video.mp4" maps "file" to "My Video.mp4".
        val params = query.split("&").associate {
            val kv = it.split("=")
            if (kv.size == 2) java.net.URLDecoder.decode(kv[0], "UTF-8") to java.net.URLDecoder.decode(kv[1], "UTF-8") else "" to ""
        }

        // run returns from the whole method after sending the 400 response.
        val filename = params["file"] ?: run {
            val msg = "Missing file parameter".toByteArray()
            sendResponse(output, 400, "Bad Request", "text/plain", msg)
            return
        }

        // Path Traversal protection
        if (filename.contains("..") || filename.contains("/") || filename.contains("\\")) {
            // The name is checked after URL decoding, so encoded forms such as "%2F" are tested as
            // the characters they decode to.
            val msg = "Access denied".toByteArray()
            sendResponse(output, 403, "Forbidden", "text/plain", msg)
            return
        }

        // Only a name that getAvailableFiles returns can be served. A name that passes the
        // character check but is not in the list gets 404.
        val file = getAvailableFiles().find { it.name == filename } ?: run {
            val msg = "File not found".toByteArray()
            sendResponse(output, 404, "Not Found", "text/plain", msg)
            return
        }

        val extension = file.extension.lowercase()
        // Common media types are fixed here, and other extensions go through MimeTypeMap. An
        // extension it does not know, or none at all, gives "application/octet-stream".
        val mimeType = when (extension) {
            "mp4", "m4v" -> "video/mp4"
            "mkv" -> "video/x-matroska"
            "webm" -> "video/webm"
            "mov" -> "video/quicktime"
            "mp3" -> "audio/mpeg"
            "m4a" -> "audio/mp4"
            "flac" -> "audio/flac"
            else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
        }

        // The size is read once, and both the Content-Length and the range limits use this value.
        val fileSize = file.length()
        // The label tells callback listeners whether this request was a stream or a download.
        val cat = if (forceInline) "STREAM" else "DOWNLOAD"

        // Notify start of transfer
        onTransferProgress?.invoke(cat, file.name, 0, fileSize)

        // Handle byte Range headers for seeking support
        val rangeHeader = headers["range"]
        // Only a single "bytes=" range is parsed, and any other Range unit gets the full 200
        // response. In a multi-range header such as "bytes=0-99,200-299", the end part fails to
        // parse, so the reply covers byte 0 through the last byte.
        if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
            // substring(6) removes the "bytes=" prefix.
            val spec = rangeHeader.substring(6).trim()
            val dashIdx = spec.indexOf('-')
            val start: Long
            val end: Long
            
            // The suffix form "-500" on a 1000-byte file gives bytes 500 to 999. An unparseable
            // suffix counts as 0, which makes start equal fileSize and leads to the 416 answer
            // below.
            if (dashIdx == 0) {
                val suffixLength = spec.substring(1).toLongOrNull() ?: 0L
                start = (fileSize - suffixLength).coerceAtLeast(0L)
                end = fileSize - 1L
            } else if (dashIdx == spec.length - 1) {
                // The open form "500-" runs to the last byte, and an unparseable start counts as
                // 0.
                start = spec.substring(0, dashIdx).toLongOrNull() ?: 0L
                end = fileSize - 1L
            } else {
                // The closed form "0-99" gives 0 to 99, and an end past the file is clamped, so
                // "0-5000" on 1000 bytes gives 0 to 999. A spec without a dash makes substring(0,
                // -1) throw, which handleClient catches by closing the connection.
                start = spec.substring(0, dashIdx).toLongOrNull() ?: 0L
                val parsedEnd = spec.substring(dashIdx + 1).toLongOrNull() ?: (fileSize - 1L)
                end = parsedEnd.coerceAtMost(fileSize - 1L)
            }

            if (start > end || start >= fileSize) {
                val respHeaders = "HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */$fileSize\r\n\r\n"
                output.write(respHeaders.toByteArray(Charsets.UTF_8))
                output.flush()
                return
            }

            // The range is inclusive at both ends, so 0-99 has length 100.
            val contentLength = end - start + 1L

            // Activate Content-Disposition only if downloading
            val disposition = if (forceInline) {
                "inline"
            } else {
                "attachment; filename=\"${java.net.URLEncoder.encode(file.name, "UTF-8").replace("+", "%20")}\""
            }

            // The 206 header states exactly the bytes that follow. Content-Range gives start, end
            // and total, for example "bytes 0-99/1000".
            val headersPart = StringBuilder()
            headersPart.append("HTTP/1.1 206 Partial Content\r\n")
            headersPart.append("Content-Type: $mimeType\r\n")
            headersPart.append("Content-Length: $contentLength\r\n")
            headersPart.append("Content-Range: bytes $start-$end/$fileSize\r\n")
            headersPart.append("Accept-Ranges: bytes\r\n")
            headersPart.append("Content-Disposition: $disposition\r\n")
            headersPart.append("Connection: keep-alive\r\n")
            headersPart.append("\r\n")
            output.write(headersPart.toString().toByteArray(Charsets.UTF_8))
            output.flush() // Flush headers immediately for snappy progress

            // RandomAccessFile gives the seek to the range start, and use closes it even when a
            // write to the client fails.
            RandomAccessFile(file, "r").use { raf ->
                raf.seek(start)
                val bufferSize = 256 * 1024
                val buffer = ByteArray(bufferSize)
                var remaining = contentLength
                var totalSent = 0L

                while (remaining > 0) {
                    // Each read asks for at most 256 KiB and never more than is still owed, so the
                    // response stops exactly at the range end.
                    val read = raf.read(buffer, 0, kotlin.math.min(bufferSize.toLong(), remaining).toInt())
                    // If the file became shorter since its size was read, the loop stops early and
                    // sends fewer bytes than the Content-Length promised.
                    if (read <= 0) break
                    output.write(buffer, 0, read)
                    remaining -= read
                    totalSent += read
                    // Progress is measured against the range length, not the file size. A 100-byte
                    // range is therefore 100% after 100 bytes.
                    onTransferProgress?.invoke(cat, file.name, totalSent, contentLength)
                }
                output.flush()
            }
        } else {
            // Normal download / stream of full file
            val disposition = if (forceInline) {
                "inline"
            } else {
                "attachment; filename=\"${java.net.URLEncoder.encode(file.name, "UTF-8").replace("+", "%20")}\""
            }

            // Without a Range header the whole file is sent with status 200. Accept-Ranges tells
            // players they can seek with later range requests.
            val headersPart = StringBuilder()
            headersPart.append("HTTP/1.1 200 OK\r\n")
            headersPart.append("Content-Type: $mimeType\r\n")
            headersPart.append("Content-Length: $fileSize\r\n")
            headersPart.append("Accept-Ranges: bytes\r\n")
            headersPart.append("Content-Disposition: $disposition\r\n")
            headersPart.append("Connection: keep-alive\r\n")
            headersPart.append("\r\n")
            output.write(headersPart.toString().toByteArray(Charsets.UTF_8))
            output.flush() // Flush headers immediately for snappy progress

            FileInputStream(file).use { fis ->
                val bufferSize = 256 * 1024
                val buffer = ByteArray(bufferSize)
                var read = 0
                var sent = 0L

                // The file is read to its end. The Content-Length above was fixed from the earlier
                // size read.
                while (fis.read(buffer).also { read = it } > 0) {
                    output.write(buffer, 0, read)
                    sent += read
                    onTransferProgress?.invoke(cat, file.name, sent, fileSize)
                }
                // After this flush, the completed callback fires for every request. A player that
                // fetches many ranges while seeking causes one completion per range.
                output.flush()
            }
        }

        // Notify completion
        onTransferCompleted?.invoke(cat, file.name)
    }

    /**
     * The method streams every listed file as a single zip archive, written straight into the
     * socket without a temporary file.
     */
    private fun serveBatchZipDownload(output: OutputStream, clientIp: String) {
        val files = getAvailableFiles()
        // The 404 goes out before any zip header, so an empty list never starts an archive.
        if (files.isEmpty()) {
            val msg = "No files available".toByteArray()
            sendResponse(output, 404, "Not Found", "text/plain", msg)
            return
        }

        // Only the current milliseconds are added to the name, so two requests in the same
        // millisecond get the same name.
        val zipFileName = "MDM_Downloads_${System.currentTimeMillis()}.zip"

        val parts = StringBuilder()
        parts.append("HTTP/1.1 200 OK\r\n")
        parts.append("Content-Type: application/zip\r\n")
        // No Content-Length is sent; the body ends when the connection closes
        parts.append("Content-Disposition: attachment; filename=\"$zipFileName\"\r\n")
        parts.append("Connection: close\r\n")
        parts.append("\r\n")
        // The header is not flushed on its own. It leaves together with the first zip bytes
        // through the buffered stream.
        output.write(parts.toString().toByteArray(Charsets.UTF_8))

        // Entries are stored uncompressed, so size and CRC must be known before each entry is written
        val zip = ZipOutputStream(output).apply {
            // The stored method makes each entry's data a plain copy of the file, which is why the
            // loop below computes size and CRC before putNextEntry.
            setMethod(ZipOutputStream.STORED)
        }

        // Each file is read twice: once to compute its CRC and once to copy it into the archive.
        for (file in files) {
            // begun separates a failure before any entry bytes were written, where the file is
            // simply left out, from a failure after that.
            var begun = false
            try {
                // Entries use bare names, so the archive is flat. The names are unique because
                // getAvailableFiles keys its list by name.
                val entry = ZipEntry(file.name).apply {
                    // For stored entries the compressed size equals the plain size.
                    size = file.length()
                    compressedSize = file.length()
                    val crc = CRC32()
                    // This first pass feeds the whole file through CRC32. A read error here
                    // happens before begun is set, so the catch below skips this file.
                    file.inputStream().use { input ->
                        val buf = ByteArray(128 * 1024)
                        var r = 0
                        while (input.read(buf).also { r = it } > 0) {
                            crc.update(buf, 0, r)
                        }
                    }
                    this.crc = crc.value
                    // The entry keeps the file's last-modified time, so unpacked files carry the
                    // device's timestamps.
                    time = file.lastModified()
                }
                // begun is set before putNextEntry. An exception while the entry header is written
                // therefore counts as a begun entry and is rethrown.
                begun = true
                zip.putNextEntry(entry)

                // The second pass copies the bytes. If the file changed between the passes,
                // closeEntry throws because the stored size or CRC no longer matches.
                file.inputStream().use { input ->
                    val buffer = ByteArray(256 * 1024)
                    var read = 0
                    while (input.read(buffer).also { read = it } > 0) {
                        zip.write(buffer, 0, read)
                    }
                }
                zip.closeEntry()
            } catch (e: Throwable) {
                // A file unreadable for its CRC is left out; once its entry is begun the archive cannot be mended, so it ends unreported.
                if (begun) throw e
            }
        }
        // finish writes the central directory without closing the socket stream. handleClient
        // flushes and closes the socket after this method returns.
        zip.finish()
        zip.flush()

        // Notify completion
        onTransferCompleted?.invoke("DOWNLOAD", zipFileName)
    }

    /**
     * The method writes a raw request body to a file in the storage folder. The name comes from
     * the file query parameter, and Content-Length, when present, is both the exact amount read
     * and the completeness check.
     */
    private fun handleDirectUpload(
        rawPath: String,
        headers: Map<String, String>,
        input: InputStream,
        output: OutputStream,
        clientIp: String
    ) {
        val query = rawPath.substringAfter("?", "")
        val params = query.split("&").associate {
            val kv = it.split("=")
            if (kv.size == 2) java.net.URLDecoder.decode(kv[0], "UTF-8") to java.net.URLDecoder.decode(kv[1], "UTF-8") else "" to ""
        }

        // Without a file parameter the upload is saved as "received_file".
        val originalName = params["file"] ?: "received_file"
        // sanitizeFilename strips any folder part and replaces unsupported characters, so the name
        // is a single file name in the storage folder.
        val safeName = sanitizeFilename(originalName)
        val downloadDir = getStorageFolder()
        if (!downloadDir.exists()) downloadDir.mkdirs()

        // FileOutputStream truncates an existing file of the same name, so a repeat upload
        // replaces the earlier file.
        val outFile = File(downloadDir, safeName)
        // -1 means no usable length. The body is then read until the client closes its side, and
        // no progress is reported along the way.
        val totalSize = headers["content-length"]?.toLongOrNull() ?: -1L

        // Check storage capacity (100 MB cushion)
        if (totalSize > 0) {
            // The free-space check runs only when the length is known.
            val freeSpace = downloadDir.usableSpace
            // The cushion is 100 MiB, or 104,857,600 bytes.
            val cushion = 100L * 1024L * 1024L
            // For example, a 500 MiB upload with 550 MiB free needs 600 MiB, so 50 MB is missing
            // and the answer is 507.
            if (freeSpace < totalSize + cushion) {
                // Integer division rounds down, and coerceAtLeast(1) keeps the message from asking
                // for 0 MB when less than 1 MiB is missing.
                val missingMb = (totalSize + cushion - freeSpace) / (1024L * 1024L)
                val errJson = "{\"success\":false,\"error\":\"Storage full on Android device. Please free up at least ${missingMb.coerceAtLeast(1L)} MB.\"}".toByteArray()
                sendResponse(output, 507, "Insufficient Storage", "application/json", errJson)
                return
            }
        }

        // totalSize is passed through as it is, so listeners see -1 when the length is unknown.
        onTransferProgress?.invoke("UPLOAD", safeName, 0, totalSize)

        try {
            // use closes the file even when the early-end exception below is thrown, before the
            // catch deletes it.
            FileOutputStream(outFile).use { fos ->
                val buffer = ByteArray(256 * 1024)
                var received = 0L
                var remaining = totalSize

                while (true) {
                    // With a known length, the loop stops once that many bytes are read. Any bytes
                    // after the body stay unread in the stream.
                    if (totalSize > 0 && remaining <= 0) break
                    // A known length caps each read at the bytes still owed, so the loop never
                    // reads past this body. An unknown length reads whole buffers until the stream
                    // ends.
                    val toRead = if (totalSize > 0) kotlin.math.min(buffer.size.toLong(), remaining).toInt() else buffer.size
                    val read = input.read(buffer, 0, toRead)
                    // A return of -1 means the client closed its side. With an unknown length this
                    // is the normal end of the upload.
                    if (read <= 0) break
                    fos.write(buffer, 0, read)
                    received += read
                    if (totalSize > 0) {
                        remaining -= read.toLong()
                        // Progress is reported after every buffer written, but only when the total
                        // is known.
                        onTransferProgress?.invoke("UPLOAD", safeName, received, totalSize)
                    }
                }
                // A client gone before its whole length arrived leaves an incomplete file, removed below.
                if (totalSize > 0 && received < totalSize) throw java.io.EOFException("The upload ended early")
                // The flush happens inside use, before the file is closed and before the media
                // scan below reads it.
                fos.flush()
            }
            
            // Scan into Media Store
            MediaScannerConnection.scanFile(context, arrayOf(outFile.absolutePath), null, null)

            // The completed callback runs only after the whole body is written and closed.
            onTransferCompleted?.invoke("UPLOAD", safeName)

            // The reply carries the sanitized name and the size on disk, which can differ from the
            // name the client sent.
            val resObj = "{\"success\":true,\"name\":\"${escapeJson(safeName)}\",\"size\":${outFile.length()}}".toByteArray()
            sendResponse(output, 200, "OK", "application/json", resObj)
        } catch (e: Exception) {
            // A partial file is deleted only when the length was known and the file is shorter.
            // With an unknown length, a failed upload leaves whatever was written.
            if (outFile.exists() && totalSize > 0 && outFile.length() < totalSize) {
                outFile.delete() // Clean up incomplete file
            }
            // The rethrown exception reaches handleClient, which closes the connection without a
            // response. The page's script then shows its connection error.
            throw e
        }
    }

    /**
     * The method parses a multipart/form-data body as a stream and saves only the first part that
     * names a file. It then redirects the browser to the portal with "uploaded=1".
     */
    private fun handleMultipartUpload(
        headers: Map<String, String>,
        input: InputStream,
        output: OutputStream,
        clientIp: String
    ) {
        val contentType = headers["content-type"] ?: ""
        // The request needs both the multipart type and a boundary parameter, or it is answered
        // 400.
        if (!contentType.contains("multipart/form-data") || !contentType.contains("boundary=")) {
            val msg = "Invalid multipart form".toByteArray()
            sendResponse(output, 400, "Bad Request", "text/plain", msg)
            return
        }

        // Each delimiter in the body is "--" plus the boundary value. For "multipart/form-data;
        // boundary=abc" that is "--abc". Everything after "boundary=" is taken as the value.
        val boundary = "--" + contentType.substringAfter("boundary=").trim()
        val downloadDir = getStorageFolder()
        // The folder is created if missing, so opening the part's file below cannot fail because
        // the folder does not exist.
        if (!downloadDir.exists()) downloadDir.mkdirs()

        // Stream boundary parser; only the first file part is saved
        val bis = BufferedInputStream(input, 256 * 1024)
        // readChar holds the last byte read from the body, or -1 once the stream has ended.
        var readChar = -1
        // outChannel is the open file for the part being saved. It is non-null from the part's
        // headers until its data is fully written.
        var outChannel: FileOutputStream? = null
        // currentFileName is the sanitized name of the saved part. The catch deletes that file,
        // and the code after the try registers it.
        var currentFileName: String? = null

        try {
            // Part headers and delimiter lines are gathered here byte by byte and handled at each
            // LF.
            val buffer = ByteArrayOutputStream()

            while (bis.read().also { readChar = it } != -1) {
                buffer.write(readChar)
                // trim removes the CR and LF, so a blank header line becomes "" and marks the
                // start of the part's data.
                if (readChar == '\n'.code) {
                    val line = buffer.toString("UTF-8").trim()
                    buffer.reset()

                    // For `Content-Disposition: form-data; name="f"; filename="a b.mp4"` the text
                    // after filename= is "a b.mp4" in quotes. Trimming the quotes and sanitizing
                    // gives "a b.mp4".
                    if (line.startsWith("Content-Disposition:", ignoreCase = true) && line.contains("filename=")) {
                        val nameRaw = line.substringAfter("filename=").trim().trim('"')
                        // An empty filename, which browsers send when no file was picked, opens no
                        // file and that part is not saved.
                        if (nameRaw.isNotBlank()) {
                            currentFileName = sanitizeFilename(nameRaw)
                            val targetFile = File(downloadDir, currentFileName!!)
                            // Opening the file truncates any existing file of the same name.
                            outChannel = FileOutputStream(targetFile)
                        }
                    }

                    // Blank lines before a file part's headers are passed over, since no file is
                    // open yet.
                    if (line.isEmpty() && outChannel != null) {
                        // Read bytes directly until we hit the terminating "\r\n" + boundary
                        val boundaryBytes = ("\r\n$boundary").toByteArray(Charsets.UTF_8)
                        var matchIdx = 0

                        while ((bis.read().also { readChar = it }) != -1) {
                            val b = readChar.toByte()
                            // matchIdx counts how many delimiter bytes are matched in a row, and
                            // the bytes are held back while they might still start the delimiter.
                            if (b == boundaryBytes[matchIdx]) {
                                matchIdx++
                                if (matchIdx == boundaryBytes.size) {
                                    break
                                }
                            } else {
                                // On a mismatch the held-back bytes were data and are written out.
                                // For delimiter bytes "\r\n--abc" and data "A\r\nB", the CR and LF
                                // are held, B does not match, so "\r\n" is written and then B.
                                if (matchIdx > 0) {
                                    // Write false matched bytes back
                                    outChannel.write(boundaryBytes, 0, matchIdx)
                                    matchIdx = 0
                                }
                                // The byte that broke a partial match may itself start a new
                                // match. Only the first delimiter byte is checked for this.
                                if (b == boundaryBytes[0]) {
                                    matchIdx = 1
                                } else {
                                    outChannel.write(readChar)
                                }
                            }
                        }
                        // Reaching end of stream before the full delimiter means the part was cut
                        // off, so the exception sends control to the catch that deletes the file.
                        if (matchIdx < boundaryBytes.size) throw java.io.EOFException("The upload ended before its closing boundary")
                        outChannel.flush()
                        outChannel.close()
                        outChannel = null
                        // Reading stops after the first saved part, and the rest of the body, with
                        // any further parts, is left unread.
                        break
                    }
                }
            }
            // The stream ended after a file part's headers but before its data began.
            if (outChannel != null) throw java.io.EOFException("The upload ended before its file")
        } catch (e: Exception) {
            // A broken upload is removed and not answered as a success
            currentFileName?.let { File(downloadDir, it).delete() }
            // handleClient catches the rethrown exception, so the client gets no redirect and the
            // connection closes.
            throw e
        } finally {
            // This close runs on every exit path. A file left open after an exception is closed
            // after the catch has already tried to delete it.
            try { outChannel?.close() } catch (_: Exception) {}
        }

        // Register the uploaded file
        if (currentFileName != null) {
            // Registration happens only when a file part was actually written. A body without one
            // still gets the redirect.
            val uploaded = File(downloadDir, currentFileName!!)
            // The media scan is asynchronous, with no callback, and this method does not wait for
            // it.
            MediaScannerConnection.scanFile(context, arrayOf(uploaded.absolutePath), null, null)
            onTransferCompleted?.invoke("UPLOAD", currentFileName!!)
        }

        // Return to portal
        val resHeaders = "HTTP/1.1 303 See Other\r\nLocation: /?uploaded=1\r\nConnection: close\r\n\r\n"
        // Status 303 makes the browser follow with a GET of "/?uploaded=1", which the portal route
        // serves. No Content-Length is sent, and the closed connection ends the response.
        output.write(resHeaders.toByteArray(Charsets.UTF_8))
    }

    /**
     * The response has a fixed-length body and "Connection: close". Nothing is flushed here; the
     * flush at the end of handleClient sends it out.
     */
    private fun sendResponse(output: OutputStream, code: Int, reason: String, contentType: String, bytes: ByteArray) {
        // Content-Length is the byte count of the already-encoded body, not a character count.
        val headers = "HTTP/1.1 $code $reason\r\n" +
                "Content-Type: $contentType\r\n" +
                "Content-Length: ${bytes.size}\r\n" +
                "Connection: close\r\n" +
                "\r\n"
        output.write(headers.toByteArray(Charsets.UTF_8))
        output.write(bytes)
    }

    /**
     * The unit index is the base-1024 logarithm, rounded down and limited to TB. For example 1536
     * gives index 1 and "1.5 KB", and 5,000,000 gives index 2 and "4.8 MB". Locale.US keeps the
     * decimal point a dot.
     */
    private fun formatFileSize(size: Long): String {
        // A zero or negative size returns "0 B" before the logarithm, which would otherwise be
        // undefined.
        if (size <= 0) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        val digitGroups = (Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt().coerceIn(0, 4)
        val sizeVal = size / Math.pow(1024.0, digitGroups.toDouble())
        return String.format(Locale.US, "%.1f %s", sizeVal, units[digitGroups])
    }

    /**
     * File(name).name keeps only the part after the last "/", so "dir/a.mp4" becomes "a.mp4".
     * Every character outside ASCII letters, digits, dot, underscore, hyphen and space then
     * becomes "_", so "résumé.pdf" becomes "r_sum_.pdf". A blank result becomes "file_" plus the
     * current milliseconds.
     */
    private fun sanitizeFilename(name: String): String {
        val base = File(name).name
        return base.replace(Regex("[^a-zA-Z0-9._\\- ]"), "_").let {
            if (it.isBlank()) "file_${System.currentTimeMillis()}" else it
        }
    }

    /**
     * "&" is replaced first, so the entities added by the later replacements are not escaped a
     * second time. For example <a&b> becomes &lt;a&amp;b&gt;.
     */
    private fun escapeHtml(str: String): String {
        return str.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
    }

    /**
     * The backslash is escaped first, so the backslashes added for quotes are not doubled.
     * Carriage returns are dropped, and newlines become the two characters \n.
     */
    private fun escapeJs(str: String): String {
        return str.replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "")
    }

    /**
     * This works like escapeJs but leaves single quotes alone, since JSON strings use double
     * quotes. Other control characters pass through unchanged.
     */
    private fun escapeJson(str: String): String {
        return str.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "")
    }
}
