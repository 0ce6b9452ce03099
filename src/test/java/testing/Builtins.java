/*
 * Tests use these helpers to call a built-in by its hash instead of its name. call pushes each
 * argument as a script value and then emits one call, with the arity digit taken from the argument
 * count. set wraps that call as an assignment to a global, and run wraps it as a statement whose
 * result is dropped.
 */
package testing;

/**
 * Test helper: pushes arguments and calls a built-in by its hash case (HashName, arity digit =
 * argument count). Arguments: Integer, Boolean, null, or String, where "@G" loads global G and
 * "&G" pushes a reference to it.
 */
public final class Builtins {

    public static Script call(Script s, int hash, Object... args) {
        // Arguments are pushed left to right, so the built-in sees them in the order given;
        // anything that is not null, Integer or Boolean is cast to String.
        for (Object a : args) {
            if (a == null) s.nul();
            else if (a instanceof Integer) s.num((Integer) a);
            else if (a instanceof Boolean) s.bool((Boolean) a);
            else if (((String) a).startsWith("@")) s.global(((String) a).substring(1)).get(-2);
            else if (((String) a).startsWith("&")) s.global(((String) a).substring(1)).op(21, -2);
            else s.str((String) a);
        }
        // The arity digit is '0' plus the argument count: two arguments give '2', and more than
        // nine give a character past '9'.
        return s.call(HashName.of(hash, (char) ('0' + args.length)));
    }

    /** global = built-in(args) */
    public static Script set(Script s, String global, int hash, Object... args) {
        // The global's path is pushed before the arguments, so after the call its result sits
        // directly above the path, where put(-2) stores it.
        return call(s.global(global), hash, args).put(-2);
    }

    /** built-in(args) as a statement */
    public static Script run(Script s, int hash, Object... args) {
        // The call pushes one result, and pop discards it.
        return call(s, hash, args).pop();
    }
}
