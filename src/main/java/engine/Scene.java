/*
 * Routes function calls from the scene script to engine services, and turns downloaded content
 * into script values. dispatchFunction is the main entry point: it switches on the hashCode of the
 * called name and reads its arguments by position from the Variant array. Each case returns either
 * null or the one shared result Variant, and names it does not know go to host support and then to
 * EngineException 2. startScene, invokeScene, pause, resume and release all work on the single
 * sceneRunner field, and the sort callback also reaches script code through invokeScene. The JSON,
 * XML, text and zip helpers all read host.getDownloadContent(), while the draw helpers fill the
 * static drawStack and bufferList that several cases share.
 */
package engine;

import adapter.AdaEGL20;
import adapter.AdaResource;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import common.Base64;
import common.BufferUtil;
import common.IntStack;
import common.LessThan;
import common.ObjectHashMap;
import common.ObjectList;

import engine.detail.RenderCommand;
import engine.detail.Effect;
import engine.detail.Variant;
import engine.detail.VideoMemory;

import ext.Matrix;
import ext.Vector3;

import extend.AnimatedElement;
import extend.AnimatedSprite;
import extend.Camera;
import extend.SceneElement;
import extend.NavMesh;
import extend.PickTarget;
import extend.SaveStorage;
import extend.SequenceRef;
import extend.TextLayout;
import extend.TimedElement;
import extend.TouchRegion;

import shader.DefaultShader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * A case that reads arguments[i] needs at least i+1 entries, or Java throws
 * ArrayIndexOutOfBoundsException. A case that casts getObject() to a type throws
 * ClassCastException when the script passes some other object. No case checks either condition
 * first.
 */
public class Scene {
    /**
     * These are static scratch buffers shared by every Scene. Lists returned from them are
     * overwritten by the next call that uses the same buffer.
     */
    public static ObjectList sharedList = new ObjectList();
    /**
     * bufferList is written by drawFrame, drawFrameSimple and the touch-rect case. sharedList
     * backs the map-keys case whenever the script does not ask for a fresh list.
     */
    public static ObjectList bufferList = new ObjectList();
    /**
     * drawStack collects the integers an element emits while it draws, before BufferUtil.flatten
     * turns them into Variants. Both draw helpers clear it first, so nothing from an earlier call
     * is left in it.
     */
    public static IntStack drawStack = new IntStack();
    /**
     * Several cases use tmpVector: matrix scale, translation and rotation reads, and the projected
     * x and y queries. Its contents are valid only until the next case that writes it.
     */
    public static Vector3 tmpVector = new Vector3();

    /**
     * One Variant is shared by every call that returns a value, so a returned result is
     * overwritten by the next dispatchFunction call. Callers must read or copy it first. Cases
     * with no value return null instead.
     */
    protected Variant result = new Variant();
    /**
     * The host supplies settings lookups, network and download state, the view support object,
     * paint and swap control through context, and the scene stack operations used by the
     * scene-switch cases.
     */
    protected EngineBase host;
    /**
     * sceneRunner stays null until startScene runs. It is replaced, never cleared, so after
     * release it can still point at a destroyed runner.
     */
    protected ScriptRunner sceneRunner;

    /**
     * Only the host is stored here. No runner exists until startScene, so invokeScene throws
     * NullPointerException on a freshly built Scene.
     */
    public Scene(EngineBase engine) {
        this.host = engine;
    }

    /**
     * Any live runner is destroyed before the new one is created, so only one scene runner exists
     * at a time.
     */
    public final void startScene(String name, int initFrames, int initValues, int initTemps) {
        // Only a runner that reports itself alive is destroyed. A dead runner is simply dropped
        // when the field is reassigned below.
        if (this.sceneRunner != null && this.sceneRunner.isAlive()) {
            this.sceneRunner.destroy();
        }
        // The three size arguments go to ScriptRunner.create unchanged. The scene-restart case
        // reads them back with getSizes so that a restarted scene gets the same sizes.
        this.sceneRunner = ScriptRunner.create(this, initFrames, initValues, initTemps, false);
        // The script loads only after the field points at the new runner, so sceneRunner already
        // refers to it while loadScript runs.
        this.sceneRunner.loadScript(name);
    }

    /**
     * This calls a function synchronously in the live scene runner. It throws NullPointerException
     * when there is none, or when the runner has been destroyed.
     */
    public final Variant invokeScene(String name, Variant[] args) {
        // The value is whatever callFunction returns, passed on without copying it into the shared
        // result.
        if (this.sceneRunner != null && this.sceneRunner.isAlive()) {
            return this.sceneRunner.callFunction(name, args);
        }
        throw new NullPointerException();
    }

    //挂起当前场景的执行
    public final void pause() {
        // suspend is called only while the runner is not already suspended, so repeated pause
        // calls have no further effect. isAlive is not checked here.
        if (this.sceneRunner != null && !this.sceneRunner.isSuspended()) {
            this.sceneRunner.suspend();
        }
    }

    //恢复已挂起的场景
    public final void resume() {
        // This mirrors pause: resume reaches the runner only when it reports itself suspended. A
        // null runner is ignored.
        if (this.sceneRunner != null && this.sceneRunner.isSuspended()) {
            this.sceneRunner.resume();
        }
    }

    /**
     * The runner is destroyed but the field is not cleared. A later startScene replaces it, and
     * invokeScene relies on the runner's isAlive to refuse calls.
     */
    public final void release() {
        if (this.sceneRunner != null && this.sceneRunner.isAlive()) {
            this.sceneRunner.destroy();
        }
    }

    //分派脚本函数执行 按函数名的 hashCode 分派
    public Variant dispatchFunction(ScriptRunner runner, String name, Variant[] arguments) {
        // Cases are String.hashCode values of the script function name. A new function needs the
        // exact hashCode of its name as its label, and two names with the same hash cannot both be
        // served here. Names without a case go to host.support.invokeFunction, and if that
        // declines, EngineException 2 is thrown.
        switch (name.hashCode()) {
            // This queues a custom call whose kind string is "fillRange", with one object and five
            // numbers. The two trailing zeros fill the argument slots this call does not use.
            case -2103450959:
                SceneRenderer.addCustomCall("fillRange", arguments[0].getObject(), arguments[1].getNumber(), arguments[2].getNumber(),
                        arguments[3].getNumber(), arguments[4].getNumber(), arguments[5].getNumber(), 0, 0);
                return null;
            case -2090648763:
                // This takes a start index and a length, not an end index. An out-of-range span
                // throws StringIndexOutOfBoundsException.
                result.set(arguments[0].getString().substring(arguments[1].getNumber(), arguments[1].getNumber() + arguments[2].getNumber()));
                return result;
            // A malformed percent escape makes URLDecoder.decode throw IllegalArgumentException.
            // The catch turns that into a script null rather than an error.
            case -2078359409:
                try {
                    result.set(URLDecoder.decode(arguments[0].getString(), "UTF-8"));
                } catch (Exception e) {
                    result.setNull();
                }
                return result;
            case -2055969700:
                // The new AnimatedSprite is stored in the shared result, so the script receives it
                // as an object value that later cases cast back from getObject().
                result.set(new AnimatedSprite(arguments[0].getString(), arguments[1].getNumber()));
                return result;
            case -2055444833:
                // This records a matrix push. The script must balance it with the matching pop
                // case, because nothing here counts or checks the pairing.
                SceneRenderer.addPushMatrix();
                return null;
            case -2055247305:
                // The number goes straight to VideoMemory.reserve. No value is returned to the
                // script.
                VideoMemory.reserve(arguments[0].getNumber());
                return null;
            case -2055247304:
                // Both numbers go to BufferUtil.reserve in the order the script passed them.
                BufferUtil.reserve(arguments[0].getNumber(), arguments[1].getNumber());
                return null;
            case -2011758053:
                // The string argument goes to host.createDownloader. Later cases read the
                // downloaded bytes through host.getDownloadContent.
                host.createDownloader(arguments[0].getString());
                return null;
            case -2001811379: {
                // The separator is escaped before String.split, which drops trailing empty
                // strings. Example: "a,b,," split on "," gives ["a","b"], and "" gives [""].
                String[] parts = arguments[0].getString().split(escapeRegex(arguments[1].getString()));
                // The list is sized one larger than the piece count. Only parts.length entries are
                // added, so the extra slot stays empty.
                ObjectList table = new ObjectList(parts.length + 1);
                for (int i = 0; i < parts.length; i++) {
                    // Each piece becomes its own string Variant. Unlike sharedList or bufferList,
                    // a new table is built on every call, so earlier results are not overwritten.
                    table.add(new Variant(parts[i]));
                }
                result.set(table);
                return result;
            }
            case -1990479772:
                // Both flags are read with isTrue and passed in order to setDepthFlags.
                SceneRenderer.setDepthFlags(arguments[0].isTrue(), arguments[1].isTrue());
                return null;
            case -1980250942:
                SceneRenderer.addPopMatrix();
                return null;
            case -1966667477:
                // The single bound goes to BufferUtil.randomInt, and its int result becomes the
                // returned number.
                result.setNumber(BufferUtil.randomInt(arguments[0].getNumber()));
                return result;
            case -1966667476:
                // This is the two-bound form of the random case, passing both numbers to
                // BufferUtil.randomRange.
                result.setNumber(BufferUtil.randomRange(arguments[0].getNumber(), arguments[1].getNumber()));
                return result;
            case -1934672952: {
                // The first argument must be a TouchRegion object, or the cast throws
                // ClassCastException before anything is registered.
                TouchRegion region = (TouchRegion) arguments[0].getObject();
                SceneRenderer.addTouchRegionDraw(region, 0, 0);
                // The region is registered at a zero offset before polling. Polling takes the
                // runner's lock state.
                result.setNumber(region.poll(runner.hasLock()));
                return result;
            }
            case -1934672950: {
                TouchRegion region = (TouchRegion) arguments[0].getObject();
                // This works like the case above but registers the region at the script's x and y
                // offsets instead of zero.
                SceneRenderer.addTouchRegionDraw(region, arguments[1].getNumber(), arguments[2].getNumber());
                result.setNumber(region.poll(runner.hasLock()));
                return result;
            }
            // beginArea with the flag bit set. The matching case without the bit passes the same
            // string argument through unchanged.
            case -1927375778:
                // The index and a one-bit flag are packed together: index * 2 + 1 here, and index
                // * 2 + 0 in the other beginArea case. Example: index 3 gives 7 here and 6 there.
                SceneRenderer.selectSpace(arguments[0].getNumber() * 2 + 1, arguments[1].getString());
                return null;
            case -1921341406:
                // The false argument is passed straight to host.clearScenes, and nothing is
                // returned.
                host.clearScenes(false);
                return null;
            case -1905666138:
                // The one-argument form always passes true as the second playMusic argument. The
                // two-argument form below passes the script's own boolean instead.
                SoundPlayer.playMusic(arguments[0].getString(), true);
                return null;
            case -1905666137:
                SoundPlayer.playMusic(arguments[0].getString(), arguments[1].isTrue());
                return null;
            // The first argument is cast to extend.Animation, not to engine.Animation. The second
            // argument is passed as an array list.
            case -1873562991:
                ((extend.Animation) arguments[0].getObject()).setRanges(arguments[1].getArrayList());
                return null;
            case -1846236208:
                // The static releaseCurrent call needs no argument, so this case ignores the
                // arguments array.
                TouchRegion.releaseCurrent();
                return null;
            case -1840651903:
                // The two-number form fixes z at 0. This pair and the pair below differ only in
                // the final flag passed to addTranslate, true here and false there.
                SceneRenderer.addTranslate(arguments[0].getNumber(), arguments[1].getNumber(), 0, true);
                return null;
            case -1840651902:
                // This is the three-number form with a true flag, passing the script's z instead
                // of 0.
                SceneRenderer.addTranslate(arguments[0].getNumber(), arguments[1].getNumber(), arguments[2].getNumber(), true);
                return null;
            case -1794594775:
                // The list argument goes to addPolyline with true. The other polyline case passes
                // the same list with false.
                SceneRenderer.addPolyline(arguments[0].getArrayList(), true);
                return null;
            case -1759097887:
                SceneRenderer.addRect(arguments[0].getNumber(), arguments[1].getNumber(), arguments[2].getNumber(), arguments[3].getNumber(), true);
                return null;
            case -1746358411: {
                // The touch x in device pixels is divided by the scale to get logical units.
                // Example: 1080 / 1.5 gives 720.
                result.setNumber(Math.round(TouchEventQueue.getCurrentX() / host.getScaleX()));
                return result;
            }
            case -1746357450: {
                // This is the y counterpart of the touch-x case: the raw y is divided by
                // host.getScaleY() and rounded to the nearest integer.
                result.setNumber(Math.round(TouchEventQueue.getCurrentY() / host.getScaleY()));
                return result;
            }
            case -1740089500:
                ((TouchRegion) arguments[0].getObject()).setAnimation(arguments[1].getString(), arguments[2].getNumber());
                return null;
            case -1706595569:
                // Both strings go unchanged, in the same order, to host.support.showWebView.
                host.support.showWebView(arguments[0].getString(), arguments[1].getString());
                return null;
            case -1700757820:
                ((SceneElement) arguments[0].getObject()).setEffectList(arguments[1].getType() == 0 ? null : (ObjectList) arguments[1].getObject());
                return null;
            case -1590243855:
                // The language string goes to AdaResource.useLanguage. Nothing here clears any
                // cache after the switch.
                AdaResource.useLanguage(arguments[0].getString());
                return null;
            case -1560965522:
                SceneRenderer.selectSpace(arguments[0].getNumber() * 2 + 0, arguments[1].getString());
                return null;
            case -1554351113:
                // The mesh is loaded by name into NavMesh's static state, which the pick and trace
                // cases later query.
                NavMesh.loadMesh(arguments[0].getString());
                return null;
            case -1545521604: {
                SceneElement element = (SceneElement) arguments[0].getObject();
                // advance() is called without a prior update. The three update-then-advance cases
                // further down call update first.
                result.set(element.advance());
                return result;
            }
            case -1538362817:
                // The three mask cases (define, start, stop) only record commands. Their order is
                // whatever order the script calls them in.
                SceneRenderer.addDefineMask();
                return null;
            case -1478424481:
                result.set(new AnimatedElement(arguments[0].getString(), arguments[1].getNumber()));
                return result;
            case -1469125751:
                SceneRenderer.addTopRenderFlag(arguments[1].isTrue());
                return null;
            case -1454060139:
                // This reports host.getReceivedSize() as a number, alongside the download-size
                // case that reads host.getDownloadSize().
                result.setNumber(host.getReceivedSize());
                return result;
            case -1393179633: {
                // getViewData can return null, which becomes a script null instead of an empty
                // string.
                String data = host.support.getViewData();
                if (data == null) {
                    result.setNull();
                } else {
                    // '$' becomes '#' and newlines become the two characters "/n". Example:
                    // "a$b\nc" becomes "a#b/nc". The other getViewData case returns the raw
                    // string.
                    result.set(data.replaceAll("\\$", "#").replaceAll("\n", "/n"));
                }
                return result;
            }
            case -1378018409:
                // The script's three coordinates are projected through the current camera, and
                // BufferUtil.project's return value becomes the result.
                result.set(BufferUtil.project(SceneRenderer.currentCamera(), arguments[0].getNumber(), arguments[1].getNumber(), arguments[2].getNumber()));
                return result;
            case -1358282018:
                // The hide case for the input view shown by the showInputView case. It takes no
                // arguments.
                host.support.hideInputView();
                return null;
            case -1347213752: {
                ((Matrix) arguments[0].getObject()).getScale(tmpVector);
                // The scale is stored as an integer percentage. Example: 1.25 becomes 125 after
                // writeVector rounds it.
                tmpVector.mult(100.0F);
                // deref() reaches the list behind the script variable, so the caller's array is
                // filled in place at the given offset, and this case returns null.
                writeVector(tmpVector, arguments[1].deref().getArrayList(), arguments[2].getNumber());
                return null;
            }
            case -1320569657:
                // Removes one key from SaveStorage by name. The delete case further down takes no
                // key.
                SaveStorage.remove(arguments[0].getString());
                return null;
            case -1249449123:
                // The one-argument form rotates about the z axis (0, 0, 1). The four-argument form
                // below takes the axis from the script. Both pass false as the final flag.
                SceneRenderer.addRotate(arguments[0].getNumber(), 0, 0, 1, false);
                return null;
            case -1249449120:
                SceneRenderer.addRotate(arguments[0].getNumber(), arguments[1].getNumber(), arguments[2].getNumber(), arguments[3].getNumber(), false);
                return null;
            case -1233137423:
                // Each gravity case returns one axis from the host as a number. The three cases
                // differ only in which getter they call.
                result.setNumber(host.getGravityX());
                return result;
            case -1233136462:
                result.setNumber(host.getGravityY());
                return result;
            case -1233135501:
                result.setNumber(host.getGravityZ());
                return result;
            case -1232834732:
                // The fourth argument is passed as the Variant itself, not as a number or string,
                // so any script value type can be sent.
                result.set(host.sendPacket(arguments[0].getNumber(), arguments[1].getNumber(), arguments[2].getNumber(), arguments[3]));
                return result;
            case -1225625973:
                SceneRenderer.addTranslate(arguments[0].getNumber(), arguments[1].getNumber(), 0, false);
                return null;
            case -1225625972:
                SceneRenderer.addTranslate(arguments[0].getNumber(), arguments[1].getNumber(), arguments[2].getNumber(), false);
                return null;
            case -1223786435: {
                // getProperty delegates to the host. A missing property comes back as a script
                // null.
                String value = getProperty(arguments[0].getString());
                if (value != null) {
                    result.set(value);
                } else {
                    result.setNull();
                }
                return result;
            }
            case -1220648455:
                // The flag from isTrue goes to host.setPointerEnabled. The scene-switch cases also
                // call it with true.
                host.setPointerEnabled(arguments[0].isTrue());
                return null;
            case -1172673532:
                // The number is the constructor argument of the new ObjectHashMap. The map is
                // returned as an object for the later map cases.
                result.set(new ObjectHashMap(arguments[0].getNumber()));
                return result;
            case -1163155950:
                // This is a full reset. Unlike the scene-switch cases, it also empties every
                // resource, sound and script cache and reloads the configuration.
                EngineBase.incrementFrameCount();
                // Renderer state is reset after the frame count advances. The same three opening
                // steps begin the restart, pop-scene and restart-game cases.
                SceneRenderer.resetState();
                host.context.skipSwap(2);
                // Animation.clearCache empties the static ResourceCache behind Animation.load, so
                // the next load of any path parses the file again.
                Animation.clearCache();
                Composite.clearCache();
                ResourceModule.clearAll();
                SoundPlayer.releaseAll();
                ParticleEmitter.clearCache();
                ItemTable.clearCache();
                ScriptRunner.clearCache();
                VideoMemory.clear();
                // The configuration reload comes after every cache is emptied, so nothing loaded
                // under the old configuration is kept.
                host.reloadConfig();
                return null;
            case -1146323782:
                // The target is placed at 0, 0, 0. The four-argument form below takes the position
                // from the script.
                SceneRenderer.addPickTargetPlace((PickTarget) arguments[0].getObject(), 0, 0, 0);
                return null;
            case -1146323779:
                SceneRenderer.addPickTargetPlace((PickTarget) arguments[0].getObject(), arguments[1].getNumber(), arguments[2].getNumber(), arguments[3].getNumber());
                return null;
            case -1142564935:
                // The named file is removed through AdaResource. The directory case further down
                // clears a whole directory instead.
                AdaResource.deleteFile(arguments[0].getString());
                return null;
            case -1135134035:
                // The six-argument form passes arguments[1] as a Variant. The nine-argument form
                // passes arguments[2] as the Variant and arguments[1] as a string.
                result.set(new TextLayout(arguments[0].getString(), arguments[1], arguments[2].getNumber(), arguments[3].getNumber(),
                        arguments[4].getNumber(), arguments[5].getNumber()));
                return result;
            case -1135134032:
                result.set(new TextLayout(arguments[0].getString(), arguments[1].getString(), arguments[2], arguments[3].getNumber(),
                        arguments[4].getNumber(), arguments[5].getNumber(), arguments[6].getNumber(), arguments[7].getNumber(),
                        arguments[8].getNumber()));
                return result;
            case -1091333471:
                // The downloaded bytes are written to the named path, and writeFile's boolean
                // tells the script whether the write succeeded.
                result.set(writeFile(host.getDownloadContent(), arguments[0].getString()));
                return result;
            case -1042738811:
                // This clip case passes fixed values. The four-argument clip case further down
                // passes the script's own numbers.
                SceneRenderer.addClipRect(0, 0, -1, -1);
                return null;
            case -1004558794:
                // The path string and the boolean go to host.support.showVideoView. The hide case
                // takes no arguments.
                host.support.showVideoView(arguments[0].getString(), arguments[1].isTrue());
                return null;
            case -991651026:
                // The four download cases all read host.getDownloadContent(). Each failure path
                // prints the exception and stores null.
                result.set(decodeText("UTF-8"));
                return result;
            case -988292331:
                // parseXml returns null on failure, and setting a null Variant into result is left
                // to Variant.set.
                result.set(parseXml("UTF-8"));
                return result;
            case -986560608:
                // unzipDownload returns a boolean. Failures come back as false rather than as an
                // exception.
                result.set(unzipDownload(arguments[0].getString()));
                return result;
            case -967483636:
                // parseJson expects an object at the root. An array at the root fails the
                // conversion and gives null.
                result.set(parseJson("UTF-8"));
                return result;
            case -950088683:
                // The new TimedElement is built from one string and returned as an object value.
                result.set(new TimedElement(arguments[0].getString()));
                return result;
            case -943415345:
                SceneRenderer.addStartMask();
                return null;
            case -937950537:
                try {
                    // URLEncoder.encode with a named charset declares
                    // UnsupportedEncodingException, so that is what the catch covers; it gives
                    // null.
                    result.set(URLEncoder.encode(arguments[0].getString(), "UTF-8"));
                } catch (Exception e) {
                    result.setNull();
                }
                return result;
            // A timeout of 0 stays 0 after the ×1000 scaling. The string and the second number are
            // passed through unscaled.
            case -933553187:
                // The two timeouts are taken in seconds and passed on in milliseconds. Example: 30
                // becomes 30000.
                host.connectNetwork(arguments[0].getString(), arguments[1].getNumber(), arguments[2].getNumber() * 1000, arguments[3].getNumber() * 1000);
                return null;
            case -903520643:
                ((SceneElement) arguments[0].getObject()).setPosition(arguments[1].getNumber() * 100);
                return null;
            case -897212306:
                // Animation.load runs now, so the file is parsed or fetched from the cache, and
                // its loadedTime refreshed, at call time. Only the prepare work is queued with the
                // part number.
                SceneRenderer.addCustomCall("preloadAnimation", Animation.load(arguments[0].getString()), arguments[1].getNumber(), 0, 0, 0, 0, 0, 0);
                return null;
            case -894746414:
                // The square root is rounded to the nearest integer. Example: 10 gives 3.16, which
                // rounds to 3.
                result.setNumber(Math.round((float) Math.sqrt(arguments[0].getNumber())));
                return result;
            case -891845361:
                // The two-argument form passes a fixed third value of 25600 with a false flag. The
                // true-flag pair further down passes 100 instead.
                SceneRenderer.addScale(arguments[0].getNumber(), arguments[1].getNumber(), 25600, false);
                return null;
            case -891845360:
                // The three-argument form passes the script's third number with the same false
                // flag.
                SceneRenderer.addScale(arguments[0].getNumber(), arguments[1].getNumber(), arguments[2].getNumber(), false);
                return null;
            case -863633313:
                // SaveStorage.load's return value becomes the result. The save case further down
                // works the same way.
                result.set(SaveStorage.load());
                return result;
            case -831972148:
                // Three numbers go in order to setClearColor. Nothing is returned.
                SceneRenderer.setClearColor(arguments[0].getNumber(), arguments[1].getNumber(), arguments[2].getNumber());
                return null;
            case -816500179: {
                SceneElement element = (SceneElement) arguments[0].getObject();
                // getLength is returned as is, unlike the position and start-frame cases, which
                // divide by 100.
                result.setNumber(element.getLength());
                return result;
            }
            case -816175512:
                host.support.hideWebView();
                return null;
            case -807672899:
                // Returns -1 when the text is not found at or after the given index.
                result.setNumber(arguments[0].getString().indexOf(arguments[1].getString(), arguments[2].getNumber()));
                return result;
            case -804281613:
                // Before MemoryBudget.initialize this reads a negative count, starting from -1,
                // lowered by every allocate and raised by every free.
                result.setNumber(MemoryBudget.getAvailable());
                return result;
            case -799101026:
                // The field of view is set on the current camera. The look-at and clip-plane cases
                // also change that same camera.
                SceneRenderer.currentCamera().setFov(arguments[0].getNumber());
                return null;
            case -788613009:
                // The same Base64 helper is used by the encode case further down, which builds its
                // input from UTF-8 bytes.
                try {
                    // The decoded bytes are turned into text with the platform default charset.
                    // The encoding case uses UTF-8. A decode failure gives null.
                    result.set(new String(Base64.decode(arguments[0].getString())));
                } catch (Exception e) {
                    result.setNull();
                }
                return result;
            case -785566502:
                // Sets the animation that touch regions take by default, using a name and a
                // number.
                TouchRegion.setDefaultAnimation(arguments[0].getString(), arguments[1].getNumber());
                return null;
            case -764115704:
                ((TouchRegion) arguments[0].getObject()).setDisabled(arguments[1].isTrue());
                return null;
            case -749990975:
                ((ObjectHashMap) arguments[0].getObject()).clear();
                return null;
            case -719616053:
                // The state name string is recorded through addStateName. The state-level case
                // records a number.
                SceneRenderer.addStateName(arguments[0].getString());
                return null;
            case -705675979:
                // Four numbers go in order to addLine.
                SceneRenderer.addLine(arguments[0].getNumber(), arguments[1].getNumber(), arguments[2].getNumber(), arguments[3].getNumber());
                return null;
            case -693133939: {
                //重启场景
                int[] scriptSizes = sceneRunner.getSizes();
                // Animation.isExpired compares its last load frame with this count, so advancing
                // it lets cached animations expire unless they are loaded again.
                EngineBase.incrementFrameCount();
                SceneRenderer.resetState();
                host.context.skipSwap(2);
                // Input pointers are switched back on before the new scene starts, because a
                // script may have turned them off earlier.
                host.setPointerEnabled(true);
                // The restarted runner gets the same three sizes as the one being replaced.
                host.getCurrentScene().startScene(arguments[0].getString(), scriptSizes[0], scriptSizes[1], scriptSizes[2]);
                return null;
            }
            case -692565051:
                // This returns degrees in 1/256 steps, with arguments[0] as the y term of atan2.
                // Example: atan2(1, 1) = 45°, and 45 * 256 = 11520.
                result.setNumber(Math.round((float) (Math.toDegrees(Math.atan2(arguments[0].getNumber(), arguments[1].getNumber())) * 256.0)));
                return result;
            case -663360961:
                // tableFileName turns the table number into a file name, and the row number and
                // flag pick one item.
                result.set(ItemTable.loadItemAt(ItemTable.tableFileName(arguments[0].getNumber()), arguments[1].getNumber(), arguments[2].isTrue()));
                return result;
            case -663360960:
                // This is the four-argument form: deref() gives the caller's list to
                // ItemTable.loadItem before the flag.
                result.set(ItemTable.loadItem(ItemTable.tableFileName(arguments[0].getNumber()), arguments[1].getNumber(),
                        arguments[2].deref().getArrayList(), arguments[3].isTrue()));
                return result;
            case -546811362:
                ((SceneElement) arguments[0].getObject()).setSoundEnabled(arguments[1].isTrue());
                return null;
            case -463879139:
                // The point test runs against the mesh loaded by the load-mesh case, and its
                // result is stored directly.
                result.set(NavMesh.containsPoint(arguments[0].getNumber(), arguments[1].getNumber()));
                return result;
            case -455417496: {
                // The replacement text goes through the same escaping. In a replaceAll
                // replacement, a backslash before $ or \ makes it literal.
                String from = escapeRegex(arguments[1].getString());
                String to = escapeRegex(arguments[2].getString());
                // The text is the raw first argument, and only the pattern and replacement are
                // escaped. Example: "1.5.0" with "." and "-" gives "1-5-0", since "\." matches
                // only a dot and "\-" yields "-".
                result.set(arguments[0].getString().replaceAll(from, to));
                return result;
            }
            case -453520785:
                // Translation goes into the list at the offset without the ×100 scaling used by
                // the matrix-scale case.
                writeVector(((Matrix) arguments[0].getObject()).getTranslation(tmpVector), arguments[1].deref().getArrayList(), arguments[2].getNumber());
                return null;
            case -381918848:
                // Same four numbers as the filled-rect case earlier, but with false as the final
                // flag.
                SceneRenderer.addRect(arguments[0].getNumber(), arguments[1].getNumber(), arguments[2].getNumber(), arguments[3].getNumber(), false);
                return null;
            case -371987544:
                // Rotation is written like translation, rounded by writeVector and not rescaled.
                writeVector(((Matrix) arguments[0].getObject()).getRotation(tmpVector), arguments[1].deref().getArrayList(), arguments[2].getNumber());
                return null;
            case -371755118:
                // The no-argument colour-index case passes index 1. The next case takes the index
                // from the script.
                SceneRenderer.addColorIndex(1);
                return null;
            case -371755117:
                SceneRenderer.addColorIndex(arguments[0].getNumber());
                return null;
            case -371755115:
                // Three numbers go in order to addColorRgb.
                SceneRenderer.addColorRgb(arguments[0].getNumber(), arguments[1].getNumber(), arguments[2].getNumber());
                return null;
            case -342368482: {
                SequenceRef sequence = (SequenceRef) arguments[0].getObject();
                // lookup() resolves the sequence's resource, and the sequence's own spacing is
                // used instead of a script argument.
                SceneRenderer.addSpriteText(sequence.lookup(), arguments[1].getString(), sequence.spacing,
                        arguments[2].getNumber(), arguments[3].getNumber(), arguments[4].getNumber());
                return null;
            }
            case -318620366:
                // The string goes straight to host.platformRequest, and nothing is returned.
                host.platformRequest(arguments[0].getString());
                return null;
            case -299064051:
                // Four numbers go in order to addFontStyle.
                SceneRenderer.addFontStyle(arguments[0].getNumber(), arguments[1].getNumber(), arguments[2].getNumber(), arguments[3].getNumber());
                return null;
            case -295214299: {
                SceneRenderer.resetState();
                // The renderer is cleared before the named function runs, and a repaint is forced
                // after it returns; that paint spends the commands, so the frame skips its own.
                invokeScene(arguments[0].getString(), null);
                // forcePaint draws the commands the function queued right away, and skipPaint(1)
                // keeps the frame loop from painting them a second time.
                host.context.forcePaint();
                host.context.skipPaint(1);
                return null;
            }
            case -277064392:
                // This case takes no arguments and queues a nav-mesh capture command.
                SceneRenderer.addNavMeshCapture();
                return null;
            case -247726135:
                // The table number becomes a file name through tableFileName before the count
                // lookup.
                result.setNumber(ItemTable.getItemCount(ItemTable.tableFileName(arguments[0].getNumber())));
                return result;
            case -211015951:
                SoundPlayer.playEffect(arguments[0].getString());
                return null;
            case -210896415:
                //退出游戏
                host.context.skipSwap(4);
                // skipSwap(4) is set before exitGame, so buffer swaps are held back while the game
                // shuts down.
                host.exitGame();
                return null;
            case -185436287:
                // Two TouchRegion constructors: this one takes a name and a number, and the next
                // takes three numbers.
                result.set(new TouchRegion(arguments[0].getString(), arguments[1].getNumber()));
                return result;
            case -185436286:
                result.set(new TouchRegion(arguments[0].getNumber(), arguments[1].getNumber(), arguments[2].getNumber()));
                return result;
            case -169624391: {
                // If projectPoint returns false, the x value is still in physical pixels and is
                // divided down to logical units. If it returns true, it is used as is.
                if (!SceneRenderer.projectPoint(tmpVector)) {
                    // Only x is divided here. tmpVector.y from the same projection is left for the
                    // y case.
                    tmpVector.x /= host.getScaleX();
                }
                // Math.round on a float returns an int, so fractional logical units round to the
                // nearest whole unit.
                result.setNumber(Math.round(tmpVector.x));
                return result;
            }
            case -169623430: {
                // This is the y counterpart of the case above, divided by scaleY.
                if (!SceneRenderer.projectPoint(tmpVector)) {
                    tmpVector.y /= host.getScaleY();
                }
                // The y value is rounded to the nearest int whether or not projectPoint returned
                // true.
                result.setNumber(Math.round(tmpVector.y));
                return result;
            }
            case -136516174:
                // A SequenceRef built with the script's part number, 0 and false. The two other
                // SequenceRef cases pass -1 for the part and put the script's number third.
                result.set(new SequenceRef(arguments[0].getString(), arguments[1].getNumber(), 0, false));
                return result;
            case -73412601:
                ((TextLayout) arguments[0].getObject()).render(runner, arguments[1].getNumber(), arguments[2].getNumber(),
                        arguments[3].getNumber(), arguments[4].getNumber());
                return null;
            case -61787980:
                // Both -1 values make drawFrame use the element's own startFrame and position.
                drawFrame((SceneElement) arguments[0].getObject(), -1, -1);
                // drawFrame has already set result, either to the flattened list or to null.
                return result;
            case -61787978:
                // Explicit start frame and position. The position is scaled by 100 inside
                // drawFrame.
                drawFrame((SceneElement) arguments[0].getObject(), arguments[1].getNumber(), arguments[2].getNumber());
                return result;
            case -40305075:
                // Same rotation forms as the earlier pair, but with true as the final flag.
                SceneRenderer.addRotate(arguments[0].getNumber(), 0, 0, 1, true);
                return null;
            case -40305072:
                SceneRenderer.addRotate(arguments[0].getNumber(), arguments[1].getNumber(), arguments[2].getNumber(), arguments[3].getNumber(), true);
                return null;
            case -9374001:
                // This is the hide call for the video view started by the show-video case.
                host.support.hideVideoView();
                return null;
            case 1437104:
                result.setNull();
                // The result stays null unless the pick hits. Only then is the hit count written
                // into the given variable.
                if (NavMesh.pickPath(0.0F, 0.0F, 0.0F, false)) {
                    result.setNumber(NavMesh.writeVertices(arguments[0].deref()));
                }
                return result;
            case 1437107:
                result.setNull();
                // A three-coordinate pick passes true. The zero-argument case passes origin
                // coordinates and false.
                if (NavMesh.pickPath(arguments[0].getNumber(), arguments[1].getNumber(), arguments[2].getNumber(), true)) {
                    result.setNumber(NavMesh.writeVertices(arguments[3].deref()));
                }
                return result;
            case 1437109:
                // tracePath takes five numbers, and the vertex count is always returned, unlike
                // the pick cases, which can return null.
                NavMesh.tracePath(arguments[0].getNumber(), arguments[1].getNumber(), arguments[2].getNumber(), arguments[3].getNumber(), arguments[4].getNumber());
                result.setNumber(NavMesh.writeVertices(arguments[5].deref()));
                return result;
            case 47615854:
                // The cast selects the Object overload of set.
                result.set((Object) Effect.putSimpleEntry((ObjectList) arguments[0].getObject(), arguments[1].getString(), arguments[2].getString()));
                return result;
            case 47615856:
                // Name, number, string and number, in that order, go to Effect.putEntryAt on the
                // given effect list.
                result.set((Object) Effect.putEntryAt((ObjectList) arguments[0].getObject(), arguments[1].getString(), arguments[2].getNumber(),
                        arguments[3].getString(), arguments[4].getNumber()));
                return result;
            case 69312342: {
                result.setNull();
                // Null is returned when nothing is picked.
                PickTarget target = PickTarget.pickNearest();
                // A hit stores the target's id number. A miss leaves the null set just above.
                if (target != null) {
                    result.setNumber(target.id);
                }
                return result;
            }
            case 70773923:
                // This takes no arguments and updates the model matrix in the renderer.
                SceneRenderer.updateModelMatrix();
                return null;
            case 81078048: {
                SceneElement element = (SceneElement) arguments[0].getObject();
                // update runs with zero offsets before advance, so the element is updated and
                // stepped in one call.
                element.update(runner, 0, 0, 0);
                result.set(element.advance());
                return result;
            }
            case 81078050: {
                SceneElement element = (SceneElement) arguments[0].getObject();
                // Like the case above, but with the script's two numbers as the first update
                // offsets and 0 for the third.
                element.update(runner, arguments[1].getNumber(), arguments[2].getNumber(), 0);
                result.set(element.advance());
                return result;
            }
            case 81078051: {
                SceneElement element = (SceneElement) arguments[0].getObject();
                // The three-number form passes all three offsets to update before advance.
                element.update(runner, arguments[1].getNumber(), arguments[2].getNumber(), arguments[3].getNumber());
                result.set(element.advance());
                return result;
            }
            case 94848889:
                // The input angle is in 1/256 degree (0.00390625 = 1/256), and the output is
                // scaled by 256. Example: 23040 is 90°, so cos gives 0.
                result.setNumber(Math.round((float) (Math.cos(Math.toRadians(arguments[0].getNumber() * 0.00390625F)) * 256.0)));
                return result;
            case 103696816:
                // The string goes to BufferUtil.parse, and its return value becomes the result.
                result.set(BufferUtil.parse(arguments[0].getString()));
                return result;
            case 109441674:
                // Same units as the cosine case. Example: 23040 is 90°, so sin gives 256.
                result.setNumber(Math.round((float) (Math.sin(Math.toRadians(arguments[0].getNumber() * 0.00390625F)) * 256.0)));
                return result;
            case 123695623:
                // Four script numbers set the clip rect. The earlier no-argument clip case uses
                // fixed values.
                SceneRenderer.addClipRect(arguments[0].getNumber(), arguments[1].getNumber(), arguments[2].getNumber(), arguments[3].getNumber());
                return null;
            case 142479327:
                // The Variant itself is handed to SaveStorage.put under the key, not its string or
                // number form.
                SaveStorage.put(arguments[0].getString(), arguments[1]);
                return null;
            case 153060575:
                // The value stored under the key is returned. The save case is separate from this
                // one.
                result.set(SaveStorage.get(arguments[0].getString()));
                return result;
            case 157235680:
                // The URL string is requested with false. The other download-request case passes
                // true.
                host.startDownloadRequest(arguments[0].getString(), false);
                return null;
            case 186000466:
                // The number is added back to MemoryBudget's available count. No check ties it to
                // an earlier allocate.
                MemoryBudget.free(arguments[0].getNumber());
                return null;
            case 188061737: {
                // The list is sorted in place. NamedCallback reuses one two-slot argument array
                // for every comparison.
                ObjectList list = arguments[0].getArrayList();
                // The whole list is sorted through script calls. invokeScene throws
                // NullPointerException when no scene runner is alive.
                list.sort(0, list.size(), new NamedCallback(arguments[1].getString()));
                return null;
            }
            case 198845768:
                // The current camera is applied to the AnimatedSprite argument. The later camera
                // case uses a new Camera instead.
                SceneRenderer.currentCamera().applyTo((AnimatedSprite) arguments[0].getObject());
                return null;
            case 207089077:
                // VideoMemory.available() is returned as a number.
                result.setNumber(VideoMemory.available());
                return result;
            case 212506438:
                // Four numbers go in order to addLightParams.
                SceneRenderer.addLightParams(arguments[0].getNumber(), arguments[1].getNumber(), arguments[2].getNumber(), arguments[3].getNumber());
                return null;
            case 246106838:
                // camera.save() on the current camera becomes the result. The load case further
                // down takes such a value back.
                result.set(SceneRenderer.currentCamera().save());
                return result;
            case 263664210:
                // Clears the named directory through AdaResource.
                AdaResource.clearDirectory(arguments[0].getString());
                return null;
            case 271150167: {
                SequenceRef sequence = (SequenceRef) arguments[0].getObject();
                // isTrue is turned into 1 or 0 for addSpriteNumber, and the spacing comes from the
                // sequence.
                SceneRenderer.addSpriteNumber(sequence.lookup(), arguments[1].getNumber(), arguments[2].isTrue() ? 1 : 0, sequence.spacing,
                        arguments[3].getNumber(), arguments[4].getNumber(), arguments[5].getNumber());
                return null;
            }
            case 271926859: {
                SceneElement element = (SceneElement) arguments[0].getObject();
                // The position is divided by 100 and truncated. Example: 250 becomes 2.
                result.setNumber((int) (element.getPosition() * 0.01F));
                return result;
            }
            case 305246605:
                // drawFrameSimple calls element.draw without the explicit-position flag that
                // drawFrame passes.
                drawFrameSimple((SceneElement) arguments[0].getObject(), -1, -1);
                return result;
            case 305246607:
                // Explicit start frame and position for the simple draw. As in drawFrame, a
                // non-negative position is multiplied by 100.
                drawFrameSimple((SceneElement) arguments[0].getObject(), arguments[1].getNumber(), arguments[2].getNumber());
                return result;
            case 337213420:
                // Unlike the earlier touch-x case, this returns the raw value without dividing by
                // the scale.
                result.setNumber(TouchEventQueue.getCurrentX());
                return result;
            case 337214381:
                result.setNumber(TouchEventQueue.getCurrentY());
                return result;
            case 351795863:
                try {
                    // The string is encoded as UTF-8 bytes before Base64. Only
                    // UnsupportedEncodingException can be thrown by getBytes here.
                    result.set(new String(Base64.encode(arguments[0].getString().getBytes("UTF-8"), false)));
                } catch (Exception e) {
                    result.setNull();
                }
                return result;
            case 357096402:
                // A file is chosen in SaveStorage by name, and its return value becomes the
                // result.
                result.set(SaveStorage.selectFile(arguments[0].getString()));
                return result;
            case 376774597:
                // The same layout as the earlier custom call: one object, five numbers and two
                // trailing zeros, with the kind string "drawNinePanel".
                SceneRenderer.addCustomCall("drawNinePanel", arguments[0].getObject(), arguments[1].getNumber(), arguments[2].getNumber(),
                        arguments[3].getNumber(), arguments[4].getNumber(), arguments[5].getNumber(), 0, 0);
                return null;
            case 378410111:
                // host.getDownloadSize() is returned. The received-size case reports
                // host.getReceivedSize().
                result.setNumber(host.getDownloadSize());
                return result;
            case 378902920:
                SceneRenderer.addPolyline(arguments[0].getArrayList(), false);
                return null;
            case 398655557:
                // The touch state is returned unconditionally, unlike the later case that needs
                // the runner lock.
                result.setNumber(TouchEventQueue.getState());
                return result;
            case 414138742:
                // The deref()'d fourth argument goes in as a Variant between the strings.
                result.set((Object) Effect.putEntryByName((ObjectList) arguments[0].getObject(), arguments[1].getString(), arguments[2].getString(),
                        arguments[3].deref(), arguments[4].getString(), arguments[5].getString()));
                return result;
            case 414138744:
                // This is the eight-argument form of the entry case, with numbers at positions 2
                // and 4 and the deref()'d Variant at 5.
                result.set((Object) Effect.putEntry((ObjectList) arguments[0].getObject(), arguments[1].getString(), arguments[2].getNumber(),
                        arguments[3].getString(), arguments[4].getNumber(), arguments[5].deref(), arguments[6].getString(),
                        arguments[7].getString()));
                return result;
            case 484543176:
                // SaveStorage.save's return value is passed back to the script.
                result.set(SaveStorage.save());
                return result;
            case 488453731: {
                // The script's number is placed third, with -1 for the part and true as the flag.
                // The case further down differs only in passing false.
                result.set(new SequenceRef(arguments[0].getString(), -1, arguments[1].getNumber(), true));
                return result;
            }
            case 537897587:
                // The two-argument PickTarget takes an id and one number, with zeros for the three
                // coordinates.
                result.set(new PickTarget(arguments[0].getNumber(), 0.0F, 0.0F, 0.0F, arguments[1].getNumber()));
                return result;
            case 537897589:
                // Four arguments: the three coordinates stay zero, and two more numbers follow the
                // second argument.
                result.set(new PickTarget(arguments[0].getNumber(), 0.0F, 0.0F, 0.0F, arguments[1].getNumber(), arguments[2].getNumber(),
                        arguments[3].getNumber()));
                return result;
            case 537897590:
                // The coordinates come from arguments 1 to 3 instead of zeros.
                result.set(new PickTarget(arguments[0].getNumber(), arguments[1].getNumber(), arguments[2].getNumber(), arguments[3].getNumber(),
                        arguments[4].getNumber()));
                return result;
            case 537897592:
                // This is the seven-argument form, with coordinates from the script and two extra
                // trailing numbers.
                result.set(new PickTarget(arguments[0].getNumber(), arguments[1].getNumber(), arguments[2].getNumber(), arguments[3].getNumber(),
                        arguments[4].getNumber(), arguments[5].getNumber(), arguments[6].getNumber()));
                return result;
            case 553317626:
                // This case pops the current scene. It uses the same opening steps as the restart
                // cases, ending in host.popScene.
                EngineBase.incrementFrameCount();
                SceneRenderer.resetState();
                host.context.skipSwap(2);
                host.setPointerEnabled(true);
                host.popScene();
                return null;
            case 620836352:
                try {
                    // Base64-decode first, then mix with the UTF-8 key bytes, then read the result
                    // as UTF-8. Any failure gives null.
                    result.set(new String(BufferUtil.mix(Base64.decode(arguments[0].getString()), arguments[1].getString().getBytes("UTF-8")), "UTF-8"));
                } catch (Exception e) {
                    result.setNull();
                }
                return result;
            case 645343958: {
                ((ObjectHashMap) arguments[0].getObject()).put(new Variant(arguments[1]), new Variant(arguments[2]));
                return null;
            }
            case 653557831:
                // ResourceModule.obtain runs now, and only the prepare call is queued.
                SceneRenderer.addCustomCall("preloadModule", ResourceModule.obtain(arguments[0].getString()), 0, 0, 0, 0, 0, 0, 0);
                return null;
            case 667238461:
                // The boolean goes to addAddBlendFlag.
                SceneRenderer.addAddBlendFlag(arguments[0].isTrue());
                return null;
            case 681844558:
                // checkFlag reads an EngineSettings flag. The result is a boolean Variant.
                result.set(checkFlag(arguments[0].getString()));
                return result;
            case 699183305:
                ((TextLayout) arguments[0].getObject()).setHyperlinks(arguments[1].deref(), arguments[2].getString(), arguments[3].getString());
                return null;
            case 715737934:
                // Touch state is reported only while the runner holds the lock and no touch region
                // has captured input. Otherwise the result is 0.
                if (runner.hasLock() && TouchRegion.getCurrent() == null) {
                    result.setNumber(TouchEventQueue.getState());
                } else {
                    result.setNumber(0);
                }
                return result;
            case 779566483:
                ((TouchRegion) arguments[0].getObject()).setEffectList(arguments[1].getType() == 0 ? null : (ObjectList) arguments[1].getObject());
                return null;
            case 800425561: {
                ((ObjectHashMap) arguments[0].getObject()).remove(arguments[1]);
                return null;
            }
            case 815830021:
                // Reports whether the named resource exists, as a boolean.
                result.set(AdaResource.resourceIsExist(arguments[0].getString()));
                return result;
            case 846228218:
                // The URL string is requested with true. The other download-request case passes
                // false.
                host.startDownloadRequest(arguments[0].getString(), true);
                return null;
            case 849995957:
                //重启游戏
                EngineSettings.setString("sceneScript", arguments[0].getString());
                // The script name is stored under "sceneScript" just above before the switch, and
                // switchScene then moves to "Game" with true.
                EngineBase.incrementFrameCount();
                SceneRenderer.resetState();
                host.context.skipSwap(2);
                host.setPointerEnabled(true);
                host.switchScene("Game", true);
                return null;
            case 867433675:
                // Two numbers go to EngineSettings.setColor.
                EngineSettings.setColor(arguments[0].getNumber(), arguments[1].getNumber());
                return null;
            case 881070873:
                // The string argument names the effect table given to DefaultShader.
                DefaultShader.setEffectTable(arguments[0].getString());
                return null;
            case 893353273:
                // The map's size() is returned as a number.
                result.setNumber(((ObjectHashMap) arguments[0].getObject()).size());
                return result;
            case 927922184: {
                SceneElement element = (SceneElement) arguments[0].getObject();
                // The start frame is divided by 100 and truncated, matching the position-divided
                // case. The raw start-frame case returns it unscaled.
                result.setNumber((int) (element.getStartFrame() * 0.01F));
                return result;
            }
            case 968341736:
                // The two-argument form draws at 0, 0. The four-argument form below passes the
                // script's x and y.
                SceneRenderer.addStringDraw(arguments[0].getString(), 0, 0, arguments[1].getNumber());
                return null;
            case 968341738:
                SceneRenderer.addStringDraw(arguments[0].getString(), arguments[1].getNumber(), arguments[2].getNumber(), arguments[3].getNumber());
                return null;
            case 992586869:
                // Counterpart of the project case, using BufferUtil.unproject on the same current
                // camera.
                result.set(BufferUtil.unproject(SceneRenderer.currentCamera(), arguments[0].getNumber(), arguments[1].getNumber(), arguments[2].getNumber()));
                return result;
            case 1002926804: {
                // A new Camera is used, so the current camera is left unchanged. Only its saved
                // form reaches the script.
                Camera camera = new Camera();
                camera.applyTo((AnimatedSprite) arguments[0].getObject());
                result.set(camera.save());
                return result;
            }
            case 1037696393:
                // Two numbers set the current camera's clip planes.
                SceneRenderer.currentCamera().setClipPlanes(arguments[0].getNumber(), arguments[1].getNumber());
                return null;
            case 1052606391:
                ((SceneElement) arguments[0].getObject()).update(runner, 0, 0, 0);
                return null;
            case 1052606393:
                ((SceneElement) arguments[0].getObject()).update(runner, arguments[1].getNumber(), arguments[2].getNumber(), 0);
                return null;
            case 1052606394:
                ((SceneElement) arguments[0].getObject()).update(runner, arguments[1].getNumber(), arguments[2].getNumber(), arguments[3].getNumber());
                return null;
            case 1053982825: {
                SequenceRef sequence = (SequenceRef) arguments[0].getObject();
                // Four sprite-part forms: the part comes from the sequence or from the script, and
                // the offset is 0, 0 or the script's x and y.
                SceneRenderer.addSpritePart(sequence.lookup(), sequence.part, 0, 0);
                return null;
            }
            case 1053982826:
                SceneRenderer.addSpritePart(((SequenceRef) arguments[0].getObject()).lookup(), arguments[1].getNumber(), 0, 0);
                return null;
            case 1053982827: {
                SequenceRef sequence = (SequenceRef) arguments[0].getObject();
                SceneRenderer.addSpritePart(sequence.lookup(), sequence.part, arguments[1].getNumber(), arguments[2].getNumber());
                return null;
            }
            case 1053982828:
                SceneRenderer.addSpritePart(((SequenceRef) arguments[0].getObject()).lookup(), arguments[1].getNumber(),
                        arguments[2].getNumber(), arguments[3].getNumber());
                return null;
            case 1101972379: {
                // A SequenceRef with -1 for the part, the script's number third, and false as the
                // flag.
                result.set(new SequenceRef(arguments[0].getString(), -1, arguments[1].getNumber(), false));
                return result;
            }
            case 1136899400:
                // The no-argument form resets the centre point to 0, 0.
                SceneRenderer.setCenterPoint(0, 0);
                return null;
            case 1136899402: {
                // Example for the next case: ScreenW 720 and x 540 give (540-360)*1000/720 = 250.
                // ScreenH 1280 and y 320 give -((320-640)*1000/1280) = 250, so y grows upward.
                int screenWidth = EngineSettings.getInt("ScreenW");
                int screenHeight = EngineSettings.getInt("ScreenH");
                //换算为以屏幕中心为原点的千分比坐标
                SceneRenderer.setCenterPoint((arguments[0].getNumber() - screenWidth / 2) * 1000 / screenWidth,
                        -((arguments[1].getNumber() - screenHeight / 2) * 1000 / screenHeight));
                return null;
            }
            case 1156859363:
                // The Variant is passed unchanged to the current camera's load, the counterpart of
                // the save case.
                SceneRenderer.currentCamera().load(arguments[0]);
                return null;
            case 1158881376:
                // Four numbers go to FontRenderer.create.
                FontRenderer.create(arguments[0].getNumber(), arguments[1].getNumber(), arguments[2].getNumber(), arguments[3].getNumber());
                return null;
            case 1169194103:
                // Records the state level as a number.
                SceneRenderer.addStateLevel(arguments[0].getNumber());
                return null;
            case 1176175183:
                // Preloads a sound by name, with the script's boolean as the second argument.
                SoundPlayer.preload(arguments[0].getString(), arguments[1].isTrue());
                return null;
            case 1218259637:
                // The width and height go to host.resizeViewport in that order.
                host.resizeViewport(arguments[0].getNumber(), arguments[1].getNumber());
                return null;
            case 1218276405: {
                SequenceRef sequence = (SequenceRef) arguments[0].getObject();
                // The height of the sequence's own part is returned. The next case takes the part
                // from the script.
                result.setNumber(sequence.lookup().getPartHeight(sequence.part));
                return result;
            }
            case 1218276406:
                result.setNumber(((SequenceRef) arguments[0].getObject()).lookup().getPartHeight(arguments[1].getNumber()));
                return result;
            case 1218290820: {
                SequenceRef sequence = (SequenceRef) arguments[0].getObject();
                // Width counterpart of the height cases, using the sequence's part.
                result.setNumber(sequence.lookup().getPartWidth(sequence.part));
                return result;
            }
            case 1218290821:
                result.setNumber(((SequenceRef) arguments[0].getObject()).lookup().getPartWidth(arguments[1].getNumber()));
                return result;
            case 1232649432:
                // The fixed string "default" is selected. The next case selects the script's
                // shader name.
                SceneRenderer.setShader("default");
                return null;
            case 1232649433:
                SceneRenderer.setShader(arguments[0].getString());
                return null;
            case 1234737279:
                ((SceneElement) arguments[0].getObject()).setPosition(arguments[1].getNumber());
                return null;
            case 1239390427:
                // EngineBase.getPercent() is returned. The set-percent cases write the same value.
                result.setNumber(EngineBase.getPercent());
                return result;
            case 1268465838:
                // The stored object is cast to Variant before it is set into result.
                result.set((Variant) ((ObjectHashMap) arguments[0].getObject()).get(arguments[1]));
                return result;
            case 1343431209: {
                TextLayout layout = (TextLayout) arguments[0].getObject();
                // The line count of the TextLayout argument is returned.
                result.setNumber(layout.getLineCount());
                return result;
            }
            case 1388460608:
                // setBits clears the field at offset and ORs in the value. See setBits for a
                // worked example.
                result.setNumber(setBits(arguments[0].getNumber(), arguments[1].getNumber(), arguments[2].getNumber(), arguments[3].getNumber()));
                return result;
            case 1392320946:
                // Five numbers go to addShadowParams.
                SceneRenderer.addShadowParams(arguments[0].getNumber(), arguments[1].getNumber(), arguments[2].getNumber(), arguments[3].getNumber(),
                        arguments[4].getNumber());
                return null;
            case 1412580017:
                // Composite.load runs now. The queued command carries the loaded object and the
                // script's number.
                SceneRenderer.addCustomCall("preloadComposite", Composite.load(arguments[0].getString()), arguments[1].getNumber(), 0, 0, 0, 0, 0, 0);
                return null;
            case 1433735848:
                // The style is applied to the shared FontRenderer instance before measuring, so
                // the width is taken with that style.
                FontRenderer.getInstance().setStyle(arguments[0].getNumber(), -1, -1, -1);
                result.setNumber(Math.round(FontRenderer.getInstance().measureText(arguments[1].getString())));
                return result;
            case 1442756237:
                // Deletes the save storage. This case takes no arguments.
                SaveStorage.delete();
                return null;
            case 1443576061:
                // beginSpace takes a name string. The selectSpace cases pass a packed number
                // instead.
                SceneRenderer.beginSpace(arguments[0].getString());
                return null;
            case 1450650531:
                // host.receivePacket writes into result directly, and this case returns it.
                host.receivePacket(result);
                return result;
            case 1532187900:
                // An extend.Animation is built from a name and a number. It is the type the
                // setRanges case casts to.
                result.set(new extend.Animation(arguments[0].getString(), arguments[1].getNumber()));
                return result;
            case 1534176955:
                // tryAllocate may evict cache entries when the request reaches the remaining
                // budget, but it never subtracts the amount or throws.
                MemoryBudget.tryAllocate(arguments[0].getNumber());
                return null;
            case 1539951093:
                // Bytes are divided by 1048576 (2^20) and truncated. Example: 5,000,000 bytes
                // gives 4.
                result.setNumber((int) (AdaResource.getFreeSpace() / 1048576L));
                return result;
            case 1562633074:
                // The music volume is set from a number.
                SoundPlayer.setMusicVolume(arguments[0].getNumber());
                return null;
            case 1581860384:
                // The char-draw forms mirror the string-draw cases, with 0, 0 for the offsets in
                // the short form.
                SceneRenderer.addCharDraw(arguments[0].getNumber(), 0, 0, arguments[1].getNumber());
                return null;
            case 1581860386:
                SceneRenderer.addCharDraw(arguments[0].getNumber(), arguments[1].getNumber(), arguments[2].getNumber(), arguments[3].getNumber());
                return null;
            case 1583548528:
                FontRenderer.getInstance().setStyle(arguments[0].getNumber(), -1, -1, -1);
                // measureChar's float result is rounded to an int after the style is set.
                result.setNumber(Math.round(FontRenderer.getInstance().measureChar(arguments[1].getNumber())));
                return result;
            case 1601973143:
                // Pauses every sound in SoundPlayer. The resume case further down reverses it.
                SoundPlayer.pauseAll();
                return null;
            case 1613773016:
                try {
                    // This runs in the opposite order to the decode case: mix the UTF-8 bytes with
                    // the key, then Base64-encode.
                    result.set(Base64.encode(BufferUtil.mix(arguments[0].getString().getBytes("UTF-8"), arguments[1].getString().getBytes("UTF-8")), false));
                } catch (Exception e) {
                    result.setNull();
                }
                return result;
            case 1626490461:
                TouchEventQueue.reset();
                // Logical coordinates are multiplied by the scale to get physical input points.
                // Input is reset first so that only this one point is dispatched.
                TouchEventQueue.enqueue(Math.round(arguments[0].getNumber() * host.getScaleX()), Math.round(arguments[1].getNumber() * host.getScaleY()),
                        arguments[2].getNumber());
                // dispatch runs after enqueue, so the synthetic touch is processed during this
                // call.
                TouchEventQueue.dispatch();
                return null;
            case 1647024290: {
                SceneElement element = (SceneElement) arguments[0].getObject();
                // setStartFrame runs first, and the element's position is then read back and
                // returned.
                element.setStartFrame(arguments[1].getNumber());
                result.setNumber(element.getPosition());
                return result;
            }
            case 1647024291: {
                SceneElement element = (SceneElement) arguments[0].getObject();
                // onTick takes two numbers, and the position afterwards is returned.
                element.onTick(arguments[1].getNumber(), arguments[2].getNumber());
                result.setNumber(element.getPosition());
                return result;
            }
            case 1655149287: {
                Matrix matrix = SceneRenderer.getModelOrViewMatrix();
                // Outside the overlay pass, the matrix is returned without rescaling.
                if (SceneRenderer.isOverlayPassFlag()) {
                    float rateX = 1.0F / host.getScaleX();
                    float rateY = 1.0F / host.getScaleY();
                    // Example: a scaleX of 2 gives rateX 0.5, so a translation m03 of 400 becomes
                    // 200 logical units.
                    matrix.scale(rateX, rateY, 1.0F);
                    // The translation column is divided by the same rates as the scale, so the
                    // whole matrix is expressed in logical units during the overlay pass.
                    matrix.m03 *= rateX;
                    matrix.m13 *= rateY;
                }
                // The matrix object returned by getModelOrViewMatrix is set into result, and
                // during the overlay pass it has been modified in place.
                result.set(matrix);
                return result;
            }
            case 1675413508:
                // Sprite.load runs now, and the queued command only prepares it later.
                SceneRenderer.addCustomCall("preloadImage", Sprite.load(arguments[0].getString()), 0, 0, 0, 0, 0, 0, 0);
                return null;
            case 1681701536:
                // The effect volume is set from a number.
                SoundPlayer.setEffectVolume(arguments[0].getNumber());
                return null;
            case 1688160214: {
                // The raw counterpart of the earlier view-data case: no '$' or newline rewriting.
                String data = host.support.getViewData();
                if (data == null) {
                    result.setNull();
                } else {
                    result.set(data);
                }
                return result;
            }
            case 1704062009:
                // host.disconnectNetwork takes no arguments.
                host.disconnectNetwork();
                return null;
            case 1714749573:
                // Resumes every sound paused by the pause-all case.
                SoundPlayer.resumeAll();
                return null;
            case 1761278761:
                // Five numbers and true go to addArc. The other arc case passes false.
                SceneRenderer.addArc(arguments[0].getNumber(), arguments[1].getNumber(), arguments[2].getNumber(), arguments[3].getNumber(),
                        arguments[4].getNumber(), true);
                return null;
            case 1845660682: {
                SceneElement element = (SceneElement) arguments[0].getObject();
                // The raw start frame is returned, without dividing by 100.
                result.setNumber(element.getStartFrame());
                return result;
            }
            case 1878694584:
                // Unloads one sound by name.
                SoundPlayer.unload(arguments[0].getString());
                return null;
            case 1882134131:
                // The patch flag is set before the script cache is cleared.
                AdaResource.usePatch(arguments[0].isTrue());
                // Turning the patch on also empties the script cache, so cached scripts are not
                // reused.
                if (arguments[0].isTrue()) {
                    ScriptRunner.clearCache();
                }
                return null;
            case 1910893181:
                // The true-flag scale forms: the two-argument one passes 100 where the false-flag
                // form passed 25600.
                SceneRenderer.addScale(arguments[0].getNumber(), arguments[1].getNumber(), 100, true);
                return null;
            case 1910893182:
                SceneRenderer.addScale(arguments[0].getNumber(), arguments[1].getNumber(), arguments[2].getNumber(), true);
                return null;
            case 1931033070:
                // Clears the touch event queue without dispatching anything.
                TouchEventQueue.reset();
                return null;
            case 1941500487:
                // Both "/N" and "/n" become real newlines, the reverse of the "/n" encoding used
                // when view data is read back.
                host.support.showInputView(arguments[0].getString().replaceAll("/N|/n", "\n"), arguments[1].getString(), arguments[2].getNumber(),
                        arguments[3].getNumber());
                return null;
            case 1948522691:
                // SoundPlayer.getCurrentMusicName() is returned.
                result.set(SoundPlayer.getCurrentMusicName());
                return result;
            case 1949573067:
                // getBits masks and shifts the field out. See getBits for a worked example.
                result.setNumber(getBits(arguments[0].getNumber(), arguments[1].getNumber(), arguments[2].getNumber()));
                return result;
            case 1969938922:
                SceneRenderer.addArc(arguments[0].getNumber(), arguments[1].getNumber(), arguments[2].getNumber(), arguments[3].getNumber(),
                        arguments[4].getNumber(), false);
                return null;
            case 1984998774:
                // Two numbers go to addParticleScale.
                SceneRenderer.addParticleScale(arguments[0].getNumber(), arguments[1].getNumber());
                return null;
            case 2006572433:
                // host.closeDownload takes no arguments.
                host.closeDownload();
                return null;
            case 2013521639:
                EngineBase.setPercent(100);
                EngineBase.setPercent(100);
                EngineBase.setPercent(100);
                return null;
            case 2013521640:
                // The script's percent value is passed unchanged.
                EngineBase.setPercent(arguments[0].getNumber());
                return null;
            case 2036838439:
                // Six numbers set the current camera's look-at.
                SceneRenderer.currentCamera().setLookAt(arguments[0].getNumber(), arguments[1].getNumber(), arguments[2].getNumber(),
                        arguments[3].getNumber(), arguments[4].getNumber(), arguments[5].getNumber());
                return null;
            case 2036994156:
                SceneRenderer.addStopMask();
                return null;
            case 2039140921:
                // host.download takes no arguments.
                host.download();
                return null;
            case 2046125781: {
                // The first argument must be an ObjectHashMap, or the cast throws.
                ObjectHashMap map = (ObjectHashMap) arguments[0].getObject();
                // A true second argument returns a new list. Otherwise the static sharedList is
                // cleared and refilled, so its earlier contents are lost.
                ObjectList keys = arguments[1].isTrue() ? new ObjectList() : sharedList;
                // The list is cleared even when it was just created, which matters only for
                // sharedList.
                keys.clear();
                ObjectHashMap.EntryIterator iterator = map.keys();
                while (iterator.hasNext()) {
                    // Each nextEntry is added as returned, in iterator order.
                    keys.add(iterator.nextEntry());
                }
                result.set(keys);
                return result;
            }
            case 2058609991: {
                ObjectList list = Scene.bufferList;
                // This returns the shared bufferList, which drawFrame and drawFrameSimple also
                // clear and reuse.
                list.clear();
                // The touch region's rect is flattened into the shared bufferList.
                BufferUtil.flatten(((TouchRegion) arguments[0].getObject()).getRect(), list);
                // bufferList is set into result. Like the draw helpers, it holds data only until
                // the next case that clears it.
                result.set(list);
                return result;
            }
            case 2065786573:
                // The no-argument alpha case passes 100. The next case passes the script's value.
                SceneRenderer.addAlphaValue(100);
                return null;
            case 2065786574:
                SceneRenderer.addAlphaValue(arguments[0].getNumber());
                return null;
            default:
                // host.support fills result itself when it accepts the name, and returns true to
                // say so.
                if (host.support.invokeFunction(name, arguments, result)) {
                    return result;
                }
                // Reached only when both the local cases and the host support declined the name.
                throw new EngineException(2, "Invalid function :" + name);
        }
    }

    /**
     * Runs one deferred command by the hashCode of its target string. data holds the object the
     * queueing case stored, and arg1 to arg5 hold its numbers.
     */
    public void drawCustom(AdaEGL20 gl, RenderCommand cmd) {
        // Kinds are dispatched by String.hashCode, as in dispatchFunction. A kind without a case
        // here throws EngineException 3.
        switch (((String) cmd.target).hashCode()) {
            case -1128444550: {
                SequenceRef sequence = (SequenceRef) cmd.data;
                // Sprite.drawFrame takes the sequence's part and all five numeric arguments.
                Sprite.drawFrame(gl, sequence.lookup(), sequence.part, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4, cmd.arg5);
                break;
            }
            case -1062216066:
                ((Composite) cmd.data).prepare(gl, cmd.arg1, null);
                break;
            case -987316338:
                // The nine-slice draw uses arg1 to arg5 with the sequence's resource.
                Sprite.drawNineSlice(gl, ((SequenceRef) cmd.data).lookup(), cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4, cmd.arg5);
                break;
            case 1456047995:
                ((Animation) cmd.data).prepare(gl, cmd.arg1, null);
                break;
            case 1579395282: {
                ((Sprite) cmd.data).prepare(gl);
                break;
            }
            case 1833080277:
                ((ResourceModule) cmd.data).prepare(gl);
                break;
            default:
                // This message carries the unmatched kind string.
                throw new EngineException(3, "Don't find customDraw: " + cmd.target);
        }
    }

    /**
     * Delegates to host.getProperty. The case that uses it turns null into a script null.
     */
    public final String getProperty(String key) {
        return host.getProperty(key);
    }

    /**
     * Delegates to EngineSettings.getFlag.
     */
    public final boolean checkFlag(String key) {
        return EngineSettings.getFlag(key);
    }

    /**
     * Returns false instead of throwing when the write fails.
     */
    public static boolean writeFile(byte[] data, String path) {
        try {
            // The false flag goes to setFileContent unchanged.
            AdaResource.setFileContent(path, data, false);
            return true;
        } catch (Exception e) {
            // The stack trace goes to System.out, and the method then falls through to return
            // false.
            e.printStackTrace(System.out);
        }
        return false;
    }

    private Variant parseJson(String charset) {
        try {
            // A new Gson is created on each call. Nothing is cached between parses.
            Gson gson = new Gson();
            // The download must hold a JSON object at the root. Any parse or conversion failure is
            // printed and null is returned.
            JsonObject root = gson.fromJson(new InputStreamReader(new ByteArrayInputStream(host.getDownloadContent()), charset), JsonObject.class);
            // Numbers inside come through convertJsonPrimitive, so every numeric value in the tree
            // is an int.
            return convertJsonObject(root);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        return null;
    }

    //每个键值对转换为 [key, value] 两项列表
    private Variant convertJsonObject(JsonObject object) throws IOException {
        // The entries are walked in the order returned by the object's entrySet iterator.
        Iterator it = object.entrySet().iterator();
        ObjectList list = new ObjectList();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            ObjectList entryPair = new ObjectList();
            entryPair.add(new Variant((String) entry.getKey()));
            JsonElement element = (JsonElement) entry.getValue();
            // A JsonElement is exactly one of primitive, object, array or null, so each pair ends
            // with two items. Example: {"a":1,"b":[true]} becomes [["a",1],["b",[true]]].
            if (element.isJsonPrimitive()) {
                entryPair.add(convertJsonPrimitive(element.getAsJsonPrimitive()));
            }
            if (element.isJsonObject()) {
                entryPair.add(convertJsonObject(element.getAsJsonObject()));
            }
            if (element.isJsonArray()) {
                entryPair.add(convertJsonArray(element.getAsJsonArray()));
            }
            if (element.isJsonNull()) {
                entryPair.add(new Variant());
            }
            // Each [key, value] pair is wrapped as one Variant list, so objects become lists of
            // pairs rather than maps.
            list.add(new Variant(entryPair));
        }
        return new Variant(list);
    }

    private Variant convertJsonArray(JsonArray array) throws IOException {
        ObjectList list = new ObjectList();
        // Array order is kept. Each element gets the same four-way check as an object's values.
        for (int i = 0; i < array.size(); ++i) {
            JsonElement element = array.get(i);
            if (element.isJsonPrimitive()) {
                list.add(convertJsonPrimitive(element.getAsJsonPrimitive()));
            }
            if (element.isJsonObject()) {
                list.add(convertJsonObject(element.getAsJsonObject()));
            }
            if (element.isJsonArray()) {
                list.add(convertJsonArray(element.getAsJsonArray()));
            }
            if (element.isJsonNull()) {
                list.add(new Variant());
            }
        }
        return new Variant(list);
    }

    private Variant convertJsonPrimitive(JsonPrimitive primitive) throws IOException {
        // Booleans are checked first, then numbers, then strings, and each branch returns at once.
        if (primitive.isBoolean()) {
            return new Variant(primitive.getAsBoolean());
        }
        if (primitive.isNumber()) {
            // Numbers are narrowed with getAsInt, so fractions are dropped. Example: 2.7 becomes
            // 2.
            return new Variant(primitive.getAsInt());
        }
        if (primitive.isString()) {
            return new Variant(primitive.getAsString());
        }
        return new Variant();
    }

    private Variant parseXml(String charset) {
        try {
            // The charset is set on the InputSource. An encoding declared inside the document may
            // still take precedence in the parser.
            InputSource source = new InputSource(new ByteArrayInputStream(host.getDownloadContent()));
            source.setEncoding(charset);
            SAXReader reader = new SAXReader();
            //不解析外部实体
            try {
                // If the parser rejects these features, the exception is ignored and reading
                // continues with the reader's defaults.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignore) {
            }
            Document document = reader.read(source);
            Element rootElement = document.getRootElement();
            // The root converts to [name, text] or [name, [children]], so item 1 holds the
            // children list for a root with child elements.
            Variant out = convertXmlElement(rootElement);
            // Only the root's converted children list is returned, and the root's name is dropped.
            // If the root has no child elements and no content, there is no item 1, the read
            // fails, and the result is null.
            ObjectList items = ((Variant) out.getArrayList().get(1)).getArrayList();
            // Example: <root><a>x</a><b/></root> converts to ["root", [["a","x"],["b"]]], and
            // [["a","x"],["b"]] is returned.
            return new Variant(items);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        return null;
    }

    //元素转换为 [name, text] 或 [name, [children]]
    private Variant convertXmlElement(Element element) {
        ObjectList container = new ObjectList();
        // Attributes are not read. Only the element name and its text or child elements reach the
        // script.
        container.add(new Variant(element.getName()));
        List children = element.elements();
        // Text of an element that has child elements is dropped, since only the children are kept
        // in that branch.
        if (children.size() == 0) {
            // An empty element such as <b/> gets no second item, so its list holds only the name.
            if (element.hasContent()) {
                container.add(new Variant(element.getText()));
            }
        } else {
            ObjectList items = new ObjectList();
            for (int i = 0; i < children.size(); ++i) {
                items.add(convertXmlElement((Element) children.get(i)));
            }
            container.add(new Variant(items));
        }
        return new Variant(container);
    }

    private boolean unzipDownload(String path) {
        // The archive is staged under a fixed name in resource storage, and finally deletes it
        // whether or not unzip succeeded. Two calls at once would share the same file.
        String name = "download.zip";
        try {
            // The download is written to storage first, because BufferUtil.unzip takes a file name
            // rather than bytes.
            AdaResource.setFileContent(name, host.getDownloadContent(), false);
            // The archive is extracted into the path argument, and true is returned only when no
            // exception was thrown.
            BufferUtil.unzip(name, path);
            return true;
        } catch (Exception e) {
            e.printStackTrace(System.out);
        } finally {
            AdaResource.deleteFile(name);
        }
        return false;
    }

    private String decodeText(String charset) {
        try {
            // An unknown charset name throws and gives null. With a known charset, malformed bytes
            // are replaced rather than rejected.
            return new String(host.getDownloadContent(), charset);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        return null;
    }

    /**
     * This adapts a script function to LessThan for ObjectList.sort. The function is called once
     * per comparison and should return true when the first value sorts before the second. The
     * sort puts b first when lessThan(a, b) holds, so the script is asked about (b, a).
     */
    private class NamedCallback implements LessThan {
        private String funcName;
        /**
         * The two-slot array is built once per sort and reused for every comparison.
         */
        private Variant[] args = new Variant[2];

        public NamedCallback(String functionName) {
            // Both slots start as empty Variants, but lessThan overwrites them before the first
            // script call.
            this.args[0] = new Variant();
            this.args[1] = new Variant();
            this.funcName = functionName;
        }

        @Override
        public boolean lessThan(Object a, Object b) {
            // Both slots of one args array are overwritten on every comparison. The script must
            // not keep references to them between calls.
            this.args[0] = (Variant) b;
            this.args[1] = (Variant) a;
            // The call goes through invokeScene, so sorting needs a live scene runner.
            return Scene.this.invokeScene(this.funcName, this.args).isTrue();
        }
    }

    private void drawFrame(SceneElement element, int startFrame, int position) {
        // The static draw buffers are cleared on every call, so a list returned earlier by this or
        // the simple draw becomes empty.
        IntStack stack = Scene.drawStack;
        ObjectList output = Scene.bufferList;
        stack.clear();
        output.clear();
        // A negative startFrame means the element's startFrame. A negative position means its
        // current position, otherwise position * 100, on the same ×100 scale used by setPosition.
        // The flag tells drawFlagged whether an explicit position was given.
        element.drawFlagged(stack, startFrame < 0 ? element.startFrame : startFrame, position < 0 ? element.position : position * 100, position >= 0);
        // An empty draw yields null rather than an empty list. A non-empty one returns the static
        // bufferList, which the next drawFrame, drawFrameSimple or rect query overwrites.
        if (stack.size() > 0) {
            BufferUtil.flatten(stack, output);
            // result now points at bufferList itself, not a copy.
            result.set(output);
        } else {
            result.setNull();
        }
    }

    private void drawFrameSimple(SceneElement element, int startFrame, int position) {
        IntStack stack = Scene.drawStack;
        ObjectList list = Scene.bufferList;
        stack.clear();
        list.clear();
        // Same defaulting as drawFrame: a negative startFrame takes the element's startFrame, and
        // a negative position takes the current position, otherwise position * 100.
        element.draw(stack, startFrame < 0 ? element.startFrame : startFrame, position < 0 ? element.position : position * 100);
        // Same empty check as drawFrame: a draw that emits nothing gives a script null.
        if (stack.size() > 0) {
            BufferUtil.flatten(stack, list);
            this.result.set(list);
        } else {
            this.result.setNull();
        }
    }

    //把 value 写入 data 中 offset 位置、掩码为 mask 的位段
    private int setBits(int data, int offset, int mask, int value) {
        // mask is not a bit count, and value is shifted but not masked, so value must already fit
        // inside the mask. Example: data 0x1234, offset 4, mask 0xF, value 5 gives
        // (0x1234 & ~0xF0) | 0x50 = 0x1254.
        return (data & ~(mask << offset)) | (value << offset);
    }

    //读取 data 中 offset 位置、掩码为 mask 的位段
    private int getBits(int data, int offset, int mask) {
        // This is an arithmetic shift, so a field whose mask reaches bit 31 comes back negative.
        // Example: data 0x1254, offset 4, mask 0xF gives 0x50 >> 4 = 5.
        return (data & (mask << offset)) >> offset;
    }

    //转义正则元字符
    private String escapeRegex(String text) {
        // Only the characters in this class get a backslash: \ | ( ) { } , . + - $ [ ]. Characters
        // such as * ? ^ are passed through unchanged and keep their regex meaning. Example: "a.b"
        // becomes "a\.b".
        return text.replaceAll("([\\\\|\\(\\)\\{\\}\\,\\.\\+\\-\\$\\[\\]])", "\\\\$1");
    }

    /**
     * The values are rounded with Math.round and written into existing Variants with setNumber, so
     * entries already present at those slots are overwritten.
     */
    private void writeVector(Vector3 vector, ObjectList table, int offset) {
        // The table is padded with empty Variants up to offset + 3, then x, y and z are rounded
        // into it. Example: offset 2 on an empty list leaves 5 entries.
        while (table.size() < offset + 3) {
            // Padding appends empty Variants only. Entries already at or past offset + 3 are left
            // untouched.
            table.add(new Variant());
        }
        ((Variant) table.get(offset + 0)).setNumber(Math.round(vector.x));
        ((Variant) table.get(offset + 1)).setNumber(Math.round(vector.y));
        ((Variant) table.get(offset + 2)).setNumber(Math.round(vector.z));
    }
}
