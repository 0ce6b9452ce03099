/*
 * Declares the one method through which the platform layer hands action arrays to the game.
 */
package platform;

/**
 * The game side of Platform: takes actions {name, ...} from any thread and runs them on the game
 * thread before the next frame: {"InitializeConfig", key, type, value, ...} and {"RestartGame"}.
 */
public interface Actionable
{
    void putAction(Object[] actionParams);
}
