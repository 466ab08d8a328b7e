/*
 * Drives DoctorManager's asynchronous requests and checks the JSON each one delivers. Before the
 * class, StandIns.start() and a small loopback HttpServer are brought up once and shared by every
 * test. Each test gets a fresh DoctorManager with a Results listener registered and frees it
 * afterwards. Every request method returns an integer id; the core later answers through one of
 * seven listener callbacks, which store kind, JSON text and status under that id. result() waits
 * for that id while turning the main looper, then checks the kind and parses the JSON.
 */
package com.baidu.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.baidu.doctor.standin.MusicServer;
import com.baidu.doctor.standin.StandIns;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Each request of the native core, through DoctorManager with a DataReceivedListener. */
@RunWith(RobolectricTestRunner.class)
public class DoctorManagerTest {
    /**
     * The redirect target and the file, range and proxy tests use MUSIC as their base, and
     * startServers binds its own server to port LOCAL.
     */
    private static final String MUSIC = "http://127.0.0.1:18080";
    private static final int LOCAL = 18081;

    /** Every result, by request id: its kind, its JSON and its status. */
    static class Results implements DataReceivedListener {
        /**
         * Callbacks may write from threads other than the test thread while result() polls with
         * containsKey, hence the concurrent map; a second result under the same id would replace
         * the first.
         */
        final Map<Integer, String[]> got = new ConcurrentHashMap<>();

        /**
         * Only the first len bytes of buf are decoded as UTF-8, so any bytes past len are ignored.
         * The status is kept as a string so all three values fit one String[], and status() parses
         * it back.
         */
        private void put(String kind, byte[] buf, int len, int id, int status) {
            got.put(id, new String[] {kind, new String(buf, 0, len, StandardCharsets.UTF_8), String.valueOf(status)});
        }

        /**
         * Each callback only tags its result with a kind, which lets result() fail when an answer
         * arrives through the wrong callback.
         */
        public void on_get_base_info_response_callback(byte[] b, int l, int id, int s) { put("base", b, l, id, s); }
        public void on_get_cache_info_response_callback(byte[] b, int l, int id, int s) { put("cache", b, l, id, s); }
        public void on_get_nslookup_response_callback(byte[] b, int l, int id, int s) { put("nslookup", b, l, id, s); }
        public void on_send_http_request_response_callback(byte[] b, int l, int id, int s) { put("send", b, l, id, s); }
        public void on_http_get_check_response_callback(byte[] b, int l, int id, int s) { put("get", b, l, id, s); }
        public void on_http_range_check_response_callback(byte[] b, int l, int id, int s) { put("range", b, l, id, s); }
        public void on_get_p2p_lookup_response_callback(byte[] b, int l, int id, int s) { put("p2p", b, l, id, s); }
    }

    private DoctorManager doctor;
    private Results results;

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.start();
        // Bound to loopback with a backlog of 8; the server is never stopped, so it serves every
        // test in the class.
        HttpServer local = HttpServer.create(new InetSocketAddress("127.0.0.1", LOCAL), 8);
        local.createContext("/", exchange -> {
            // A request for /moved gets a 302 to dawn.lrc under MUSIC with no body (length -1),
            // which gives getCheckFollowsRedirectsAndKeepsTheBody exactly one redirect hop.
            if (exchange.getRequestURI().getPath().equals("/moved")) {
                exchange.getResponseHeaders().set("Location", MUSIC + "/file/dawn.lrc");
                exchange.sendResponseHeaders(302, -1);
            } else {
                // A request for /slow waits 500 ms before answering, so
                // freedCoreDropsResultsStillRunning can free the core mid-request. Every other
                // path answers 200 with the request method as the body, such as the 3 bytes of
                // "GET", which sendHttpRequestGetsOrPosts compares.
                sleepMs(exchange.getRequestURI().getPath().equals("/slow") ? 500 : 0);
                byte[] method = exchange.getRequestMethod().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, method.length);
                exchange.getResponseBody().write(method);
            }
            // Closing here ends the exchange on both branches.
            exchange.close();
        });
        local.start();
    }

    @Before
    public void setUp() {
        doctor = new DoctorManager(RuntimeEnvironment.getApplication());
        results = new Results();
        doctor.registerRecvDataListener(results);
    }

    @After
    public void tearDown() {
        doctor.free();
    }

    private static void sleepMs(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fails at once on a non-positive id instead of waiting for it. Otherwise it blocks, up to
     * Await's limit, until a result with that id is stored, checks that it came through the
     * expected callback, and parses its JSON.
     */
    private JSONObject result(int id, String kind) throws Exception {
        assertTrue(id > 0);
        Await.until(() -> results.got.containsKey(id));
        assertEquals(kind, results.got.get(id)[0]);
        return new JSONObject(results.got.get(id)[1]);
    }

    /**
     * Reads without waiting, so call it only after result() has returned for the same id.
     */
    private int status(int id) {
        return Integer.parseInt(results.got.get(id)[2]);
    }

    @Test
    public void baseInfoReportsTheDeviceAppAndSystem() throws Exception {
        // newTaskId must begin with the number it is given and differ between two calls with the
        // same number.
        String task = doctor.newTaskId(100);
        assertTrue(task.startsWith("100"));
        assertNotEquals(task, doctor.newTaskId(100));
        JSONObject info = result(doctor.getBaseInfo(task), "base");
        assertTrue(info.getString("OS").startsWith(System.getProperty("os.name")));
        assertEquals(Build.MODEL, info.getJSONObject("terminal").getString("model"));
        assertEquals("Android", info.getJSONObject("terminal").getString("sys_name"));
        // The device id is expected to be exactly 32 characters long.
        assertEquals(32, info.getJSONObject("terminal").getString("device_id").length());
        assertEquals("com.baidu.doctorplugin", info.getJSONObject("app").getString("app_name"));
        assertFalse(info.getString("sdk_version").isEmpty());
    }

    @Test
    public void cacheInfoMeasuresTheFolderOrSaysItIsMissing() throws Exception {
        File dir = Files.createTempDirectory("cache").toFile();
        new File(dir, "sub").mkdir();
        Files.write(new File(dir, "a").toPath(), new byte[1000]);
        Files.write(new File(dir, "sub/b").toPath(), new byte[500]);
        // used_size counts files in subfolders too, 1000 + 500 = 1500 bytes, and 600 comes back
        // unchanged as allow_cache_size.
        int id = doctor.getCacheInfo("t", dir.getPath(), 600);
        JSONObject cache = result(id, "cache");
        assertEquals(1500, cache.getLong("used_size"));
        assertEquals(600, cache.getInt("allow_cache_size"));
        assertEquals(0, cache.getInt("err_no"));
        assertTrue(cache.getString("attribute").contains("writable"));
        assertTrue(cache.getLong("disk_free_size") > 0);
        assertEquals(0, status(id));

        // A folder that does not exist still produces a result: err_no and the callback status are
        // both 2, attribute says missing, and free disk space is still reported.
        id = doctor.getCacheInfo("t", dir.getPath() + "/missing", 600);
        cache = result(id, "cache");
        assertEquals(2, cache.getInt("err_no"));
        assertEquals("missing", cache.getString("attribute"));
        assertTrue(cache.getLong("disk_free_size") > 0);
        assertEquals(2, status(id));
    }

    @Test
    public void nslookupAsksTheSetDnsServerAndReportsAliases() throws Exception {
        // The third argument names the DNS server to query. The answer lists the canonical name,
        // the queried name as its alias, and two addresses.
        JSONObject dns = result(doctor.getNSLookup("t", "music-listen.example", "114.114.114.114"), "nslookup");
        assertEquals("listen-cdn.example", dns.getJSONArray("names").getJSONObject(0).getString("name"));
        assertEquals("music-listen.example", dns.getJSONArray("aliases").getJSONObject(0).getString("alias"));
        JSONArray addresses = dns.getJSONArray("addresses");
        assertEquals(2, addresses.length());
        assertTrue(addresses.toString().contains("127.0.0.2"));
        assertTrue(dns.has("verify_names") && dns.has("verify_spent_time"));

        // An unknown name yields an empty address list and status 3.
        int id = doctor.getNSLookup("t", "nosuch.example", "");
        assertEquals(0, result(id, "nslookup").getJSONArray("addresses").length());
        assertEquals(3, status(id)); // NXDOMAIN
    }

    @Test
    public void getCheckFollowsRedirectsAndKeepsTheBody() throws Exception {
        // After one 302 hop, dns_parse_infos holds one entry per hop, with the second entry
        // carrying the redirect target's path. Header and content come from the final 200 reply,
        // and no proxy key appears while no proxy is set.
        JSONObject get = result(doctor.httpGetCheck("t", "http://127.0.0.1:" + LOCAL + "/moved"), "get");
        JSONArray locations = get.getJSONArray("locations");
        assertEquals(1, locations.length());
        assertEquals(302, locations.getJSONObject(0).getInt("response_code"));
        JSONArray dns = get.getJSONArray("dns_parse_infos");
        assertEquals(2, dns.length());
        assertEquals("/file/dawn.lrc", dns.getJSONObject(1).getString("path"));
        assertTrue(get.getString("http_header").startsWith("HTTP/1.1 200"));
        assertTrue(get.getString("http_content").startsWith("[ti:晨光]"));
        assertTrue(get.getJSONObject("connect").getBoolean("is_ok"));
        assertFalse(get.has("proxy"));
    }

    @Test
    public void sendHttpRequestGetsOrPosts() throws Exception {
        String url = "http://127.0.0.1:" + LOCAL + "/echo";
        // true sends a GET and false a POST, which the echoed method in the body proves.
        assertEquals("GET", result(doctor.sendHttpRequest("t", url, true), "send").getString("http_content"));
        assertEquals("POST", result(doctor.sendHttpRequest("t", url, false), "send").getString("http_content"));
    }

    @Test
    public void rangeCheckReportsTheReceivedAndWholeSize() throws Exception {
        // A range check expects a 206 whose received body size equals the whole file size, both
        // 8044 here, and its result carries no http_content.
        JSONObject range = result(doctor.httpRangeCheck("t", MUSIC + "/file/night.wav"), "range");
        assertTrue(range.getString("http_header").startsWith("HTTP/1.1 206"));
        assertEquals(8044, range.getJSONObject("size").getLong("file_size"));
        assertEquals(8044, range.getJSONObject("size").getLong("body_size"));
        assertFalse(range.has("http_content"));

        // A missing file still produces a range result, with a 404 header.
        range = result(doctor.httpRangeCheck("t", MUSIC + "/file/none.wav"), "range");
        assertTrue(range.getString("http_header").startsWith("HTTP/1.1 404"));
    }

    @Test
    public void setProxySendsRequestsThroughIt() throws Exception {
        // Routes requests through a proxy at the MUSIC port with the given credentials. The first
        // dns_parse_infos entry is then the target's host name, and the content comes from the
        // song-link reply. The setting lives on this manager only, and the next test builds a new
        // one.
        doctor.setProxy(0, "127.0.0.1", 18080, "user", "secret");
        String url = "http://tingapiting.qianqian.com/v1/restserver/ting?method=baidu.ting.song.getSongLink&songid=1001";
        JSONObject get = result(doctor.httpGetCheck("t", url), "get");
        assertEquals("127.0.0.1", get.getJSONObject("proxy").getString("proxy_address"));
        assertEquals(18080, get.getJSONObject("proxy").getInt("proxy_port"));
        assertEquals("tingapiting.qianqian.com", get.getJSONArray("dns_parse_infos").getJSONObject(0).getString("address"));
        assertTrue(get.getString("http_content").contains("file_link"));
    }

    @Test
    public void unreachableHostIsReportedAsFailed() throws Exception {
        // Nothing listens on loopback port 1, so connect.is_ok is false, the header is empty and
        // the status is non-zero.
        int id = doctor.httpGetCheck("t", "http://127.0.0.1:1/");
        JSONObject get = result(id, "get");
        assertFalse(get.getJSONObject("connect").getBoolean("is_ok"));
        assertEquals("", get.getString("http_header"));
        assertNotEquals(0, status(id));
    }

    @Test
    public void p2pLookupRegistersAndListsThePeersOfTheHash() throws Exception {
        String hash = MusicServer.md5(new File("stubs/music/dawn.wav"));
        JSONObject p2p = result(doctor.getP2PLookup("t", hash), "p2p");
        assertEquals(0, p2p.getJSONObject("dnsparse").getInt("status"));
        assertEquals(17070, p2p.getJSONObject("dnsparse").getInt("port"));
        assertEquals(0, p2p.getJSONObject("register").getInt("status"));
        assertEquals("127.0.0.1", p2p.getJSONObject("register").getString("nat_ip"));
        assertTrue(p2p.getJSONObject("getpeerlist").getJSONArray("peers").toString().contains("\"peerport\":18080"));

        // A hash with no registered peers returns an empty peer list rather than an error.
        p2p = result(doctor.getP2PLookup("t", "0123"), "p2p");
        assertEquals(0, p2p.getJSONObject("getpeerlist").getJSONArray("peers").length());
    }

    @Test
    public void localLogKeepsResultsOnlyWhileAskedTo() throws Exception {
        File dir = Files.createTempDirectory("log").toFile();
        File log = new File(dir, "doctorcore.log");
        // While local logging is on, each request adds a line of the form "task=<task>
        // request=<id> get_base_info" to doctorcore.log inside the given folder.
        doctor.setSaveLocalLog(dir.getPath(), true);
        int id = doctor.getBaseInfo("task-1");
        result(id, "base");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("task=task-1 request=" + id + " get_base_info"));
        // After logging is turned off, another request must leave the file byte-for-byte as
        // before.
        doctor.setSaveLocalLog(dir.getPath(), false);
        result(doctor.getBaseInfo("task-2"), "base");
        assertEquals(text, new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void freedCoreDropsResultsStillRunning() throws Exception {
        // Frees the core while the 500 ms /slow request is still running. Even after 1000 ms no
        // result arrives for that id, yet a new manager sharing the same listener still gets its
        // answers.
        int id = doctor.httpGetCheck("t", "http://127.0.0.1:" + LOCAL + "/slow");
        doctor.free();
        sleepMs(1000);
        assertNull(results.got.get(id));
        DoctorManager next = new DoctorManager(RuntimeEnvironment.getApplication());
        next.registerRecvDataListener(results);
        result(next.getBaseInfo("t"), "base");
        next.free();
    }
}
