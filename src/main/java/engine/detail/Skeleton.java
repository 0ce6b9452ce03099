/*
 * Loads a binary skeleton resource into clips and a joint hierarchy, caches it by name, and turns
 * a clip and a time into skinning matrices. load returns the cached instance or reads a new one,
 * and stamps it with the current frame count that isExpired compares against. applyPose or blend
 * samples each joint's position and rotation keys and builds world transforms parent first.
 * updateMatrices then writes world times inverse-bind matrices into a pooled buffer, which getPose
 * returns. drawSlots draws composite effect actions at joint poses, so it follows a pose call for
 * the same clip and time. Static scratch vectors, quaternions and matrices carry intermediate
 * values between the joint methods and are shared by every instance.
 */
package engine.detail;

import adapter.AdaEGL20;
import adapter.AdaResource;

import common.IntStack;

import engine.Composite;
import engine.EngineBase;
import engine.MemoryBudget;
import engine.ParticleEmitter;
import engine.EngineException;

import ext.Matrix;
import ext.Quaternion;

import extend.SceneElement;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class Skeleton implements Cacheable {
  private Skeleton(String name) {
    try (DataInputStream istr = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(name)))) {
      // Reserves twice the unread byte count from the budget before parsing. The lasting charge is
      // memorySize, which is allocated only after parsing succeeds.
      MemoryBudget.tryAllocate(istr.available() * 2);

      // Only skeleton file format version 120 is supported
      int version = istr.readInt();
      if (version != 120) {
        throw new RuntimeException("Skeleton version error " + name);
      }

      // A flag byte says whether a composite effect name follows.
      this.effectName = istr.readBoolean() ? istr.readUTF() : null;

      int clipCount = istr.readShort();
      this.clips = new Skeleton.Clip[clipCount];
      for (int i = 0; i < clipCount; ++i) {
        this.clips[i] = new Skeleton.Clip(istr);

        // Each clip counts a flat 128 bytes; each joint adds its own byteSize.
        this.memorySize += 128;
      }

      int jointCount = istr.readShort();
      this.joints = new Skeleton.Joint[jointCount];
      for (int i = 0; i < jointCount; ++i) {
        // The Joint constructor reads joints[parentIndex], so a parent must come earlier in
        // the file than its children.
        Skeleton.Joint joint = this.new Joint(istr);
        this.joints[i] = joint;

        this.memorySize += joint.byteSize;
      }

      // Inversion waits until every joint has been read, because each child builds its bind
      // transform from its parent's uninverted transform. Afterwards, transform holds the inverse
      // bind matrix that updateMatrices and drawSlots use.
      for (int i = 0; i < this.joints.length; ++i) {
        this.joints[i].transform.invert();
      }

      // timeScale converts clip frames into the frame units of the joint keys; blend and applyPose
      // apply it.
      this.timeScale = istr.readFloat();

      istr.close();

      // name is set only after parsing succeeds; equals and the pose cache keys depend on it.
      this.name = name;
      MemoryBudget.allocate(this.memorySize);

    } catch (Exception ex) {

      ex.printStackTrace(System.out);
      // Any failure, including a wrong version, becomes a EngineException with code 1.
      throw new EngineException(1, "Don't load skeleton " + name);
    }
  }

  public static Skeleton load(String name) {
    // Both branches stamp lastUsed with the current frame, so a skeleton that is loaded every
    // frame never expires.
    Skeleton skel = (Skeleton) Skeleton.cache.find(name);
    if (skel == null) {
      skel = new Skeleton(name);
      skel.lastUsed = EngineBase.getFrameCount();

      Skeleton.cache.add(skel);
    } else {
      skel.lastUsed = EngineBase.getFrameCount();
    }

    return skel;
  }

  public static void clearCache() {
    cache.clear();
  }

  public void applyTrack(IntStack buffer, int clip, int time) {
    Skeleton.Clip searchedClip = this.clips[clip];
    short[] track = searchedClip.track;

    if (track.length < 1) {
      return;
    }

    int frameCount = searchedClip.endFrame - searchedClip.startFrame;
    // time is in hundredths of a frame and wraps within the clip, dropping the fraction: time 1234
    // in a 10-frame clip gives 12 % 10 = 2.
    int frame = (int) (time * 0.01F) % frameCount;

    SceneElement.drawCommandsAt(buffer, track, frame, 7);
  }

  public void applyEvents(IntStack buffer, int clip, int time, boolean isFresh) {
    short[] commands = this.clips[clip].events;

    if (commands.length < 1) {
      return;
    }

    // Events receive the raw time, not a frame index.
    SceneElement.drawCommandsScaled(buffer, commands, time, isFresh);
  }

  public void playSounds(int clip, int time) {
    Skeleton.Clip searchedClip = this.clips[clip];
    short[] sounds = searchedClip.sounds;

    if (sounds.length < 1) {
      return;
    }

    SceneElement.playSoundsAt(sounds, time);
  }

  public void prepareEffects(AdaEGL20 gl) {
    if (this.effectName != null) {
      Composite effect = Composite.load(this.effectName);

      for (int i = 0; i < effect.getActionCount(); ++i) {
        // Prepares every action of the effect composite; nothing happens when there is no effect
        // name.
        effect.prepare(gl, i, null);
      }
    }

  }

  public boolean isLooping(int clip) {
    return this.clips[clip].loop;
  }

  public int getFrameCount(int clip) {
    Skeleton.Clip searchedClip = this.clips[clip];
    return searchedClip.endFrame - searchedClip.startFrame;
  }

  public int getJointCount() {
    return this.joints.length;
  }

  /**
   * Poses the joints as a mix of clip1 at localTime1 and clip2 at localTime2. blend is clip1's
   * weight, so for translation 1 gives clip1 alone and 0 gives clip2 alone. Unlike applyPose, it
   * never uses the pose cache.
   */
  public void blend(int clip1, int localTime1, int clip2, int localTime2, float blend) {
    Skeleton.Clip searchedClip1 = this.clips[clip1];
    int startFrame1 = searchedClip1.startFrame;
    int endFrame1 = searchedClip1.endFrame;
    int frameCount = endFrame1 - startFrame1;
    // Both times are split into a whole frame and a fraction. frame1 serves as a scratch float
    // here before it holds clip1's frame.
    float frame1 = localTime1 * 0.01F;
    int frameI1 = (int) frame1;
    float frameF1 = frame1 - frameI1;
    frame1 = localTime2 * 0.01F;
    int frameI2 = (int) frame1;
    float frameF2 = frame1 - frameI2;

    frame1 = startFrame1 + frameI1;
    // Example: a looping clip from 10 to 20 with localTime1 1250 gives frameI1 12 and fraction
    // 0.5. Since 10 + 12 >= 20, it wraps to 10 + 12 % 10 = 12, giving 12.5. A non-looping clip
    // holds at endFrame with no fraction.
    if (frame1 >= endFrame1) {
      if (searchedClip1.loop && endFrame1 > startFrame1) {
        frame1 = startFrame1 + frameI1 % frameCount;
      } else {
        frame1 = endFrame1;
        frameF1 = 0.0F;
      }
    }

    // A single-frame clip always shows its start frame.
    if (frameCount == 1) {
      frame1 = startFrame1;
      frameF1 = 0.0F;
    }

    Skeleton.Clip searchedClip2 = this.clips[clip2];
    int startFrame2 = searchedClip2.startFrame;
    int endFrame2 = searchedClip2.endFrame;

    // From here on, frameCount refers to clip2.
    frameCount = endFrame2 - startFrame2;
    float frame2 = startFrame2 + frameI2;
    if (frame2 >= endFrame2) {
      if (searchedClip2.loop && endFrame2 > startFrame2) {
        frame2 = startFrame2 + frameI2 % frameCount;
      } else {
        frame2 = endFrame2;
        frameF2 = 0.0F;
      }
    }

    if (frameCount == 1) {
      frame2 = startFrame2;
      frameF2 = 0.0F;
    }

    // Scaling by timeScale and truncating to an int means the joints sample at whole key-frame
    // positions; with timeScale 2, frame 12.5 becomes 25.
    frame1 = (int) (this.timeScale * (frame1 + frameF1));
    frame2 = (int) (this.timeScale * (frame2 + frameF2));

    for (int i = 0; i < this.joints.length; ++i) {
      this.joints[i].interpolate(frame1, frame2, blend);
    }

    // The pooled buffer is obtained only after the joints are updated, and is then filled from
    // their world transforms.
    this.pose = FloatBufferPool.obtain();
    this.updateMatrices();
  }

  public void applyPose(int clip, int time) {
    // Only short clips are worth caching
    boolean doCache = this.isLooping(clip) ? this.getFrameCount(clip) <= 64 : this.getFrameCount(clip) <= 32;
    // While getPercent is below 100, the pose cache is bypassed entirely.
    if (EngineBase.getPercent() < 100) {
      doCache = false;
    }

    Skeleton.Clip searchedClip = this.clips[clip];
    int startFrame = searchedClip.startFrame;
    int endFrame = searchedClip.endFrame;
    int frameCount = endFrame - startFrame;
    float frame = time * 0.01F;
    int frameI = (int) frame;
    float frameF = frame - frameI;

    // Looping example: a clip from 0 to 30 with time 4550 gives frameI 45, which wraps to 15, so
    // frame is 15.5. Past the end of a non-looping clip, frameI becomes the last index while frame
    // sits at endFrame.
    frame = startFrame + frameI;
    if (frame >= endFrame) {
      if (searchedClip.loop && endFrame > startFrame) {
        frameI %= frameCount;
        frame = startFrame + frameI;
      } else {
        frameI = frameCount - 1;
        frame = endFrame;
        frameF = 0.0F;
      }
    }

    if (frameCount == 1) {
      frameI = 0;
      frame = startFrame;
      frameF = 0.0F;
    }

    // The buffer is obtained before the cache lookup so that a hit can fill it directly.
    this.pose = FloatBufferPool.obtain();
    float[] matrices = this.pose.getBuffer();

    // The cache key ignores the fraction, so cached poses snap to whole frames. On a hit, the
    // joints' worldTransforms are left from the previous pose; drawSlots reads them only when its
    // own cache lookup misses.
    if (doCache && PoseCache.loadFrame(this.name, clip, frameI, matrices)) {
      return;
    }

    frame = (int) (this.timeScale * (frame + frameF));

    // Joints update in array order, so each parent's worldTransform is current before its children
    // multiply by it.
    for (int i = 0; i < this.joints.length; ++i) {
      this.joints[i].update(frame);
    }

    this.updateMatrices();
    if (doCache) {
      // Only computed poses are saved, under the same whole-frame key used for loading.
      PoseCache.saveFrame(this.name, clip, frameI, matrices);
    }

  }

  /**
   * Writes 16 floats per joint, in joint order: the animated world transform times the inverse
   * bind matrix.
   */
  private void updateMatrices() {
    float[] matrices = this.pose.getBuffer();
    int index = 0;

    for (int i = 0; i < this.joints.length; ++i) {
      Skeleton.Joint joint = this.joints[i];
      tempMatrix.fromMatrix(joint.worldTransform);
      tempMatrix.mult(joint.transform);
      tempMatrix.toFloatArray(matrices, index, true);

      index += 16;
    }

  }

  public FloatBufferPool getPose() {
    return this.pose;
  }

  public void drawSlots(AdaEGL20 gl, int clip, int time) {
    // drawPairs holds pairs of a joint slot and an effect action index.
    short[] slots = this.clips[clip].drawPairs;

    for (int i = 0; i < slots.length; i += 2) {
      short slot = slots[i + 0];
      short effect = slots[i + 1];

      // A negative slot draws the action without any joint transform.
      if (slot < 0) {
        ParticleEmitter.setDefaultParams(this.name, clip, 0);
        Composite comp = Composite.load(this.effectName);
        comp.drawAction(gl, effect, time, null);
        ParticleEmitter.resetDefault();

      } else {
        // The model-view matrix is pushed and popped around each pair, so joint transforms do not
        // accumulate across pairs.
        gl.pushMatrix();

        int frameCount = this.getFrameCount(clip);
        // The cache key is applyPose's: wrapped for a looping clip, held on the last frame past
        // the end of another.
        int frame = (int) (time * 0.01F);
        frame = this.isLooping(clip) ? frame % frameCount : Math.min(frame, frameCount - 1);
        Matrix mvMatrix = gl.getViewModelMatrix();

        // A cached entry is a skinning matrix, world times inverse bind. Multiplying it by the
        // inverse of transform, which is the bind matrix, recovers the world transform.
        if (PoseCache.loadMatrix(this.name, clip, frame, slot, tempMatrix)) {
          tempMatrix2.fromMatrix(this.joints[slot].transform);
          tempMatrix.mult(tempMatrix2.invert());

          mvMatrix.mult(tempMatrix);

        } else {
          // On a cache miss, the joint's current worldTransform is used, so the skeleton must
          // already be posed for this clip and time.
          mvMatrix.mult(this.joints[slot].worldTransform);
        }

        gl.setViewModelMatrix(mvMatrix);

        ParticleEmitter.setDefaultParams(this.name, clip, 0);
        Composite comp = Composite.load(this.effectName);
        comp.drawAction(gl, effect, time, null);
        ParticleEmitter.resetDefault();

        gl.popMatrix();
      }
    }

    short[] track;
    // This reads the first clip's track whichever clip is drawn, and renders only when that track
    // is non-empty. The height is twice the larger of its entries 5 and 7.
    track = this.clips[0].track;
    if (track.length > 0) {
      int height = Math.max(track[5], track[7]) * 2;
      Mesh.renderScaled(gl, height);
    }

  }

  @Override
  public boolean isExpired() {
    // The skeleton counts as expired as soon as a frame passes without a load call.
    return this.lastUsed < EngineBase.getFrameCount();
  }

  @Override
  public int getSize() {
    return this.memorySize;
  }

  @Override
  public void release() {
    // Returns the budget charge and zeroes memorySize, so a second release frees nothing more.
    this.clips = null;
    this.joints = null;
    MemoryBudget.free(this.memorySize);
    this.memorySize = 0;
  }

  @Override
  public boolean equals(Object other) {
    // Takes a name String, not another Skeleton.
    return this.name.equals((String) other);
  }

  private String name;
  private String effectName;
  private Skeleton.Clip[] clips;
  private Skeleton.Joint[] joints;
  private float timeScale;
  private int memorySize;
  private FloatBufferPool pose;
  private int lastUsed;
  /**
   * Shared by all skeletons and registered with MemoryBudget when the class initializes.
   */
  private static ResourceCache cache = new ResourceCache(4194304, 8388608);
  /**
   * Scratch values shared by all instances: sampleTranslation and sampleRotation leave their
   * results in tempVector and tempRotation, and the other temps hold saved samples or matrices
   * between steps.
   */
  private static Quaternion tempRotation = new Quaternion();
  private static Quaternion tempRotation2 = new Quaternion();
  private static Quaternion tempRotation3 = new Quaternion();
  private static float[] tempVector = new float[4];
  private static float[] tempVector2 = new float[4];
  private static Matrix tempMatrix = new Matrix();
  private static Matrix tempMatrix2 = new Matrix();

  static {
    MemoryBudget.register(Skeleton.cache);
  }

  /**
   * One bone. transform is its inverse bind matrix, baseTransform is its local rest offset, and
   * worldTransform is its animated pose. parentIndex is the parent's index, or -1 for a root.
   */
  private class Joint {
    /**
     * Builds the local pose from the sampled keys, applies the rest offset, then applies the
     * parent's world transform. A joint with no keys gets its rest offset alone.
     */
    public void update(float frame) {
      this.worldTransform.loadIdentity();

      if (this.keyPositions.length > 0) {
        this.sampleTranslation(frame);
        this.worldTransform.setTranslation(tempVector[0], tempVector[1], tempVector[2]);
      }

      if (this.keyRotations.length > 0) {
        this.sampleRotation(frame);
        this.worldTransform.setRotation(tempRotation);
      }

      this.baseTransform.mult(this.worldTransform, this.worldTransform);
      if (this.parentIndex != -1) {
        Skeleton.this.joints[this.parentIndex].worldTransform.mult(this.worldTransform, this.worldTransform);
      }

    }

    /**
     * tempVector2 and tempRotation2 save the frame1 sample, because the second sample overwrites
     * tempVector and tempRotation.
     */
    public void interpolate(float frame1, float frame2, float blend) {
      float frame2Weight = 1.0F - blend;
      this.worldTransform.loadIdentity();

      if (this.keyPositions.length > 0) {
        this.sampleTranslation(frame1);
        tempVector2[0] = tempVector[0];
        tempVector2[1] = tempVector[1];
        tempVector2[2] = tempVector[2];
        this.sampleTranslation(frame2);
        this.worldTransform.setTranslation(tempVector[0] * frame2Weight + tempVector2[0] * blend, tempVector[1] * frame2Weight + tempVector2[1] * blend, tempVector[2] * frame2Weight + tempVector2[2] * blend);
      }

      if (this.keyRotations.length > 0) {
        this.sampleRotation(frame1);
        tempRotation2.set(tempRotation);
        this.sampleRotation(frame2);
        tempRotation.nlerp(tempRotation2, blend);
        this.worldTransform.setRotation(tempRotation);
      }

      this.baseTransform.mult(this.worldTransform, this.worldTransform);
      if (this.parentIndex != -1) {
        Skeleton.this.joints[this.parentIndex].worldTransform.mult(this.worldTransform, this.worldTransform);
      }

    }

    public Joint(DataInputStream istr) throws IOException {
      // parentIndex indexes the joints already read into the array.
      this.parentIndex = istr.readShort();

      this.baseTransform.setTranslation(istr.readFloat(), istr.readFloat(), istr.readFloat());
      this.baseTransform.setRotation(istr.readFloat(), istr.readFloat(), istr.readFloat());

      if (this.parentIndex != -1) {
        // transform becomes the bind transform accumulated down the parent chain; the Skeleton
        // constructor inverts it later.
        Skeleton.this.joints[this.parentIndex].transform.mult(this.baseTransform, this.transform);
      } else {
        this.transform.fromMatrix(this.baseTransform);
      }

      float[] translationScale = new float[3];
      float[] translationBias = new float[3];
      // Bias and scale come interleaved per axis, bias first.
      for (int i = 0; i < 3; ++i) {
        translationBias[i] = istr.readFloat();
        translationScale[i] = istr.readFloat();
      }

      // Each position key: frame, x, y, z
      int keyCount = istr.readShort();
      this.keyPositions = new float[keyCount * 4];
      for (int j = 0; j < this.keyPositions.length; ) {
        // Key frames are read as unsigned shorts, so they range from 0 to 65535. Each coordinate
        // is bias plus scale times a signed short.
        this.keyPositions[j++] = istr.readShort() & 0xffff;

        for (int k = 0; k < 3; ++k, ++j) {
          this.keyPositions[j] = translationBias[k] + translationScale[k] * istr.readShort();
        }
      }

      // Each rotation key: frame, then a quaternion stored as normalized shorts
      keyCount = istr.readShort();
      this.keyRotations = new float[keyCount * 5];
      // A stored 32767 becomes about 1.0.
      float factor = 3.051851E-5F;
      for (int i = 0; i < this.keyRotations.length; ) {
        this.keyRotations[i++] = istr.readShort() & 0xffff;

        for (int k = 0; k < 4; ++k, ++i) {
          this.keyRotations[i] = factor * istr.readShort();
        }
      }

      // This estimated byte count is added to the skeleton's memorySize.
      this.byteSize = this.keyPositions.length * 4 + this.keyRotations.length * 5 + 128;
    }

    private void sampleTranslation(float frame) {
      int keyOffset = this.findKeyIndex(this.keyPositions, 4, frame);
      if (keyOffset >= 0) {
        tempVector[0] = this.keyPositions[keyOffset + 1];
        tempVector[1] = this.keyPositions[keyOffset + 2];
        tempVector[2] = this.keyPositions[keyOffset + 3];
      } else {
        // Keys at frames 0, 10 and 20 with frame 15 give -8. nextKey is 8 and prevKey is 4, so
        // t = (15-10)/(20-10) = 0.5. Past the last key, nextKey is clamped to the last key and t
        // exceeds 1.
        int nextKey = Math.min(this.keyPositions.length - 4, -keyOffset);
        int prevKey = nextKey - 4;
        float t = (frame - this.keyPositions[prevKey]) / (this.keyPositions[nextKey] - this.keyPositions[prevKey]);
        this.lerpTranslation(this.keyPositions, nextKey - 4, nextKey, t);
      }

    }

    /**
     * Works like sampleTranslation but with five-float keys, leaving the result in tempRotation.
     */
    private void sampleRotation(float frame) {
      int keyOffset = this.findKeyIndex(this.keyRotations, 5, frame);
      if (keyOffset >= 0) {
        tempRotation.set(this.keyRotations[keyOffset + 1], this.keyRotations[keyOffset + 2], this.keyRotations[keyOffset + 3], this.keyRotations[keyOffset + 4]);
      } else {
        int nextKey = Math.min(this.keyRotations.length - 5, -keyOffset);
        int prevKey = nextKey - 5;
        float t = (frame - this.keyRotations[prevKey]) / (this.keyRotations[nextKey] - this.keyRotations[prevKey]);
        this.lerpRotation(this.keyRotations, nextKey - 5, nextKey, t);
      }

    }

    private void lerpTranslation(float[] keys, int a, int b, float blend) {
      tempVector[0] = (1.0F - blend) * keys[a + 1] + blend * keys[b + 1];
      tempVector[1] = (1.0F - blend) * keys[a + 2] + blend * keys[b + 2];
      tempVector[2] = (1.0F - blend) * keys[a + 3] + blend * keys[b + 3];
    }

    /**
     * tempRotation holds the result; tempRotation3 is scratch for the second key.
     */
    private void lerpRotation(float[] keys, int a, int b, float blend) {
      tempRotation.set(keys[a + 1], keys[a + 2], keys[a + 3], keys[a + 4]);
      tempRotation3.set(keys[b + 1], keys[b + 2], keys[b + 3], keys[b + 4]);

      tempRotation.nlerp(tempRotation3, blend);
    }

    // Binary search: offset of the key on an exact hit, otherwise the negated offset of the next key
    private int findKeyIndex(float[] keys, int keySize, float t) {
      int min = 0;
      int max = keys.length / keySize - 1;
      int mid = 0;

      while (max >= min) {
        // For keys at frames 0, 10 and 20 with keySize 4 and t 20, mid is 1, then 2, and the hit
        // returns offset 8.
        mid = min + (max - min >> 1);

        float ts = keys[mid * keySize];
        if (t == ts) {
          return mid * keySize;
        }

        if (t > ts) {
          min = mid + 1;
        } else {
          max = mid - 1;
        }
      }

      // Keys must be sorted by frame. A frame before the first key returns 0, the same as an exact
      // hit on key 0, so the first key is used; so does any frame when there is only one key.
      return keys.length == keySize ? 0 : -min * keySize;
    }

    public int parentIndex;
    public Matrix transform = new Matrix();
    public Matrix baseTransform = new Matrix();
    public Matrix worldTransform = new Matrix();
    public float[] keyPositions;
    public float[] keyRotations;
    public int byteSize;
  }

  private final class Clip {
    /**
     * Reads four length-prefixed short arrays (events, sounds, track, drawPairs), then the frame
     * range and the loop flag; this order must match the file.
     */
    public Clip(DataInputStream istr) throws Exception {
      int length = istr.readShort();
      this.events = new short[length];
      for (int i = 0; i < length; this.events[i++] = istr.readShort())
        ;

      length = istr.readShort();
      this.sounds = new short[length];
      for (int i = 0; i < length; this.sounds[i++] = istr.readShort())
        ;

      length = istr.readShort();
      this.track = new short[length];
      for (int i = 0; i < length; this.track[i++] = istr.readShort())
        ;

      length = istr.readShort();
      this.drawPairs = new short[length];
      for (int i = 0; i < length; this.drawPairs[i++] = istr.readShort())
        ;

      // endFrame - startFrame is the frame count used throughout; blend and applyPose wrap or
      // clamp against these bounds.
      this.startFrame = istr.readShort();
      this.endFrame = istr.readShort();
      this.loop = istr.readBoolean();
    }

    public short[] events;
    public short[] sounds;
    public short[] track;
    public short[] drawPairs;
    public int startFrame;
    public int endFrame;
    public boolean loop;
  }
}
