/*
 * Checks that TGPAManager's static calls reach the PerformanceAdjuster stub only after Init has
 * run on the UI thread. The results are read from the stub's log lines. Calls made before Init log
 * nothing and return "".
 */
package com.sellerex.titan.tencent;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sellerex.squad.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TGPAManagerTest {

    /**
     * The stub logs its init unconditionally, but getDataFromTGPA only while logging is enabled.
     */
    private static List<String> adjusterLogs() {
        return ShadowLog.getLogsForTag("PerformanceAdjuster").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void initOnUiThreadWithCocThenCallsReachTheAdjuster() throws Exception {
        Start.launch();
        TGPAManager.EnableLog(true);
        TGPAManager.EnableDebugMode();
        assertEquals("", TGPAManager.GetDataFromTGPA("fps", "60"));
        assertTrue(adjusterLogs().isEmpty());

        // The engine calls Init from its own thread; it takes effect on the UI thread.
        Thread engine = new Thread(TGPAManager::Init);
        engine.start();
        engine.join();
        assertTrue(adjusterLogs().isEmpty());
        shadowOf(getMainLooper()).idle();
        // Init from the other thread logs nothing until the main looper is idled; then the stub
        // records the COC game name.
        assertEquals(Collections.singletonList("init game = COC"), adjusterLogs());

        // What was enabled before Init was dropped: the adjuster logs only once told after it.
        TGPAManager.GetDataFromTGPA("fps", "60");
        TGPAManager.EnableLog(true);
        TGPAManager.GetDataFromTGPA("fps", "60");
        // The debug flag shows in the next logged call, so the third line reads debug = true while
        // the second read debug = false.
        TGPAManager.EnableDebugMode();
        assertEquals("", TGPAManager.GetDataFromTGPA("fps", "60"));
        assertEquals(Arrays.asList("init game = COC", "getDataFromTGPA game = COC, debug = false, key = fps, value = 60",
                "getDataFromTGPA game = COC, debug = true, key = fps, value = 60"), adjusterLogs());
    }
}
