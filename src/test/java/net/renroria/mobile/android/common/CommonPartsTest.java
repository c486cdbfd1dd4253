/*
 * Robolectric tests of shared utilities: file storage through Gdx.files, AndroidLogger level
 * filtering read back from ShadowLog, the Utils helpers, PauseableThread pause, resume and stop,
 * the browser intent of AndroidUtilsImpl, and NetworkStub state changes. Each test builds its own
 * objects. The thread test runs a real thread and polls a shared counter with time limits.
 */
package net.renroria.mobile.android.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.DefaultAndroidFiles;
import com.lorlanor.badlogic.gdx.utils.PauseableThread;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.renroria.mobile.android.common.util.AndroidUtilsImpl;
import net.renroria.mobile.android.common.util.LocalTextFileManager;
import net.renroria.mobile.android.common.util.Utils;
import net.renroria.mobile.android.log.AndroidLogger;
import net.renroria.mobile.android.log.Logger;
import net.renroria.mobile.android.net.NetworkInterface;
import net.renroria.mobile.android.net.NetworkInterfaceListener;
import net.renroria.mobile.android.net.NetworkStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CommonPartsTest {

    @Test
    public void localTextFilesAreWrittenListedReadAndDeleted() {
        Application app = RuntimeEnvironment.getApplication();
        // LocalTextFileManager works through Gdx.files, which must be set before the first write.
        Gdx.files = new DefaultAndroidFiles(app.getAssets(), app, false);

        LocalTextFileManager.writeTextFile("dir", "a.txt", "one", false);
        // The true flag appends, so a.txt ends up as one+two.
        LocalTextFileManager.writeTextFile("dir", "a.txt", "+two", true);
        LocalTextFileManager.writeTextFile("dir", "b.dat", "b", false);
        LocalTextFileManager.writeTextFile("dir/sub", "c.txt", "c", false);

        assertEquals("one+two", LocalTextFileManager.readTextFile("dir", "a.txt"));
        // A file that does not exist reads as null rather than throwing.
        assertNull(LocalTextFileManager.readTextFile("dir", "missing.txt"));
        // Listing returns only direct files, not the sub directory or its c.txt; the suffix
        // overload keeps only names ending in .txt.
        assertEquals(new HashSet<String>(Arrays.asList("a.txt", "b.dat")),
                new HashSet<String>(LocalTextFileManager.getFilesUnder("dir")));
        assertEquals(Collections.singletonList("a.txt"), LocalTextFileManager.getFilesUnder("dir", ".txt"));

        assertTrue(LocalTextFileManager.deleteFile("dir", "a.txt"));
        // Deleting a file that is already gone returns false.
        assertFalse(LocalTextFileManager.deleteFile("dir", "a.txt"));
        // deleteDirectory removes the whole tree, after which listing gives an empty list.
        assertTrue(LocalTextFileManager.deleteDirectory("dir"));
        assertTrue(LocalTextFileManager.getFilesUnder("dir").isEmpty());
    }

    @Test
    public void loggerWritesOnlyAtOrAboveItsLevel() {
        Logger logger = new AndroidLogger();
        logger.setTag("LoggerTest");
        // At WARN the d and i calls are dropped; the three entries are setLogLevel's own notice,
        // the warning and the error with its throwable.
        logger.setLogLevel(Logger.LogLevel.WARN);
        logger.d("debug");
        logger.i("info");
        logger.w("warn");
        logger.e("error", new Exception("cause"));

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("LoggerTest");
        assertEquals(3, logs.size());
        assertTrue(logs.get(0).msg.startsWith("Log level is set to WARN"));
        assertTrue(logs.get(1).msg.endsWith("- warn"));
        // Each message carries a LEVEL-tag- part and ends in "- message".
        assertTrue(logs.get(1).msg.contains("WARN-LoggerTest-"));
        assertTrue(logs.get(2).msg.endsWith("- error"));
        assertEquals("cause", logs.get(2).throwable.getMessage());
    }

    @Test
    public void utilsRules() {
        // The result is 20 for 80 of 100, and a zero base gives 0 instead of failing.
        assertEquals(20, Utils.getPercentageValue(80, 100));
        assertEquals(0, Utils.getPercentageValue(80, 0));
        // 250 for 2.0 is 125 per unit against 100 per unit, and the result of 20 matches
        // getPercentageValue(100, 125) by the rule above; a zero amount gives 0.
        assertEquals(20, Utils.getSavePercentageValue(100, 1.0, 250, 2.0));
        assertEquals(0, Utils.getSavePercentageValue(100, 1.0, 0, 2.0));

        Map<String, String> map = new LinkedHashMap<String, String>();
        assertEquals("{}", Utils.stringMapToString(map));
        map.put("a", "1");
        map.put("b", "2");
        // Entries are written as [key:value] in map iteration order, which LinkedHashMap fixes; a
        // null map gives a message, not an exception.
        assertEquals("{[a:1],[b:2]}", Utils.stringMapToString(map));
        assertEquals("map was null", Utils.stringMapToString(null));

        // Matches do not overlap, so aaaa holds aa twice; the text is treated as a regular
        // expression, so "." matches all four characters of "a.b." and "(", which is not a valid
        // pattern, gives -1.
        assertEquals(2, Utils.substringCountInString("aaaa", "aa"));
        assertEquals(4, Utils.substringCountInString("a.b.", "."));
        assertEquals(-1, Utils.substringCountInString("a", "("));

        // isEmpty counts blank text as empty; stringIsNullOrEmpty does not.
        assertTrue(Utils.isEmpty("  "));
        assertFalse(Utils.stringIsNullOrEmpty("  "));
        assertTrue(Utils.collectionIsNullOrEmpty(null));
        assertTrue(Utils.mapIsNullOrEmpty(null));

        // Asking for more numbers (5) than the range holds (3) returns the whole range in order,
        // and a negative count gives an empty array.
        assertArrayEquals(new int[]{0, 1, 2}, Utils.generateDistinctRandomNumbers(5, 3));
        int[] drawn = Utils.generateDistinctRandomNumbers(4, 100);
        assertEquals(4, new HashSet<Integer>(Arrays.asList(drawn[0], drawn[1], drawn[2], drawn[3])).size());
        assertEquals(0, Utils.generateDistinctRandomNumbers(-1, 3).length);

        assertEquals("abc", Utils.concatenateStrings("a", "b", "c"));
        // A null throwable becomes "N/A".
        assertEquals("N/A", Utils.getStackTrace(null));
        assertTrue(Utils.getStackTrace(new Exception("boom")).contains("boom"));
    }

    @Test
    public void pauseableThreadPausesResumesAndStopsWhilePaused() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        // The thread runs this task repeatedly, and each run bumps the counter; the 1 ms sleep
        // stops it from spinning and restores the interrupt flag if it is interrupted.
        PauseableThread thread = new PauseableThread(new Runnable() {
            @Override
            public void run() {
                runs.incrementAndGet();
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        thread.start();
        waitFor(runs, 1);

        thread.onPause();
        // The first sleep lets any run that was already under way finish before the count is
        // taken; after that the count must not move.
        Thread.sleep(50);
        int paused = runs.get();
        Thread.sleep(50);
        assertEquals(paused, runs.get());
        assertTrue(thread.isPaused());

        thread.onResume();
        waitFor(runs, paused + 1);

        // Stopping is tested while the thread is paused, so stopThread has to wake a paused thread
        // for it to end within two seconds.
        thread.onPause();
        Thread.sleep(50);
        thread.stopThread();
        thread.join(2000);
        assertFalse(thread.isAlive());
    }

    /**
     * Polls up to 200 times at 10 ms, about two seconds, then asserts, so a slow thread fails the
     * test instead of hanging it.
     */
    private static void waitFor(AtomicInteger runs, int count) throws InterruptedException {
        for (int i = 0; i < 200 && runs.get() < count; i++) {
            Thread.sleep(10);
        }
        assertTrue(runs.get() >= count);
    }

    @Test
    public void androidUtilsOpensAViewIntentOnlyWithAContext() {
        Application app = RuntimeEnvironment.getApplication();
        AndroidUtilsImpl utils = new AndroidUtilsImpl(new AndroidLogger());

        // With no context, nothing is started and an error is logged under the PeakMobile tag.
        utils.openBrowserWithUrl("http://example.invalid/");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("PeakMobile").get(0).msg.endsWith("AndroidUtilsImpl : Context is NULL!"));

        utils.setContext(app);
        utils.openBrowserWithUrl("http://example.invalid/page");
        Intent started = shadowOf(app).getNextStartedActivity();
        // With a context, it starts an ACTION_VIEW intent for the given URL.
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://example.invalid/page", started.getDataString());
    }

    @Test
    public void networkStubConnectsAndDisconnects() {
        final StringBuilder calls = new StringBuilder();
        // connect moves the state from INITIAL to CONNECTED and calls connected before it returns;
        // disconnect calls disconnected with false.
        NetworkStub stub = new NetworkStub(new AndroidLogger());
        assertEquals(NetworkInterface.State.INITIAL, stub.getState());

        stub.connect(new NetworkInterfaceListener() {
            @Override
            public void connected() {
                calls.append("connected;");
            }

            @Override
            public void disconnected(boolean unexpected) {
                calls.append("disconnected:").append(unexpected).append(";");
            }

            @Override
            public void messageReceived(String message) {
                calls.append(message);
            }
        }, "localhost", 1);
        assertEquals(NetworkInterface.State.CONNECTED, stub.getState());
        stub.disconnect();

        assertEquals(NetworkInterface.State.DISCONNECTED, stub.getState());
        assertEquals("connected;disconnected:false;", calls.toString());
    }
}
