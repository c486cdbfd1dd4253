/*
 * Tests the DbOpenHelper singleton on the Robolectric application: the task queue (create, page,
 * record send errors, remove, trim), key/value properties with typed reads, and PeakLog's debug
 * switch. setUp clears the cached instance by reflection before each test and then fetches a new
 * helper.
 */
package net.renroria.peakapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import net.renroria.peakapi.internal.PeakLog;
import net.renroria.peakapi.internal.db.DbOpenHelper;
import net.renroria.peakapi.internal.db.EventStatus;
import net.renroria.peakapi.internal.db.Task;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DbOpenHelperTest {
    private DbOpenHelper db;

    @Before
    public void setUp() throws Exception {
        // One helper per process: drop the one bound to an earlier test's application.
        Field instance = DbOpenHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // set(null, null) works only because the field is static; it must be cleared before
        // getInstance runs.
        instance.set(null, null);
        db = DbOpenHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void tasksAreCreatedPagedRetriedAndRemoved() throws Exception {
        // createTask returns the id that logSendError and removeTask take.
        long first = db.createTask("event", "a");
        long second = db.createTask("event", "b");
        db.createTask("event", "c");

        // The limit caps the page: three tasks exist, and a limit of 2 returns 2.
        assertEquals(2, db.getTasks(2).size());
        // Each send error marks the task FAILED and adds one retry, so two calls leave a count of
        // 2.
        db.logSendError(second);
        db.logSendError(second);
        db.removeTask(first);

        List<Task> tasks = db.getTasks(10);
        assertEquals(2, tasks.size());
        // Tasks come back oldest first, so after the first is removed, "b" leads and "c", never
        // failed, is still CREATED.
        Task retried = tasks.get(0);
        assertEquals("b", retried.getValue());
        assertEquals(EventStatus.FAILED, retried.getStatus());
        assertEquals(2, retried.getRetryCount());
        assertEquals(EventStatus.CREATED, tasks.get(1).getStatus());
    }

    @Test
    public void removeOldTasksKeepsTheNewest500() throws Exception {
        for (int i = 0; i < 510; i++) {
            db.createTask("event", "v" + i);
        }
        // 510 tasks are cut to the newest 500, which drops v0 to v9 and leaves v10 first.
        db.removeOldTasks();

        List<Task> tasks = db.getTasks(1000);
        assertEquals(500, tasks.size());
        assertEquals("v10", tasks.get(0).getValue());
    }

    @Test
    public void propertiesAreInsertedUpdatedReadTypedAndRemoved() throws Exception {
        db.insertOrUpdateProperty("count", "1");
        // Writing the same key again replaces its value, so "count" reads "42" and not "1".
        db.insertOrUpdateProperty("count", "42");
        db.insertOrUpdateProperty("name", "x");

        assertEquals("42", db.getValueForKey("count"));
        assertEquals(Integer.valueOf(42), db.getValueForKeyAsInt("count"));
        assertEquals(Long.valueOf(42), db.getValueForKeyAsLong("count"));
        // A value that is not a number gives null from the int read rather than throwing; a
        // removed key gives null from both the raw and the long read.
        assertNull(db.getValueForKeyAsInt("name"));

        db.removePropertyByName("count");
        assertNull(db.getValueForKey("count"));
        assertNull(db.getValueForKeyAsLong("count"));
    }

    @Test
    public void peakLogWritesOnlyWhenEnabledAndSurvivesBadFormats() {
        // debugEnabled is a static flag, so the test sets it back to false at the end.
        PeakLog.debugEnabled = false;
        PeakLog.d("T", "hidden %d", 1);
        PeakLog.debugEnabled = true;
        PeakLog.d("T", "shown %d", 2);
        // A %d given a String must not throw. The message is dropped from tag "T" and a "Log
        // problem with:bad..." entry is written under "PeakApi" instead, which leaves one entry
        // under "T".
        PeakLog.d("T", "bad %d", "text");
        PeakLog.debugEnabled = false;

        assertEquals(1, ShadowLog.getLogsForTag("T").size());
        assertEquals("shown 2", ShadowLog.getLogsForTag("T").get(0).msg);
        assertTrue(ShadowLog.getLogsForTag("PeakApi").get(0).msg.startsWith("Log problem with:bad"));
    }
}
