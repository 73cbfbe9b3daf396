package com.torrelio.solana;

import java.util.Arrays;

/**
 * Signs unsigned transaction bytes.
 * <pre>
 *     [compact-u16: signature count] [n × 64-byte signatures] [message bytes...]
 * </pre>
 * We parse just enough of the message header to know which of the leading
 * account keys must sign, then copy the message through BYTE-FOR-BYTE.
 */
public final class TxSigner {

    private TxSigner() {}

    public record Parsed(int sigOffset, int msgOffset, byte[][] signers) {}

    public static Parsed parse(byte[] tx) {
        int[] p = {0};
        int nsigs = shortVec(tx, p);
        int sigOffset = p[0];
        // Each signature slot is 64 bytes, so two signatures after a one-byte count put the
        // message at 1 + 128 = 129.
        int msgOffset = sigOffset + nsigs * 64;
        p[0] = msgOffset;
        if ((tx[p[0]] & 0x80) != 0) p[0]++; // optional v0 version prefix
        int requiredSigs = tx[p[0]] & 0xFF; // skip 3 header bytes
        p[0] += 3;
        int nkeys = shortVec(tx, p);
        // The signature count must match the header's required signers, and at least one is needed
        // so feePayer and signature have a slot to read.
        if (requiredSigs != nsigs || requiredSigs == 0 || requiredSigs > nkeys) {
            throw new IllegalArgumentException("malformed transaction header");
        }
        byte[][] signers = new byte[requiredSigs][];
        for (int i = 0; i < requiredSigs; i++) {
            // The required signers are the leading account keys, 32 bytes each.
            signers[i] = Arrays.copyOfRange(tx, p[0] + i * 32, p[0] + (i + 1) * 32);
        }
        return new Parsed(sigOffset, msgOffset, signers);
    }

    /** The fee-paying account — first of the required signers. */
    public static byte[] feePayer(byte[] tx) {
        return parse(tx).signers()[0];
    }

    /** Signs {@code tx} with {@code keypairs}, returns the signed bytes.
     *  Every keypair must be one the transaction requires a signature from. */
    public static byte[] sign(byte[] tx, Keypair... keypairs) {
        Parsed parsed = parse(tx);
        // Only the message is signed, so signature slots never change what each key signs over.
        byte[] message = Arrays.copyOfRange(tx, parsed.msgOffset(), tx.length);
        byte[] out = tx.clone();
        for (Keypair kp : keypairs) {
            byte[] pub = kp.publicKey();
            int idx = -1;
            for (int i = 0; i < parsed.signers().length && idx < 0; i++) {
                if (Arrays.equals(parsed.signers()[i], pub)) idx = i;
            }
            if (idx < 0) {
                throw new IllegalStateException("transaction doesn't require a signature from " + kp.address());
            }
            byte[] sig = kp.sign(message);
            System.arraycopy(sig, 0, out, parsed.sigOffset() + idx * 64, 64);
        }
        // sanity: every required slot must carry a signature
        for (int i = 0; i < parsed.signers().length; i++) {
            // Slots no keypair filled pass only if tx already carried a valid signature there, so
            // calling with no keypairs succeeds only on a fully signed transaction.
            byte[] sig = Arrays.copyOfRange(out, parsed.sigOffset() + i * 64, parsed.sigOffset() + (i + 1) * 64);
            if (!Keypair.verify(parsed.signers()[i], message, sig)) {
                throw new IllegalStateException("missing signature for " + Base58.encode(parsed.signers()[i]));
            }
        }
        return out;
    }

    /** First signature, base58 — the transaction's id. */
    public static String signature(byte[] tx) {
        Parsed parsed = parse(tx);
        return Base58.encode(Arrays.copyOfRange(tx, parsed.sigOffset(), parsed.sigOffset() + 64));
    }

    /**
     * Compact-u16 holds 7 bits per byte, low group first, with the high bit meaning more follows:
     * 0x80 0x01 decodes to 128. A fourth byte throws.
     */
    static int shortVec(byte[] buf, int[] p) {
        int value = 0, shift = 0;
        while (true) {
            int b = buf[p[0]++] & 0xFF;
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
            if ((shift += 7) > 14) throw new IllegalArgumentException("bad compact-u16");
        }
    }
}
