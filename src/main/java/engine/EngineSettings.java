package engine;

import engine.detail.Color;
import engine.detail.Variant;

/**
 * Manage shared settings for renderers, shaders and other engine objects
 */
public final class EngineSettings
{

	/**
	 * Fixed 100 slots, so ids outside 0..99 throw ArrayIndexOutOfBoundsException. Slots 0 and 1
	 * start as 0x0 and 0xFFFFFF.
	 */
	private static Color[] colors = new Color[100];
	private static Variant sharedValue;

	static {
		colors[0] = new Color(0x0);
		colors[1] = new Color(0xFFFFFF);
		sharedValue = new Variant();
	}

	/**
	 * Set colors, transforming from argb. Missing slots are created on demand.
	 */
	public static void setColor(int id, int argb)
	{
		if (colors[id] == null) {
			colors[id] = new Color(0);
		}
		colors[id].setFromArgb(argb);
	}

	public static Color getColor(int id)
	{
		// Created lazily, so a valid id never returns null.
		if (colors[id] == null) {
			colors[id] = new Color(0);
		}
		return colors[id];
	}

	/**
	 * Set flag at the global engine level.
	 */
	public static void setFlag(String name, boolean value)
	{
		// Every setter refills this one shared Variant before handing it to
		// ScriptRunner.setGlobal.
		sharedValue.setBoolean(value);
		ScriptRunner.setGlobal(name, sharedValue);
	}

	/**
	 * @return true if flag is set, false otherwise.
	 */
	public static boolean getFlag(String name)
	{
		// A missing global reads as false here, 0 from getInt and null from getString.
		Variant var = ScriptRunner.getGlobal(name);
		if (var != null) {
			return var.isTrue();
		}
		return false;
	}

	/**
	 * Set int values at the global engine level.
	 */
	public static void setInt(String name, int value)
	{
		sharedValue.setNumber(value);
		ScriptRunner.setGlobal(name, sharedValue);
	}

	/**
	 * Return the integer value or zero if not set.
	 */
	public static int getInt(String name)
	{
		Variant var = ScriptRunner.getGlobal(name);
		if (var != null) {
			return var.getNumber();
		}
		return 0;
	}

	/**
	 * Set string values at the global engine level.
	 */
	public static void setString(String name, String value)
	{
		sharedValue.setString(value);
		ScriptRunner.setGlobal(name, sharedValue);
	}

	/**
	 * Return the string value or null if not set.
	 */
	public static String getString(String name)
	{
		Variant var = ScriptRunner.getGlobal(name);
		if (var != null) {
			return var.getString();
		}
		return null;
	}
}
