/*
 * Launches a coin and claims creator fees. Both work the same way: the trade API builds an
 * unsigned transaction, the wallet signs it, and Rpc sends it and waits for confirmation. launch
 * refuses before any transaction is built if the estimated fees exceed maxOverheadSol or the
 * balance is below required(). It then pins the image and metadata, makes the mint keypair, gets
 * and signs the create, and measures the real fee from the balance change.
 */
package com.torrelio.pump;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.torrelio.Config;
import com.torrelio.solana.Base58;
import com.torrelio.solana.Http;
import com.torrelio.solana.Keypair;
import com.torrelio.solana.Rpc;
import com.torrelio.solana.TxSigner;
import com.torrelio.solana.Vanity;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Consumer;

/** Launches a pump.fun coin through the trade API's local transactions, and claims its creator fees. */
public final class Launcher {

    /**
     * Lamports per SOL; every SOL figure from Config or Request is multiplied by it and rounded.
     */
    private static final long LAMPORTS = 1_000_000_000L;
    private static final long SIGNATURE_FEE = 5_000;
    /** pump.fun's one-time setup of a new coin, paid by its first buyer. */
    private static final long PUMP_SETUP = 20_000_000;

    /**
     * devSol is the dev buy in SOL; 0 means none, which also drops PUMP_SETUP from the estimate. A
     * blank image selects the player's skin.
     */
    public record Request(String name, String symbol, String description, String image, String twitter,
                          String website, double devSol, boolean vanity, String player) {}

    /**
     * feeLamports is measured as before minus after minus devBuyLamports, so it holds whatever the
     * transaction spent beyond the nominal dev buy.
     */
    public record Result(String mint, String signature, long devBuyLamports, long feeLamports) {}

    public record Claim(String signature, long deltaLamports) {}

    /** The wallet holds less than a launch needs; nothing was spent. */
    public static final class NotEnoughSol extends Exception {
        public final long need, have;
        public final String address;

        NotEnoughSol(long need, long have, String address) {
            super("Needs " + sol(need) + " SOL, wallet has " + sol(have) + " SOL. Fund it and press Launch again.");
            this.need = need;
            this.have = have;
            this.address = address;
        }
    }

    private Launcher() {}

    /** SOL as plain text, no trailing zeros. */
    public static String sol(long lamports) {
        // Scale 9 puts the decimal point at whole SOL: 1_500_000_000 gives 1.5, and 10_000_000_000
        // gives 10 rather than 1E+1 thanks to toPlainString.
        return BigDecimal.valueOf(lamports, 9).stripTrailingZeros().toPlainString();
    }

    /** Network fees of a create (two signatures), the priority fee and, with a dev buy, pump.fun's setup. */
    public static long estimatedFees(long devLamports, Config c) {
        // With priorityFeeSol 0.0001 and a dev buy: 10_000 + 100_000 + 20_000_000 = 20_110_000
        // lamports.
        return 2 * SIGNATURE_FEE + Math.round(c.priorityFeeSol * LAMPORTS) + (devLamports > 0 ? PUMP_SETUP : 0);
    }

    /** What the wallet must hold: the dev buy, its slippage and the estimated fees. */
    public static long required(long devLamports, Config c) {
        // Example: dev 500_000_000 with slippagePct 10 adds 50_000_000, plus the fees above,
        // 570_110_000 in all, which sol shows as 0.57011.
        return devLamports + Math.round(devLamports * c.slippagePct / 100) + estimatedFees(devLamports, c);
    }

    public static Result launch(Config c, Keypair wallet, Request r, Consumer<String> status) throws Exception {
        long dev = Math.round(r.devSol() * LAMPORTS);
        long fees = estimatedFees(dev, c);
        // Checked before any network call; the cap covers only the estimated overhead, never the
        // dev buy.
        if (fees > Math.round(c.maxOverheadSol * LAMPORTS)) {
            throw new IllegalStateException("fees of ~" + sol(fees) + " SOL exceed maxOverheadSol " + c.maxOverheadSol);
        }
        Rpc rpc = new Rpc(c.rpcUrl);
        status.accept("Checking the balance...");
        long before = rpc.balance(wallet.address());
        long need = required(dev, c);
        // Thrown before the upload and before the mint key exists, so a short wallet leaves
        // nothing pinned or sent.
        if (before < need) throw new NotEnoughSol(need, before, wallet.address());

        status.accept("Uploading the image...");
        String uri = Ipfs.pin(c, new Ipfs.Meta(r.name(), r.symbol(), r.description(), r.twitter(), r.website()),
                image(c, r));

        Keypair mint;
        if (r.vanity()) {
            long expected = Vanity.expectedTries(c.vanitySuffix);
            mint = Vanity.grind(c.vanitySuffix, c.grindThreads,
                    tries -> status.accept("Grinding CA ..." + c.vanitySuffix + ": " + tries + " of ~" + expected + " tries"));
        } else {
            // A fresh random Ed25519 key; it is passed to TxSigner.sign below together with the
            // wallet.
            mint = Keypair.of(KeyPairGenerator.getInstance("Ed25519").generateKeyPair());
        }

        status.accept("Asking the trade API...");
        // amount is the dev buy in SOL because denominatedInSol is "true"; tradeTransaction adds
        // publicKey and priorityFee.
        byte[] tx = tradeTransaction(c, wallet, Map.of("action", "create", "mint", mint.address(),
                "tokenMetadata", Map.of("name", r.name(), "symbol", r.symbol(), "uri", uri),
                "denominatedInSol", "true", "amount", r.devSol(), "slippage", c.slippagePct, "pool", "pump"));

        status.accept("Sending the transaction...");
        String signature = rpc.sendAndConfirm(TxSigner.sign(tx, wallet, mint));
        // Read after confirmation so the difference covers this transaction, though any other
        // transfer in the meantime lands in feeLamports too.
        long after = rpc.balance(wallet.address());
        // E.g. before 1_000_000_000, after 479_000_000 and dev 500_000_000 give a fee of
        // 21_000_000.
        return new Result(mint.address(), signature, dev, before - after - dev);
    }

    public static Claim claimCreatorFees(Config c, Keypair wallet, Consumer<String> status) throws Exception {
        Rpc rpc = new Rpc(c.rpcUrl);
        long before = rpc.balance(wallet.address());
        byte[] tx = tradeTransaction(c, wallet, Map.of("action", "collectCreatorFee"));
        status.accept("Sending the claim...");
        String signature = rpc.sendAndConfirm(TxSigner.sign(tx, wallet));
        return new Claim(signature, rpc.balance(wallet.address()) - before);
    }

    /** The coin picture: blank is the player's skin, an http(s) link is downloaded, anything else is a file. */
    static byte[] image(Config c, Request r) throws IOException, InterruptedException {
        String source = r.image().isBlank() ? c.skinImageUrl.replace("{player}", r.player()) : r.image();
        // A source without an http(s) prefix is a file path; a missing file raises
        // NoSuchFileException.
        if (!source.startsWith("http://") && !source.startsWith("https://")) return Files.readAllBytes(Path.of(source));
        Http.Response image = Http.get(source, 30_000);
        if (!image.ok()) throw new IOException("image download failed (" + image.status() + "): " + source);
        return image.body();
    }

    /** Asks the trade API for an unsigned transaction and refuses one this wallet wouldn't pay for. */
    private static byte[] tradeTransaction(Config c, Keypair wallet, Map<String, Object> fields)
            throws IOException, InterruptedException {
        JsonObject body = new Gson().toJsonTree(fields).getAsJsonObject();
        body.addProperty("publicKey", wallet.address());
        body.addProperty("priorityFee", c.priorityFeeSol);
        Http.Response response = Http.postJson(c.tradeLocalUrl, body.toString(), 30_000);
        if (!response.ok()) throw new IOException("trade API " + response.status() + ": " + Rpc.clip(response.text()));
        // The payer is read from the unsigned bytes and compared with the wallet's 32-byte public
        // key before anything is signed.
        byte[] payer = TxSigner.feePayer(response.body());
        if (!Arrays.equals(payer, wallet.publicKey())) {
            throw new IOException("the trade API's transaction is paid by " + Base58.encode(payer) + ", not by this wallet");
        }
        return response.body();
    }
}
