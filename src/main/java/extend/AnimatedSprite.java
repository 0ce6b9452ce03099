/*
 * Plays a named composite as a scene element. setStartFrame picks a frame, sets the length to the
 * composite's duration times 100 and reads whether it loops. advance then moves the position
 * forward by the engine's per-tick percent. update hands the sprite to the scene renderer and
 * records the runner as owner. The GL draw prepares the composite once after each frame change,
 * optionally plays its effect, and renders it under that owner.
 */
package extend;

import adapter.AdaEGL20;

import common.IntStack;

import engine.Composite;
import engine.EngineBase;
import engine.SceneRenderer;
import engine.ScriptRunner;

public class AnimatedSprite extends SceneElement {
   public String compositeName;
   /**
    * Set by setStartFrame and cleared by the GL draw once the composite has been prepared.
    */
   public boolean frameDirty;

   public AnimatedSprite(String compositeName, int frame) {
      this.compositeName = compositeName;
      // A negative frame is stored as is, without loading the composite or computing a length.
      if(frame < 0) {
         this.startFrame = frame;
      } else {
         this.setStartFrame(frame);
      }

   }

   public Composite getComposite() {
      return Composite.load(this.compositeName);
   }

   public void draw(AdaEGL20 gl, int frame, int time, int x, int y, int z) {
      Composite composite = this.getComposite();
      // The part is prepared only once after each frame change.
      if(this.frameDirty) {
         composite.prepare(gl, frame, this.effectList);
         this.frameDirty = false;
      }

      if(this.soundEnabled) {
         composite.playEffect(frame, time);
      }

      // The owner is set before drawAt so that the rendering runs under this sprite's runner.
      SceneRenderer.setOwner(this.owner);
      composite.drawAt(gl, frame, time, x, y, z, this.effectList);
   }

   @Override
   public void draw(IntStack out, int frame, int time) {
      this.getComposite().drawPieces(out, frame, time);
   }

   @Override
   public void drawFlagged(IntStack out, int frame, int time, boolean isFresh) {
      this.getComposite().drawTrack(out, frame, time, isFresh);
   }

   @Override
   public void update(ScriptRunner runner, int x, int y, int z) {
      SceneRenderer.addAnimatedSpriteDraw(this, this.startFrame, this.position, x, y, z);
      // No owner is kept while the renderer is invoking.
      if(SceneRenderer.isInvoking()) {
         this.owner = null;
      } else {
         this.owner = runner;
      }

   }

   @Override
   public void setStartFrame(int frame) {
      super.setStartFrame(frame);
      this.frameDirty = true;
      Composite composite = Composite.load(this.compositeName);
      // For example, a duration of 5 gives a length of 500; if the frame loops, the next step
      // lowers it to 400.
      this.length = composite.getDuration(frame) * 100;
      this.loop = composite.isLooping(frame);
      if(this.loop && this.length > 100) {
         this.length -= 100;
      }

      // Every frame change restarts playback from position 0.
      this.position = 0;
   }

   @Override
   public void setPosition(int position) {
      super.setPosition(position);
      // A looping position past the end wraps around: with length 400, position 450 becomes 50. A
      // non-looping position is kept as given.
      if(position >= this.length && this.loop && this.length > 100) {
         this.position = this.position % this.length;
      }

   }

   @Override
   public boolean advance() {
      this.finished = false;
      this.position += EngineBase.getPercent();
      if(this.position >= this.length) {
         if(this.loop) {
            // A looping animation with length 100 or less is not rewound, so advance keeps
            // returning false.
            if(this.length > 100) {
               this.position = 0;
            }
         } else {
            this.finished = true;
         }
      }

      return this.finished;
   }
}
