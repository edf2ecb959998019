// Stand-in for the transfer side of the native download engine libmdm_android, which is not part of this source:
// http(s) downloads over one HttpURLConnection each (Range resume, speed limit, checksum), HLS playlists saved as
// one file, link probes and the search for videos in a page. Used by StandInEngine.
package app.mdm.mobile.stub.engine;

import java.io.*;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

final class Transfer {
    /** A failure that trying again would not mend (HTTP error, checksum mismatch, unsupported stream). */
    static final class Fatal extends IOException { Fatal(String m) { super(m); } }

    /** One run of one download; stopping it drops its connection and makes its thread quit. */
    static final class Job {
        final JSONObject item;
        final Thread prev;
        volatile boolean stopped;
        volatile HttpURLConnection conn;
        Thread thread;
        long sampleAt, sampleBytes;
        Job(JSONObject item, Thread prev) { this.item = item; this.prev = prev; }
        void stop() {
            stopped = true;
            if (thread != null) thread.interrupt();
            HttpURLConnection c = conn;
            // Off the caller's thread: closing a connection that is still waiting for its answer can block.
            if (c != null) StandInEngine.daemon(c::disconnect, "stand-in disconnect").start();
        }
    }

    private static final Set<Job> probes = Collections.synchronizedSet(new HashSet<>());
    private static long nextSlot;

    private Transfer() {}

    // ---- http ----

    /** Opens [url] following redirects itself (also http to https), sending the user agent and [headers]. */
    static HttpURLConnection open(String url, JSONObject headers, String method, long from, Job job) throws IOException {
        for (int hops = 0; hops < 10; hops++) {
            URLConnection u = new URL(url).openConnection();
            if (!(u instanceof HttpURLConnection)) throw new Fatal("Only http and https links can be fetched");
            HttpURLConnection c = (HttpURLConnection) u;
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestMethod(method);
            c.setRequestProperty("User-Agent", StandInEngine.userAgent());
            for (Iterator<String> k = headers.keys(); k.hasNext(); ) {
                String name = k.next();
                if (!name.isBlank()) c.setRequestProperty(name, headers.optString(name));
            }
            if (from > 0) c.setRequestProperty("Range", "bytes=" + from + "-");
            if (job != null) {
                job.conn = c;
                if (job.stopped) throw new IOException("stopped");
            }
            int code = c.getResponseCode();
            String to = c.getHeaderField("Location");
            if (code / 100 != 3 || code == 304 || to == null) return c;
            url = new URL(new URL(url), to).toString();
            c.disconnect();
        }
        throw new Fatal("Too many redirects");
    }

    static String bareMime(String type) {
        if (type == null) return null;
        String t = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
        return t.isEmpty() ? null : t;
    }

    static String dispositionName(String cd) {
        if (cd == null) return null;
        Matcher m = Pattern.compile("filename\\*\\s*=\\s*([^']*)'[^']*'([^;\\s]+)", Pattern.CASE_INSENSITIVE).matcher(cd);
        try {
            if (m.find()) return URLDecoder.decode(m.group(2).replace("+", "%2B"), m.group(1).isEmpty() ? "UTF-8" : m.group(1));
        } catch (Exception ignored) {
            // fall back to the plain filename
        }
        m = Pattern.compile("filename\\s*=\\s*(\"([^\"]*)\"|[^;]+)", Pattern.CASE_INSENSITIVE).matcher(cd);
        if (!m.find()) return null;
        String n = (m.group(2) != null ? m.group(2) : m.group(1)).trim();
        n = n.substring(n.lastIndexOf('/') + 1);
        return n.isEmpty() ? null : n;
    }

    static String nameFromUrl(String url) {
        try {
            URL u = new URL(url);
            String p = u.getPath();
            String last = p.substring(p.lastIndexOf('/') + 1);
            last = URLDecoder.decode(last.replace("+", "%2B"), "UTF-8");
            return last.isBlank() ? u.getHost() : last;
        } catch (Exception e) {
            return "download";
        }
    }

    private static final Map<String, String> KINDS = new HashMap<>();
    static {
        String[][] table = {
            {"video", "mp4 mkv webm avi mov flv m4v 3gp ts wmv mpg mpeg m3u8 mpd"},
            {"music", "mp3 m4a aac flac wav ogg opus wma"},
            {"document", "pdf doc docx xls xlsx ppt pptx odt ods txt rtf epub csv md"},
            {"program", "apk xapk apks exe msi deb rpm dmg appimage"},
            {"compressed", "zip rar 7z tar gz tgz bz2 xz zst iso"},
            {"image", "jpg jpeg png gif webp bmp svg heic tif tiff"},
            {"torrent", "torrent"}};
        for (String[] row : table) for (String ext : row[1].split(" ")) KINDS.put(ext, row[0]);
    }

    /** The category by the name's extension, else by the MIME type. */
    static String category(String name, String mime) {
        int dot = name.lastIndexOf('.');
        String kind = dot < 0 ? null : KINDS.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        if (kind != null || mime == null) return kind != null ? kind : "other";
        if (mime.startsWith("video/") || mime.contains("mpegurl") || mime.contains("dash")) return "video";
        if (mime.startsWith("audio/")) return "music";
        if (mime.startsWith("image/")) return "image";
        if (mime.equals("application/pdf") || mime.startsWith("text/plain")) return "document";
        if (mime.contains("zip") || mime.contains("compressed") || mime.contains("x-tar")) return "compressed";
        if (mime.equals("application/vnd.android.package-archive")) return "program";
        return mime.equals("application/x-bittorrent") ? "torrent" : "other";
    }

    /** The digest for a checksum given as hex, optionally prefixed "sha256:" or "md5=". */
    static MessageDigest digestOf(String sum) throws Exception {
        String[] p = split(sum);
        if (!p[1].matches("[0-9a-f]+")) throw new StandInEngine.Oops("The checksum must be written in hexadecimal digits");
        String algo = p[0];
        if (algo == null) {
            switch (p[1].length()) {
                case 32: algo = "MD5"; break;
                case 40: algo = "SHA-1"; break;
                case 64: algo = "SHA-256"; break;
                case 96: algo = "SHA-384"; break;
                case 128: algo = "SHA-512"; break;
                default: throw new StandInEngine.Oops("The checksum has an unknown length (MD5, SHA-1, SHA-256, SHA-384 or SHA-512 expected)");
            }
        }
        try {
            return MessageDigest.getInstance(algo.toUpperCase(Locale.ROOT).replaceAll("^SHA(\\d)", "SHA-$1"));
        } catch (Exception e) {
            throw new StandInEngine.Oops("Unknown checksum type: " + algo);
        }
    }

    private static String[] split(String sum) {
        String s = sum.trim();
        int i = s.indexOf(':') > 0 ? s.indexOf(':') : s.indexOf('=');
        return i > 0 ? new String[] {s.substring(0, i).trim(), s.substring(i + 1).trim().toLowerCase(Locale.ROOT)}
            : new String[] {null, s.toLowerCase(Locale.ROOT)};
    }

    /** Sleeps as long as the engine-wide speed limit asks before [n] more bytes. */
    private static void throttle(long n) throws InterruptedException {
        long limit = StandInEngine.speedLimit(), wait;
        if (limit <= 0) return;
        synchronized (Transfer.class) {
            long now = System.nanoTime();
            if (nextSlot < now) nextSlot = now;
            wait = nextSlot - now;
            nextSlot += n * 1_000_000_000L / limit;
        }
        if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
    }

    private static void copy(InputStream in, OutputStream out, Job j) throws Exception {
        byte[] buf = new byte[32 * 1024];
        for (int n; (n = in.read(buf)) > 0; ) {
            if (j.stopped) throw new InterruptedException();
            throttle(n);
            out.write(buf, 0, n);
            synchronized (StandInEngine.LOCK) { j.item.put("downloaded", j.item.optLong("downloaded") + n); }
        }
    }

    private static void check(HttpURLConnection c, String what) throws IOException {
        int code = c.getResponseCode();
        if (code >= 400) throw new Fatal("The server answered HTTP " + code
            + (c.getResponseMessage() != null ? " " + c.getResponseMessage() : "") + what);
    }

    // ---- downloads ----

    static void run(Job j) {
        try {
            if (j.prev != null) j.prev.join(10000);
            if (j.item.has("stream")) hls(j); else file(j);
            StandInEngine.finished(j);
        } catch (InterruptedException e) {
            // paused, removed or restarted: the engine has already set the state
        } catch (Exception e) {
            try {
                if (!j.stopped) StandInEngine.failed(j, e);
            } catch (Exception ignored) {
                // the item is gone
            }
        }
    }

    private static void file(Job j) throws Exception {
        JSONObject it = j.item, headers;
        String url, sum;
        long have;
        synchronized (StandInEngine.LOCK) {
            url = it.getString("url");
            headers = it.optJSONObject("_headers");
            sum = it.isNull("checksum") ? null : it.getString("checksum");
            have = new File(it.getString("path") + ".mdm.part").length();
        }
        HttpURLConnection c = open(url, headers, "GET", have, j);
        if (c.getResponseCode() == 416 && have > 0) {
            c.disconnect();
            c = open(url, headers, "GET", have = 0, j);
        }
        check(c, "");
        boolean append = have > 0 && c.getResponseCode() == 206;
        if (!append) have = 0;
        long len = c.getContentLengthLong();
        Long size = len >= 0 ? len + have : null;
        String range = c.getHeaderField("Content-Range");
        if (append && range != null && range.matches(".*/\\d+")) size = Long.parseLong(range.substring(range.lastIndexOf('/') + 1));
        String type = bareMime(c.getContentType()), path;
        synchronized (StandInEngine.LOCK) {
            if (!StandInEngine.current(j)) throw new InterruptedException();
            String given = dispositionName(c.getHeaderField("Content-Disposition"));
            if (!it.optBoolean("_named") && have == 0 && given != null && !given.equals(it.getString("name"))) StandInEngine.rename(it, given);
            it.put("_named", true).put("size", size != null ? (Object) size : JSONObject.NULL).put("downloaded", have)
                .put("resumable", append || "bytes".equalsIgnoreCase(c.getHeaderField("Accept-Ranges")))
                .put("phase", "downloading").put("category", category(it.getString("name"), type));
            StandInEngine.log(it, (append ? "resuming at " + have + ": " : "connected: ") + "HTTP " + c.getResponseCode()
                + (size != null ? ", " + size + " bytes" : ", size unknown") + (type != null ? ", " + type : ""));
            path = it.getString("path");
        }
        File part = new File(path + ".mdm.part");
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part, append)) {
            copy(in, out, j);
        }
        long got = part.length();
        if (size != null && got < size) throw new IOException("The connection closed early (" + got + " of " + size + " bytes)");
        if (sum != null) {
            synchronized (StandInEngine.LOCK) { it.put("phase", "verifying"); }
            MessageDigest md = digestOf(sum);
            try (InputStream in = new FileInputStream(part)) {
                byte[] buf = new byte[64 * 1024];
                for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            }
            String hex = String.format("%0" + md.getDigestLength() * 2 + "x", new java.math.BigInteger(1, md.digest()));
            if (!hex.equals(split(sum)[1])) throw new Fatal("checksum mismatch: expected " + split(sum)[1] + ", got " + hex);
            synchronized (StandInEngine.LOCK) { StandInEngine.log(it, "checksum verified"); }
        }
        if (j.stopped) throw new InterruptedException();
        Files.move(part.toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Saves the segments of an HLS playlist, one after the other, into one file (the best variant of a master). */
    private static void hls(Job j) throws Exception {
        JSONObject it = j.item, headers;
        String url;
        synchronized (StandInEngine.LOCK) {
            url = it.getString("_media_url");
            headers = it.optJSONObject("_headers");
        }
        String[] got = text(url, headers, j);
        List<String[]> variants = variants(got[1], got[0]);
        if (!variants.isEmpty()) {
            variants.sort(Comparator.comparingLong(v -> -Long.parseLong(v[1])));
            got = text(variants.get(0)[0], headers, j);
        }
        String list = got[1];
        if (!list.startsWith("#EXTM3U")) throw new Fatal("This is not an HLS playlist");
        Matcher key = Pattern.compile("#EXT-X-KEY:.*METHOD=([A-Z0-9-]+)").matcher(list);
        while (key.find()) if (!key.group(1).equals("NONE")) throw new Fatal("Encrypted HLS streams (" + key.group(1) + ") cannot be downloaded here");
        if (!list.contains("#EXT-X-ENDLIST")) throw new Fatal("Live streams cannot be downloaded");
        List<String> segs = new ArrayList<>();
        Matcher map = Pattern.compile("#EXT-X-MAP:.*URI=\"([^\"]+)\"").matcher(list);
        if (map.find()) segs.add(new URL(new URL(got[0]), map.group(1)).toString());
        for (String line : list.split("\\r?\\n")) {
            if (!line.isBlank() && !line.startsWith("#")) segs.add(new URL(new URL(got[0]), line.trim()).toString());
        }
        if (segs.isEmpty()) throw new Fatal("The playlist has no segments");
        int done;
        String path;
        File part;
        synchronized (StandInEngine.LOCK) {
            if (!StandInEngine.current(j)) throw new InterruptedException();
            path = it.getString("path");
            part = new File(path + ".mdm.part");
            done = it.optInt("_seg_done");
            long bytes = it.optLong("_seg_bytes");
            if (done > segs.size() || part.length() < bytes) { done = 0; bytes = 0; }
            try (RandomAccessFile f = new RandomAccessFile(part, "rw")) { f.setLength(bytes); }
            it.put("downloaded", bytes).put("phase", "downloading").put("resumable", true);
            progress(it, done, segs.size());
            StandInEngine.log(it, "playlist: " + segs.size() + " segments" + (done > 0 ? ", going on from " + (done + 1) : ""));
        }
        try (OutputStream out = new FileOutputStream(part, true)) {
            for (int i = done; i < segs.size(); i++) {
                HttpURLConnection c = open(segs.get(i), headers, "GET", 0, j);
                check(c, " for segment " + (i + 1));
                try (InputStream in = c.getInputStream()) { copy(in, out, j); }
                out.flush();
                synchronized (StandInEngine.LOCK) { progress(it, i + 1, segs.size()); }
            }
        }
        if (j.stopped) throw new InterruptedException();
        Files.move(part.toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void progress(JSONObject it, int done, int total) throws Exception {
        long bytes = it.optLong("downloaded");
        it.put("_seg_done", done).put("_seg_bytes", bytes)
            .put("stream_progress", new JSONObject().put("segments_done", done).put("segments_total", total).put("bytes", bytes));
        // The size is guessed from the segments so far until the last one is in.
        if (done > 0) it.put("size", done == total ? bytes : bytes * total / done);
        else it.put("size", it.has("_estimated") ? (Object) it.getLong("_estimated") : JSONObject.NULL);
    }

    // ---- probe and video discovery ----

    /** {final url, body} of a text resource (at most 4 MB). */
    private static String[] text(String url, JSONObject headers, Job j) throws IOException {
        HttpURLConnection c = open(url, headers, "GET", 0, j);
        check(c, "");
        try (InputStream in = c.getInputStream()) {
            return new String[] {c.getURL().toString(), new String(in.readNBytes(4 << 20), StandardCharsets.UTF_8)};
        }
    }

    /** The variants of an HLS master playlist: {url, bandwidth, resolution height or ""}; empty for a media playlist. */
    private static List<String[]> variants(String list, String base) throws Exception {
        List<String[]> out = new ArrayList<>();
        String[] lines = list.split("\\r?\\n");
        for (int i = 0; i < lines.length; i++) {
            if (!lines[i].startsWith("#EXT-X-STREAM-INF:")) continue;
            Matcher bw = Pattern.compile("[:,]BANDWIDTH=(\\d+)").matcher(lines[i]), res = Pattern.compile("RESOLUTION=\\d+x(\\d+)").matcher(lines[i]);
            int k = i + 1;
            while (k < lines.length && (lines[k].isBlank() || lines[k].startsWith("#"))) k++;
            if (k < lines.length) {
                out.add(new String[] {new URL(new URL(base), lines[k].trim()).toString(), bw.find() ? bw.group(1) : "0", res.find() ? res.group(1) : ""});
            }
        }
        return out;
    }

    static JSONObject probe(String url, JSONObject headers) throws Exception {
        if (url.regionMatches(true, 0, "magnet:", 0, 7)) {
            JSONObject m = Torrents.magnet(url);
            return new JSONObject().put("name", m.getString("name")).put("size", m.has("size") ? m.get("size") : JSONObject.NULL)
                .put("final_url", url).put("category", "torrent").put("type", JSONObject.NULL);
        }
        Job j = new Job(new JSONObject(), null);
        probes.add(j);
        try {
            HttpURLConnection c = null;
            try {
                c = open(url, headers, "HEAD", 0, j);
            } catch (IOException e) {
                if (j.stopped || e instanceof Fatal) throw e;
            }
            if (c == null || c.getResponseCode() >= 400) {
                if (c != null) c.disconnect();
                c = open(url, headers, "GET", 0, j);
                check(c, "");
            }
            String type = bareMime(c.getContentType()), end = c.getURL().toString();
            String name = dispositionName(c.getHeaderField("Content-Disposition"));
            if (name == null) name = nameFromUrl(end);
            long len = c.getContentLengthLong();
            c.disconnect();
            synchronized (StandInEngine.LOCK) { StandInEngine.log(null, "probe " + url + ": " + name + ", " + len + " bytes, " + type); }
            return new JSONObject().put("name", name).put("size", len >= 0 ? (Object) len : JSONObject.NULL).put("final_url", end)
                .put("category", category(name, type)).put("type", type != null ? type : JSONObject.NULL);
        } catch (IOException e) {
            if (j.stopped) throw new StandInEngine.Oops("The look-up was cancelled");
            throw new StandInEngine.Oops(e instanceof Fatal ? e.getMessage() : "The server could not be reached: " + e);
        } finally {
            probes.remove(j);
        }
    }

    static void cancelProbes() {
        synchronized (probes) { for (Job j : probes) j.stop(); }
    }

    private static final Pattern TAG = Pattern.compile("<(video|source)\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern SRC = Pattern.compile("\\bsrc\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    private static final Pattern TYPE = Pattern.compile("\\btype\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    private static final Pattern LINK = Pattern.compile("[\"'(=]((?:https?:)?[^\"'()\\s<>=]+?\\.(?:mp4|webm|m3u8|mpd)(?:\\?[^\"'()\\s<>]*)?)[\"')\\s>]",
        Pattern.CASE_INSENSITIVE);

    /** Reads the page (or media) at [url] and offers its videos as choices. */
    static JSONObject discover(String url, JSONObject headers) throws Exception {
        JSONArray candidates = new JSONArray(), choices = new JSONArray(), issues = new JSONArray();
        HttpURLConnection c;
        try {
            c = open(url, headers, "GET", 0, null);
            check(c, "");
        } catch (IOException e) {
            throw new StandInEngine.Oops(e instanceof Fatal ? e.getMessage() : "The page could not be read: " + e);
        }
        String type = bareMime(c.getContentType()), base = c.getURL().toString();
        Map<String, String> found = new LinkedHashMap<>();
        if (type != null && (type.startsWith("video/") || type.startsWith("audio/") || type.contains("mpegurl") || type.contains("dash"))) {
            found.put(base, type);
            c.disconnect();
        } else {
            String page;
            try (InputStream in = c.getInputStream()) { page = new String(in.readNBytes(4 << 20), StandardCharsets.UTF_8); }
            if (page.startsWith("#EXTM3U")) found.put(base, "application/x-mpegURL");
            for (Matcher t = TAG.matcher(page); t.find(); ) {
                Matcher s = SRC.matcher(t.group()), m = TYPE.matcher(t.group());
                if (s.find()) found.putIfAbsent(s.group(1), m.find() ? bareMime(m.group(1)) : null);
            }
            for (Matcher l = LINK.matcher(page); l.find(); ) found.putIfAbsent(l.group(1), null);
        }
        int lists = 0;
        for (Map.Entry<String, String> e : found.entrySet()) {
            String u;
            try {
                u = new URL(new URL(base), e.getKey().replace("&amp;", "&")).toString();
            } catch (IOException bad) {
                continue;
            }
            if (!u.startsWith("http")) continue;
            String path = u.replaceAll("[?#].*", "").toLowerCase(Locale.ROOT);
            String mime = e.getValue() != null ? e.getValue() : path.endsWith(".m3u8") ? "application/x-mpegurl"
                : path.endsWith(".mpd") ? "application/dash+xml" : path.endsWith(".webm") ? "video/webm" : "video/mp4";
            boolean hls = mime.contains("mpegurl"), dash = mime.contains("dash");
            candidates.put(new JSONObject().put("url", u).put("format", hls ? "hls" : dash ? "dash" : "direct").put("mime_type", mime));
            if (!hls) {
                choices.put(choice(u, dash ? "auto" : "original", mime, 0));
            } else if (lists++ < 5) {
                try {
                    String[] got = text(u, headers, null);
                    List<String[]> vs = variants(got[1], got[0]);
                    for (String[] v : vs) {
                        long bw = Long.parseLong(v[1]);
                        choices.put(choice(v[0], v[2].isEmpty() ? bw / 1000 + "k" : v[2] + "p", mime, bw));
                    }
                    if (vs.isEmpty()) choices.put(choice(u, "auto", mime, 0).put("refusal", got[1].contains("#EXT-X-ENDLIST") ? JSONObject.NULL : "live"));
                } catch (IOException bad) {
                    issues.put("The playlist " + u + " could not be read: " + bad.getMessage());
                }
            }
        }
        if (choices.length() == 0) issues.put("No video was found on this page");
        synchronized (StandInEngine.LOCK) { StandInEngine.log(null, "videos on " + url + ": " + choices.length()); }
        return new JSONObject().put("excluded", false).put("candidates", candidates).put("choices", choices).put("issues", issues);
    }

    private static JSONObject choice(String url, String quality, String mime, long bandwidth) throws Exception {
        return new JSONObject().put("url", url).put("quality", quality).put("mime_type", mime).put("bandwidth", bandwidth)
            .put("estimated_bytes", JSONObject.NULL).put("representation_id", JSONObject.NULL).put("audio_url", JSONObject.NULL)
            .put("audio_id", JSONObject.NULL).put("refusal", JSONObject.NULL);
    }
}
