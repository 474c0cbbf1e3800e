/*
 * Launches the game through a full activity setup with a store that prices both coin packs, then
 * checks what setup leaves in place. That covers package and resumed state, the screen kept on,
 * the GL view as content, the analytics context, and the billing service binding whose price query
 * fills getPriceWithString. Tearing the activity down must unbind that same connection.
 */
package com.dorsalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.diwublog.AnalyticX.AnalyticXBridge;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchShowsTheGameBindsTheStoreAndFetchesPrices() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ActivityController<SpeedOfLight> controller = TestGame.start(
                TestGame.store(Map.of(TestGame.COINPACK1, "$2.99", TestGame.COINPACK2, "$4.99")));
        SpeedOfLight game = controller.get();

        assertEquals("com.dorsalix", game.getPackageName());
        assertTrue(game.isResumed());
        // Masking the window flags gives nonzero only when the keep-screen-on bit is set.
        assertNotEquals(0, game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertTrue(((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertSame(application, AnalyticXBridge.sessionContext);
        // TestGame routes the billing bind Intent to the given store, so this connection reaches
        // it and the prices below come from its catalogue.
        assertTrue(shadowOf(application).getBoundServiceConnections().contains(game.mServiceConn));
        assertEquals("$2.99", SpeedOfLight.getPriceWithString(0));
        assertEquals("$4.99", SpeedOfLight.getPriceWithString(1));

        controller.pause().stop().destroy();
        // The connection must appear among the unbound ones once pause, stop and destroy have run.
        assertTrue(shadowOf(application).getUnboundServiceConnections().contains(game.mServiceConn));
    }
}
