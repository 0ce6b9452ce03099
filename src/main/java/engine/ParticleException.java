package engine;

public class ParticleException extends RuntimeException
{
	/**
	 * Load failures in ParticleEmitter use code 1.
	 */
	public int code;

	public ParticleException(int id, String msg)
	{
		super(msg);
		this.code = id;
	}

	/**
	 * Leaves code at 0 and the message null.
	 */
	public ParticleException()
	{
	}
}
