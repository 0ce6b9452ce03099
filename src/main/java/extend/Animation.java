package extend;

import adapter.AdaEGL20;

import engine.ScriptRunner;

import ext.Matrix;

/**
 * Model animation with frame playback.
 * <ul>
 *   <li><strong>Frame management:</strong> delegates drawing to the
 *       {@link engine.ResourceModule} named by {@link #modelName}</li>
 *   <li><strong>Threshold switching:</strong> picks another resource
 *       based on the view-space depth of the drawn position</li>
 *   <li><strong>Transitions:</strong> {@link #onTick(int, int)} switches
 *       animation and blends from the previous one over a given time</li>
 *   <li><strong>Playback control:</strong> looping and position tracking
 *       in units of 1/100 frame</li>
 * </ul>
 *
 * @see SceneElement
 * @see engine.ResourceModule
 */
public class Animation extends SceneElement {
	/** Depth thresholds selecting alternative resources. */
	public Threshold[] ranges;
	/** Name of the default resource. */
	public String modelName;
	/** Length of the current transition, times 100. */
	public int totalDuration;
	/** Remaining time of the current transition. */
	public int remaining;
	/** Animation playing before the last switch. */
	public int previousFrame;
	/** Position of the previous animation at the switch. */
	public int previousElapsed;

	public Animation(String modelName, int startFrame) {
		this.modelName = modelName;
		// A negative start frame skips the skeleton lookup done by this class's setStartFrame.
		if (startFrame < 0)
			{super.setStartFrame(startFrame);}
		else
			{setStartFrame(startFrame);}
	}

	@Override
	public void draw(common.IntStack buffer, int startFrame, int position) {
		currentModel().collectDrawData(buffer, startFrame, position);
	}

	@Override
	public void drawFlagged(common.IntStack buffer, int startFrame, int position, boolean isFresh) {
		currentModel().collectDrawDataFlagged(buffer, startFrame, position, isFresh);
	}

	public void setRanges(common.ObjectList thresholds) {
		// Pairs of threshold and resource name; a trailing odd entry is ignored.
		ranges = new Threshold[thresholds.size() / 2];
		for (int i = 0; i < ranges.length; i++) {
			Threshold entry = new Threshold();
			entry.threshold = ((engine.detail.Variant)thresholds.get(i * 2 + 0)).getNumber();
			entry.modelName = ((engine.detail.Variant)thresholds.get(i * 2 + 1)).getString();
			ranges[i] = entry;
		}
	}

	public engine.ResourceModule modelAt(AdaEGL20 gl, float x, float y, float z) {
		if (ranges != null) {
			Matrix viewModel = gl.getViewModelMatrix();
			// The negated third row of the view/model matrix applied to (x, y, z, 1) gives the
			// distance in front of the camera.
			float depth = -(viewModel.m20 * x + viewModel.m21 * y + viewModel.m22 * z + viewModel.m23);
			// Scans from the last threshold, so with ascending thresholds the largest one below
			// the depth wins. Thresholds 10 and 50 at depth 30 pick the first; depth 5 uses
			// modelName.
			for (int i = ranges.length - 1; i >= 0; i--) {
				if (ranges[i].threshold < depth)
					{return engine.ResourceModule.obtain(ranges[i].modelName);}
			}
		}
		return engine.ResourceModule.obtain(modelName);
	}

	public engine.ResourceModule currentModel() {
		return engine.ResourceModule.obtain(modelName);
	}

	public void draw(AdaEGL20 gl, int prevFrame, int prevElapsed, int frame, int elapsed, int blend,
			int x, int y, int z) {
		engine.ResourceModule res = modelAt(gl, x, y, z);
		engine.detail.Skeleton skeleton = res.getSkeleton();
		// A resource without a skeleton ignores the frame and blend arguments.
		if (skeleton == null) {
			res.drawOffset(gl, x, y, z, effectList);
		} else {
			if (soundEnabled) {
				skeleton.playSounds(frame, elapsed);
			}
			// blend is the remaining transition in percent, turned into a 0..1 weight.
			if (blend > 0) {
				res.drawBlendedOffset(gl, prevFrame, prevElapsed, frame, elapsed, blend / 100.0f, x, y, z, effectList);
			} else
				{res.drawPosedOffset(gl, frame, elapsed, x, y, z, effectList);}
		}
	}

	@Override
	public void onTick(int frame, int duration) {
		totalDuration = duration * 100;
		// The previous animation and its position are saved before being overwritten.
		previousFrame = startFrame;
		previousElapsed = position;
		remaining = totalDuration;
		startFrame = frame;
		engine.detail.Skeleton skeleton = currentModel().getSkeleton();
		length = skeleton.getFrameCount(frame) * 100;
		loop = skeleton.isLooping(frame);
		if (loop && length > 100) {length -= 100;}
		position = 0;
	}

	@Override
	public void setStartFrame(int startFrame) {
		super.setStartFrame(startFrame);
		engine.detail.Skeleton skeleton = currentModel().getSkeleton();
		// Positions are in 1/100 frame. 10 frames give 1000, or 900 when looping, as in onTick.
		length = skeleton.getFrameCount(startFrame) * 100;
		loop = skeleton.isLooping(startFrame);
		if (loop && length > 100)
			{length -= 100;}
		remaining = 0;
		position = 0;
	}

	@Override
	public void setPosition(int position) {
		super.setPosition(position);
		// Only loops longer than one frame wrap.
		if (position >= length && loop && length > 100)
			{this.position %= length;}
	}

	@Override
	public boolean advance() {
		finished = false;
		int delta = engine.EngineBase.getPercent();
		position += delta;
		// Non-looping playback clamps and reports finished. Loops of one frame or less keep
		// counting past the end.
		if (position >= length) {
			if (!loop) {
				position = length;
				finished = true;
			}
			else if (length > 100)
				{position = 0;}
		}
		if (remaining > 0)
			{remaining -= delta;}
		return finished;
	}

	@Override
	public void update(ScriptRunner owner, int x, int y, int z) {
		engine.SceneRenderer.addAnimationDraw(this, previousFrame, previousElapsed,
			startFrame, position, progressPercent(), x, y, z);
	}

	/** Returns the remaining part of the transition in percent. */
	private int progressPercent() {
		// Duration 5 gives 500, and 200 remaining reports 40. A zero duration leaves remaining at
		// 0, so no division happens. A negative remaining from advance also reports 0.
		if (remaining > 0)
			{return remaining * 100 / totalDuration;}
		return 0;
	}

	/** A depth threshold and the resource used beyond it. */
	public class Threshold {
		public float threshold;
		public String modelName;
	}
}
