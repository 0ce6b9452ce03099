/*
 * Turns a file name into a numeric id plus a time-based tag, and on each update builds a
 * ParticleEmitter from them through ParticleEmitter's static defaults and queues it with
 * SceneRenderer together with the elapsed time. advance only adds to elapsed and always returns
 * false.
 */
package extend;

import engine.EngineBase;
import engine.ParticleEmitter;
import engine.SceneRenderer;
import engine.ScriptRunner;

public class TimedElement extends SceneElement
{
    public int elapsed;
    public int fileId;
    public String tag;

    public TimedElement(String fileName)
    {
        // The last three characters are dropped before parsing, e.g. "125.xy" gives 125, and a
        // remainder that is not a number throws NumberFormatException.
        fileId = Integer.parseInt(fileName.substring(0, fileName.length() - 3));
        tag = String.valueOf(System.nanoTime());
    }

    public ParticleEmitter createEmitter()
    {
        ParticleEmitter emitter;
        ParticleEmitter.setDefaultParams(tag, 0, 0);
        ParticleEmitter.setDefaultId(fileId);
        emitter = ParticleEmitter.getDefaultEmitter();
        ParticleEmitter.clearDefault();
        ParticleEmitter.resetDefault();
        return emitter;
    }

    @Override
    public void update(ScriptRunner owner, int x, int y, int z)
    {
        SceneRenderer.addEmitterDraw(createEmitter(), elapsed, x, y, z);
    }

    @Override
    public boolean advance()
    {
        elapsed += EngineBase.getPercent();
        return false;
    }
}
