/*
 * Feeds touch and accelerometer input into a started game stage and checks what the engine sees,
 * then checks the screenshot written on a paint. Each test builds a small script of engine calls
 * through the testing Builtins and starts it with the shipped edition and config. Frames are
 * driven directly with updateFrame and paintFrame on an AdaEGL20 sized 320x470, so no render
 * thread is involved.
 */
package adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Builtins.run;
import static testing.Builtins.set;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import engine.ScriptRunner;
import engine.TouchEventQueue;

import game.GameStage;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import testing.Game;
import testing.Script;
import testing.ShippedData;

/** The game view feeding the engine: touch and tilt, whose listener goes at destroy (issue 10 job 4), and the screenshot of a resized view (job 8). */
@RunWith(RobolectricTestRunner.class)
public class GameViewTest {


    /**
     * The shipped edition and config, with the given script as the start scene.
     */
    private static GameStage start(Script start) throws Exception {
        return Game.start(Game.edition(), ShippedData.config(), start);
    }

    @Test
    public void touchAndTiltReachTheEngine() throws Exception {
        Game.init();
        SensorManager sensors = (SensorManager) Game.activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before the game starts, so the view can register a listener
        // for it.
        shadowOf(sensors).addSensor(accelerometer);
        Script s = run(new Script().function("Main_0"), 1252859529);
        set(s, "GX", -1233137423);
        set(s, "GY", -1233136462);
        set(s, "GZ", -1233135501);
        // The script repeatedly copies three engine values into the globals GX, GY and GZ; a frame
        // is run before the sensor event is sent, and another after it.
        GameStage engine = start(s.ret());
        engine.updateFrame();
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {9.81f, -1.5f, 0.26f}).build());
        engine.updateFrame();
        // Tilt reaches the script as ten times the reading with the fraction dropped: 9.81 becomes
        // 98, −1.5 becomes −15 and 0.26 becomes 2.
        assertEquals(98, ScriptRunner.getGlobal("GX").getNumber());
        assertEquals(-15, ScriptRunner.getGlobal("GY").getNumber());
        assertEquals(2, ScriptRunner.getGlobal("GZ").getNumber());

        AdaEGL20 gl = new AdaEGL20(320, 470);
        Game.context.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120, 60, 0));
        // The touch queue is read during the paint, so its state is only checked after paintFrame.
        engine.paintFrame(gl, false);
        // A down event gives state 1, at the event's x of 120.
        assertEquals(1, TouchEventQueue.getState());
        assertEquals(120, TouchEventQueue.getCurrentX());
        Game.context.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 140, 60, 0));
        engine.paintFrame(gl, false);
        // The following move event changes the state to 2.
        assertEquals(2, TouchEventQueue.getState());

        int listeners = shadowOf(sensors).getListeners().size();
        Game.context.destroy();
        // Destroying the view removes exactly one sensor listener, its own.
        assertEquals(listeners - 1, shadowOf(sensors).getListeners().size());
    }

    @Test
    public void aResizedViewIsCapturedAtTheNextPaintOnly() throws Exception {
        Script s = run(new Script().function("Main_0"), 1218259637, 64, 32);
        GameStage engine = start(s.ret());
        engine.updateFrame();
        File shot = new File(AdaResource.getBaseDirectory(), "screenshot.png");
        // Any screenshot from an earlier test is deleted first, so the check only sees a file this
        // paint wrote.
        shot.delete();
        AdaEGL20 gl = new AdaEGL20(320, 470);
        engine.paintFrame(gl, false);
        // The first paint after the script's call writes a non-empty PNG into the base directory.
        assertTrue(shot.length() > 0);
        shot.delete();
        engine.paintFrame(gl, false);
        // The next paint writes nothing, so the capture happens once per request.
        assertFalse(shot.exists());
    }
}
