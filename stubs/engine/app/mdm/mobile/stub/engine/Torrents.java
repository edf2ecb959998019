// Stand-in for the torrent side of the native download engine libmdm_android, which is not part of this source:
// reads .torrent files (bencode) and magnet links for their name, info hash, files and trackers. There is no
// BitTorrent network here, so nothing is ever fetched from peers. Used by StandInEngine.
package app.mdm.mobile.stub.engine;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import org.json.JSONArray;
import org.json.JSONObject;

final class Torrents {
    private final byte[] b;
    private int p, depth, infoStart = -1, infoEnd = -1;

    private Torrents(byte[] b) { this.b = b; }

    /** One bencoded value: Long, byte[], List or Map (keys as text). */
    private Object value() {
        char c = (char) b[p];
        if (c == 'i') {
            int e = p;
            while (b[e] != 'e') e++;
            long v = Long.parseLong(new String(b, p + 1, e - p - 1, StandardCharsets.US_ASCII));
            p = e + 1;
            return v;
        }
        if (c == 'l') {
            p++;
            List<Object> l = new ArrayList<>();
            while (b[p] != 'e') l.add(value());
            p++;
            return l;
        }
        if (c == 'd') {
            p++;
            depth++;
            Map<String, Object> m = new LinkedHashMap<>();
            while (b[p] != 'e') {
                String k = text(value());
                int s = p;
                m.put(k, value());
                if (depth == 1 && k.equals("info")) { infoStart = s; infoEnd = p; }
            }
            depth--;
            p++;
            return m;
        }
        int colon = p;
        while (b[colon] != ':') colon++;
        int n = Integer.parseInt(new String(b, p, colon - p, StandardCharsets.US_ASCII));
        p = colon + 1 + n;
        return Arrays.copyOfRange(b, colon + 1, p);
    }

    private static String text(Object o) { return new String((byte[]) o, StandardCharsets.UTF_8); }

    /** {name, hash, total, folder, trackers, files: [{index, name, size}]} of a .torrent file. */
    @SuppressWarnings("unchecked")
    static JSONObject read(File file) throws Exception {
        try {
            Torrents t = new Torrents(Files.readAllBytes(file.toPath()));
            Map<String, Object> top = (Map<String, Object>) t.value();
            Map<String, Object> info = (Map<String, Object>) top.get("info");
            String name = text(info.containsKey("name.utf-8") ? info.get("name.utf-8") : info.get("name"));
            JSONArray files = new JSONArray();
            long total = 0;
            List<Object> list = (List<Object>) info.get("files");
            if (list == null) {
                total = (Long) info.get("length");
                files.put(new JSONObject().put("index", 0).put("name", name).put("size", total));
            } else for (Object o : list) {
                Map<String, Object> f = (Map<String, Object>) o;
                StringBuilder path = new StringBuilder();
                for (Object part : (List<Object>) (f.containsKey("path.utf-8") ? f.get("path.utf-8") : f.get("path"))) {
                    path.append(path.length() > 0 ? "/" : "").append(text(part));
                }
                long size = (Long) f.get("length");
                total += size;
                files.put(new JSONObject().put("index", files.length()).put("name", path.toString()).put("size", size));
            }
            int trackers = top.containsKey("announce") ? 1 : 0;
            if (top.get("announce-list") instanceof List) {
                trackers = 0;
                for (Object tier : (List<Object>) top.get("announce-list")) trackers += ((List<Object>) tier).size();
            }
            byte[] sha = MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(t.b, t.infoStart, t.infoEnd));
            return new JSONObject().put("name", name).put("hash", hex(sha)).put("total", total).put("folder", list != null)
                .put("trackers", trackers).put("files", files);
        } catch (java.io.IOException e) {
            throw new StandInEngine.Oops("The torrent file could not be read: " + e.getMessage());
        } catch (Exception e) {
            throw new StandInEngine.Oops("This is not a valid torrent file");
        }
    }

    private static String hex(byte[] d) {
        StringBuilder s = new StringBuilder();
        for (byte x : d) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** {hash, name, trackers, size?} of a magnet link. */
    static JSONObject magnet(String url) throws Exception {
        JSONObject m = new JSONObject().put("trackers", 0);
        String query = url.indexOf('?') < 0 ? "" : url.substring(url.indexOf('?') + 1);
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String key = pair.substring(0, eq), value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (key.equals("xt") && value.toLowerCase(Locale.ROOT).startsWith("urn:btih:")) m.put("hash", value.substring(9).toLowerCase(Locale.ROOT));
            else if (key.equals("dn")) m.put("name", value);
            else if (key.equals("tr")) m.put("trackers", m.getInt("trackers") + 1);
            else if (key.equals("xl") && value.matches("\\d+")) m.put("size", Long.parseLong(value));
        }
        if (!m.has("hash")) throw new StandInEngine.Oops("This magnet link has no BitTorrent info hash (xt=urn:btih:...)");
        if (!m.has("name")) m.put("name", m.getString("hash"));
        return m;
    }

    /** The TorrentInfo object of an item. */
    static JSONObject info(String hash, int files, boolean folder, int trackers) throws Exception {
        return new JSONObject().put("hash", hash).put("files", files).put("folder", folder).put("peers", 0).put("peers_seen", 0)
            .put("up_speed", 0).put("uploaded", 0).put("checked", JSONObject.NULL).put("choosing", false).put("order", "rarest")
            .put("asked_again", 0).put("lookup", new JSONObject().put("trackers", trackers).put("dht", false).put("dht_nodes", 0)
                .put("peers", 0).put("connected", 0));
    }

    static long wantedSize(JSONObject it) throws Exception {
        JSONArray files = it.getJSONArray("_files"), wanted = it.getJSONArray("_wanted");
        long size = 0;
        for (int i = 0; i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            for (int w = 0; w < wanted.length(); w++) if (wanted.getInt(w) == f.getInt("index")) size += f.getLong("size");
        }
        return size;
    }
}
