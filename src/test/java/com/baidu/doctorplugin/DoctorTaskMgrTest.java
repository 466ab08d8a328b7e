/*
 * Drives DoctorTaskMgr directly for tasks 100 and 101. Each run sets the task's cache folder and
 * URL, begins the task, and collects every (text, type, ok) report the listener receives. A task
 * signals its end with ok false, which run() waits for and requires to be the last report. The
 * tests then check how many step texts came back, in what order and with what content.
 */
package com.baidu.doctorplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidu.doctor.Await;
import com.baidu.doctor.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Tasks 100 and 101 of DoctorTaskMgr against the music server stand-in, as DoctorJob runs them. */
@RunWith(RobolectricTestRunner.class)
public class DoctorTaskMgrTest {
    static final String RANKING = "http://music-api.example/v1/restserver/ting?method=billboard.billList&type=1";

    /**
     * The three lists are filled together on each report, so the same index refers to one report.
     * They are copy-on-write because reports can arrive off the test thread while the test reads
     * them.
     */
    private final List<String> texts = new CopyOnWriteArrayList<>();
    private final List<Integer> types = new CopyOnWriteArrayList<>();
    private final List<Boolean> oks = new CopyOnWriteArrayList<>();
    private DoctorTaskMgr mgr;

    @BeforeClass
    public static void startServers() throws Exception {
        StandIns.start();
    }

    @Before
    public void setUp() {
        mgr = new DoctorTaskMgr(RuntimeEnvironment.getApplication());
        mgr.registerTaskDataListener((text, type, ok) -> {
            texts.add(text);
            types.add(type);
            oks.add(ok);
        });
    }

    @After
    public void tearDown() {
        mgr.destroy();
    }

    private void run(int task, String url) throws Exception {
        mgr.setCacheInfo(task, Files.createTempDirectory("cache").toString(), 600);
        mgr.setCurUrl(task, url);
        // beginTask returns true when the task has started.
        assertTrue(mgr.beginTask(task));
        Await.until(() -> oks.contains(false));
        // The first false must also be the last entry, so no report follows the end of a task.
        assertEquals(oks.size() - 1, oks.indexOf(false));
    }

    @Test
    public void musicTaskRunsEveryStepInOrder() throws Exception {
        run(100, RANKING);
        // 12 texts: base info, cache folder, song id, song link, seven downloads each answered
        // with 206, then the p2p peers. No report carries type 0.
        assertEquals(12, texts.size());
        assertTrue(texts.get(0).contains("SDK版本：doctorcore-standin"));
        assertTrue(texts.get(1).contains("文件夹属性：folder, readable, writable"));
        assertTrue(texts.get(2).contains("song id：1001"));
        assertTrue(texts.get(3).contains("选链：http://127.0.0.1:18080/file/dawn.wav"));
        assertTrue(texts.get(3).contains("码率：64"));
        String[] downloads = {"dawn.wav", "dawn.lrc", "2001_huge.png", "2001_big.png", "2001_small.png",
            "2001_premium.png", "2001_radio.png"};
        for (int i = 0; i < downloads.length; i++) {
            String text = texts.get(4 + i);
            assertTrue(text, text.contains("path：/file/" + downloads[i]) && text.contains("HTTP/1.1 206"));
        }
        assertTrue(texts.get(11).contains("获取到的peers：共 "));
        assertTrue(texts.get(11).contains("peer本地端口：18080"));
        assertFalse(types.contains(0));
    }

    @Test
    public void rankingWithoutSongIdEndsTheTask() throws Exception {
        run(100, RANKING + "&offset=3");
        // With offset=3 the song-id step fails, and the task ends after its third text.
        assertEquals(3, texts.size());
        assertTrue(texts.get(2).contains("Error：获取song id失败"));
    }

    @Test
    public void songLinkWithoutFileLinkEndsTheTask() throws Exception {
        run(100, RANKING + "&offset=2");
        // With offset=2 the song id (1003) is found, but the link step fails, ending the task at
        // its fourth text.
        assertEquals(4, texts.size());
        assertTrue(texts.get(2).contains("song id：1003"));
        assertTrue(texts.get(3).contains("获取选链失败"));
    }

    @Test
    public void leboTaskRunsItsStepsWithItsOwnType() throws Exception {
        run(101, "http://leboapi.qianqian.com/leboapi/album?type=getAlbumList");
        // Task 101 gives 6 texts (base, cache, album id, song id, link, one 206 download), each
        // tagged with type 101.
        assertEquals(texts + " " + types, 6, texts.size());
        assertTrue(texts.get(2).contains("album id：2001"));
        assertTrue(texts.get(3).contains("song id：1001"));
        assertTrue(texts.get(4).contains("选链：http://127.0.0.1:18080/file/dawn.wav"));
        assertTrue(texts.get(5).contains("HTTP/1.1 206"));
        for (int type : types) {
            assertEquals(101, type);
        }
    }
}
