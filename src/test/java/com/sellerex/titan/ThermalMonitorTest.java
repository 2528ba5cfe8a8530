/*
 * Tests the named sessions of ThermalMonitor on the launched game. A session stores the thermal
 * status at its start and the minimum and maximum statuses seen while the activity is in the
 * foreground. Ending it reads the status at that moment and returns the result. Once a session has
 * ended, ending it again reports no success.
 */
package com.sellerex.titan;

import static android.os.PowerManager.THERMAL_STATUS_CRITICAL;
import static android.os.PowerManager.THERMAL_STATUS_LIGHT;
import static android.os.PowerManager.THERMAL_STATUS_MODERATE;
import static android.os.PowerManager.THERMAL_STATUS_NONE;
import static android.os.PowerManager.THERMAL_STATUS_SEVERE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;

import com.sellerex.squad.Start;
import com.sellerex.titan.tencent.GameAppTencent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ThermalMonitorTest {

    @Test
    public void sessionReportsStatusesSeenWhileInForeground() throws Exception {
        ActivityController<GameAppTencent> controller = Start.launch();
        GameApp game = controller.get();
        ShadowPowerManager power = shadowOf(game.getSystemService(PowerManager.class));
        // The monitor comes from getInstance, and both sessions below are opened on it.
        ThermalMonitor monitor = ThermalMonitor.getInstance();

        // The status set before startSession becomes the session's statusAtStart.
        power.setCurrentThermalStatus(THERMAL_STATUS_MODERATE);
        monitor.startSession(game, "match");
        // While the activity is in the foreground, each status change reaches the monitor, so
        // "match" sees SEVERE as its maximum and NONE as its minimum.
        power.setCurrentThermalStatus(THERMAL_STATUS_SEVERE);
        power.setCurrentThermalStatus(THERMAL_STATUS_LIGHT);
        power.setCurrentThermalStatus(THERMAL_STATUS_NONE);
        // "background" starts while the status is NONE and sees no change before the stop, so its
        // maximum stays NONE.
        monitor.startSession(game, "background");
        // In the background the monitor stops listening: open sessions keep what they had.
        controller.pause().stop();
        // CRITICAL arrives after the stop, so it changes neither minimum nor maximum. statusAtEnd
        // still reads it, because ending reads the current status.
        power.setCurrentThermalStatus(THERMAL_STATUS_CRITICAL);

        ThermalMonitor.SessionResult match = monitor.endSession(game, "match");
        assertTrue(match.success);
        assertEquals(THERMAL_STATUS_NONE, match.minStatus);
        assertEquals(THERMAL_STATUS_SEVERE, match.maxStatus);
        assertEquals(THERMAL_STATUS_MODERATE, match.statusAtStart);
        assertEquals(THERMAL_STATUS_CRITICAL, match.statusAtEnd);
        ThermalMonitor.SessionResult background = monitor.endSession(game, "background");
        assertEquals(THERMAL_STATUS_NONE, background.maxStatus);

        // An ended (or never started) session reports no success.
        assertFalse(monitor.endSession(game, "match").success);
    }
}
