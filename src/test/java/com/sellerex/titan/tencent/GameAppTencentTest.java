package com.sellerex.titan.tencent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.sellerex.squad.Start;
import com.sellerex.titan.GL2JNISurfaceView;
import com.sellerex.titan.GameApp;
import com.sellerex.titan.R;
import com.tencent.gcloud.plugin.GCloudAppLifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GameAppTencentTest {

    @Test
    public void startCreatesStageManagersAndGCloudOnce() throws Exception {
        GameAppTencent game = Start.launch().get();

        assertSame(game, GameApp.getInstance());
        View stage = game.findViewById(R.id.stage);
        assertTrue(stage instanceof GL2JNISurfaceView);
        ViewGroup content = game.findViewById(android.R.id.content);
        assertSame(stage, content.getChildAt(0));
        assertSame(stage, game.getView());
        assertTrue(game.getPurchaseManager() instanceof PurchaseManagerMidas);

        GCloudAppLifecycle gcloud = GCloudAppLifecycle.Instance;
        assertEquals(2, gcloud.observerNames.size());
        assertEquals(1, Collections.frequency(gcloud.calls, "onCreate"));
        long finished = ShadowLog.getLogsForTag("GameApp").stream()
                .filter(log -> log.msg.equals("GameApp.finishOnCreate")).count();
        assertEquals(1, finished);
    }
}
