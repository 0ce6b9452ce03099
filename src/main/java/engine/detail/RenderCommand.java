/*
 * Has public fields only and no behavior, so one instance can be refilled for each command.
 */
package engine.detail;

/**
 * One recorded draw command of SceneRenderer: an opcode, an object target, an extra data object
 * and up to eight int arguments. The recorder fills only the fields its opcode reads.
 */
public class RenderCommand
{
    public int opcode;

    public Object target;

    public Object data;

    public int arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8;
}
