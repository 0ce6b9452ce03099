/*
 * Builds a nine-character string with a chosen String.hashCode() by running the hash's arithmetic
 * backwards, modulo 2^32.
 */
package testing;

/**
 * Test helper: a string with a given String.hashCode() and a given last character (the arity
 * digit ScriptRunner reads), to reach a built-in's hash case. It only solves the hash: "x", seven
 * characters from 'A'..'_' found as base-31 digits, then the last character; it recovers no name.
 */
public final class HashName {

    public static String of(int hash, char last) {
        // hash = h("x") * 31^8 + h(middle) * 31 + last (mod 2^32); 31 is odd, so it has an inverse.
        int inverse = 31;
        // Newton iteration for the inverse of 31 mod 2^32: 31*31 = 961 ≡ 1 mod 32, so the start is
        // correct in 5 bits, and each pass doubles that, reaching 32 bits in three passes.
        for (int i = 0; i < 5; i++) inverse *= 2 - 31 * inverse;
        int pow8 = 1;
        for (int i = 0; i < 8; i++) pow8 *= 31;
        // Removing the contributions of 'x' and of the last character, then multiplying by the
        // inverse of 31, leaves the hash of the seven middle characters.
        int middle = (hash - last - 'x' * pow8) * inverse;
        // The seven characters are 'A' + digit; 31^7 > 2^32, so the base-31 digits of the rest
        // always fit.
        long rest = (middle - "AAAAAAA".hashCode()) & 0xFFFFFFFFL;
        char[] chars = new char[7];
        // Fills from the end, because the lowest base-31 digit belongs to the last middle
        // character; the digits 0..30 map to 'A'..'_'.
        for (int i = 6; i >= 0; i--, rest /= 31) chars[i] = (char) ('A' + rest % 31);
        return "x" + new String(chars) + last;
    }
}
