/*
 * An unchecked engine error that carries an integer code beside its message, so callers can branch
 * on the code.
 */
package engine;

public class EngineException extends RuntimeException
{
	/**
	 * Load failures in ParticleEmitter use code 1.
	 */
	public int code;

	public EngineException(int code, String message)
	{
		super(message);
		this.code = code;
	}

	/**
	 * Leaves code at 0 and the message null.
	 */
	public EngineException()
	{
	}
}
