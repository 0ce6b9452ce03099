/*
 * Runs small engine scripts that open Android overlays (text input, web page, video) and open a
 * link, then feeds each overlay's result back through the engine. created builds the game activity
 * from four supplied scripts, stops its game thread, and starts the test script as a scene. From
 * then on the test alternates engine.updateFrame with idling the main looper: overlays are shown
 * and removed by work posted to the main thread, and results reach the script only on the next
 * frame. Reflection reaches the private fields that hold the game thread and the engine.
 */
package adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Builtins.run;
import static testing.Builtins.set;

import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.VideoView;

import engine.EngineBase;
import engine.EngineException;
import engine.ScriptRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testing.Game;
import testing.HashName;
import testing.Script;

@RunWith(RobolectricTestRunner.class)
public class HostViewScriptTest {

    @Before
    public void freshScripts() {
        // Scripts are cached by name, so the cache is cleared and each test's views.cs is compiled
        // fresh.
        ScriptRunner.clearCache();
    }

    static <T> T find(View view, Class<T> type) {
        // Depth-first search that returns the first view of the type, or null.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static Object field(Class<?> owner, Object object, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        // The fields are private, so access is turned on before reading.
        field.setAccessible(true);
        return field.get(object);
    }

    static String g(String name) {
        // String.valueOf turns a missing global into "null" and otherwise uses the value's own
        // toString, so tests compare text.
        return String.valueOf(ScriptRunner.getGlobal(name));
    }

    com.zenravio.weapongirl.Application app;

    /** The game activity as onCreate builds it; the test drives the frames of script views.cs. */
    EngineBase created(Script views) throws Exception {
        // edition.cs, config.cs and start.cs are put in place so onCreate finds every script it
        // loads.
        Game.put("edition.cs", Game.edition());
        Game.put("config.cs", Game.empty());
        Game.put("start.cs", Game.empty());
        Game.put("views.cs", views);
        // Only create runs, not the full setup, so the test controls what happens after onCreate.
        app = Robolectric.buildActivity(com.zenravio.weapongirl.Application.class).create().get();
        Object thread = field(AdaApplication.class, app, "gameThread");
        Method stop = thread.getClass().getDeclaredMethod("exitAndWait");
        stop.setAccessible(true);
        // The game thread is stopped, so from here on the test alone drives frames and nothing
        // else runs the engine at the same time.
        stop.invoke(thread);
        // The engine is read from a field of the parent application class.
        EngineBase engine = (EngineBase) field(com.zenravio.s80.Application.class, app, "gameManager");
        engine.getCurrentScene().startScene("views.cs", 16, 32, 256);
        return engine;
    }

    @Test
    public void overlaysHandTheirResultsToTheScript() throws Exception {
        // Game.init returns the directory the game reads files from, so the placeholder video is
        // placed there.
        Files.write(new File(Game.init(), "intro.mp4").toPath(), new byte[16]);
        Script s = new Script().function("Main_0");
        run(s, 1941500487, "a/nb", "hint", 0, 20);
        run(s, 1252859529);
        set(s, "Typed", -1393179633);
        run(s, -1706595569, "https://example.com/", "Title");
        run(s, 1252859529);
        set(s, "Page", 1688160214);
        run(s, -1004558794, "intro.mp4", true);
        run(s, 1252859529);
        run(s, -9374001);
        run(s, 1252859529);
        set(s, "Video", 1688160214);
        set(s, "Host", 44414001);
        run(s, -318620366, "https://example.com/page").ret();
        EngineBase engine = created(s);
        View content = app.findViewById(android.R.id.content);

        // The first frame asks for the input, and idling the looper actually adds the EditText.
        engine.updateFrame();
        shadowOf(Looper.getMainLooper()).idle();
        EditText edit = find(content, EditText.class);
        // In the text the script passes in, "/n" becomes a real newline.
        assertEquals("a\nb", edit.getText().toString());
        edit.setText("x$y\nz");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        engine.updateFrame();
        // The typed text comes back with "$" turned into "#" and each newline turned into "/n",
        // and only after the next frame.
        assertEquals("x#y/nz", g("Typed"));

        shadowOf(Looper.getMainLooper()).idle();
        WebView web = find(content, WebView.class);
        assertEquals("https://example.com/", shadowOf(web).getLastLoadedUrl());
        // The page hands back its URL through shouldOverrideUrlLoading; the percent-encoding is
        // decoded, so "done%3Dyes" becomes "done=yes".
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "done%3Dyes");
        engine.updateFrame();
        assertEquals("done=yes", g("Page"));

        shadowOf(Looper.getMainLooper()).idle();
        VideoView video = find(content, VideoView.class);
        // A video name is resolved against the base directory.
        assertEquals(AdaResource.getBaseDirectory() + "intro.mp4", shadowOf(video).getVideoPath());
        engine.updateFrame();
        shadowOf(Looper.getMainLooper()).idle();
        engine.updateFrame();
        // The finished video's view has been removed and its result is an empty string.
        assertEquals(null, find(content, VideoView.class));
        assertEquals("", g("Video"));
        // The script's last calls set Host to "5" and start an activity for the given URL.
        assertEquals("5", g("Host"));
        assertEquals("https://example.com/page", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void aSecondVideosResultWaitsForItsOwnEnd() throws Exception {
        Files.write(new File(Game.init(), "one.mp4").toPath(), new byte[16]);
        Files.write(new File(Game.init(), "two.mp4").toPath(), new byte[16]);
        Script s = new Script().function("Main_0");
        run(s, -1004558794, "one.mp4", false);
        run(s, 1252859529);
        set(s, "First", 1688160214);
        run(s, -1004558794, "two.mp4", false);
        run(s, 1252859529);
        set(s, "Playing", 1688160214);
        run(s, 1252859529);
        set(s, "Ended", 1688160214);
        set(s, "Again", 1688160214);
        s.ret();
        EngineBase engine = created(s);
        View content = app.findViewById(android.R.id.content);

        engine.updateFrame();
        shadowOf(Looper.getMainLooper()).idle();
        // Ending the first video delivers its result on the next frame; that frame then opens the
        // second video.
        shadowOf(find(content, VideoView.class)).getOnCompletionListener().onCompletion(null);
        engine.updateFrame();
        shadowOf(Looper.getMainLooper()).idle();
        VideoView second = find(content, VideoView.class);
        assertEquals(AdaResource.getBaseDirectory() + "two.mp4", shadowOf(second).getVideoPath());
        engine.updateFrame();
        shadowOf(second).getOnCompletionListener().onCompletion(null);
        engine.updateFrame();
        assertEquals("", g("First"));
        // While the second video is still playing its result reads as "jsnull".
        assertEquals("jsnull", g("Playing"));
        assertEquals("", g("Ended"));
        // A result is given only once: Ended takes it, and the next read in the same run is
        // "jsnull" again.
        assertEquals("jsnull", g("Again"));
    }

    /** A page and a video that closed themselves are not closed again under a multi-line input. */
    @Test
    public void closingOverlaysThatAreGoneLeavesTheInputOpen() throws Exception {
        Files.write(new File(Game.init(), "intro.mp4").toPath(), new byte[16]);
        Script s = new Script().function("Main_0");
        run(s, -1706595569, "https://example.com/", "Title");
        run(s, 1252859529);
        run(s, -1004558794, "intro.mp4", false);
        run(s, 1252859529);
        run(s, 1941500487, "a", "", 1, 0);
        run(s, 1252859529);
        run(s, -816175512);
        run(s, -9374001);
        run(s, 1252859529);
        set(s, "Typed", 1688160214).ret();
        EngineBase engine = created(s);
        View content = app.findViewById(android.R.id.content);

        engine.updateFrame();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = find(content, WebView.class);
        // The page returns "done" and closes itself.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "done");
        engine.updateFrame();
        shadowOf(Looper.getMainLooper()).idle();
        // The video ends and closes itself.
        shadowOf(find(content, VideoView.class)).getOnCompletionListener().onCompletion(null);
        engine.updateFrame();
        shadowOf(Looper.getMainLooper()).idle();
        // Two more frame and idle rounds let the script show the multi-line input and run its
        // close calls, which must skip the overlays that are already gone.
        engine.updateFrame();
        shadowOf(Looper.getMainLooper()).idle();
        EditText edit = find(content, EditText.class);
        // A multi-line input is still of the plain text input class.
        assertEquals(InputType.TYPE_CLASS_TEXT, edit.getInputType() & InputType.TYPE_MASK_CLASS);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        engine.updateFrame();
        // Done on the still-open input returns its unchanged text.
        assertEquals("a", g("Typed"));
    }

    @Test
    public void aCancelledInputGivesItsTextOnceAndHidingClosesIt() throws Exception {
        Script s = new Script().function("Main_0");
        run(s, 1941500487, "keep", "", 0, 0);
        run(s, 1252859529);
        set(s, "Cancelled", 1688160214);
        set(s, "Again", 1688160214);
        run(s, 1941500487, "other", "", 0, 0);
        run(s, -1358282018).ret();
        EngineBase engine = created(s);
        engine.updateFrame();
        shadowOf(Looper.getMainLooper()).idle();
        // The back key is handled by the input's container, three levels above the EditText, so
        // the key is sent there.
        View input = (View) find(app.findViewById(android.R.id.content), EditText.class).getParent().getParent().getParent();
        // Back is caught before the IME gets it, which cancels the input.
        input.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        engine.updateFrame();
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled input still returns its text, and only once: the second read is "jsnull".
        assertEquals("keep", g("Cancelled"));
        assertEquals("jsnull", g("Again"));
        // The script's last call hides the second input, and the container is GONE after the
        // looper runs.
        assertEquals(View.GONE, input.getVisibility());
    }

    @Test
    public void aNameNoOneServesIsAnError() throws Exception {
        Script s = new Script().function("Main_0");
        run(s, 12345).ret();
        try {
            Game.start(s).updateFrame();
        } catch (EngineException e) {
            // A name with no handler fails the frame, and the message names the unresolved hash as
            // HashName renders it.
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid function :" + HashName.of(12345, '0')));
            return;
        }
        // Reached only if no EngineException was thrown.
        throw new AssertionError("no error");
    }
}
