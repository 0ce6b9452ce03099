/*
 * Has no state or levels, and each call writes the text unchanged.
 */
package extend;

/**
 * The text sink of the engine and the script print built-in: one line to standard output.
 */
public class Logger
{
	public static void log(String text)
	{
		System.out.println(text);
	}
}
