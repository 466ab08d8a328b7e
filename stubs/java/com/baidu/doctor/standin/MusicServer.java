/*
 * Stand-in for the music app's servers that tasks 100 and 101 call (music API, lebo API and the
 * downloads): none can be had here. Own code on the JDK's HTTP server. It answers by path and
 * query for any host name, so it also serves as the HTTP proxy that libcurl's http_proxy names.
 * All it says is computed from the songs in stubs/music: songs.tsv and the files it names.
 */
package com.baidu.doctor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MusicServer implements HttpHandler {
    private static final String[] PICTURES = {"big", "small", "premium", "huge", "radio"};
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private final File dir;
    /** song_id, title, artist, album_id, album, audio file ("-" when not on sale), lyrics file */
    private final List<String[]> songs = new ArrayList<>();
    private final String base;

    /** Serves on 127.0.0.1:port and registers itself at the P2P server for each song it has. */
    public MusicServer(File dir, int port, InetSocketAddress p2p) throws Exception {
        this.dir = dir;
        for (String line : Files.readAllLines(new File(dir, "songs.tsv").toPath())) {
            if (!line.startsWith("#")) {
                songs.add(line.split("\t"));
            }
        }
        base = "http://127.0.0.1:" + port + "/file/";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 32);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        for (String[] song : songs) {
            if (!song[5].equals("-")) {
                P2PServer.register(p2p, md5(new File(dir, song[5])), "127.0.0.1", port);
            }
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/file/")) {
                download(exchange, new File(dir, path.substring(6)));
                return;
            }
            String api = path + "?" + (q.containsKey("method") ? q.get("method") : q.get("type"));
            JSONObject body;
            switch (api) {
                case "/v1/restserver/ting?billboard.billList": body = billboard(q); break;
                case "/v1/restserver/ting?baidu.ting.song.getSongLink": body = songLink(q.get("songid")); break;
                case "/leboapi/album?getAlbumList": body = albums(); break;
                case "/leboapi/album?getAlbumDetail": body = album(q.get("album_id")); break;
                case "/leboapi/song?getSongFileLink": body = songFile(q.get("song_id")); break;
                default:
                    send(exchange, 404, ("no such API: " + api).getBytes(StandardCharsets.UTF_8));
                    return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            send(exchange, 200, body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The ranking: the songs from offset on, size of them at most. */
    private JSONObject billboard(Map<String, String> q) throws JSONException {
        int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
        int size = Integer.parseInt(q.getOrDefault("size", String.valueOf(songs.size())));
        JSONArray list = new JSONArray();
        for (int i = offset; i < Math.min(songs.size(), offset + size); i++) {
            String[] s = songs.get(i);
            list.put(new JSONObject().put("song_id", s[0]).put("title", s[1]).put("artist_name", s[2])
                    .put("author", s[2]).put("album_id", s[3]).put("album_title", s[4]));
        }
        return new JSONObject().put("song_list", list);
    }

    private JSONObject songLink(String id) throws Exception {
        JSONObject info = new JSONObject();
        JSONArray bitrate = new JSONArray();
        String[] s = song(id);
        if (s != null) {
            info.put("lrclink", base + s[6]);
            for (String size : PICTURES) {
                info.put("pic_" + size, base + s[3] + "_" + size + ".png");
            }
            if (!s[5].equals("-")) {
                File audio = new File(dir, s[5]);
                bitrate.put(new JSONObject().put("hash", md5(audio)).put("file_bitrate", kbps(audio))
                        .put("file_size", audio.length()).put("file_link", base + s[5]));
            }
        }
        return new JSONObject().put("result", new JSONObject().put("songinfo", info).put("bitrate", bitrate));
    }

    private JSONObject albums() throws JSONException {
        Map<String, Integer> counts = new HashMap<>();
        for (String[] s : songs) {
            counts.merge(s[3], 1, Integer::sum);
        }
        Map<String, JSONObject> albums = new LinkedHashMap<>();
        for (String[] s : songs) {
            if (!albums.containsKey(s[3])) {
                albums.put(s[3], new JSONObject().put("album_id", s[3]).put("album_title", s[4])
                        .put("album_info", s[2] + "，" + counts.get(s[3]) + "首").put("artist_name", s[2]));
            }
        }
        return new JSONObject().put("data", new JSONArray(albums.values()));
    }

    private JSONObject album(String id) throws JSONException {
        JSONArray list = new JSONArray();
        for (String[] s : songs) {
            if (s[3].equals(id)) {
                list.put(new JSONObject().put("song_id", s[0]).put("song_title", s[1]).put("artist_name", s[2])
                        .put("album_id", s[3]).put("album_name", s[4]));
            }
        }
        return new JSONObject().put("data", new JSONObject().put("song_list", list));
    }

    private JSONObject songFile(String id) throws Exception {
        JSONArray files = new JSONArray();
        String[] s = song(id);
        if (s != null && !s[5].equals("-")) {
            File audio = new File(dir, s[5]);
            files.put(new JSONObject().put("songfile_link", base + s[5]).put("songfile_bitrate", kbps(audio))
                    .put("songfile_size", audio.length()));
        }
        return new JSONObject().put("data", new JSONObject().put("songfile", files));
    }

    /** The whole file, or the part that a Range header asks for. */
    private void download(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, ("no file " + file.getName()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] all = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m == null || !m.matches()) {
            send(exchange, 200, all);
            return;
        }
        int first = Integer.parseInt(m.group(1));
        int last = m.group(2).isEmpty() ? all.length - 1 : Math.min(Integer.parseInt(m.group(2)), all.length - 1);
        if (first > last) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
            send(exchange, 416, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + all.length);
        send(exchange, 206, Arrays.copyOfRange(all, first, last + 1));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String[] song(String id) {
        for (String[] s : songs) {
            if (s[0].equals(id)) {
                return s;
            }
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    public static String md5(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** The bit rate in kbit/s, from the byte rate in the WAV header. */
    private static int kbps(File wav) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(wav, "r")) {
            f.seek(28);
            return Integer.reverseBytes(f.readInt()) * 8 / 1000;
        }
    }
}
