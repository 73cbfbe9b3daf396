package com.torrelio.solana;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongConsumer;

/**
 * Grind a keypair whose address ends in a chosen suffix, using platform
 * threads that each generate Ed25519 keypairs until one matches.
 */
public final class Vanity {

    private Vanity() {}

    /**
     * 58^4 = 11,316,496, the average for the longest allowed suffix.
     */
    public static final int MAX_LEN = 4; // ~11M tries on average

    /** Hard-validates the suffix as base58 and sane-sized. */
    public static void validate(String suffix) {
        if (suffix == null || suffix.isEmpty() || suffix.length() > MAX_LEN) {
            throw new IllegalArgumentException("vanity suffix must be 1-" + MAX_LEN + " chars");
        }
        for (char c : suffix.toCharArray()) {
            if (Base58.ALPHABET.indexOf(c) < 0) {
                throw new IllegalArgumentException("'" + c + "' isn't base58 (no 0 O I l)");
            }
        }
    }

    /** Average tries to find a suffix of this length (58^n). */
    public static long expectedTries(String suffix) {
        // Fits a long for any validated length, but throws ArithmeticException from length 11 on.
        return Base58.BASE.pow(suffix.length()).longValueExact();
    }

    /**
     * Grind until an address ends in {@code suffix}. Blocks the caller;
     * reports cumulative tries through {@code onProgress}. Cancellable via
     * {@link Thread#interrupt()}.
     */
    public static Keypair grind(String suffix, int threads, LongConsumer onProgress) throws InterruptedException {
        validate(suffix);
        // "ends with base58 string S" ⇔ pubkey ≡ V(S) (mod 58^len), V = big-endian base58 value
        BigInteger mod = Base58.BASE.pow(suffix.length());
        BigInteger want = BigInteger.ZERO;
        // Suffix characters with indices 3 and 5 give want = 3·58 + 5 = 179 against mod = 3364.
        for (char c : suffix.toCharArray()) {
            want = want.multiply(Base58.BASE)
                    .add(BigInteger.valueOf(Base58.ALPHABET.indexOf(c)));
        }
        BigInteger rem = want;

        AtomicReference<KeyPair> found = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        AtomicBoolean stop = new AtomicBoolean(false);
        AtomicLong total = new AtomicLong(0);

        // A zero or negative thread count still runs one worker.
        Thread[] workers = new Thread[Math.max(1, threads)];
        for (int t = 0; t < workers.length; t++) {
            Thread worker = new Thread(() -> {
                try {
                    KeyPairGenerator gen = KeyPairGenerator.getInstance("Ed25519");
                    while (!stop.get()) {
                        KeyPair kp = gen.generateKeyPair();
                        total.incrementAndGet();
                        byte[] pub = Keypair.rawPublic(kp.getPublic());
                        // compareAndSet keeps only the first match when two workers hit together.
                        if (new BigInteger(1, pub).mod(mod).equals(rem) && found.compareAndSet(null, kp)) {
                            stop.set(true);
                        }
                    }
                } catch (Throwable e) {
                    // A failure such as Ed25519 being unavailable is recorded once and stops every
                    // worker, so the caller's loop ends.
                    error.compareAndSet(null, e);
                    stop.set(true);
                }
            }, "torrelio-grind-" + t);
            worker.setDaemon(true);
            worker.start();
            workers[t] = worker;
        }

        try {
            while (!stop.get()) {
                Thread.sleep(200);
                onProgress.accept(total.get());
            }
        } finally {
            // Also runs on interrupt or a throwing callback. The join means no worker is still
            // running when found is read.
            stop.set(true);
            for (Thread worker : workers) worker.join();
        }
        if (found.get() == null) {
            throw new IllegalStateException("vanity grind failed", error.get());
        }
        // Sent after the join so the count includes every worker's tries.
        onProgress.accept(total.get());
        return Keypair.of(found.get());
    }
}
