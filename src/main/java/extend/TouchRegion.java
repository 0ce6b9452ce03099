/*
 * Turns a rectangular screen region into a touch button with five states: idle 0, pressed 1, held
 * 2, released 3 and disabled 4. Each state is mapped through a frame table to an animation frame.
 * The static current field holds the single region that owns the active touch, and poll only
 * starts a new press while it is null. draw records the view matrix and clip rectangle, which
 * hitTest later uses to map the touch point into local coordinates, so a region must be drawn
 * before it can be hit. Leaving the pressed or held state yields state 3 and frame index 3, and
 * takeState reports that release only once.
 */
package extend;

import adapter.AdaEGL20;

import common.IntStack;
import common.ObjectList;

import engine.Sprite;
import engine.SceneRenderer;
import engine.TouchEventQueue;

import ext.Matrix;
import ext.Vector3;

public class TouchRegion {
   /**
    * Read only by the width/height constructor.
    */
   private static String defaultAnimation;
   private static int defaultType;
   /**
    * Shared by all instances and cleared before each use.
    */
   private static IntStack scratchBuffer = new IntStack();
   private static TouchRegion current = null;
   private static Vector3 tmpVec = new Vector3();
   private static Matrix tmpMatrix = new Matrix();
   /**
    * Inverted in hitTest to carry screen touch coordinates into the region's local space.
    */
   private Matrix viewMatrix = new Matrix();
   /**
    * Holds x, y, width and height in local coordinates.
    */
   private int[] rect = new int[4];
   private int[] frameTable;
   /**
    * If its width or height is not positive, the clip check in hitTest is skipped.
    */
   private float[] clipRect = new float[4];
   public AnimatedElement animation;
   /**
    * Starts at 0, so applying a table entry of 0 before any other frame does nothing.
    */
   private int lastFrame;
   private boolean needsFirstApply = true;
   private boolean disabled;
   private int state = 0;

   public static void setDefaultAnimation(String name, int type) {
      defaultAnimation = name;
      defaultType = type;
   }

   /**
    * With no touch in the queue, the owning region goes through setState(0), which turns a press
    * or hold into a release.
    */
   public static void releaseIfIdle() {
      if(TouchEventQueue.getState() == 0) {
         if(current != null) {
            current.setState(0);
         }

         current = null;
      }

   }

   public static TouchRegion getCurrent() {
      return current;
   }

   /**
    * Unlike releaseIfIdle, this goes straight to the idle frame with no released state.
    */
   public static void releaseCurrent() {
      if(current != null) {
         current.reset();
      }

      current = null;
   }

   public TouchRegion(int width, int height, int align) {
      this.rect[0] = (int)Sprite.alignOffsetX(align, width);
      this.rect[1] = (int)Sprite.alignOffsetY(align, height);
      this.rect[2] = width;
      this.rect[3] = height;
      // Uses the animation from setDefaultAnimation if one is set; otherwise type 4's table.
      if(defaultAnimation != null) {
         this.animation = new AnimatedElement(defaultAnimation, -1);
         this.animation.setStartFrame(0);
         this.buildFrameTable(defaultType);
      } else {
         this.buildFrameTable(4);
      }

   }

   public TouchRegion(String name, int type) {
      if(name != null) {
         this.animation = new AnimatedElement(name, -1);
         this.animation.setStartFrame(0);
         scratchBuffer.clear();
         this.animation.draw(scratchBuffer, 0, 0);

         // Entries 1..4 of the drawn data hold the region bounds.
         for(int i = 1; i < 5; ++i) {
            this.rect[i - 1] = scratchBuffer.get(i);
         }
      }

      this.buildFrameTable(type);
   }

   // Maps touch states (idle, pressed, held, released, disabled) to animation frames.
   private void buildFrameTable(int type) {
      // For example, type 2 shows frame 1 while pressed, frame 0 when idle, held or released, and
      // frame 2 when disabled.
      switch(type) {
      case 1:
         this.frameTable = new int[]{0, 0, 0, 0, 1};
         break;
      case 2:
         this.frameTable = new int[]{0, 1, 0, 0, 2};
         break;
      case 3:
      case 4:
         this.frameTable = new int[]{0, 1, 0, 2, 3};
      }

   }

   /**
    * Re-enabling calls setState(0), so a region that was pressed or held reports a release.
    */
   public void setDisabled(boolean disabled) {
      if(this.disabled != disabled) {
         this.disabled = disabled;
         this.setState(disabled?4:0);
         if(current == this) {
            current = null;
         }

      }
   }

   public void setAnimation(String name, int type) {
      if(name != null) {
         this.animation = new AnimatedElement(name, -1);
         this.animation.setStartFrame(0);
      } else {
         this.animation = null;
      }

      this.buildFrameTable(type);
   }

   public void setEffectList(ObjectList effectList) {
      if(this.animation != null) {
         this.animation.effectList = effectList;
      }

   }

   public int[] getRect() {
      return this.rect;
   }

   /**
    * Returns the state through takeState, so a release (3) is reported on one call and becomes 0
    * afterwards.
    */
   public int poll(boolean active) {
      if(!this.disabled && current == null && active) {
         if(TouchEventQueue.getState() == 1 && this.hitTest(false)) {
            this.setState(1);
            current = this;
            TouchFeedback.onPress();
         }

         return this.takeState();
      } else if(current != this) {
         return this.takeState();
      } else {
         // When there is no animation or it has finished, an idle region is put back on frame
         // index 0.
         if(this.animation == null || this.animation.advance() || this.animation.length == 1) {
            if(this.state == 0) {
               this.applyFrame(0);
            }
         }

         // In the released state, or when inactive, the queue is ignored and treated as no touch.
         int touchState = active && this.state != 3?TouchEventQueue.getState():0;
         if(touchState == 2 && (this.state == 1 || this.state == 2)) {
            // A hold that drifts past the margin cancels the press; reset also clears current.
            if(!this.hitTest(true)) {
               this.state = 0;
               TouchEventQueue.reset();
               this.reset();
            } else {
               this.state = 2;
            }
         }

         return this.takeState();
      }
   }

   private int takeState() {
      int result = this.state;
      if(this.state == 3) {
         this.state = 0;
      }

      return result;
   }

   public void draw(AdaEGL20 gl, float dx, float dy) {
      // A pending release is dropped here as well, so it is not reported after the region has been
      // drawn.
      if(this.state == 3) {
         this.state = 0;
      }

      // The matrix is pushed only when there is an offset, and popped under the same condition, so
      // the stack stays balanced.
      boolean translated = dx != 0.0F || dy != 0.0F;
      if(translated) {
         gl.pushMatrix();
         gl.translate(dx, dy, 0.0F);
      }

      // Snapshots taken here are used by later hitTest calls.
      this.viewMatrix.fromMatrix(gl.getViewModelMatrix());
      float[] clip = SceneRenderer.getClipRect();

      for(int i = 0; i < clip.length; ++i) {
         this.clipRect[i] = clip[i];
      }

      if(this.animation != null) {
         this.animation.render(gl, this.animation.startFrame, this.animation.position, 0, 0);
         this.animation.advance();
      }

      if(translated) {
         gl.popMatrix();
      }

   }

   public void reset() {
      this.applyFrame(0);
      this.state = 0;
      if(current == this) {
         current = null;
      }

   }

   // Tests the current touch point against the region; a held touch gets an extra margin.
   private boolean hitTest(boolean extended) {
      float touchX = TouchEventQueue.getCurrentX();
      float touchY = TouchEventQueue.getCurrentY();
      // Only a fresh press must fall inside a clip rectangle that has a size; held touches skip
      // this check.
      if(!extended && this.clipRect[2] > 0.0F && this.clipRect[3] > 0.0F && (touchX < this.clipRect[0] || touchX > this.clipRect[0] + this.clipRect[2] || touchY < this.clipRect[1] || touchY > this.clipRect[1] + this.clipRect[3])) {
         return false;
      } else {
         float localX;
         float localY;
         // With no rotation or shear terms, division is enough: m00 = 2, m03 = 10 and touchX = 30
         // give localX = 10. Otherwise the full inverse is applied.
         if(this.viewMatrix.m01 == 0.0F && this.viewMatrix.m10 == 0.0F && this.viewMatrix.m12 == 0.0F && this.viewMatrix.m21 == 0.0F) {
            localX = touchX / this.viewMatrix.m00 - this.viewMatrix.m03 / this.viewMatrix.m00;
            localY = touchY / this.viewMatrix.m11 - this.viewMatrix.m13 / this.viewMatrix.m11;
         } else {
            tmpMatrix.fromMatrix(this.viewMatrix);
            tmpMatrix.invert();
            tmpMatrix.transform(tmpVec.set(touchX, touchY, 0.0F));
            localX = tmpVec.x;
            localY = tmpVec.y;
         }

         int marginX = extended?24:0;
         int marginY = extended?24:0;
         // The bounds are strict. For a rect of 0, 0, 100, 50, a held touch at localX -20 still
         // hits because -20 > -24.
         return localX > this.rect[0] - marginX && localX < this.rect[0] + this.rect[2] + marginX && localY > this.rect[1] - marginY && localY < this.rect[1] + this.rect[3] + marginY;
      }
   }

   private void setState(int newState) {
      // Going back to idle from pressed or held passes through released, using frame index 3.
      if(newState == 0 && (this.state == 1 || this.state == 2)) {
         this.applyFrame(3);
         this.state = 3;
      } else {
         this.applyFrame(newState);
         this.state = newState;
      }

   }

   private void applyFrame(int index) {
      // Applying the frame already shown is skipped, so its animation is not restarted.
      if(this.lastFrame != this.frameTable[index]) {
         this.lastFrame = this.frameTable[index];
         if(this.animation != null) {
            this.animation.setStartFrame(this.frameTable[index]);
            // After the first apply, returning to idle jumps to the end of that animation instead
            // of playing it again.
            if(index == 0 && !this.needsFirstApply) {
               this.animation.setPosition(this.animation.length - 1);
            }

            this.needsFirstApply = false;
         }
      }
   }
}
