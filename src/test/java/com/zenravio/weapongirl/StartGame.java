/*
 * Launches the app the way a device would. Permissions are granted and external storage mounted,
 * the splash activity starts, and the game activity is built from the intent the splash sent. A
 * separate thread then delivers the surface callbacks to the game view. After a wait, the test
 * prints the screen and logical sizes, the frame count and timings, and the current scene and
 * shader. Finally it stops the game thread through reflection.
 */
package com.zenravio.weapongirl;

import static org.robolectric.Shadows.shadowOf;

import adapter.AdaContext;

import android.Manifest;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.sdk.agent.SplashActivity;

import engine.EngineBase;
import engine.EngineSettings;
import engine.Scene;
import engine.ShaderManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start command (README "Start"): the app started as a user starts it, under Robolectric.
 * Not a test (surefire's default includes skip it); run with
 * mvn -o -q test -Dtest=StartGame -Dsurefire.failIfNoSpecifiedTests=false [-Dseconds=N]
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

    @Test
    public void run() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The launcher, then the activity its intent names.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The first started intent is the one the game activity is built from, extras included.
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("launcher started " + next.getComponent().getClassName());
        Application game = Robolectric.buildActivity(Application.class, next).setup().get();

        // The surface arrives: the callbacks block until the game thread has taken each event.
        ViewGroup content = game.findViewById(android.R.id.content);
        // The game view sits two levels below the content frame, as the first child of its first
        // child.
        final AdaContext view = (AdaContext) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        final int[] size = view.getScreenSize();
        // Running the callbacks off the test thread lets join limit the wait to ten seconds.
        Thread surface = new Thread(new Runnable() {
            public void run() {
                for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
                    callback.surfaceCreated(view.getHolder());
                    // Each callback is told the surface was created, then that it changed to the
                    // screen size read above.
                    callback.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, size[0], size[1]);
                }
            }
        });
        surface.start();
        surface.join(10000);

        // Lets the game run for the number of seconds in the seconds system property, or three
        // when it is absent.
        Thread.sleep(Long.getLong("seconds", 3) * 1000);
        // gameManager is read by reflection from com.zenravio.s80.Application, which the game
        // activity must be an instance of, and gives the running engine.
        Field field = com.zenravio.s80.Application.class.getDeclaredField("gameManager");
        field.setAccessible(true);
        Scene scene = ((EngineBase) field.get(game)).getCurrentScene();
        System.out.println("screen " + size[0] + "x" + size[1] + ", logical " + EngineSettings.getInt("ScreenW") + "x"
                + EngineSettings.getInt("ScreenH"));
        System.out.println("frames run " + EngineBase.getFrameCount() + ", last frame ms/update ms/fps "
                + java.util.Arrays.toString(view.getRunInfo()));
        System.out.println("current scene " + scene.getClass().getSimpleName() + " ("
                + EngineSettings.getString("sceneScript") + "), shader " + ShaderManager.getCurrent().getName());

        // Leave without onDestroy (it ends the process): stop the game thread as onDestroy would.
        field = adapter.AdaApplication.class.getDeclaredField("gameThread");
        field.setAccessible(true);
        Object thread = field.get(game);
        // Only the game thread is stopped; the activity is never destroyed. exitAndWait is looked
        // up on the thread's runtime class and made accessible, so it runs whatever its declared
        // access.
        Method exit = thread.getClass().getDeclaredMethod("exitAndWait");
        exit.setAccessible(true);
        exit.invoke(thread);
        System.out.println("game thread stopped");
    }
}
