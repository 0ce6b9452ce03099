/*
 * A single static method with an empty body, so calling it has no effect.
 */
package extend;

/**
 * Called once when a touch region captures a new press. The engine gives no feedback of its
 * own here (no sound, no vibration); a region's pressed frame is its visible answer.
 */
public final class TouchFeedback
{
	public static void onPress()
	{
	}
}
