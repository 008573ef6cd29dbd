/*
 * Checks that the logger writes through android.util.Log with the level's name as the tag. Each
 * message starts with the caller's file, line and method, then "(Mic)", with "Error: " placed
 * first for errors. An explicit line, method and file replace the caller's. The second test checks
 * that init posts its start: nothing appears under the logger's tag until the main looper runs.
 */
package com.tordevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** Job 11: BugfenderLogger's lines reach the remote logger's client, and its start is posted. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    @Test
    public void eachLevelReachesTheClientWithItsPrefixAndWhereItComesFrom() {
        BugfenderLogger logger = new BugfenderLogger("Mic");
        logger.info("ready");
        logger.debug("listening");
        logger.error("busy");
        // 7, "run" and "Given.kt" replace the caller's location, so the line must start with
        // "Given.kt:7 run:".
        logger.info("given", 7, "run", "Given.kt");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogs().stream()
                .filter(log -> log.msg.contains("(Mic)")).toList();
        // \\d+ accepts any line number, so edits to this file don't break the match. Every
        // expected message ends with a space.
        String here = "LoggingTest\\.java:\\d+ eachLevelReachesTheClientWithItsPrefixAndWhereItComesFrom: ";
        assertLine(logs.get(0), Log.INFO, "INFO", here + "\\(Mic\\): ready ");
        assertLine(logs.get(1), Log.DEBUG, "DEBUG", here + "\\(Mic\\): listening ");
        assertLine(logs.get(2), Log.ERROR, "ERROR", here + "Error: \\(Mic\\): busy ");
        assertLine(logs.get(3), Log.INFO, "INFO", "Given\\.kt:7 run: \\(Mic\\): given ");
        assertEquals(4, logs.size());
    }

    @Test
    public void initStartsTheClientOnlyOnceTheMainLooperRuns() {
        BugfenderLogger.init(RuntimeEnvironment.getApplication());
        // An empty tag log before idling shows that init posts its work instead of logging at
        // once.
        assertTrue(ShadowLog.getLogsForTag(BugfenderLogger.getTag()).isEmpty());
        ShadowLooper.idleMainLooper();
        assertEquals("INITIALISING BUGFENDER release", ShadowLog.getLogsForTag(BugfenderLogger.getTag()).get(0).msg);
    }

    private static void assertLine(ShadowLog.LogItem log, int type, String tag, String pattern) {
        assertEquals(type, log.type);
        assertEquals(tag, log.tag);
        // matches needs the whole message to fit the pattern. Passing the message as the failure
        // text shows what was actually logged.
        assertTrue(log.msg, log.msg.matches(pattern));
    }
}
