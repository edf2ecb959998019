// Stand-in for the native download engine libmdm_android, which is not part of this source: it answers the JSON
// requests of core/Engine.kt ({"op": ...} in, {"ok": true, ...} or {"ok": false, "error": ...} out) in plain Java,
// doing real http(s) downloads with HttpURLConnection. Torrents are read and listed but never transferred (no peers).
package app.mdm.mobile.stub.engine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers each JSON request through call, which turns any exception into an {"ok": false} reply,
 * while dispatch serves init, version and logs at any time and refuses every other op until init
 * has set settings. Probes and torrent reads run outside LOCK; every change to the shared static
 * state runs under LOCK and ends by calling schedule and then persist, which rewrites items.json.
 * Download threads (Transfer.Job) report back through finished and failed, and current(j) drops
 * reports from jobs that were stopped or replaced. A daemon ticker recomputes speeds every 500 ms
 * and calls schedule, which starts queued http items up to max_active, holds them as waiting while
 * offline or on a metered network with wifi_only set, and skips torrent items. The done and failed
 * events that finished and failed record are handed out by the next "list", which then clears
 * them.
 */
public final class StandInEngine {
    /** An error whose text is shown to the user as it is. */
    static final class Oops extends RuntimeException { Oops(String m) { super(m); } }

    static final Object LOCK = new Object();
    static final String AUTO_AGENT = "Mozilla/5.0 (Linux; Android) MDM-Mobile/1.0 (stand-in engine)";
    static final String NO_PEERS = "no peers: this engine has no BitTorrent network";
    private static File dataDir;
    private static JSONObject settings;
    private static boolean online = true, metered;
    private static long nextId = 1;
    private static final TreeMap<Long, JSONObject> items = new TreeMap<>();
    private static final Map<Long, Transfer.Job> jobs = new HashMap<>();
    private static final List<JSONObject> events = new ArrayList<>();
    private static final ArrayDeque<String> logs = new ArrayDeque<>();
    private static ScheduledExecutorService ticker;

    private StandInEngine() {}

    public static byte[] call(byte[] request) {
        String out;
        try {
            JSONObject reply;
            try {
                JSONObject r = new JSONObject(new String(request, StandardCharsets.UTF_8));
                reply = dispatch(r.optString("op"), r).put("ok", true);
            } catch (Exception e) {
                reply = new JSONObject().put("ok", false).put("error", e.getMessage() != null ? e.getMessage() : e.toString());
            }
            synchronized (LOCK) { out = reply.toString(); }
        } catch (Exception e) {
            out = "{\"ok\":false,\"error\":\"The download engine failed\"}";
        }
        return out.getBytes(StandardCharsets.UTF_8);
    }

    private static JSONObject dispatch(String op, JSONObject r) throws Exception {
        switch (op) {
            case "init": return init(r);
            case "version": return new JSONObject().put("user_agent", AUTO_AGENT);
            case "logs": synchronized (LOCK) { return new JSONObject().put("lines", new JSONArray(logs)); }
        }
        synchronized (LOCK) { if (settings == null) throw new Oops("The download engine is not started yet"); }
        switch (op) {
            case "probe": return Transfer.probe(r.getString("url"), headers(r));
            case "cancel_probe": Transfer.cancelProbes(); return new JSONObject();
            case "discover_videos": return Transfer.discover(r.getString("url"), headers(r));
            case "torrent_preview": {
                JSONObject t = Torrents.read(new File(r.getString("file")));
                synchronized (LOCK) {
                    t.put("listed", byHash(t.getString("hash")) != null ? "already in the list" : JSONObject.NULL);
                }
                t.put("files_total", t.getJSONArray("files").length());
                return t;
            }
        }
        synchronized (LOCK) {
            JSONObject reply = new JSONObject();
            switch (op) {
                case "settings": {
                    JSONObject set = r.optJSONObject("set");
                    if (set != null) for (Iterator<String> k = set.keys(); k.hasNext(); ) {
                        String key = k.next();
                        settings.put(key, set.get(key));
                    }
                    write("settings.json", settings);
                    log(null, "settings changed: " + set);
                    schedule();
                    return reply.put("settings", new JSONObject(settings.toString()));
                }
                case "network":
                    online = r.optBoolean("online", true);
                    metered = r.optBoolean("metered");
                    log(null, "network: " + (online ? "online" : "offline") + (metered ? ", metered" : ""));
                    schedule();
                    return reply;
                case "list": {
                    JSONArray list = new JSONArray();
                    for (JSONObject it : items.values()) list.put(view(it));
                    reply.put("items", list).put("summary", summary()).put("events", new JSONArray(events));
                    events.clear();
                    return reply;
                }
                case "detail": return detail(item(r.getLong("id")));
                case "add": reply.put("id", add(r)); break;
                case "add_stream": reply.put("id", addStream(r)); break;
                case "add_torrent": {
                    JSONObject it = addTorrent(r);
                    reply.put("id", it.getLong("id")).put("name", it.getString("name"));
                    break;
                }
                case "torrent_order": {
                    JSONObject it = torrent(r.getLong("id"));
                    it.getJSONObject("torrent").put("order", r.getString("order"));
                    log(it, "piece order: " + r.getString("order"));
                    break;
                }
                case "torrent_files": {
                    JSONObject it = torrent(r.getLong("id"));
                    it.put("_wanted", r.getJSONArray("files"));
                    if (it.getJSONArray("_files").length() > 0) it.put("size", Torrents.wantedSize(it));
                    log(it, "files chosen: " + r.getJSONArray("files"));
                    break;
                }
                case "set_url": {
                    JSONObject it = item(r.getLong("id"));
                    if (it.has("torrent") || "done".equals(it.optString("status"))) throw new Oops("The link of this download cannot be changed");
                    it.put("url", r.getString("url"));
                    log(it, "link changed to " + r.getString("url"));
                    if ("running".equals(it.optString("status"))) { stop(it); it.put("status", "queued"); }
                    break;
                }
                case "pause": case "resume":
                    for (JSONObject it : targets(r)) {
                        String st = it.optString("status");
                        if (op.equals("pause") && (st.equals("queued") || st.equals("running") || st.equals("waiting"))) {
                            stop(it);
                            it.put("status", "paused");
                            log(it, "paused");
                        } else if (op.equals("resume") && (st.equals("paused") || st.equals("failed"))) {
                            requeue(it);
                            log(it, "resumed");
                        }
                    }
                    break;
                case "restart": {
                    JSONObject it = item(r.getLong("id"));
                    stop(it);
                    if (it.has("torrent")) {
                        JSONObject t = it.getJSONObject("torrent");
                        t.put("asked_again", t.optInt("asked_again") + 1);
                        log(it, "checked again: no data on disk, " + NO_PEERS);
                    } else {
                        new File(it.getString("path") + ".mdm.part").delete();
                        new File(it.getString("path")).delete();
                        it.put("downloaded", 0).put("_seg_done", 0).put("_seg_bytes", 0).put("_retries", 0)
                            .put("finished_at", JSONObject.NULL).remove("stream_progress");
                        log(it, "started again from zero");
                    }
                    requeue(it);
                    break;
                }
                case "remove": {
                    boolean delete = r.optBoolean("delete_files");
                    JSONArray ids = r.getJSONArray("ids");
                    for (int i = 0; i < ids.length(); i++) {
                        JSONObject it = items.remove(ids.getLong(i));
                        if (it == null) continue;
                        stop(it);
                        new File(it.getString("path") + ".mdm.part").delete();
                        if (delete) deleteAll(new File(it.getString("path")));
                        log(null, "removed #" + it.getLong("id") + (delete ? " with its files" : ""));
                    }
                    break;
                }
                case "clear_finished": {
                    int n = 0;
                    for (Iterator<JSONObject> i = items.values().iterator(); i.hasNext(); ) {
                        if ("done".equals(i.next().optString("status"))) { i.remove(); n++; }
                    }
                    reply.put("removed", n);
                    break;
                }
                case "flush": write("settings.json", settings); break;
                default: throw new Oops("Unknown engine operation: " + op);
            }
            schedule();
            persist();
            return reply;
        }
    }

    // ---- init, persistence, logs ----

    private static JSONObject init(JSONObject r) throws Exception {
        synchronized (LOCK) {
            for (JSONObject it : items.values()) stop(it);
            items.clear(); jobs.clear(); events.clear();
            dataDir = new File(r.getString("data_dir"));
            if (!dataDir.isDirectory() && !dataDir.mkdirs()) throw new Oops("Cannot create the engine folder " + dataDir);
            JSONObject s = new JSONObject().put("connections", 8).put("max_active", 3).put("speed_limit", 0)
                .put("wifi_only", false).put("auto_retry", true).put("download_dir", r.optString("download_dir"))
                .put("user_agent", "").put("upload_limit", 0).put("dns", "").put("public_trackers", true);
            JSONObject stored = read("settings.json");
            if (stored != null) for (Iterator<String> k = stored.keys(); k.hasNext(); ) {
                String key = k.next();
                s.put(key, stored.get(key));
            }
            settings = s;
            write("settings.json", settings);
            online = r.optBoolean("online", true);
            metered = r.optBoolean("metered");
            nextId = 1;
            JSONObject saved = read("items.json");
            if (saved != null) {
                nextId = saved.optLong("next_id", 1);
                JSONArray a = saved.getJSONArray("items");
                for (int i = 0; i < a.length(); i++) {
                    JSONObject it = a.getJSONObject(i);
                    String st = it.optString("status");
                    it.put("speed", 0);
                    if (!it.has("torrent") && (st.equals("running") || st.equals("queued") || st.equals("waiting"))) {
                        it.put("status", "queued").put("phase", "").put("wait_reason", JSONObject.NULL);
                    }
                    if (!it.has("torrent") && !st.equals("done")) {
                        long part = new File(it.getString("path") + ".mdm.part").length();
                        it.put("downloaded", it.has("stream") ? Math.min(part, it.optLong("_seg_bytes")) : part);
                    }
                    items.put(it.getLong("id"), it);
                }
            }
            log(null, "engine started with " + items.size() + " downloads in " + dataDir);
            if (ticker == null) {
                ticker = Executors.newSingleThreadScheduledExecutor(job -> daemon(job, "stand-in engine tick"));
                ticker.scheduleAtFixedRate(() -> {
                    try { tick(); } catch (Throwable ignored) { /* the next tick tries again */ }
                }, 500, 500, TimeUnit.MILLISECONDS);
            }
            schedule();
            return new JSONObject().put("settings", new JSONObject(settings.toString()));
        }
    }

    static Thread daemon(Runnable job, String name) {
        Thread t = new Thread(job, name);
        t.setDaemon(true);
        return t;
    }

    private static JSONObject read(String name) throws Exception {
        File f = new File(dataDir, name);
        return f.isFile() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : null;
    }

    private static void write(String name, JSONObject o) throws Exception {
        try {
            File tmp = new File(dataDir, name + ".tmp");
            Files.write(tmp.toPath(), o.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), new File(dataDir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            throw new Oops("Cannot save the engine state: " + e.getMessage());
        }
    }

    static void persist() throws Exception {
        write("items.json", new JSONObject().put("next_id", nextId).put("items", new JSONArray(items.values())));
    }

    /** Adds a line to the engine log, and to the item's own log when one is given. */
    static void log(JSONObject it, String text) throws Exception {
        long now = System.currentTimeMillis();
        logs.add(now / 1000 + " " + (it != null ? "#" + it.optLong("id") + " " : "") + text);
        while (logs.size() > 500) logs.poll();
        if (it == null) return;
        JSONArray l = it.optJSONArray("_log");
        if (l == null) it.put("_log", l = new JSONArray());
        l.put(new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date(now)) + " " + text);
        if (l.length() > 100) l.remove(0);
    }

    // ---- items ----

    static String userAgent() {
        synchronized (LOCK) {
            String ua = settings == null ? "" : settings.optString("user_agent").trim();
            return ua.isEmpty() ? AUTO_AGENT : ua;
        }
    }

    static long speedLimit() { synchronized (LOCK) { return settings == null ? 0 : settings.optLong("speed_limit"); } }

    private static JSONObject headers(JSONObject r) throws Exception {
        JSONObject h = r.optJSONObject("headers");
        return h != null ? h : new JSONObject();
    }

    private static JSONObject item(long id) throws Exception {
        JSONObject it = items.get(id);
        if (it == null) throw new Oops("There is no download #" + id);
        return it;
    }

    private static JSONObject torrent(long id) throws Exception {
        JSONObject it = item(id);
        if (!it.has("torrent")) throw new Oops("Download #" + id + " is not a torrent");
        return it;
    }

    static JSONObject byHash(String hash) throws Exception {
        for (JSONObject it : items.values()) {
            JSONObject t = it.optJSONObject("torrent");
            if (t != null && t.optString("hash").equalsIgnoreCase(hash)) return it;
        }
        return null;
    }

    private static List<JSONObject> targets(JSONObject r) throws Exception {
        if (r.optBoolean("all")) return new ArrayList<>(items.values());
        List<JSONObject> out = new ArrayList<>();
        JSONArray ids = r.getJSONArray("ids");
        for (int i = 0; i < ids.length(); i++) if (items.containsKey(ids.getLong(i))) out.add(items.get(ids.getLong(i)));
        return out;
    }

    /** A new item in the download folder under a name no other file or item uses. */
    private static JSONObject newItem(String url, String name, String kind, boolean start) throws Exception {
        String dir = settings.optString("download_dir");
        new File(dir).mkdirs();
        long id = nextId++;
        JSONObject it = new JSONObject().put("id", id).put("url", url).put("dir", dir).put("kind", kind)
            .put("size", JSONObject.NULL).put("downloaded", 0).put("status", start ? "queued" : "paused").put("phase", "")
            .put("speed", 0).put("connections", 0).put("resumable", JSONObject.NULL).put("error", JSONObject.NULL)
            .put("wait_reason", JSONObject.NULL).put("added_at", System.currentTimeMillis()).put("finished_at", JSONObject.NULL)
            .put("checksum", JSONObject.NULL);
        rename(it, name);
        items.put(id, it);
        return it;
    }

    /** Gives the item [name], made unique in its folder ("a (1).zip"), and the matching path and category. */
    static void rename(JSONObject it, String name) throws Exception {
        String safe = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
        if (safe.isEmpty() || safe.equals(".") || safe.equals("..")) safe = "download";
        int dot = safe.lastIndexOf('.');
        String base = dot > 0 ? safe.substring(0, dot) : safe, ext = dot > 0 ? safe.substring(dot) : "";
        File dir = new File(it.getString("dir"));
        String pick = safe;
        for (int n = 1; taken(new File(dir, pick), it); n++) pick = base + " (" + n + ")" + ext;
        it.put("name", pick).put("path", new File(dir, pick).getPath());
        if (!it.has("torrent")) it.put("category", Transfer.category(pick, null));
    }

    private static boolean taken(File f, JSONObject self) throws Exception {
        if (f.exists() || new File(f.getPath() + ".mdm.part").exists()) return true;
        for (JSONObject o : items.values()) if (o != self && f.getPath().equals(o.optString("path"))) return true;
        return false;
    }

    private static long add(JSONObject r) throws Exception {
        String url = r.getString("url").trim();
        String scheme = url.contains(":") ? url.substring(0, url.indexOf(':')).toLowerCase(Locale.ROOT) : "";
        if (scheme.equals("magnet")) return addMagnet(r, url);
        if (!scheme.equals("http") && !scheme.equals("https")) throw new Oops("This engine can download http and https links only");
        String sum = r.optString("checksum", "").trim();
        if (!sum.isEmpty()) Transfer.digestOf(sum);
        String name = r.optString("name", "").trim();
        JSONObject it = newItem(url, name.isEmpty() ? Transfer.nameFromUrl(url) : name, "file", r.optBoolean("start", true));
        it.put("_named", !name.isEmpty()).put("_headers", headers(r));
        if (!sum.isEmpty()) it.put("checksum", sum);
        log(it, "added " + url);
        return it.getLong("id");
    }

    private static long addStream(JSONObject r) throws Exception {
        String format = r.optString("format");
        if (format.equals("dash")) throw new Oops("DASH streams cannot be downloaded by this engine; choose an HLS or direct video");
        if (!format.equals("hls")) throw new Oops("Unknown stream format: " + format);
        String name = r.optString("name", "").trim();
        String media = r.getString("url");
        JSONObject it = newItem(media, name.isEmpty() ? Transfer.nameFromUrl(media).replaceAll("\\.m3u8?$", "") + ".mp4" : name,
            "stream", r.optBoolean("start", true));
        it.put("_named", true).put("_headers", headers(r)).put("_media_url", media).put("stream", new JSONObject().put("format", "hls"))
            .put("category", "video");
        if (r.has("estimated_bytes")) it.put("size", r.getLong("estimated_bytes")).put("_estimated", r.getLong("estimated_bytes"));
        log(it, "added HLS stream " + media + (r.has("media_url") ? " from " + r.getString("media_url") : ""));
        return it.getLong("id");
    }

    private static long addMagnet(JSONObject r, String url) throws Exception {
        JSONObject m = Torrents.magnet(url);
        if (byHash(m.getString("hash")) != null) throw new Oops("This torrent is already in the list");
        JSONObject it = newItem(url, m.getString("name"), "torrent", r.optBoolean("start", true));
        it.put("category", "torrent").put("_files", new JSONArray()).put("_headers", new JSONObject());
        it.put("torrent", Torrents.info(m.getString("hash"), 0, false, m.getInt("trackers")).put("choosing", false));
        if (r.optBoolean("choose_first")) it.put("_choose_first", true);
        holdTorrent(it, "looking for the torrent's metadata: " + NO_PEERS);
        return it.getLong("id");
    }

    private static JSONObject addTorrent(JSONObject r) throws Exception {
        JSONObject t = Torrents.read(new File(r.getString("file")));
        if (byHash(t.getString("hash")) != null) throw new Oops("This torrent is already in the list");
        JSONArray files = t.getJSONArray("files");
        boolean folder = t.getBoolean("folder");
        JSONObject it = newItem("", t.getString("name"), "torrent", r.optBoolean("start", true));
        it.put("url", "magnet:?xt=urn:btih:" + t.getString("hash"));
        it.put("category", folder ? "folder" : Transfer.category(it.getString("name"), null)).put("_files", files);
        JSONArray wanted = r.optJSONArray("files");
        if (wanted == null) {
            wanted = new JSONArray();
            for (int i = 0; i < files.length(); i++) wanted.put(i);
        }
        it.put("_wanted", wanted).put("size", Torrents.wantedSize(it));
        it.put("torrent", Torrents.info(t.getString("hash"), files.length(), folder, t.getInt("trackers")));
        holdTorrent(it, "added torrent " + t.getString("name") + " (" + files.length() + " files); " + NO_PEERS);
        return it;
    }

    private static void holdTorrent(JSONObject it, String why) throws Exception {
        if (it.optString("status").equals("queued")) it.put("status", "waiting").put("wait_reason", NO_PEERS);
        log(it, why);
    }

    /** Back in line after a pause, a failure or a restart. */
    private static void requeue(JSONObject it) throws Exception {
        it.put("error", JSONObject.NULL).put("_retries", 0);
        if (it.has("torrent")) it.put("status", "waiting").put("wait_reason", NO_PEERS);
        else it.put("status", "queued").put("wait_reason", JSONObject.NULL);
    }

    private static void deleteAll(File f) throws Exception {
        File[] in = f.listFiles();
        if (in != null) for (File c : in) deleteAll(c);
        f.delete();
    }

    // ---- running the transfers ----

    /** Starts what may run, holds what the network forbids, keeps at most max_active running. */
    static void schedule() throws Exception {
        if (settings == null) return;
        boolean held = !online || (settings.optBoolean("wifi_only") && metered);
        int max = Math.max(1, settings.optInt("max_active", 3)), running = 0;
        long now = System.currentTimeMillis();
        List<JSONObject> ready = new ArrayList<>();
        for (JSONObject it : items.values()) {
            if (it.has("torrent")) continue;
            String st = it.optString("status"), why = it.optString("wait_reason");
            if (st.equals("running") && !held && running < max) { running++; continue; }
            if (st.equals("running") || st.equals("queued") || (st.equals("waiting") && (!why.equals("retry") || it.optLong("_retry_at") <= now))) {
                if (st.equals("running")) { stop(it); it.put("status", "queued"); }
                if (held) it.put("status", "waiting").put("wait_reason", online ? "wifi" : "offline");
                else ready.add(it);
            }
        }
        for (JSONObject it : ready) {
            if (running++ < max) start(it);
            else it.put("status", "queued").put("wait_reason", JSONObject.NULL);
        }
    }

    private static void start(JSONObject it) throws Exception {
        Transfer.Job prev = jobs.get(it.getLong("id"));
        Transfer.Job j = new Transfer.Job(it, prev == null ? null : prev.thread);
        jobs.put(it.getLong("id"), j);
        it.put("status", "running").put("phase", "connecting").put("wait_reason", JSONObject.NULL).put("error", JSONObject.NULL)
            .put("connections", 1).put("speed", 0);
        j.sampleAt = System.currentTimeMillis();
        j.sampleBytes = it.optLong("downloaded");
        j.thread = daemon(() -> Transfer.run(j), "stand-in download #" + it.getLong("id"));
        j.thread.start();
    }

    private static void stop(JSONObject it) throws Exception {
        Transfer.Job j = jobs.get(it.optLong("id"));
        if (j != null) j.stop();
        it.put("speed", 0).put("connections", 0).put("phase", "");
    }

    /** Whether [j] is still the live job of its item. */
    static boolean current(Transfer.Job j) throws Exception {
        return !j.stopped && jobs.get(j.item.getLong("id")) == j && items.get(j.item.getLong("id")) == j.item;
    }

    static void finished(Transfer.Job j) throws Exception {
        synchronized (LOCK) {
            if (!current(j)) return;
            JSONObject it = j.item;
            it.put("status", "done").put("phase", "").put("speed", 0).put("connections", 0).put("size", it.optLong("downloaded"))
                .put("finished_at", System.currentTimeMillis());
            log(it, "done: " + it.optLong("downloaded") + " bytes in " + it.getString("path"));
            events.add(new JSONObject().put("kind", "done").put("id", it.getLong("id")).put("name", it.getString("name"))
                .put("path", it.getString("path")).put("error", JSONObject.NULL).put("folder", false)
                .put("files", new JSONArray().put(it.getString("path"))));
            schedule();
            persist();
        }
    }

    static void failed(Transfer.Job j, Exception e) throws Exception {
        synchronized (LOCK) {
            if (!current(j)) return;
            JSONObject it = j.item;
            String error = e.getMessage() != null ? e.getMessage() : e.toString();
            it.put("phase", "").put("speed", 0).put("connections", 0).put("error", error);
            int tries = it.optInt("_retries");
            if (!(e instanceof Transfer.Fatal) && settings.optBoolean("auto_retry", true) && tries < 2) {
                it.put("status", "waiting").put("wait_reason", "retry").put("_retries", tries + 1)
                    .put("_retry_at", System.currentTimeMillis() + 3000L * (tries + 1));
                log(it, "failed (" + error + "), trying again soon");
            } else {
                it.put("status", "failed");
                log(it, "failed: " + error);
                events.add(new JSONObject().put("kind", "failed").put("id", it.getLong("id")).put("name", it.getString("name"))
                    .put("path", it.getString("path")).put("error", error).put("folder", false).put("files", new JSONArray()));
            }
            schedule();
            persist();
        }
    }

    private static void tick() throws Exception {
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            for (Transfer.Job j : jobs.values()) {
                if (!current(j) || now - j.sampleAt < 500) continue;
                long got = j.item.optLong("downloaded");
                j.item.put("speed", Math.max(0, (got - j.sampleBytes) * 1000 / (now - j.sampleAt)));
                j.sampleAt = now;
                j.sampleBytes = got;
            }
            schedule();
        }
    }

    // ---- replies ----

    /** The item as the app reads it: its stored fields without the private "_" ones, plus the computed ones. */
    private static JSONObject view(JSONObject it) throws Exception {
        JSONObject v = new JSONObject();
        for (Iterator<String> k = it.keys(); k.hasNext(); ) {
            String key = k.next();
            if (!key.startsWith("_")) v.put(key, it.get(key));
        }
        long speed = it.optLong("speed");
        boolean known = !it.isNull("size") && it.optLong("size") > 0;
        v.put("eta", speed > 0 && known ? Math.max(0, it.optLong("size") - it.optLong("downloaded")) / speed : JSONObject.NULL);
        v.put("retry_in", "retry".equals(it.optString("wait_reason")) && "waiting".equals(it.optString("status"))
            ? Math.max(0, (it.optLong("_retry_at") - System.currentTimeMillis() + 999) / 1000) : JSONObject.NULL);
        return v;
    }

    private static JSONObject detail(JSONObject it) throws Exception {
        JSONObject d = view(it);
        long got = it.optLong("downloaded");
        Long size = it.isNull("size") ? null : it.optLong("size");
        JSONArray segs = new JSONArray();
        if (!it.has("torrent") && (got > 0 || size != null)) segs.put(new JSONArray().put(0).put(got).put(size != null ? Math.max(size, got) : got));
        JSONArray files = new JSONArray();
        if (it.has("torrent")) {
            JSONArray all = it.optJSONArray("_files"), wanted = it.optJSONArray("_wanted");
            boolean folder = it.getJSONObject("torrent").optBoolean("folder");
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject f = all.getJSONObject(i);
                File on = folder ? new File(it.getString("path"), f.getString("name")) : new File(it.getString("path"));
                boolean want = false;
                for (int w = 0; wanted != null && w < wanted.length(); w++) want |= wanted.getInt(w) == f.getInt("index");
                files.put(new JSONObject(f.toString()).put("path", on.getPath()).put("wanted", want)
                    .put("done", on.isFile() ? (Object) Math.min(on.length(), f.getLong("size")) : JSONObject.NULL));
            }
        }
        return d.put("segments", segs).put("span", size != null ? (Object) size : JSONObject.NULL)
            .put("log", new JSONArray(it.optJSONArray("_log") != null ? it.getJSONArray("_log").toString() : "[]"))
            .put("files", files).put("files_total", files.length()).put("peers", new JSONArray());
    }

    private static JSONObject summary() throws Exception {
        int[] n = new int[6];
        List<String> names = List.of("running", "queued", "waiting", "paused", "failed", "done");
        long speed = 0;
        boolean wifi = false;
        for (JSONObject it : items.values()) {
            int i = names.indexOf(it.optString("status"));
            if (i >= 0) n[i]++;
            speed += it.optLong("speed");
            wifi |= "wifi".equals(it.optString("wait_reason")) && "waiting".equals(it.optString("status"));
        }
        JSONObject s = new JSONObject();
        for (int i = 0; i < 6; i++) s.put(names.get(i), n[i]);
        return s.put("active", n[0] + n[1] + n[2]).put("speed", speed).put("blocked", wifi ? "wifi" : JSONObject.NULL);
    }
}
