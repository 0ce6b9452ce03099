/*
 * Runs the real game activity under Robolectric with the shipped data, including its game thread.
 * The tests cover the splash-to-game launch and the first painted frames, the no-storage dialog,
 * pausing and resuming frames and the wake lock, the two back-key exit paths, and a video
 * overlay's one-time result. Most tests call start, which mounts storage before setup, because the
 * activity checks storage while it is created. After each test, reflection stops the game thread
 * so frames stop counting before the next test begins.
 */
package adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.downjoy.Downjoy;
import com.sdk.agent.SplashActivity;
import com.zenravio.weapongirl.Application;

import engine.EngineBase;
import engine.EngineSettings;
import engine.ShaderManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** The game activity with its game thread, as the shipped data starts it (issue 10 jobs 1, 2, 3, 5). */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    private ActivityController<Application> controller;
    private Application game;

    private ViewGroup layout() {
        // The activity's own layout is the first child of the content frame; its child 0 is the
        // game view and child 1 is a second view.
        return (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void start() {
        // Storage has to be mounted before setup, or the activity shows the no-storage dialog
        // instead of starting the game.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = Robolectric.buildActivity(Application.class).setup();
        game = controller.get();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Checks up to 500 times, 10 ms apart (about 5 seconds), then asserts, so a condition that
        // never comes true fails instead of hanging.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that returns the first view of the type, or null.
        if (type.isInstance(view)) return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Stops the game thread as onDestroy would, without onDestroy (it ends the process). */
    @After
    public void stopGameThread() throws Exception {
        if (game == null) return;
        // gameThread is a private field of AdaApplication, which the game activity extends, so it
        // is read by reflection.
        Field field = AdaApplication.class.getDeclaredField("gameThread");
        field.setAccessible(true);
        Object thread = field.get(game);
        if (thread == null) return;
        // exitAndWait is taken from the thread's own class, so it works whatever that class is, as
        // long as it declares the method.
        Method exit = thread.getClass().getDeclaredMethod("exitAndWait");
        exit.setAccessible(true);
        exit.invoke(thread);
    }

    @Test
    public void theLauncherStartsTheGameWhichRunsTheShippedScriptsAndPaints() throws Exception {
        // Granted up front, so the splash screen can go straight on to the game.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The intent the splash screen started is used to build the game activity, so the test
        // runs the same launch path the app does.
        game = Robolectric.buildActivity(Application.class, shadowOf(splash).getNextStartedActivity()).setup().get();

        assertTrue(new File(AdaResource.getBaseDirectory() + AdaResource.UpdateDirectory).isDirectory());
        // edition.cs fitted the logical screen to 320x470; start.cs is the current scene's script
        assertEquals(800, EngineSettings.getInt("ScreenW"));
        assertEquals(720, EngineSettings.getInt("ScreenH"));
        assertEquals("start.cs", EngineSettings.getString("sceneScript"));
        // Child 0 of the layout is the engine's surface view.
        final AdaContext view = (AdaContext) layout().getChildAt(0);
        // The second view is hidden while the game starts.
        assertEquals(View.GONE, layout().getChildAt(1).getVisibility());
        // No shader is current yet, because nothing is painted until a surface exists.
        assertNull(ShaderManager.getCurrent());

        // The fake holder's callbacks are driven by hand on their own thread, created and then
        // sized to 320x470, because Robolectric never builds a real surface.
        Thread surface = new Thread(() -> {
            for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(view.getHolder());
                callback.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 320, 470);
            }
        });
        surface.start();
        // Waits at most 5 seconds for the callbacks to finish.
        surface.join(5000);
        final int frames = EngineBase.getFrameCount();
        // Passes once more than five new frames have counted and the third run-info entry of the
        // view is above zero.
        await(() -> EngineBase.getFrameCount() > frames + 5 && view.getRunInfo()[2] > 0);
        // painted with Quality 1's shaders, whose programs config.cs's effect table names
        assertEquals("outline", ShaderManager.getCurrent().getName());
    }

    @Test
    public void withoutStorageTheCardDialogFinishes() {
        // With the card removed, the activity shows a dialog instead of starting the engine.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        game = Robolectric.buildActivity(Application.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No storage card found.", shadowOf(dialog).getTitle().toString());
        // The positive button's handler finishes the activity; idling the main looper lets that
        // posted work run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void pauseStopsTheFramesResumeRunsThemAndBackAsksToExit() throws Exception {
        start();
        // The activity holds a wake lock while the game runs.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Waits until startup has set the flag, so the back key later takes the channel SDK path.
        await(() -> EngineSettings.getFlag("AppWillCheckExit"));
        controller.pause();
        assertFalse(lock.isHeld());
        int frames = EngineBase.getFrameCount();
        // 300 ms with no new frame shows the game thread is really paused, not just slow.
        Thread.sleep(300);
        assertEquals(frames, EngineBase.getFrameCount());
        // The SDK stub records each call as an array whose first element is the call name; the
        // newest one must be pause.
        assertEquals("pause", Downjoy.getInstance().calls.get(Downjoy.getInstance().calls.size() - 1)[0]);
        controller.resume();
        assertTrue(lock.isHeld());
        // Frames count again after resume.
        await(() -> EngineBase.getFrameCount() > frames);

        // the channel SDK set AppWillCheckExit: back opens its exit dialog
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        game.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("openExitDialog", Downjoy.getInstance().calls.get(Downjoy.getInstance().calls.size() - 1)[0]);
        // without it, the game's own dialog: cancel resumes, OK finishes
        EngineSettings.setFlag("AppWillCheckExit", false);
        game.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit the game?", shadowOf(dialog).getTitle().toString());
        // While the exit dialog is shown, the wake lock is released, as it is on pause.
        assertFalse(lock.isHeld());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel resumes the game and takes the wake lock again.
        assertTrue(lock.isHeld());
        game.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // A second back press opens a new dialog; its OK button finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());
    }

    /** HostViewScriptTest covers the input results, a page's link and a video closed by script. */
    @Test
    public void aFinishedVideoReportsItsEndOnce() throws Exception {
        start();
        // Writes a 16-byte placeholder file into the resource area, so a file is there for
        // showVideoView to point at.
        AdaResource.setFileContent("intro.mp4", new byte[16], false);
        game.showVideoView("intro.mp4", false);
        // The video view is added on the main looper, so it has to be idled before the view can be
        // found.
        shadowOf(Looper.getMainLooper()).idle();
        // While the video plays, no result is waiting.
        assertNull(game.getViewData());
        shadowOf(find(layout(), VideoView.class)).getOnCompletionListener().onCompletion(null);
        // Completion hands over an empty string once; the next read gives null again, and the
        // video view is already gone from the layout.
        assertEquals("", game.getViewData());
        assertNull(game.getViewData());
        assertNull(find(layout(), VideoView.class));
    }
}
