/*
 * Plays a named Animation as a scene element and tracks position against length, which is the
 * animation's getLength times 100. setStartFrame loads the animation, sets length and loop, resets
 * position and sets pendingInit, so the next render prepares the animation once. advance adds
 * EngineBase.getPercent on each call and then either wraps or marks the element finished. update
 * queues the element with SceneRenderer, and render later prepares it, plays its effect, sets the
 * owner and draws.
 */
package extend;

import adapter.AdaEGL20;

import common.IntStack;
import engine.Animation;
import engine.EngineBase;
import engine.SceneRenderer;
import engine.ScriptRunner;

public class AnimatedElement extends SceneElement
{
    public boolean pendingInit;
    public String animationName;

    @Override
    public void draw(IntStack buffer, int startFrame, int position)
    {
        getAnimation().drawPieces(buffer, startFrame, position);
    }

    @Override
    public void drawFlagged(IntStack buffer, int startFrame, int position, boolean isFresh)
    {
        getAnimation().drawPart(buffer, startFrame, position, isFresh);
    }

    public AnimatedElement(String animationName, int startFrame)
    {
        this.animationName = animationName;
        // A negative start frame is stored without loading the animation, so length, loop and
        // position are not set here and pendingInit stays false.
        if (startFrame >= 0)
        {
            setStartFrame(startFrame);
        }
        else
        {
            this.startFrame = startFrame;
        }
    }

    public Animation getAnimation()
    {
        return Animation.load(animationName);
    }

    public void render(AdaEGL20 gl, int startFrame, int position, int x, int y)
    {
        Animation animation;
        animation = getAnimation();
        if (pendingInit)
        {
            // pendingInit is cleared right after prepare, so prepare runs once for each
            // setStartFrame call.
            animation.prepare(gl, startFrame, effectList);
            pendingInit = false;
        }
        if (soundEnabled)
        {
            animation.playEffect(startFrame, position);
        }
        // owner is null when update ran while SceneRenderer was invoking.
        SceneRenderer.setOwner(owner);
        animation.drawAt(gl, startFrame, position, x, y, effectList);
    }

    @Override
    public void update(ScriptRunner owner, int x, int y, int z)
    {
        SceneRenderer.addAnimatedElementDraw(this, startFrame, this.position, x, y);
        if (SceneRenderer.isInvoking())
        {
            this.owner = null;
        }
        else
        {
            this.owner = owner;
        }
    }

    @Override
    public void setStartFrame(int startFrame)
    {
        Animation animation;
        super.setStartFrame(startFrame);
        pendingInit = true;
        animation = Animation.load(animationName);
        length = animation.getLength(startFrame) * 100;
        loop = animation.isLooping(startFrame);
        // Looping animations longer than 100 lose one step, e.g. 8 frames give 800 and then 700,
        // while a one-frame loop keeps 100.
        if (loop && (length > 100))
        {
            length -= 100;
        }
        position = 0;
    }

    @Override
    public void setPosition(int newPosition)
    {
        position = newPosition;
        // Only loops longer than 100 wrap, e.g. 950 with length 700 becomes 250; other positions
        // are kept as given.
        if ((position >= length) && loop && (length > 100))
        {
            position %= length;
        }
    }

    @Override
    public boolean advance()
    {
        // finished is recomputed on every call, and for a non-looping animation it stays true on
        // each later call because position never goes back below length.
        finished = false;
        position += EngineBase.getPercent();
        if (position >= length)
        {
            if (loop)
            {
                if (length > 100)
                {
                    // A loop restarts at 0 and drops any overshoot past length; a loop of 100 or
                    // less stays past its end without finishing.
                    position = 0;
                }
            }
            else
            {
                finished = true;
            }
        }
        return finished;
    }
}
