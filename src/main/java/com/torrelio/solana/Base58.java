/*
 * Writes bytes as base58 by repeatedly dividing them, read as one unsigned big-endian number, by
 * 58.
 */
package com.torrelio.solana;

import java.math.BigInteger;

/** Solana's base58: the Bitcoin alphabet, each leading zero byte written as '1'. */
public final class Base58 {

    static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    static final BigInteger BASE = BigInteger.valueOf(58);

    private Base58() {}

    public static String encode(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (BigInteger n = new BigInteger(1, bytes); n.signum() > 0; n = n.divide(BASE)) {
            out.append(ALPHABET.charAt(n.mod(BASE).intValue()));
        }
        // The '1's are appended after the digits because the whole buffer is reversed: {0,0,1}
        // gives "112".
        for (int i = 0; i < bytes.length && bytes[i] == 0; i++) out.append('1');
        return out.reverse().toString();
    }
}
