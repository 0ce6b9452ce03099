/*
 * Builds a script whose Main_0 returns at once, plus one wrapper function per case, and starts the
 * engine on it. call later runs a wrapper by name in the current scene. Both start and call derive
 * the wrapper name from the hash and the argument count, so a call reaches its wrapper only when
 * its number of arguments matches the arity given at start.
 */
package testing;

import engine.detail.Variant;

import game.GameStage;

/**
 * Test helper: starts the engine with a start.cs of one-line wrappers, one per built-in case
 * ({hash, arity}); each wrapper passes its arguments on to the built-in whose name has that hash
 * and returns the result. call(hash, args) runs the wrapper in the live scene's runner, so a test
 * reaches a case as a script does. Arguments: Integer, String, Boolean, Variant or null.
 */
public final class BuiltinWrappers {

    public static GameStage start(int[]... cases) throws Exception {
        Script s = new Script().function("Main_0").ret();
        for (int[] c : cases) {
            // The arity is passed as one character, '0' plus n, which is a single digit only for 0
            // to 9.
            s.function(wrapper(c[0], c[1])).call(HashName.of(c[0], (char) ('0' + c[1]))).ret();
        }
        return Game.start(s);
    }

    public static Variant call(int hash, Object... args) {
        Variant[] values = new Variant[args.length];
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            // Any other argument type, null included, becomes an empty Variant.
            values[i] = a instanceof Variant ? (Variant) a : a instanceof Integer ? new Variant((Integer) a)
                    : a instanceof String ? new Variant((String) a) : a instanceof Boolean ? new Variant((Boolean) a)
                    : new Variant();
        }
        // Game.engine must already be started by start(), or there is no current scene to invoke
        // in.
        return new Variant(Game.engine.getCurrentScene().invokeScene(wrapper(hash, args.length), values));
    }

    private static String wrapper(int hash, int arity) {
        // For example, hash 255 with arity 2 gives "Bff_2". A negative hash gives eight hex digits
        // of its two's complement, so -1 gives "Bffffffff_0".
        return "B" + Integer.toHexString(hash) + "_" + arity;
    }
}
