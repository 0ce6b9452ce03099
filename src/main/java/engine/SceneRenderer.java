/*
 * Records drawing as pooled RenderCommand objects in named spaces on six layers, then replays them
 * through an AdaEGL20 context. resetState builds a "default" root for each layer, the add and set
 * methods append commands to currentSpace, and render walks the layers in scene/overlay pairs,
 * drawing each root space, its commands and then its child spaces. Draws that need sorting are
 * captured as RenderItem snapshots in currentBatch and drawn back to front by drawBatch when a
 * camera's space ends or a layer pass finishes. renderScene records a nested space and draws it at
 * once, then rolls the pool counters back. All state is static and shared.
 */
package engine;

import adapter.AdaEGL20;

import android.opengl.GLES20;

import engine.detail.Color;
import engine.detail.FloatBufferPool;
import engine.detail.Mesh;
import engine.detail.RenderCommand;
import engine.detail.ShaderRenderer;
import engine.detail.Variant;

import ext.Frustum;
import ext.Matrix;
import ext.Vector3;

import common.BufferUtil;
import common.LessThan;
import common.ObjectHashMap;
import common.ObjectList;

import extend.AnimatedElement;
import extend.AnimatedSprite;
import extend.Camera;
import extend.NavMesh;
import extend.PickTarget;
import extend.ShapeDrawer;
import extend.TextLayout;
import extend.TouchRegion;

/**
 * Every field and method is static, so there is one recording state and one replay state for the
 * whole program. Pools are filled once in the static initializer and handed out by counters, which
 * resetState, resetFrame, render and renderScene move back; objects are never freed.
 */
public final class SceneRenderer
{
    /**
     * A draw deferred into currentBatch, then drawn sorted by drawBatch when the space of the
     * enclosing camera ends. kind selects how target is cast in apply.
     */
    public static class RenderItem
    {
        /**
         * Static, so all items share it. It holds the center that apply last passed to setCenter,
         * which lets apply skip repeated setCenter calls within one batch.
         */
        public static Vector3 sharedCenter = new Vector3();
        /**
         * Like sharedCenter, this holds the add-blend mode that apply last set; resetShared
         * returns it to false.
         */
        public static boolean sharedAddBlend;
        /**
         * The object drawn by apply, cast by kind: Composite for 0, ParticleEmitter for 1, Mesh
         * for 2, Animation for 3, Sprite for 4, and FontRenderer for 5 and 6.
         */
        public Object target;
        /**
         * Per-kind data for the draw: an effect list for kinds 0 and 3, a FloatBufferPool of bones
         * for 2, and the byte array from FontRenderer.saveStyle for 5 and 6.
         */
        public Object payload;
        /**
         * The texture name array for kind 2 and the text for kind 5; the other kinds do not read
         * it.
         */
        public Object extra;
        /**
         * Effect frame for kind 1, part for 3 and 4, character code for 6; kinds 0 and 3 also read
         * intArg2.
         */
        public int intArg1;
        public int intArg2;
        /**
         * Selects the branch of the switch in apply. A value with no case still applies the
         * captured state but draws nothing.
         */
        public int kind;
        /**
         * Snapshot of the view-model matrix. Besides being restored before the draw, its m23 (z
         * translation) is a sort key for the comparator.
         */
        public Matrix viewMatrix = new Matrix();
        public Vector3 center = new Vector3();
        /**
         * RGBA as read from gl.getColor at capture, restored with setColor before the draw.
         */
        public float[] color = new float[4];
        public int topRenderFlag;
        /**
         * Value of peekStack at capture; second sort key after topRenderFlag.
         */
        public int stackLevel;
        public boolean addBlend;
        /**
         * Particle scale pair. Two zeros mean no scale was active at capture, and apply then
         * leaves the shader's scale alone.
         */
        public float[] particleScale = new float[2];
        /**
         * The ScriptRunner that was current when the draw was deferred. apply makes it current
         * again, so code run by the draw sees the same owner through getOwner.
         */
        public ScriptRunner owner;
        /**
         * Reference taken from currentShaderName at capture; apply passes it to
         * ShaderManager.select again before drawing.
         */
        public String shaderName;

        /**
         * Zeroing the cached center means an item whose center is (0, 0) skips setCenter, while
         * any other center triggers exactly one call.
         */
        public static void resetShared() {
            sharedCenter.set(0.0f, 0.0f, 0.0f);
            sharedAddBlend = false;
        }
        public RenderItem() {
            super();
        }
        /**
         * The item is drawn later in drawBatch, after the command stream has moved on. All state
         * that affects the draw is therefore snapshotted now: shader name, center, view-model
         * matrix, color, top-render, stack level, blend mode, particle scale and owner.
         */
        public void capture(final AdaEGL20 gl) {
            // Only the name is kept, not any shader state.
            this.shaderName = currentShaderName;
            // centerPoint is the center set by the last 91 command during replay, or zero from the
            // start of the frame in render.
            this.center.set(centerPoint);
            // Copied into this item's own Matrix, because the GL view-model matrix keeps changing
            // while the command stream runs on.
            this.viewMatrix.fromMatrix(gl.getViewModelMatrix());
            // Copied element by element into the item's own array, so later color changes on gl
            // cannot reach the item through a shared array.
            final float[] rgba = gl.getColor();
            this.color[0] = rgba[0];
            this.color[1] = rgba[1];
            this.color[2] = rgba[2];
            this.color[3] = rgba[3];
            // The flag is stored inverted, with 0 meaning top render, so drawBatch's descending
            // sort puts top-render items last, over the rest.
            this.topRenderFlag = (gl.isTopRender() ? 0 : 1);
            this.stackLevel = peekStack();
            this.addBlend = gl.isAddBlend();
            // Read back from the shader state, so a scale set by a 77 command stays with the items
            // deferred after it.
            final float[] scale = ShaderRenderer.getParticleScale(gl);
            this.particleScale[0] = scale[0];
            this.particleScale[1] = scale[1];
            // currentOwner as left by setOwner or by an earlier apply.
            this.owner = currentOwner;
        }
        /**
         * Negates the y column of the snapshot (m01, m11, m21), which mirrors the drawn object
         * vertically: with an identity matrix, a local point at y 10 lands at y -10. The sprite,
         * animation, string and char render methods call this right after capture; mesh and
         * emitter items keep the matrix as captured.
         */
        public void invertY() {
            this.viewMatrix.m01 = -this.viewMatrix.m01;
            this.viewMatrix.m11 = -this.viewMatrix.m11;
            this.viewMatrix.m21 = -this.viewMatrix.m21;
        }
        /**
         * Restores the state captured for this item, draws through the branch chosen by kind, then
         * undoes top render and particle scale so they cannot leak into the next item. Matrix,
         * color and center are not undone, because every item restores its own.
         */
        public void apply(final AdaEGL20 gl) {
            // Selection is unconditional, unlike center and blend, so each item costs one select
            // call.
            ShaderManager.select(this.shaderName);
            // sharedCenter and sharedAddBlend track what the last applied item set, so items with
            // equal state skip the call. drawBatch resets them before each batch. Only x and y are
            // compared because setCenter takes two values.
            final boolean centerChanged = this.center.x != RenderItem.sharedCenter.x || this.center.y != RenderItem.sharedCenter.y;
            if (centerChanged) {
                RenderItem.sharedCenter.x = this.center.x;
                RenderItem.sharedCenter.y = this.center.y;
                gl.setCenter(this.center.x, this.center.y);
            }
            gl.setViewModelMatrix(this.viewMatrix);
            gl.setColor(this.color);
            final boolean hasParticleScale = this.particleScale[0] != 0.0f || this.particleScale[1] != 0.0f;
            if (hasParticleScale) {
                ShaderRenderer.setParticleScale(gl, this.particleScale[0], this.particleScale[1]);
            }
            // Only the comparison with the cached mode decides here. The mode is not reset after
            // the draw, so consecutive additive items share one switch.
            if (this.addBlend != RenderItem.sharedAddBlend) {
                gl.setAddBlend(this.addBlend);
                RenderItem.sharedAddBlend = this.addBlend;
            }
            // Top render is raised for this draw only and lowered again below; drawBatch starts
            // with it off.
            if (this.topRenderFlag == 0) {
                gl.setTopRender(true);
            }
            // Set on the class and not restored afterwards. currentOwner stays this item's owner
            // until the next apply, a setOwner call or the end of render.
            SceneRenderer.currentOwner = this.owner;
            switch (this.kind) {
                // Kind 0 passes both int arguments and the payload effect list to
                // Composite.drawAction.
                case 0: {
                    ((Composite)this.target).drawAction(gl, this.intArg1, this.intArg2, (ObjectList)this.payload);
                    break;
                }
                // intArg1 carries the effect frame given to addEmitterRender.
                case 1: {
                    ((ParticleEmitter)this.target).draw(gl, this.intArg1);
                    break;
                }
                case 2: {
                    // drawBatch runs with depth writes off. Meshes that are not alpha tested turn
                    // them on for their own draw and off again afterwards.
                    final boolean writesDepth = !((Mesh)this.target).isAlphaTested();
                    if (writesDepth) {
                        gl.glDepthMask(true);
                    }
                    ((Mesh)this.target).drawWithBlend(gl, (FloatBufferPool)this.payload, (String[])this.extra, false);
                    if (writesDepth) {
                        gl.glDepthMask(false);
                    }
                    break;
                }
                // While the frame draws, the overlay flag makes isVisible skip frustum culling and
                // makes getModelOrViewMatrix return the view-model matrix. The flag is set to
                // false afterwards.
                case 3: {
                    SceneRenderer.isOverlayPass = true;
                    ((Animation)this.target).drawFrame(gl, this.intArg1, this.intArg2, (ObjectList)this.payload);
                    SceneRenderer.isOverlayPass = false;
                    break;
                }
                case 4: {
                    ((Sprite)this.target).drawParts(gl, this.intArg1);
                    break;
                }
                // Applying the saved style bytes first makes the text use the style in force at
                // capture, not whatever style the FontRenderer holds when the batch is drawn.
                case 5: {
                    final FontRenderer fontRenderer = (FontRenderer)this.target;
                    fontRenderer.applyStyle((byte[])this.payload);
                    fontRenderer.drawText(gl, (String)this.extra);
                    break;
                }
                // Same as kind 5, but draws the single character code in intArg1.
                case 6: {
                    final FontRenderer fontRenderer = (FontRenderer)this.target;
                    fontRenderer.applyStyle((byte[])this.payload);
                    fontRenderer.drawCharCode(gl, this.intArg1);
                    break;
                }
            }
            // The pooled item drops its owner reference. target, payload and extra stay set until
            // the slot is reused.
            this.owner = null;
            if (this.topRenderFlag == 0) {
                gl.setTopRender(false);
            }
            // Matches the set above: a scale applied for this item goes back to zero, which is
            // what items without a scale rely on.
            if (hasParticleScale) {
                ShaderRenderer.setParticleScale(gl, 0.0f, 0.0f);
            }
        }
    }

    /**
     * A named node in one layer's space tree. commandLists holds this space's command lists, not child
     * spaces. Child spaces are found by their parent link in the layer list.
     */
    public static class RenderSpace
    {
        /**
         * Unique within its layer, which createSpace checks. It is also the key under which the 95
         * command stores this space's matrix.
         */
        public String name;
        /**
         * Null for a layer's "default" root; otherwise a space on the same layer, which
         * createSpace enforces. draw finds children by comparing this link.
         */
        public RenderSpace parent;
        /**
         * Index into layers and matrixMaps: even for scene layers, odd for overlay layers.
         */
        public int layer;
        /**
         * The pool batch this space opened in beginCamera; it only has meaning while a draw of a
         * space that opened one is running.
         */
        public ObjectList batch;
        /**
         * currentBatch as it was when beginCamera ran, restored by endCamera so nested camera
         * spaces unwind in order.
         */
        public ObjectList parentBatch;
        public ObjectList commandLists;
        /**
         * Last list in commandLists; addCommand appends here until it is full.
         */
        public ObjectList currentList;
        /**
         * Taken lazily by getCamera and left null on overlay layers, which also makes beginCamera
         * and endCamera do nothing there.
         */
        public Camera camera;

        /**
         * The commandLists container is allocated once per pooled space and cleared by init on
         * reuse. The lists it holds come from listPool.
         */
        public RenderSpace() {
            super();
            this.commandLists = new ObjectList();
        }
        /**
         * Previous lists and the camera are dropped, and one fresh list is always taken, so every
         * space starts with an empty current list.
         */
        public void init(final int layer, final RenderSpace parent, final String name) {
            this.parent = parent;
            this.layer = layer;
            this.name = name;
            // Only the container is cleared. The lists belong to listPool and are cleared when
            // allocateList hands them out again.
            this.commandLists.clear();
            this.camera = null;
            this.allocateList();
        }
        /**
         * A list holds at most 64 commands, and a full one makes a new pooled list start, so 130
         * commands fill three lists of 64, 64 and 2. Every space has at least one list, from init.
         */
        public void addCommand(final RenderCommand renderCommand) {
            if (this.currentList.size() >= 64) {
                this.allocateList();
            }
            this.currentList.add(renderCommand);
        }
        /**
         * Each call uses up a listPool slot with no bounds check. Only resetState and the rollback
         * in renderScene give slots back.
         */
        private void allocateList() {
            this.currentList = SceneRenderer.listPool[SceneRenderer.listCount++];
            this.currentList.clear();
            this.commandLists.add(this.currentList);
        }
        public Camera getCamera() {
            // Only even (scene) layers get a camera. On odd overlay layers this returns null, and
            // so does currentCamera(). Cameras are taken from cameraPool and released only by
            // resetState.
            if (this.camera == null && this.layer % 2 == 0) {
                // cameraPool has 64 cameras, and reset is called on each one taken, since the slot
                // may have served a space in an earlier frame.
                this.camera = SceneRenderer.cameraPool[SceneRenderer.cameraCount++];
                this.camera.reset();
            }
            return this.camera;
        }
        /**
         * Draws this space and then, recursively, its children: the view-model matrix from the
         * frame's matrix map, the camera, the recorded commands, every space in spaces whose
         * parent is this one, and endCamera. If this space opened a batch, endCamera draws the
         * items deferred meanwhile.
         */
        public void draw(final AdaEGL20 gl, final ObjectList spaces) {
            // Inside renderScene there is no push or pop, so matrix changes made while drawing the
            // nested space stay in effect for the caller.
            if (!isInvoking()) {
                gl.pushMatrix();
            }
            // The entry is written by the 95 command that beginSpace recorded in the parent's
            // list. The parent runs its commands before drawing its children, so the child starts
            // from the matrix the parent had at that point. Root spaces have no 95 command, so the
            // lookup returns null and the current matrix stays.
            final Matrix matrix = (Matrix)SceneRenderer.matrixMaps[this.layer].get(this.name);
            if (matrix != null) {
                gl.setViewModelMatrix(matrix);
            }
            this.beginCamera(gl);
            // The frustum is rebuilt after beginCamera so culling uses the projection the camera set
            // up. Each space rebuilds it, so it always reflects the space drawn most recently.
            SceneRenderer.frustum.fromMatrix(gl.getProjectionMatrix());
            // Lists run in the order they were filled, so commands replay in recording order
            // across the 64-command boundaries.
            for (int i = 0; i < this.commandLists.size(); ++i) {
                SceneRenderer.executeCommands(gl, (ObjectList)this.commandLists.get(i));
            }
            // Children are drawn after all of this space's own commands, in the order they appear
            // in the layer list. Each gets the whole list, so grandchildren are found the same
            // way. renderScene passes null, so a nested space draws no children.
            if (spaces != null) {
                for (int j = 0; j < spaces.size(); ++j) {
                    final RenderSpace renderSpace = (RenderSpace)spaces.get(j);
                    if (renderSpace.parent == this) {
                        renderSpace.draw(gl, spaces);
                    }
                }
            }
            this.endCamera(gl);
            if (!isInvoking()) {
                gl.popMatrix();
            }
        }
        private void beginCamera(final AdaEGL20 gl) {
            // Only the outermost space that owns a camera opens a batch. A space whose ancestor has
            // a camera leaves its deferred items in the ancestor's batch, so they are sorted
            // together. beginCamera and endCamera must reach the same decision, or batchCount and
            // currentBatch get out of step.
            if (this.camera == null || this.findCameraInParent() != null) {
                return;
            }
            // batchPool works as a stack. Index 0 is the frame's root batch from resetFrame, and
            // each open camera takes the next slot and gives it back in endCamera. With 8 slots, at
            // most 7 cameras can be open at once.
            this.batch = SceneRenderer.batchPool[SceneRenderer.batchCount++];
            this.batch.truncate();
            this.parentBatch = SceneRenderer.currentBatch;
            SceneRenderer.currentBatch = this.batch;
            // The camera is applied after its batch is current, so items deferred under this
            // camera land in this space's batch.
            this.camera.apply(gl);
        }
        private void endCamera(final AdaEGL20 gl) {
            if (this.camera == null || this.findCameraInParent() != null) {
                return;
            }
            // Only non-empty batches are drawn. The pool slot is released either way, and
            // currentBatch returns to what was current when beginCamera ran.
            if (this.batch.size() > 0) {
                drawBatch(gl, this.batch);
            }
            --SceneRenderer.batchCount;
            SceneRenderer.currentBatch = this.parentBatch;
        }
        /**
         * Walks the parent links up to the root and returns the nearest ancestor's camera. Cameras
         * are only created on even layers, and a parent is always on the same layer, so on odd
         * layers this returns null.
         */
        private Camera findCameraInParent() {
            for (RenderSpace renderSpace = this.parent; renderSpace != null; renderSpace = renderSpace.parent) {
                if (renderSpace.camera != null) {
                    return renderSpace.camera;
                }
            }
            return null;
        }
    }

    private static float[] WHITE_COLOR;
    /**
     * Fixed pool of 2048 commands; commandCount is the next free slot.
     */
    private static RenderCommand[] commandPool;
    private static int commandCount;
    /**
     * 512 pooled items handed out by itemCount; render sets itemCount back to 0 at the start of
     * each layer pair.
     */
    private static RenderItem[] itemPool;
    private static int itemCount;
    /**
     * Eight reusable batch lists used as a stack: resetFrame takes slot 0 as the root batch,
     * beginCamera pushes and endCamera pops.
     */
    private static ObjectList[] batchPool;
    private static int batchCount;
    /**
     * The batch that the add...Render methods append to: the innermost open camera's batch, or the
     * root batch.
     */
    private static ObjectList currentBatch;
    /**
     * 64 command lists shared by all spaces and nested passes between resets.
     */
    private static ObjectList[] listPool;
    private static int listCount;
    /**
     * 64 spaces; createSpace and renderScene each take one.
     */
    private static RenderSpace[] spacePool;
    private static int spaceCount;
    private static Camera[] cameraPool;
    private static int cameraCount;
    /**
     * Culling volume. Each RenderSpace.draw rebuilds it from the projection matrix, and isVisible
     * tests against it.
     */
    private static Frustum frustum;
    /**
     * Six lists of RenderSpace. Even indices are scene layers and odd ones are overlay layers;
     * element 0 of each is the "default" root that resetState makes.
     */
    private static ObjectList[] layers;
    private static RenderSpace currentSpace;
    /**
     * Per layer, a map from space name to matrix snapshot. 95 commands fill it during replay, and
     * resetFrame empties it each frame.
     */
    private static ObjectHashMap[] matrixMaps;
    /**
     * Snapshots for matrixMaps, 64 per frame, handed out by putMatrix and reset by resetFrame.
     */
    private static Matrix[] matrixPool;
    private static int matrixCount;
    /**
     * Level stack read by peekStack when items are captured. pushStack pre-increments, so the
     * first push writes index 1, and stack[0], which nothing here writes, stays 0 as the base
     * level.
     */
    private static int[] stack;
    private static int stackTop;
    private static LessThan comparator;
    private static Variant[] callbackArguments;
    /**
     * Names for renderScene spaces, "invoke0" to "invoke6". invokeDepth is pre-incremented, so the
     * first nested call uses "invoke1" and six levels of nesting fit.
     */
    private static String[] invokeNames;
    private static int invokeDepth;
    /**
     * A single scratch matrix shared by updateModelMatrix and getModelOrViewMatrix; each call
     * overwrites what the other stored.
     */
    private static Matrix viewMatrixCopy;
    /**
     * Cleared before opcodes 50 and 65 run and set by updateModelMatrix. It tells executeCommands
     * to restore viewMatrixCopy after the draw.
     */
    private static boolean viewModelChanged;
    /**
     * The GL context of the outermost renderScene call, and null at all other times.
     * updateModelMatrix and getModelOrViewMatrix do nothing without it.
     */
    private static AdaEGL20 currentEgl;
    private static Color clearColor;
    /**
     * Center set by the last 91 command. Items capture it because apply restores centers itself.
     */
    private static Vector3 centerPoint;
    /**
     * Running color built by opcodes 27 and 28: 27 changes RGB and keeps alpha, 28 changes alpha
     * and keeps RGB. render resets it to white each frame.
     */
    private static Color colorState;
    /**
     * Result of computeBounds as x, y, width and height after scale and translation; getClipRect
     * returns this array itself.
     */
    private static float[] clipRect;
    /**
     * Name of the shader last selected during replay, which deferred items capture.
     */
    private static String currentShaderName;
    /**
     * Tag and level are set by opcodes 80 and 81 during replay; resetState clears both.
     */
    private static String currentTag;
    private static int currentLevel;
    /**
     * Owner passed to setOwner or restored by apply; render clears it at the end.
     */
    private static ScriptRunner currentOwner;
    /**
     * The Scene of the render in progress, used by opcode 100 and by renderScene; null outside
     * render.
     */
    private static Scene renderCallback;
    /**
     * Set for scene layers by render. drawBatch lowers it while deferred items draw and raises it
     * afterwards.
     */
    private static boolean isOpaquePass;
    /**
     * True on overlay passes and while kind 3 items draw, so isVisible skips frustum culling.
     * render leaves it true after the frame.
     */
    private static boolean isOverlayPass;
    /**
     * True for the whole outermost renderScene call. It suppresses the matrix push and pop in
     * RenderSpace.draw and the top-render commands.
     */
    private static boolean isInvoking;

    /**
     * Adds a new pooled space to a layer. It throws EngineException code 4 for a name already on
     * that layer or for a parent from another layer; both checks run before a pool slot is taken.
     * spacePool has no bounds check.
     */
    private static void createSpace(final int layer, final RenderSpace parent, final String name) {
        final ObjectList spaces = SceneRenderer.layers[layer];
        for (int i = 0; i < spaces.size(); ++i) {
            // selectSpace matches names the same way.
            if (((RenderSpace)spaces.get(i)).name.equals(name)) {
                throw new EngineException(4, "Duplicate space name " + name);
            }
        }
        // A null parent marks a root; only resetState passes null, with the name "default".
        if (parent != null && parent.layer != layer) {
            throw new EngineException(4, "Invalid space layer " + layer);
        }
        final RenderSpace renderSpace = SceneRenderer.spacePool[SceneRenderer.spaceCount++];
        renderSpace.init(layer, parent, name);
        spaces.add(renderSpace);
    }
    /**
     * Opens a named child of the current space. A 95 command is recorded so that replay stores the
     * view-model matrix at this point for the child, and the child is created. currentSpace does
     * not change; selectSpace must be called to record into the child.
     */
    public static void beginSpace(final String name) {
        // commandPool is not bounds-checked. At most 2048 commands fit between resetState calls,
        // counting those of nested renderScene passes while they run.
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 95;
        renderCommand.target = name;
        // The layer goes with the command because putMatrix needs to know which layer's map to
        // write.
        renderCommand.arg1 = SceneRenderer.currentSpace.layer;
        SceneRenderer.currentSpace.addCommand(renderCommand);
        createSpace(SceneRenderer.currentSpace.layer, SceneRenderer.currentSpace, name);
    }
    /**
     * Makes a recorded space current by name. An unknown name selects the layer's root instead of
     * failing: selectSpace(1, "hud") with no "hud" on layer 1 records into layer 1's "default".
     */
    public static void selectSpace(final int layer, final String name) {
        final ObjectList spaces = SceneRenderer.layers[layer];
        for (int i = 0; i < spaces.size(); ++i) {
            final RenderSpace space = (RenderSpace)spaces.get(i);
            if (space.name.equals(name)) {
                SceneRenderer.currentSpace = space;
                return;
            }
        }
        SceneRenderer.currentSpace = (RenderSpace)spaces.get(0);
    }
    /**
     * Camera of the current space, created on first use; null on odd layers.
     */
    public static Camera currentCamera() {
        return SceneRenderer.currentSpace.getCamera();
    }
    /**
     * Keeps only the first snapshot per name per frame, copied into a pool slot so later GL
     * changes do not alter it. matrixPool has 64 slots and no bounds check.
     */
    private static void putMatrix(final int layer, final String name, final Matrix matrix) {
        if (SceneRenderer.matrixMaps[layer].get(name) == null) {
            final Matrix snapshot = SceneRenderer.matrixPool[SceneRenderer.matrixCount++];
            SceneRenderer.matrixMaps[layer].put(name, snapshot);
            snapshot.fromMatrix(matrix);
        }
    }
    /**
     * Per-frame reset at the start of render: matrix snapshots and batches are released, and
     * batchPool[0] becomes the root batch. Recorded spaces and commands are left alone.
     */
    private static void resetFrame() {
        for (int i = 0; i < 6; ++i) {
            SceneRenderer.matrixMaps[i].clear();
        }
        SceneRenderer.batchCount = 0;
        SceneRenderer.matrixCount = 0;
        SceneRenderer.currentBatch = SceneRenderer.batchPool[SceneRenderer.batchCount++];
    }
    /**
     * Maps the current touch position into the current space's local coordinates by transforming
     * it with the inverse of the matrix stored for that space. Returns false, with point holding
     * the raw touch position, when the map has no entry for the space, as for a root space.
     */
    public static boolean projectPoint(final Vector3 point) {
        final Matrix matrix = (Matrix)SceneRenderer.matrixMaps[SceneRenderer.currentSpace.layer].get(SceneRenderer.currentSpace.name);
        point.set(TouchEventQueue.getCurrentX(), TouchEventQueue.getCurrentY(), 0.0f);
        boolean projected;
        if (matrix != null) {
            // m33 == 0 marks a matrix that has already been inverted in place
            if (matrix.m33 == 1.0f) {
                // The inverse replaces the stored snapshot, so the map holds the inverse from then
                // on and later calls transform with it directly.
                matrix.invert();
                matrix.m33 = 0.0f;
            }
            matrix.transform(point);
            projected = true;
        }
        else {
            projected = false;
        }
        return projected;
    }
    /**
     * Frustum test against the planes of the space drawn most recently; overlay drawing is never
     * culled.
     */
    public static boolean isVisible(final Vector3 center, final float radius) {
        return isOverlayPassFlag() || SceneRenderer.frustum.check(center, radius);
    }
    public static boolean isOpaquePassFlag() {
        return SceneRenderer.isOpaquePass;
    }
    public static boolean isOverlayPassFlag() {
        return SceneRenderer.isOverlayPass;
    }
    public static String getCurrentTag() {
        return SceneRenderer.currentTag;
    }
    public static int getCurrentLevel() {
        return SceneRenderer.currentLevel;
    }
    /**
     * No bounds check: stack has 64 entries and index 0 is the base, so at most 63 levels can be
     * pushed.
     */
    public static void pushStack(final int level) {
        SceneRenderer.stack[++SceneRenderer.stackTop] = level;
    }
    /**
     * No check here either; every popStack must follow a matching pushStack.
     */
    public static void popStack() {
        --SceneRenderer.stackTop;
    }
    public static int peekStack() {
        return SceneRenderer.stack[SceneRenderer.stackTop];
    }
    /**
     * Records opcode 5. At replay it computes getClipRect's bounds and starts a stencil mask
     * shaped like the rectangle; a negative width or height stops masking instead.
     */
    public static void addClipRect(final int x, final int y, final int width, final int height) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 5;
        renderCommand.arg1 = x;
        renderCommand.arg2 = y;
        renderCommand.arg3 = width;
        renderCommand.arg4 = height;
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    /**
     * Components run from 0 to 255. Replay multiplies by 1/255, so 255 gives 1.0 and 128 gives
     * about 0.502. Alpha stays as it is.
     */
    public static void addColorRgb(final int r, final int g, final int b) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 27;
        renderCommand.arg1 = 3;
        renderCommand.arg2 = r;
        renderCommand.arg3 = g;
        renderCommand.arg4 = b;
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    /**
     * Replay looks the color up with EngineSettings.getColor(colorIndex) and keeps the current
     * alpha.
     */
    public static void addColorIndex(final int colorIndex) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 27;
        renderCommand.arg1 = 1;
        renderCommand.arg2 = colorIndex;
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    /**
     * Alpha in percent: replay multiplies by 0.01, so 50 gives 0.5, and RGB stays.
     */
    public static void addAlphaValue(final int alpha) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 28;
        renderCommand.arg1 = alpha;
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    /**
     * Push and pop replay on the GL matrix stack in recording order and must pair up within the
     * commands that run.
     */
    public static void addPushMatrix() {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 21;
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    public static void addPopMatrix() {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 22;
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    /**
     * With wholeUnits false the stored flag is 1, and replay divides each offset by 256, so x 512
     * moves 2.0 units. With true, the values are used as given.
     */
    public static void addTranslate(final int x, final int y, final int z, final boolean wholeUnits) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 23;
        renderCommand.arg1 = x;
        renderCommand.arg2 = y;
        renderCommand.arg3 = z;
        renderCommand.arg4 = (wholeUnits ? 0 : 1);
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    /**
     * Only the angle is scaled: with wholeUnits false, an angle of 11520 becomes 45.0, and the
     * axis components pass through unchanged.
     */
    public static void addRotate(final int angle, final int x, final int y, final int z, final boolean wholeUnits) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 24;
        renderCommand.arg1 = angle;
        renderCommand.arg2 = x;
        renderCommand.arg3 = y;
        renderCommand.arg4 = z;
        renderCommand.arg5 = (wholeUnits ? 0 : 1);
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    /**
     * percent true stores flag 0, and replay multiplies by 0.01, so 150 scales by 1.5. percent
     * false multiplies by about 1/25600, so 38400 scales by 1.5.
     */
    public static void addScale(final int x, final int y, final int z, final boolean percent) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 25;
        renderCommand.arg1 = x;
        renderCommand.arg2 = y;
        renderCommand.arg3 = z;
        renderCommand.arg4 = (percent ? 0 : 1);
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    /**
     * Replay sets the style on the shared FontRenderer instance, where it stays in force for later
     * 41 and 42 commands until another style command runs.
     */
    public static void addFontStyle(final int fontSize, final int colorId, final int borderColorId, final int effect) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 40;
        renderCommand.arg1 = fontSize;
        renderCommand.arg2 = colorId;
        renderCommand.arg3 = borderColorId;
        renderCommand.arg4 = effect;
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    /**
     * At replay, the Scene's drawCustom receives the whole command object with these values
     * unchanged, and target is cleared after that call.
     */
    public static void addCustomCall(final String target, final Object data, final int arg1, final int arg2, final int arg3, final int arg4, final int arg5, final int arg6, final int arg7) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 100;
        renderCommand.target = target;
        renderCommand.data = data;
        renderCommand.arg1 = arg1;
        renderCommand.arg2 = arg2;
        renderCommand.arg3 = arg3;
        renderCommand.arg4 = arg4;
        renderCommand.arg5 = arg5;
        renderCommand.arg6 = arg6;
        renderCommand.arg7 = arg7;
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    /**
     * Recorded, not applied now. The shader changes when replay reaches the command, and deferred
     * items captured after it carry the name.
     */
    public static void setShader(final String shaderName) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 90;
        renderCommand.target = shaderName;
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    /**
     * Replay sets both the GL center and centerPoint, so deferred items captured later restore the
     * same center.
     */
    public static void setCenterPoint(final int x, final int y) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 91;
        renderCommand.arg1 = x;
        renderCommand.arg2 = y;
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    /**
     * The booleans are stored as 1 or 0 and turned back into booleans for
     * BufferUtil.applyDepthFlags at replay.
     */
    public static void setDepthFlags(final boolean depthTest, final boolean depthWrite) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 92;
        renderCommand.arg1 = (depthTest ? 1 : 0);
        renderCommand.arg2 = (depthWrite ? 1 : 0);
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    /**
     * At replay the pick target is placed using the GL state at that point in the stream.
     */
    public static void addPickTargetPlace(final PickTarget target, final int x, final int y, final int z) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 93;
        renderCommand.target = target;
        renderCommand.arg1 = x;
        renderCommand.arg2 = y;
        renderCommand.arg3 = z;
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    /**
     * At replay NavMesh.captureMatrices reads the GL state as it is at that point in the stream.
     */
    public static void addNavMeshCapture() {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 94;
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    /**
     * The Sprite reference stays in the command until replay, which calls drawNumber with the six
     * ints in order.
     */
    public static void addSpriteNumber(final Sprite target, final int number, final int type, final int spacing, final int x, final int y, final int align) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 30;
        renderCommand.target = target;
        renderCommand.arg1 = number;
        renderCommand.arg2 = type;
        renderCommand.arg3 = spacing;
        renderCommand.arg4 = x;
        renderCommand.arg5 = y;
        renderCommand.arg6 = align;
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    /**
     * The text goes in data, not target, so it is not touched when target is cleared after replay.
     */
    public static void addSpriteText(final Sprite target, final String text, final int spacing, final int x, final int y, final int align) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 31;
        renderCommand.target = target;
        renderCommand.data = text;
        renderCommand.arg1 = spacing;
        renderCommand.arg2 = x;
        renderCommand.arg3 = y;
        renderCommand.arg4 = align;
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    public static void addSpritePart(final Sprite target, final int part, final int x, final int y) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 32;
        renderCommand.target = target;
        renderCommand.arg1 = part;
        renderCommand.arg2 = x;
        renderCommand.arg3 = y;
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    /**
     * Drawn with the shared FontRenderer's current style, set by any earlier 40 command in the
     * stream.
     */
    public static void addStringDraw(final String text, final int x, final int y, final int align) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 41;
        renderCommand.target = text;
        renderCommand.arg1 = x;
        renderCommand.arg2 = y;
        renderCommand.arg3 = align;
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    public static void addCharDraw(final int code, final int x, final int y, final int align) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 42;
        renderCommand.arg1 = code;
        renderCommand.arg2 = x;
        renderCommand.arg3 = y;
        renderCommand.arg4 = align;
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    public static void addTextLayoutDraw(final TextLayout target, final int firstLine, final int lineCount, final int x, final int y) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 43;
        renderCommand.target = target;
        renderCommand.arg1 = firstLine;
        renderCommand.arg2 = lineCount;
        renderCommand.arg3 = x;
        renderCommand.arg4 = y;
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    /**
     * If updateModelMatrix is called while this element renders at replay, executeCommands puts
     * that saved matrix back afterwards.
     */
    public static void addAnimatedElementDraw(final AnimatedElement target, final int startFrame, final int position, final int x, final int y) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 50;
        renderCommand.target = target;
        renderCommand.arg1 = startFrame;
        renderCommand.arg2 = position;
        renderCommand.arg3 = x;
        renderCommand.arg4 = y;
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    public static void addTouchRegionDraw(final TouchRegion target, final int dx, final int dy) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 51;
        renderCommand.target = target;
        renderCommand.arg1 = dx;
        renderCommand.arg2 = dy;
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    /**
     * Carries eight ints, the most of any command, all passed to extend.Animation.draw in order at
     * replay.
     */
    public static void addAnimationDraw(final extend.Animation target, final int prevFrame, final int prevElapsed, final int frame, final int elapsed, final int blend, final int x, final int y, final int z) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 60;
        renderCommand.target = target;
        renderCommand.arg1 = prevFrame;
        renderCommand.arg2 = prevElapsed;
        renderCommand.arg3 = frame;
        renderCommand.arg4 = elapsed;
        renderCommand.arg5 = blend;
        renderCommand.arg6 = x;
        renderCommand.arg7 = y;
        renderCommand.arg8 = z;
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    /**
     * Like opcode 50, this draw is bracketed by the viewModelChanged check at replay.
     */
    public static void addAnimatedSpriteDraw(final AnimatedSprite target, final int frame, final int time, final int x, final int y, final int z) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 65;
        renderCommand.target = target;
        renderCommand.arg1 = frame;
        renderCommand.arg2 = time;
        renderCommand.arg3 = x;
        renderCommand.arg4 = y;
        renderCommand.arg5 = z;
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    /**
     * Drawn at replay through ParticleEmitter.drawAt; addEmitterRender is the deferred, sorted
     * alternative.
     */
    public static void addEmitterDraw(final ParticleEmitter target, final int effectFrame, final int xOffset, final int yOffset, final int zOffset) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 70;
        renderCommand.target = target;
        renderCommand.arg1 = effectFrame;
        renderCommand.arg2 = xOffset;
        renderCommand.arg3 = yOffset;
        renderCommand.arg4 = zOffset;
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    /**
     * Applied directly rather than recorded, so it takes effect at the next render's glClearColor.
     * The alpha argument is fixed at 100.
     */
    public static void setClearColor(final int r, final int g, final int b) {
        SceneRenderer.clearColor.setFromBytes(r, g, b, 100);
    }
    /**
     * Opcodes 2, 3 and 4 map straight to defineMask, startMask and stopMask on gl; addClipRect
     * combines them with a rectangle.
     */
    public static void addDefineMask() {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 2;
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    public static void addStartMask() {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 3;
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    public static void addStopMask() {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 4;
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    /**
     * Encoded inverted like RenderItem.topRenderFlag, with 0 meaning on. Replay ignores it on
     * overlay passes, where render already turns top render on, and inside renderScene.
     */
    public static void addTopRenderFlag(final boolean topRender) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 6;
        renderCommand.arg1 = (topRender ? 0 : 1);
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    /**
     * Stored as 1 for on and 0 for off. Deferred items capture the mode through gl.isAddBlend.
     */
    public static void addAddBlendFlag(final boolean addBlend) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 7;
        renderCommand.arg1 = (addBlend ? 1 : 0);
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    /**
     * Replay scales outlineWidth by 0.0001, so 250 becomes 0.025, and divides each light component
     * by 255.
     */
    public static void addLightParams(final int outlineWidth, final int lightR, final int lightG, final int lightB) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 75;
        renderCommand.arg1 = outlineWidth;
        renderCommand.arg2 = lightR;
        renderCommand.arg3 = lightG;
        renderCommand.arg4 = lightB;
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    /**
     * near and far are passed unscaled; the color components are divided by 255.
     */
    public static void addShadowParams(final int near, final int far, final int shadowR, final int shadowG, final int shadowB) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 76;
        renderCommand.arg1 = near;
        renderCommand.arg2 = far;
        renderCommand.arg3 = shadowR;
        renderCommand.arg4 = shadowG;
        renderCommand.arg5 = shadowB;
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    /**
     * Thousandths: replay multiplies by 0.001, so 1500 gives 1.5. Deferred items capture this
     * scale and reapply it.
     */
    public static void addParticleScale(final int scaleX, final int scaleY) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 77;
        renderCommand.arg1 = scaleX;
        renderCommand.arg2 = scaleY;
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    /**
     * Replay stores the string in currentTag, which getCurrentTag then returns to code running
     * later in the stream.
     */
    public static void addStateName(final String target) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 80;
        renderCommand.target = target;
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    /**
     * Replay stores the level in currentLevel, read through getCurrentLevel.
     */
    public static void addStateLevel(final int level) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 81;
        renderCommand.arg1 = level;
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    /**
     * filled selects GL_TRIANGLE_FAN; otherwise the outline is drawn with GL_LINE_LOOP.
     */
    public static void addRect(final int x, final int y, final int width, final int height, final boolean filled) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 10;
        renderCommand.arg1 = x;
        renderCommand.arg2 = y;
        renderCommand.arg3 = width;
        renderCommand.arg4 = height;
        renderCommand.arg5 = (filled ? 1 : 0);
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    /**
     * Outline arcs use GL_LINE_STRIP, so the ends are not joined; filled ones use GL_TRIANGLE_FAN.
     */
    public static void addArc(final int x, final int y, final int radius, final int startAngle, final int sweepAngle, final boolean filled) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 11;
        renderCommand.arg1 = x;
        renderCommand.arg2 = y;
        renderCommand.arg3 = radius;
        renderCommand.arg4 = startAngle;
        renderCommand.arg5 = sweepAngle;
        renderCommand.arg6 = (filled ? 1 : 0);
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    /**
     * The list object itself is stored and read at replay, so it must stay unchanged until then.
     * Filled polylines use GL_TRIANGLES, so the points are taken three at a time; outlines use
     * GL_LINE_LOOP.
     */
    public static void addPolyline(final ObjectList points, final boolean filled) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 13;
        renderCommand.target = points;
        renderCommand.arg1 = (filled ? 1 : 0);
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    public static void addLine(final int x1, final int y1, final int x2, final int y2) {
        final RenderCommand renderCommand = SceneRenderer.commandPool[SceneRenderer.commandCount++];
        renderCommand.opcode = 12;
        renderCommand.arg1 = x1;
        renderCommand.arg2 = y1;
        renderCommand.arg3 = x2;
        renderCommand.arg4 = y2;
        SceneRenderer.currentSpace.addCommand(renderCommand);
    }
    /**
     * Runs a scene function into a fresh temporary space and draws that space at once. The space
     * is a child of the current space for camera lookup, but it is not added to any layer list, so
     * selectSpace and layer drawing never see it. The commands, lists and spaces it used are
     * released on return.
     */
    public static void renderScene(final AdaEGL20 gl, final String functionName, final Variant argument) {
        final boolean outermost = !isInvoking;
        // pool counters are restored afterwards so the nested pass releases what it used
        final RenderSpace currentSpace = SceneRenderer.currentSpace;
        final int spaceCount = SceneRenderer.spaceCount;
        final int listCount = SceneRenderer.listCount;
        final int commandCount = SceneRenderer.commandCount;
        // The callback always receives the same one-element array. After a nested renderScene
        // returns, slot 0 holds the nested call's argument.
        SceneRenderer.callbackArguments[0].assign(argument);
        // The pool slot is taken after spaceCount was saved, so the rollback below returns it.
        SceneRenderer.currentSpace = SceneRenderer.spacePool[SceneRenderer.spaceCount++];
        SceneRenderer.currentSpace.init(currentSpace.layer, currentSpace, SceneRenderer.invokeNames[++SceneRenderer.invokeDepth]);
        // Only the outermost call sets and clears isInvoking and currentEgl, so a nested call
        // leaves them in place for its caller.
        if (outermost) {
            SceneRenderer.isInvoking = true;
            SceneRenderer.currentEgl = gl;
        }
        // While the callback runs, currentSpace is the temporary space, so every add and set call
        // it makes records there.
        SceneRenderer.renderCallback.invokeScene(functionName, SceneRenderer.callbackArguments);
        // Drawn with no layer list, so only its own commands run; with isInvoking true there is no
        // matrix push or pop.
        SceneRenderer.currentSpace.draw(gl, null);
        --SceneRenderer.invokeDepth;
        if (outermost) {
            SceneRenderer.isInvoking = false;
            SceneRenderer.currentEgl = null;
        }
        // After the rollback, the next recording overwrites the slots the nested pass used. The
        // temporary space has been drawn by then, so its commands are no longer needed.
        SceneRenderer.commandCount = commandCount;
        SceneRenderer.listCount = listCount;
        SceneRenderer.spaceCount = spaceCount;
        SceneRenderer.currentSpace = currentSpace;
    }
    /**
     * Has an effect only inside renderScene. When it is called during an opcode 50 or 65 draw,
     * executeCommands restores this copy after that draw returns.
     */
    public static void updateModelMatrix() {
        if (SceneRenderer.currentEgl != null) {
            SceneRenderer.viewMatrixCopy.fromMatrix(SceneRenderer.currentEgl.getViewModelMatrix());
            SceneRenderer.viewModelChanged = true;
        }
    }
    /**
     * Copies the view-model matrix during overlay drawing, and the model matrix otherwise, into
     * viewMatrixCopy and returns that shared object; the next call or updateModelMatrix overwrites
     * it. Returns null outside renderScene.
     */
    public static Matrix getModelOrViewMatrix() {
        Matrix matrixCopy;
        if (SceneRenderer.currentEgl != null) {
            Matrix matrix;
            if (isOverlayPassFlag()) {
                matrix = SceneRenderer.currentEgl.getViewModelMatrix();
            }
            else {
                matrix = SceneRenderer.currentEgl.getModelMatrix();
            }
            SceneRenderer.viewMatrixCopy.fromMatrix(matrix);
            matrixCopy = SceneRenderer.viewMatrixCopy;
        }
        else {
            matrixCopy = null;
        }
        return matrixCopy;
    }
    public static boolean isInvoking() {
        return SceneRenderer.isInvoking;
    }
    /**
     * A null owner is ignored, so this cannot clear the current owner; render clears it at the end
     * of each frame.
     */
    public static void setOwner(final ScriptRunner currentOwner) {
        if (currentOwner != null) {
            SceneRenderer.currentOwner = currentOwner;
        }
    }
    public static ScriptRunner getOwner() {
        return SceneRenderer.currentOwner;
    }
    public static void addEmitterRender(final AdaEGL20 gl, final ParticleEmitter target, final int effectFrame) {
        // The item pool holds 512 items per layer pair; beyond that the draw is dropped without
        // error. Items go into currentBatch, which is the enclosing camera's batch or the frame's
        // root batch.
        if (SceneRenderer.itemCount >= 512) {
            return;
        }
        // The slot's old contents are overwritten field by field: capture and kind always, target
        // and the other fields only as each method needs. Fields a kind does not use may keep
        // older values.
        final RenderItem renderItem = SceneRenderer.itemPool[SceneRenderer.itemCount++];
        renderItem.capture(gl);
        renderItem.kind = 1;
        renderItem.target = target;
        renderItem.intArg1 = effectFrame;
        SceneRenderer.currentBatch.add(renderItem);
    }
    /**
     * bones and textures are held by reference until the batch is drawn.
     */
    public static void addMeshRender(final AdaEGL20 gl, final Mesh target, final FloatBufferPool bones, final String[] textures) {
        if (SceneRenderer.itemCount >= 512) {
            return;
        }
        final RenderItem renderItem = SceneRenderer.itemPool[SceneRenderer.itemCount++];
        renderItem.capture(gl);
        renderItem.kind = 2;
        renderItem.target = target;
        renderItem.payload = bones;
        renderItem.extra = textures;
        SceneRenderer.currentBatch.add(renderItem);
    }
    /**
     * Drawn later as kind 3, with the y axis flipped and the overlay flag raised for the length of
     * the draw.
     */
    public static void addAnimationRender(final AdaEGL20 gl, final Animation target, final int part, final int timeCount, final ObjectList effectList) {
        if (SceneRenderer.itemCount >= 512) {
            return;
        }
        final RenderItem renderItem = SceneRenderer.itemPool[SceneRenderer.itemCount++];
        renderItem.capture(gl);
        renderItem.invertY();
        renderItem.kind = 3;
        renderItem.target = target;
        renderItem.payload = effectList;
        renderItem.intArg1 = part;
        renderItem.intArg2 = timeCount;
        SceneRenderer.currentBatch.add(renderItem);
    }
    public static void addSpriteRender(final AdaEGL20 gl, final Sprite target, final int part) {
        if (SceneRenderer.itemCount >= 512) {
            return;
        }
        final RenderItem renderItem = SceneRenderer.itemPool[SceneRenderer.itemCount++];
        renderItem.capture(gl);
        renderItem.invertY();
        renderItem.kind = 4;
        renderItem.target = target;
        renderItem.intArg1 = part;
        SceneRenderer.currentBatch.add(renderItem);
    }
    /**
     * saveStyle is called now so the deferred draw uses the font style in force at this point, not
     * the one in force when the batch is drawn.
     */
    public static void addStringRender(final AdaEGL20 gl, final FontRenderer target, final String text) {
        if (SceneRenderer.itemCount >= 512) {
            return;
        }
        final RenderItem renderItem = SceneRenderer.itemPool[SceneRenderer.itemCount++];
        renderItem.capture(gl);
        renderItem.invertY();
        renderItem.kind = 5;
        renderItem.target = target;
        renderItem.payload = target.saveStyle();
        renderItem.extra = text;
        SceneRenderer.currentBatch.add(renderItem);
    }
    /**
     * Like addStringRender, with a single character code in intArg1 in place of text.
     */
    public static void addCharRender(final AdaEGL20 gl, final FontRenderer target, final int code) {
        if (SceneRenderer.itemCount >= 512) {
            return;
        }
        final RenderItem renderItem = SceneRenderer.itemPool[SceneRenderer.itemCount++];
        renderItem.capture(gl);
        renderItem.invertY();
        renderItem.kind = 6;
        renderItem.target = target;
        renderItem.payload = target.saveStyle();
        renderItem.intArg1 = code;
        SceneRenderer.currentBatch.add(renderItem);
    }
    /**
     * Transforms the rectangle by the scale (m00, m11) and translation (m03, m13) of the
     * view-model matrix only; rotation and shear terms are ignored. Example: x 10 with m00 2 and
     * m03 5 gives 25, and width 30 gives 60. A zero or negative size only zeroes width and height
     * and leaves the earlier x and y in place.
     */
    private static void computeBounds(final AdaEGL20 gl, final float x, final float y, final float width, final float height) {
        if (width > 0.0f && height > 0.0f) {
            final Matrix viewModelMatrix = gl.getViewModelMatrix();
            SceneRenderer.clipRect[0] = x * viewModelMatrix.m00 + viewModelMatrix.m03;
            SceneRenderer.clipRect[1] = y * viewModelMatrix.m11 + viewModelMatrix.m13;
            SceneRenderer.clipRect[2] = width * viewModelMatrix.m00;
            SceneRenderer.clipRect[3] = height * viewModelMatrix.m11;
        }
        else {
            SceneRenderer.clipRect[2] = 0.0f;
            SceneRenderer.clipRect[3] = 0.0f;
        }
    }
    public static float[] getClipRect() {
        return SceneRenderer.clipRect;
    }
    /**
     * scaleX and scaleY scale the orthographic overlay space. When drawingSkipped is true, the
     * previous buffer contents are kept instead of cleared. resetFrame does not rebuild spaces or commands, so those must
     * already be recorded.
     */
    public static void render(final AdaEGL20 gl, final Scene scene, final float scaleX, final float scaleY, final boolean drawingSkipped) {
        // Kept for the length of the frame so that opcode 100 and renderScene can reach the scene;
        // cleared at the end.
        SceneRenderer.renderCallback = scene;
        resetFrame();
        gl.glClearColor(SceneRenderer.clearColor.red, SceneRenderer.clearColor.green, SceneRenderer.clearColor.blue, SceneRenderer.clearColor.alpha);
        // Depth writes must be on for glClear to clear the depth buffer, and the previous frame
        // may have left them off.
        gl.glDepthMask(true);
        // drawingSkipped keeps color, depth and stencil from the previous frame; the depth clears
        // between layer pairs below still happen.
        if (!drawingSkipped) {
            gl.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            gl.glClear(GLES20.GL_STENCIL_BUFFER_BIT);
        }
        // colorState starts white, so 27 and 28 commands build on full opacity.
        SceneRenderer.colorState.setFromArray(SceneRenderer.WHITE_COLOR);
        // The center that deferred items capture starts each frame at zero, as the GL center does.
        SceneRenderer.centerPoint.set(0.0f, 0.0f, 0.0f);
        gl.setCenter(0.0f, 0.0f);
        // layers come in pairs: a scene pass followed by an orthographic overlay pass
        for (int i = 0; i < SceneRenderer.layers.length; i += 2) {
            // Each pair after the first starts with a cleared depth buffer, so its scene cannot be
            // hidden by depth left from an earlier pair; color is kept.
            if (i > 0) {
                gl.glDepthMask(true);
                gl.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
            }
            // Assigning currentShaderName as well keeps captured items in step with the shader
            // actually selected.
            ShaderManager.select(SceneRenderer.currentShaderName = "default");
            gl.setTopRender(false);
            gl.glDepthMask(true);
            gl.glDisable(GLES20.GL_BLEND);
            gl.setAddBlend(false);
            gl.loadIdentity();
            gl.setColor(SceneRenderer.WHITE_COLOR);
            // Opaque scene state: depth writes on, blending off, identity matrix, white color.
            SceneRenderer.isOpaquePass = true;
            SceneRenderer.isOverlayPass = false;
            // Items from the previous pair were drawn and the batch emptied, so the whole item
            // pool is free again.
            SceneRenderer.itemCount = 0;
            // Drawing the root draws the whole layer, because RenderSpace.draw recurses into the
            // children it finds in this list.
            final ObjectList sceneLayer = SceneRenderer.layers[i + 0];
            ((RenderSpace)sceneLayer.get(0)).draw(gl, sceneLayer);
            // Draws deferred while no camera was open are in the root batch; the item pool is
            // reused by the next pair, so the batch is drawn and emptied here.
            if (SceneRenderer.currentBatch.size() > 0) {
                drawBatch(gl, SceneRenderer.currentBatch);
                SceneRenderer.currentBatch.truncate();
            }
            ShaderManager.select("default");
            // Overlay state: top render on, depth writes off, blending on, and an orthographic
            // projection scaled by scaleX and scaleY.
            gl.setTopRender(true);
            gl.glDepthMask(false);
            gl.glEnable(GLES20.GL_BLEND);
            gl.setAddBlend(false);
            gl.useOrthoProjection();
            gl.loadIdentity();
            gl.scale(scaleX, scaleY, 1.0f);
            gl.setColor(SceneRenderer.WHITE_COLOR);
            SceneRenderer.isOpaquePass = false;
            SceneRenderer.isOverlayPass = true;
            final ObjectList overlayLayer = SceneRenderer.layers[i + 1];
            ((RenderSpace)overlayLayer.get(0)).draw(gl, overlayLayer);
            // Overlay layers have no camera, so the translucent meshes they defer are in the root
            // batch too, drawn and emptied after the pass like those of the scene layer.
            if (SceneRenderer.currentBatch.size() > 0) {
                drawBatch(gl, SceneRenderer.currentBatch);
                SceneRenderer.currentBatch.truncate();
            }
        }
        // After the frame the flags read as overlay, so isVisible returns true for code run
        // between frames.
        gl.setColor(SceneRenderer.WHITE_COLOR);
        SceneRenderer.isOpaquePass = false;
        SceneRenderer.isOverlayPass = true;
        SceneRenderer.renderCallback = null;
        SceneRenderer.currentOwner = null;
    }
    /**
     * Draws a batch of deferred items in sorted order with blending on and depth writes off, then
     * leaves GL in the opaque scene state: blending off, depth writes on, white color, zero
     * center.
     */
    private static void drawBatch(final AdaEGL20 gl, final ObjectList batch) {
        gl.setTopRender(false);
        gl.glDepthMask(false);
        gl.glEnable(GLES20.GL_BLEND);
        gl.setAddBlend(false);
        gl.setCenter(0.0f, 0.0f);
        // Sorting happens once per batch, when its camera's space ends. resetShared follows so the shared
        // blend state and center match the blend-off and zero-center settings made just above.
        batch.sort(0, batch.size(), SceneRenderer.comparator);
        RenderItem.resetShared();
        // drawBatch is reached from endCamera and from render's draws of the root batch. The
        // opaque flag is lowered just for the deferred items and raised again afterwards.
        SceneRenderer.isOpaquePass = false;
        // Each apply restores its item's captured state before drawing; the shared cache in
        // RenderItem skips repeated center and blend changes.
        for (int i = 0; i < batch.size(); ++i) {
            ((RenderItem)batch.get(i)).apply(gl);
        }
        SceneRenderer.isOpaquePass = true;
        gl.setAddBlend(false);
        gl.setColor(SceneRenderer.WHITE_COLOR);
        gl.glDisable(GLES20.GL_BLEND);
        gl.glDepthMask(true);
        gl.setCenter(0.0f, 0.0f);
    }
    /**
     * This rebuilds recording from scratch. Command, list, camera and space pools go back to zero,
     * and each of the six layers gets a fresh "default" root, with layer 0's root selected. It is
     * needed before recording each frame, because executed commands lose their target.
     */
    public static void resetState() {
        // Pool counters go back to zero; itemCount and batchCount are reset by render and
        // resetFrame instead.
        SceneRenderer.commandCount = 0;
        SceneRenderer.listCount = 0;
        SceneRenderer.cameraCount = 0;
        SceneRenderer.spaceCount = 0;
        // Null while the roots are created, which is possible because createSpace does not read
        // it.
        SceneRenderer.currentSpace = null;
        for (int i = 0; i < SceneRenderer.layers.length; ++i) {
            SceneRenderer.layers[i].clear();
            // Each root has no parent and the name "default".
            createSpace(i, null, "default");
        }
        SceneRenderer.currentSpace = (RenderSpace)SceneRenderer.layers[0].get(0);
        SceneRenderer.currentShaderName = "default";
        SceneRenderer.currentTag = null;
        SceneRenderer.currentLevel = 0;
        // Resetting these starts every recording from depth 0 and the base level, whatever the
        // previous frame left.
        SceneRenderer.invokeDepth = 0;
        SceneRenderer.stackTop = 0;
    }
    /**
     * Replays one command list against gl in order, dispatching on opcode; an opcode with no case
     * does nothing. After each command its target is set to null.
     */
    private static void executeCommands(final AdaEGL20 gl, final ObjectList commands) {
        for (int i = 0; i < commands.size(); ++i) {
            final RenderCommand renderCommand = (RenderCommand)commands.get(i);
            switch (renderCommand.opcode) {
                case 2: {
                    gl.defineMask();
                    break;
                }
                case 3: {
                    gl.startMask();
                    break;
                }
                case 4: {
                    gl.stopMask();
                    break;
                }
                case 5: {
                    // Bounds are computed first, so getClipRect reflects this command in both
                    // branches. Example: width 0 and height 40 still define a mask, just one of
                    // zero area, while width -1 stops masking.
                    computeBounds(gl, renderCommand.arg1, renderCommand.arg2, renderCommand.arg3, renderCommand.arg4);
                    if (renderCommand.arg3 >= 0 && renderCommand.arg4 >= 0) {
                        gl.defineMask();
                        ShapeDrawer.drawRect(gl, renderCommand.arg1, renderCommand.arg2, renderCommand.arg3, renderCommand.arg4, GLES20.GL_TRIANGLE_FAN);
                        gl.startMask();
                        break;
                    }
                    gl.stopMask();
                    break;
                }
                case 6: {
                    // Top render follows the command only on scene passes outside renderScene;
                    // render keeps it on for overlays.
                    if (!isOverlayPassFlag() && !isInvoking()) {
                        gl.setTopRender(renderCommand.arg1 == 0);
                        break;
                    }
                    break;
                }
                case 7: {
                    gl.setAddBlend(renderCommand.arg1 == 1);
                    break;
                }
                case 10: {
                    ShapeDrawer.drawRect(gl, renderCommand.arg1, renderCommand.arg2, renderCommand.arg3, renderCommand.arg4, (renderCommand.arg5 == 0) ? GLES20.GL_LINE_LOOP : GLES20.GL_TRIANGLE_FAN);
                    break;
                }
                case 11: {
                    ShapeDrawer.drawArc(gl, renderCommand.arg1, renderCommand.arg2, renderCommand.arg3, renderCommand.arg4, renderCommand.arg5, (renderCommand.arg6 == 0) ? GLES20.GL_LINE_STRIP : GLES20.GL_TRIANGLE_FAN);
                    break;
                }
                case 12: {
                    ShapeDrawer.drawLine(gl, renderCommand.arg1, renderCommand.arg2, renderCommand.arg3, renderCommand.arg4);
                    break;
                }
                case 13: {
                    ShapeDrawer.drawPolyline(gl, (ObjectList)renderCommand.target, (renderCommand.arg1 == 0) ? GLES20.GL_LINE_LOOP : GLES20.GL_TRIANGLES);
                    break;
                }
                case 21: {
                    gl.pushMatrix();
                    break;
                }
                case 22: {
                    gl.popMatrix();
                    break;
                }
                case 23: {
                    // Flag 1 means the values are in 1/256 units.
                    if (renderCommand.arg4 == 1) {
                        gl.translate(renderCommand.arg1 * 0.00390625f, renderCommand.arg2 * 0.00390625f, renderCommand.arg3 * 0.00390625f);
                        break;
                    }
                    gl.translate(renderCommand.arg1, renderCommand.arg2, renderCommand.arg3);
                    break;
                }
                case 24: {
                    if (renderCommand.arg5 == 1) {
                        // Only the angle is in 1/256 units here.
                        gl.rotate(renderCommand.arg1 * 0.00390625f, renderCommand.arg2, renderCommand.arg3, renderCommand.arg4);
                        break;
                    }
                    gl.rotate(renderCommand.arg1, renderCommand.arg2, renderCommand.arg3, renderCommand.arg4);
                    break;
                }
                case 25: {
                    if (renderCommand.arg4 == 1) {
                        // The factor is 1/25600, that is 1/256 of a percent; the other branch is
                        // plain percent.
                        gl.scale(renderCommand.arg1 * 3.9062500582998064E-5f, renderCommand.arg2 * 3.9062500582998064E-5f, renderCommand.arg3 * 3.9062500582998064E-5f);
                        break;
                    }
                    gl.scale(renderCommand.arg1 * 0.01f, renderCommand.arg2 * 0.01f, renderCommand.arg3 * 0.01f);
                    break;
                }
                case 27: {
                    // arg1 3 means RGB bytes, with 255 becoming 1.0. Any other value
                    // (addColorIndex stores 1) treats arg2 as an index into EngineSettings
                    // colors. Alpha is kept in both cases.
                    if (renderCommand.arg1 == 3) {
                        SceneRenderer.colorState.set(renderCommand.arg2 * 0.003921569f, renderCommand.arg3 * 0.003921569f, renderCommand.arg4 * 0.003921569f, SceneRenderer.colorState.alpha);
                        SceneRenderer.colorState.applyToEgl(gl);
                        break;
                    }
                    final Color color = EngineSettings.getColor(renderCommand.arg2);
                    SceneRenderer.colorState.set(color.red, color.green, color.blue, SceneRenderer.colorState.alpha);
                    SceneRenderer.colorState.applyToEgl(gl);
                    break;
                }
                case 28: {
                    // Alpha is read back from gl first so the RGB in force is kept: a 28 command
                    // with 40 gives alpha 0.4 over the current color.
                    SceneRenderer.colorState.loadFromEgl(gl);
                    SceneRenderer.colorState.alpha = renderCommand.arg1 * 0.01f;
                    SceneRenderer.colorState.applyToEgl(gl);
                    break;
                }
                case 30: {
                    ((Sprite)renderCommand.target).drawNumber(gl, renderCommand.arg1, renderCommand.arg2, renderCommand.arg3, renderCommand.arg4, renderCommand.arg5, renderCommand.arg6);
                    break;
                }
                case 31: {
                    ((Sprite)renderCommand.target).drawText(gl, (String)renderCommand.data, renderCommand.arg1, renderCommand.arg2, renderCommand.arg3, renderCommand.arg4);
                    break;
                }
                case 32: {
                    ((Sprite)renderCommand.target).drawAt(gl, renderCommand.arg1, renderCommand.arg2, renderCommand.arg3);
                    break;
                }
                case 40: {
                    // The style reaches later 41 and 42 commands through the shared FontRenderer
                    // instance.
                    FontRenderer.getInstance().setStyle(renderCommand.arg1, renderCommand.arg2, renderCommand.arg3, renderCommand.arg4);
                    break;
                }
                case 41: {
                    FontRenderer.getInstance().drawAligned(gl, (String)renderCommand.target, renderCommand.arg1, renderCommand.arg2, renderCommand.arg3);
                    break;
                }
                case 42: {
                    FontRenderer.getInstance().drawCharAligned(gl, renderCommand.arg1, renderCommand.arg2, renderCommand.arg3, renderCommand.arg4);
                    break;
                }
                case 43: {
                    ((TextLayout)renderCommand.target).draw(gl, renderCommand.arg1, renderCommand.arg2, renderCommand.arg3, renderCommand.arg4);
                    break;
                }
                case 50: {
                    // viewModelChanged is cleared before the draw and checked after it, so only an
                    // updateModelMatrix call made during this draw restores the saved matrix.
                    SceneRenderer.viewModelChanged = false;
                    ((AnimatedElement)renderCommand.target).render(gl, renderCommand.arg1, renderCommand.arg2, renderCommand.arg3, renderCommand.arg4);
                    if (SceneRenderer.viewModelChanged) {
                        gl.setViewModelMatrix(SceneRenderer.viewMatrixCopy);
                        break;
                    }
                    break;
                }
                case 51: {
                    ((TouchRegion)renderCommand.target).draw(gl, renderCommand.arg1, renderCommand.arg2);
                    break;
                }
                case 60: {
                    ((extend.Animation)renderCommand.target).draw(gl, renderCommand.arg1, renderCommand.arg2, renderCommand.arg3, renderCommand.arg4, renderCommand.arg5, renderCommand.arg6, renderCommand.arg7, renderCommand.arg8);
                    break;
                }
                case 65: {
                    // Same bracketing as opcode 50.
                    SceneRenderer.viewModelChanged = false;
                    ((AnimatedSprite)renderCommand.target).draw(gl, renderCommand.arg1, renderCommand.arg2, renderCommand.arg3, renderCommand.arg4, renderCommand.arg5);
                    if (SceneRenderer.viewModelChanged) {
                        gl.setViewModelMatrix(SceneRenderer.viewMatrixCopy);
                        break;
                    }
                    break;
                }
                case 70: {
                    ((ParticleEmitter)renderCommand.target).drawAt(gl, renderCommand.arg1, renderCommand.arg2, renderCommand.arg3, renderCommand.arg4);
                    break;
                }
                case 75: {
                    // Outline width in ten-thousandths, light color in steps from 0 to 255.
                    ShaderRenderer.setLightParams(gl, renderCommand.arg1 * 1.0E-4f, renderCommand.arg2 * 0.003921569f, renderCommand.arg3 * 0.003921569f, renderCommand.arg4 * 0.003921569f);
                    break;
                }
                case 76: {
                    ShaderRenderer.setShadowParams(gl, renderCommand.arg1, renderCommand.arg2, renderCommand.arg3 * 0.003921569f, renderCommand.arg4 * 0.003921569f, renderCommand.arg5 * 0.003921569f);
                    break;
                }
                case 77: {
                    // Set directly on the shader state; items captured later read it back through
                    // getParticleScale.
                    ShaderRenderer.setParticleScale(gl, renderCommand.arg1 * 0.001f, renderCommand.arg2 * 0.001f);
                    break;
                }
                case 80: {
                    // currentTag and currentLevel are replay-time values, readable by draws later
                    // in the stream.
                    SceneRenderer.currentTag = (String)renderCommand.target;
                    break;
                }
                case 81: {
                    SceneRenderer.currentLevel = renderCommand.arg1;
                    break;
                }
                case 90: {
                    // The shader name is also kept in currentShaderName, which capture stores as
                    // the item's shaderName so the deferred draw reselects the same shader.
                    ShaderManager.select(SceneRenderer.currentShaderName = (String)renderCommand.target);
                    break;
                }
                case 91: {
                    // centerPoint and the GL center change together.
                    SceneRenderer.centerPoint.set(renderCommand.arg1, renderCommand.arg2, 0.0f);
                    gl.setCenter(renderCommand.arg1, renderCommand.arg2);
                    break;
                }
                case 92: {
                    BufferUtil.applyDepthFlags(gl, renderCommand.arg1 == 1, renderCommand.arg2 == 1);
                    break;
                }
                case 93: {
                    ((PickTarget)renderCommand.target).place(gl, renderCommand.arg1, renderCommand.arg2, renderCommand.arg3);
                    break;
                }
                case 94: {
                    NavMesh.captureMatrices(gl);
                    break;
                }
                case 95: {
                    // arg1 is the layer that beginSpace recorded. The matrix is the view-model
                    // matrix at this point in the parent's stream, which the child's draw later
                    // applies.
                    putMatrix(renderCommand.arg1, (String)renderCommand.target, gl.getViewModelMatrix());
                    break;
                }
                case 100: {
                    // renderCallback is set only during render, so this opcode needs a Scene.
                    SceneRenderer.renderCallback.drawCustom(gl, renderCommand);
                    break;
                }
            }
            // Drops the reference the pooled command held once it has run.
            renderCommand.target = null;
        }
    }
    static {
        // White RGBA, passed to setColor and colorState wherever color is reset.
        SceneRenderer.WHITE_COLOR = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };
        // Pool sizes fix the limits between resets: 2048 commands, 512 items, 8 batches, and 64
        // each of lists, spaces, cameras and matrix snapshots.
        SceneRenderer.commandPool = new RenderCommand[2048];
        SceneRenderer.commandCount = 0;
        SceneRenderer.itemPool = new RenderItem[512];
        SceneRenderer.itemCount = 0;
        SceneRenderer.batchPool = new ObjectList[8];
        SceneRenderer.batchCount = 0;
        SceneRenderer.listPool = new ObjectList[64];
        SceneRenderer.listCount = 0;
        SceneRenderer.spacePool = new RenderSpace[64];
        SceneRenderer.spaceCount = 0;
        SceneRenderer.cameraPool = new Camera[64];
        SceneRenderer.cameraCount = 0;
        SceneRenderer.frustum = new Frustum();
        // Six layers form the three scene/overlay pairs of render's loop.
        SceneRenderer.layers = new ObjectList[6];
        SceneRenderer.matrixMaps = new ObjectHashMap[6];
        SceneRenderer.matrixPool = new Matrix[64];
        SceneRenderer.matrixCount = 0;
        SceneRenderer.stack = new int[64];
        SceneRenderer.stackTop = 0;
        // One comparator instance serves every batch sort.
        SceneRenderer.comparator = new LessThan() {
            @Override
            public boolean lessThan(final Object a, final Object b) {
                final RenderItem itemA = (RenderItem)a;
                final RenderItem itemB = (RenderItem)b;
                // ObjectList.sort takes b first when this holds, so top-render items (flag 0)
                // are drawn last; before that a lower stack level, then a smaller (farther) z
                // translation m23 comes first: back to front. Equal items keep their order.
                return itemA.topRenderFlag < itemB.topRenderFlag || (itemA.topRenderFlag <= itemB.topRenderFlag && (itemA.stackLevel > itemB.stackLevel || (itemA.stackLevel >= itemB.stackLevel && itemA.viewMatrix.m23 > itemB.viewMatrix.m23)));
            }
        };
        SceneRenderer.callbackArguments = new Variant[] { new Variant() };
        SceneRenderer.invokeNames = new String[7];
        SceneRenderer.invokeDepth = 0;
        SceneRenderer.viewMatrixCopy = new Matrix();
        SceneRenderer.viewModelChanged = false;
        // Clear color used until setClearColor replaces it.
        SceneRenderer.clearColor = new Color(0, 0, 0, 1);
        SceneRenderer.centerPoint = new Vector3();
        SceneRenderer.colorState = new Color();
        SceneRenderer.clipRect = new float[4];
        // Every pool is filled with objects up front, so handing out a slot never allocates; after
        // each pool is filled, a size figure for it is passed to MemoryBudget.allocate.
        for (int i = 0; i < SceneRenderer.commandPool.length; ++i) {
            SceneRenderer.commandPool[i] = new RenderCommand();
        }
        MemoryBudget.allocate(SceneRenderer.commandPool.length * 64);
        for (int i = 0; i < SceneRenderer.itemPool.length; ++i) {
            SceneRenderer.itemPool[i] = new RenderItem();
        }
        MemoryBudget.allocate(SceneRenderer.itemPool.length * 256);
        for (int i = 0; i < SceneRenderer.batchPool.length; ++i) {
            SceneRenderer.batchPool[i] = new ObjectList();
        }
        MemoryBudget.allocate(SceneRenderer.batchPool.length * 512);
        for (int i = 0; i < SceneRenderer.listPool.length; ++i) {
            SceneRenderer.listPool[i] = new ObjectList();
        }
        MemoryBudget.allocate(SceneRenderer.listPool.length * 256);
        for (int i = 0; i < SceneRenderer.spacePool.length; ++i) {
            SceneRenderer.spacePool[i] = new RenderSpace();
        }
        MemoryBudget.allocate(SceneRenderer.listPool.length * 512);
        for (int i = 0; i < SceneRenderer.cameraPool.length; ++i) {
            SceneRenderer.cameraPool[i] = new Camera();
        }
        MemoryBudget.allocate(SceneRenderer.listPool.length * 128);
        for (int i = 0; i < SceneRenderer.layers.length; ++i) {
            SceneRenderer.layers[i] = new ObjectList();
        }
        for (int i = 0; i < SceneRenderer.matrixMaps.length; ++i) {
            SceneRenderer.matrixMaps[i] = new ObjectHashMap();
        }
        for (int i = 0; i < SceneRenderer.matrixPool.length; ++i) {
            SceneRenderer.matrixPool[i] = new Matrix();
        }
        MemoryBudget.allocate(SceneRenderer.matrixPool.length * 16 * 5);
        // The names are built once, so renderScene creates no strings.
        for (int i = 0; i < SceneRenderer.invokeNames.length; ++i) {
            SceneRenderer.invokeNames[i] = "invoke" + i;
        }
    }
}
