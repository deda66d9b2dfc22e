/*
 * Runs VirtualLiveKit under Robolectric and checks its state rules and the lines it logs under tag
 * BDVLKit. Init is refused in these tests, so the Kit subclass sets mState to 0 directly to reach
 * the inited state, and prepareWithInputTexId moves it on from there. Assertions read the captured
 * log, whose lines start with a bracketed kit id. Render times are collected through the listener
 * that the Kit constructor installs.
 */
package com.baidu.cloud.vlkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;

import com.baidu.cloud.videoprocessor.IVideoProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Robolectric supplies SurfaceTexture, the application Context, the log shadow and a controllable
 * system clock, so the kit runs on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtualLiveKitTest {
    /** A kit that can be put in the state a passed licence check leaves (mState 0). */
    private static class Kit extends VirtualLiveKit {
        final List<Long> renderTimes = new ArrayList<>();

        Kit() {
            // Records each reported render time, so tests can assert both how many frames were
            // reported and their values.
            setOnRenderFrameListener(renderTimes::add);
        }

        Kit passLicenceCheck() {
            // State 0 is "inited", which lets prepare run even though init itself was refused.
            mState = 0;
            return this;
        }

        /** Stands in for the surface texture that the renderer's input frames arrive on. */
        void attachSurfaceTexture() {
            // Call this after prepare, so that mInputTexId holds the prepared id rather than -1.
            mSurfaceTexture = new SurfaceTexture(mInputTexId);
        }

        void refusedInit() {
            // Each refused init still takes a new kit id, as the id test below relies on.
            assertThrows(IllegalStateException.class, () -> init(RuntimeEnvironment.getApplication(), "key", null));
        }
    }

    private static Kit prepared(int inputTexId) {
        Kit kit = new Kit().passLicenceCheck();
        kit.prepareWithInputTexId(inputTexId);
        return kit;
    }

    private static List<String> log() {
        // Keeps only the message text of lines logged under BDVLKit, in the order they were
        // logged.
        return ShadowLog.getLogsForTag("BDVLKit").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static String lastLog() {
        List<String> log = log();
        // Throws if nothing has been logged yet.
        return log.get(log.size() - 1);
    }

    @Test
    public void initIsRefusedByTheLicenceCheck() {
        boolean[] inited = {false};
        IVideoProcessor.OnVideoProcessorInitListener listener = () -> inited[0] = true;
        VirtualLiveKit kit = new VirtualLiveKit();
        // The refusal throws instead of calling the listener, which the check on inited[0]
        // confirms.
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> kit.init(RuntimeEnvironment.getApplication(), "key", listener));
        assertEquals("Authentication failure, apply fo license please!", e.getMessage());
        // A device info line is logged before the check fails.
        assertTrue(log().get(0).startsWith("[BDVirtualLive_INFO] MODEL = "));
        assertEquals(false, inited[0]);
        // The failed init leaves the kit not inited, so prepare refuses.
        e = assertThrows(IllegalStateException.class, () -> kit.prepareWithInputTexId(3));
        assertEquals("BDVLKit not inited", e.getMessage());
    }

    @Test
    public void eachInitTakesANewKitIdEvenWhenRefused() {
        Kit kit = new Kit();
        kit.refusedInit();
        kit.passLicenceCheck().prepareWithInputTexId(1);
        // Reads the id between the brackets, so "[4] Prepare with InputTexId 1" gives 4. Earlier
        // tests set the id's value, so only its step of one is asserted.
        int id = Integer.parseInt(lastLog().substring(1, lastLog().indexOf(']')));
        assertEquals("[" + id + "] Prepare with InputTexId 1", lastLog());
        kit.refusedInit();
        kit.prepareWithInputTexId(2);
        // The second refused init raised the id by one. Because the renderer already exists,
        // prepare logs a change rather than a prepare.
        assertEquals("[" + (id + 1) + "] Change InputTexId to 2", lastLog());
    }

    @Test
    public void prepareCreatesThenRetargetsTheRenderer() {
        Kit kit = prepared(3);
        assertEquals("[0] Prepare with InputTexId 3", lastLog());
        kit.prepareWithInputTexId(5);
        assertEquals("[0] Change InputTexId to 5", lastLog());
        // Preparing again with the same id adds no log line.
        int lines = log().size();
        kit.prepareWithInputTexId(5);
        assertEquals(lines, log().size());
        // After a prepare with id 0, a later prepare with 5 is logged as "Prepare", not "Change",
        // so id 0 leaves no renderer to retarget.
        Kit failed = prepared(0);
        failed.prepareWithInputTexId(5);
        assertEquals("[0] Prepare with InputTexId 5", lastLog());
    }

    @Test
    public void sizesAreSentOnlyWhenChanged() {
        Kit kit = prepared(3);
        kit.setInputSize(640, 480);
        assertEquals("[0] setInputSize width 640, height 480", lastLog());
        kit.setOutputSize(320, 240);
        assertEquals("[0] setOutputSize width 320, height 240", lastLog());
        // Repeating the same sizes adds no lines.
        int lines = log().size();
        kit.setInputSize(640, 480);
        kit.setOutputSize(320, 240);
        assertEquals(lines, log().size());
    }

    @Test
    public void keyColorIsSetOrAutoCalculated() {
        Kit kit = prepared(3);
        kit.setKeyColor(new float[]{0f, 1f, 0f, 1f});
        assertEquals("[0] set key color to [0.0, 1.0, 0.0, 1.0]", lastLog());
        kit.setAutoCalculateKeyColor(true);
        assertEquals("[0] enable auto calculate true", lastLog());
    }

    @Test
    public void outputTexIdRefusesNegativeIds() {
        Kit kit = prepared(3);
        // A negative id is logged as invalid instead of throwing.
        kit.setOutputTexId(-1);
        assertEquals("[0] Invalid output texid!", lastLog());
        kit.setOutputTexId(7);
        assertEquals("[0] set OutputTexId to 7", lastLog());
    }

    @Test
    public void drawFrameReportsItsRenderTime() {
        Kit kit = prepared(3);
        kit.drawFrameFromTexId();
        assertEquals(1, kit.renderTimes.size());
        // Only checks that the value is non-negative, since the actual duration depends on the
        // clock.
        assertTrue(kit.renderTimes.get(0) >= 0);
    }

    @Test
    public void callsThatNeedAPreparedKitThrowBeforePrepare() {
        // mState 0 is below the prepared level, so each call throws.
        Kit kit = new Kit().passLicenceCheck();
        assertThrows(IllegalStateException.class, () -> kit.setInputSize(640, 480));
        assertThrows(IllegalStateException.class, () -> kit.setOutputSize(640, 480));
        assertThrows(IllegalStateException.class, () -> kit.setKeyColor(new float[]{0f, 1f, 0f, 1f}));
        assertThrows(IllegalStateException.class, () -> kit.setAutoCalculateKeyColor(true));
        assertThrows(IllegalStateException.class, () -> kit.setOutputTexId(7));
        assertThrows(IllegalStateException.class, kit::drawFrameFromTexId);
    }

    @Test
    public void releaseResetsTheKitUntilInit() {
        Kit kit = prepared(3);
        // Release drops the kit back below inited. Setting state 0 again lets it prepare anew.
        kit.release();
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> kit.prepareWithInputTexId(3));
        assertEquals("BDVLKit not inited", e.getMessage());
        kit.passLicenceCheck().prepareWithInputTexId(3);
        assertEquals("[0] Prepare with InputTexId 3", lastLog());
    }

    @Test
    public void nativeCallbacksReportTheTimeFromFrameUpdateToRender() {
        Kit kit = prepared(3);
        kit.attachSurfaceTexture();
        kit.nativeUpdateTexImage();
        // The Robolectric clock stands still unless advanced, so exactly 16 ms passes between the
        // two native callbacks and 16 is reported.
        ShadowSystemClock.advanceBy(Duration.ofMillis(16));
        kit.nativeOnFrameRender();
        assertEquals(List.of(16L), kit.renderTimes);
    }
}
