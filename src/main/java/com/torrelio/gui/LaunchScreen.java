/*
 * Builds a form that collects coin details, a dev buy amount and two toggles, shows the loaded
 * wallet's balance with the estimated cost, and hands a validated request to Launcher.launch on a
 * background task. The status and balance fields are static and volatile because background
 * callbacks write them, and the render only reads them. TorreLioClient.BUSY is a guard shared with
 * other long operations: submit claims it with compareAndSet, and the completion handler releases
 * it on the client thread before reporting success, a funding shortfall or a failure. The balance
 * is fetched on init, every 100 ticks and after a successful launch.
 */
package com.torrelio.gui;

import com.torrelio.Config;
import com.torrelio.TorreLioClient;
import com.torrelio.pump.Launcher;
import com.torrelio.solana.Keypair;
import com.torrelio.solana.Rpc;
import com.torrelio.solana.Vanity;

import java.math.BigDecimal;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_5676;

/** Screen for launching a pump.fun coin from the loaded wallet. */
public class LaunchScreen extends class_437 {
    /**
     * Width in pixels of the form column. x0 centres it, and the wrapped cost and status text is
     * cut to this width.
     */
    private static final int W = 300;
    private static final int GRAY = 0xFFAAAAAA, RED = 0xFFFF5555, GREEN = 0xFF55FF55;
    private static final int YELLOW = 0xFFFFFF55, DIM = 0xFF9AA0A6;
    /**
     * Lamports per SOL. Used to turn the dev buy field into the integer amount that validation and
     * the cost estimate work with.
     */
    private static final long LAMPORTS = 1_000_000_000L;

    // The feedback line survives the screen closing: launches take seconds, the result is read later.
    private static volatile String status = "";
    private static volatile int statusColor = GRAY;
    // Wallet balance, lamports. -1 until the first read lands. Polled on open and after each launch,
    // so the cost line can say what is missing before the player spends a click.
    private static volatile long balance = -1;
    /**
     * Set while a balance read is in flight, so refreshBalance never starts a second one. The
     * render shows "loading..." only while this is set and no balance has arrived yet.
     */
    private static volatile boolean balanceLoading;

    /**
     * Each init call recreates these widgets, so the references always point at the current set.
     */
    private class_342 name, symbol, desc, image, twitter, website, devBuy;
    private class_5676<Boolean> vanity, shill;
    private class_4185 launch, copy;
    /**
     * Row positions are recorded during init so the render can draw text beside the widgets. ticks
     * drives the balance poll, and copiedTicks counts down the "Copied!" label.
     */
    private int x0, walletY, costY, statusY, ticks, copiedTicks;

    public LaunchScreen() {
        super(class_2561.method_43470("Launch a pump.fun coin"));
    }

    /**
     * Lays out rows from top to bottom, advancing y by 24 for each row of 20-pixel widgets. Two
     * half-width widgets share a row because 148 + 4 + 148 = 300 = W. The cost text gets 22
     * pixels, enough for its two wrapped 10-pixel lines.
     */
    @Override
    protected void method_25426() {
        Config c = TorreLioClient.config();
        // For example, an 854-wide window gives x0 = (854 - 300) / 2 = 277.
        x0 = (field_22789 - W) / 2;
        int y = 24, half = 148;

        walletY = y;
        copy = method_37063(class_4185.method_46430(class_2561.method_43470("Copy address"), b -> copyAddress())
                .method_46434(x0 + W - 96, y, 96, 20).method_46431());
        y += 26;

        name = box(x0, y, half, "Name", 32);
        symbol = box(x0 + half + 4, y, half, "Ticker", 10);
        y += 24;
        desc = box(x0, y, W, "Description", 500);
        y += 24;
        image = box(x0, y, W, "Image URL or file path (blank = your skin)", 2048);
        y += 24;
        twitter = box(x0, y, half, "X / Twitter link", 256);
        website = box(x0 + half + 4, y, half, "Website", 256);
        y += 24;

        devBuy = box(x0, y, 92, "Dev buy SOL", 12);
        // Prefills the configured default in plain notation. A default of 10.0 becomes 1E+1 after
        // stripTrailingZeros, and toPlainString turns that into "10".
        devBuy.method_1852(BigDecimal.valueOf(c.defaultDevBuySol).stripTrailingZeros().toPlainString());

        // The vanity toggle starts on and its label shows the configured suffix. Both toggle
        // callbacks do nothing, because submit reads the toggle values directly.
        vanity = method_37063(class_5676.method_32613(true)
                .method_32617(x0 + 96, y, 102, 20, class_2561.method_43470("CA ..." + c.vanitySuffix),
                        (b, on) -> {}));
        shill = method_37063(class_5676.method_32613(false)
                .method_32617(x0 + 202, y, 98, 20, class_2561.method_43470("Shill"),
                        (b, on) -> {}));
        y += 24;

        costY = y;
        y += 22;

        launch = method_37063(class_4185.method_46430(class_2561.method_43470("Launch"), b -> submit())
                .method_46434(x0, y, half, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), b -> method_25419())
                .method_46434(x0 + half + 4, y, half, 20).method_46431());
        statusY = y + 26;

        // Launch stays disabled while another launch or claim holds BUSY. The tick method keeps
        // this in step afterwards.
        launch.field_22763 = !TorreLioClient.BUSY.get();
        copy.field_22763 = TorreLioClient.wallet() != null;

        method_48265(name);
        // Starts a balance read on every open. It returns at once if a read is already pending or
        // no wallet is loaded.
        refreshBalance();
    }

    /**
     * Creates and registers a 20-pixel text field. The placeholder serves as both the widget
     * message and the grey hint shown while the field is empty, and max caps how many characters
     * it accepts.
     */
    private class_342 box(int x, int y, int w, String placeholder, int max) {
        class_342 f = new class_342(field_22793, x, y, w, 20, class_2561.method_43470(placeholder));
        f.method_1880(max);
        f.method_47404(class_2561.method_43470(placeholder));
        return method_37063(f);
    }

    private void copyAddress() {
        if (TorreLioClient.copyWalletAddress() == null) return; // button is disabled when there is no wallet
        copy.method_25355(class_2561.method_43470("Copied!"));
        // 40 ticks is about two seconds at Minecraft's normal 20 ticks per second. After that,
        // tick restores the label.
        copiedTicks = 40;
        setStatus("Address copied. Send SOL to it from Phantom or an exchange; the balance updates here by itself.", GREEN);
    }

    /**
     * The values must be read before the super call. Afterwards, name and the other fields point
     * at the fresh, empty widgets that init has just created.
     */
    @Override
    public void method_25410(class_310 client, int width, int height) {
        String[] saved = new String[]{ name.method_1882(), symbol.method_1882(), desc.method_1882(),
                image.method_1882(), twitter.method_1882(), website.method_1882(), devBuy.method_1882() };
        Boolean vanityOn = vanity.method_32603(), shillOn = shill.method_32603();
        super.method_25410(client, width, height); // resize re-inits the screen and wipes the fields, so put them back
        name.method_1852(saved[0]);
        symbol.method_1852(saved[1]);
        desc.method_1852(saved[2]);
        image.method_1852(saved[3]);
        twitter.method_1852(saved[4]);
        website.method_1852(saved[5]);
        devBuy.method_1852(saved[6]);
        vanity.method_32605(vanityOn);
        shill.method_32605(shillOn);
    }

    @Override
    public void method_25393() {
        // launch stays null until init has run.
        if (launch != null) launch.field_22763 = !TorreLioClient.BUSY.get();
        // Decrements only while positive, and restores the label exactly when the count reaches
        // zero.
        if (copiedTicks > 0 && --copiedTicks == 0 && copy != null)
            copy.method_25355(class_2561.method_43470("Copy address"));
        // Re-read the balance now and then so payments made outside the game show up.
        if (++ticks % 100 == 0) refreshBalance();
    }

    /** Dev buy in lamports, or -1 when the field is not a number from 0 to 50 SOL. */
    private long devBuyLamports() {
        try {
            // Accepts a comma as the decimal separator, so "0,25" reads as 0.25, which becomes
            // 250000000 lamports.
            double v = Double.parseDouble(devBuy.method_1882().trim().replace(',', '.'));
            // The negated range test rejects NaN, which fails every comparison, along with
            // negatives, values over 50 and infinity.
            if (!(v >= 0 && v <= 50)) return -1;
            // Rounding instead of truncating absorbs binary floating error, so 0.1 SOL maps to
            // exactly 100000000 lamports.
            return Math.round(v * LAMPORTS);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Draws the wallet line, the cost line and the status from state set elsewhere. Nothing in the
     * render changes that state.
     */
    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.method_25394(ctx, mouseX, mouseY, delta);
        ctx.method_27534(field_22793, field_22785, field_22789 / 2, 10, 0xFFFFFFFF);

        Keypair wallet = TorreLioClient.wallet();
        // A negative balance means no read has succeeded yet, so the line shows either the pending
        // read or "n/a".
        String bal = balance < 0 ? (balanceLoading ? "loading..." : "balance n/a")
                : Launcher.sol(balance) + " SOL";
        // Shortens the address to its first and last four characters.
        String whoLine = wallet == null
                ? "Wallet failed to load, see latest.log"
                : "Wallet " + wallet.address().substring(0, 4) + ".." + wallet.address().substring(wallet.address().length() - 4)
                + "   " + bal;
        ctx.method_25303(field_22793, whoLine, x0, walletY + 6, wallet == null ? RED : DIM);

        // What it costs and what is missing, known before the launch burns it.
        Config c = TorreLioClient.config();
        long dev = devBuyLamports();
        // An invalid dev buy hides the cost line entirely. submit reports the same condition as an
        // error.
        if (dev >= 0) {
            long fees = Launcher.estimatedFees(dev, c);
            long need = Launcher.required(dev, c);
            // An unknown balance (-1) never counts as underfunded, so the warning appears only
            // after a read has succeeded.
            boolean underfunded = balance >= 0 && balance < need;
            String line = dev == 0
                    ? "Cost: ~" + Launcher.sol(fees) + " SOL. Your first buyer pays pump.fun's ~0.02 SOL setup."
                    : "Cost: " + Launcher.sol(dev) + " SOL dev buy (the tokens are yours) + ~" + Launcher.sol(fees) + " SOL fees";
            // The shortfall message replaces the cost text instead of being appended to it.
            if (underfunded) line = "Needs " + Launcher.sol(need) + " SOL. Press Copy address and fund your wallet.";
            int col = underfunded ? YELLOW : DIM;
            int y = costY;
            int shown = 0;
            // Wraps the text to W and draws at most two centred lines: shown++ == 2 breaks on the
            // third.
            for (class_5481 wrapped : field_22793.method_1728(class_2561.method_43470(line), W)) {
                if (shown++ == 2) break;
                ctx.method_35719(field_22793, wrapped, field_22789 / 2, y, col);
                y += 10;
            }
        }

        int y = statusY;
        // The status is wrapped with no line limit, so every wrapped line is drawn.
        for (class_5481 line : field_22793.method_1728(class_2561.method_43470(status), W)) {
            ctx.method_35719(field_22793, line, field_22789 / 2, y, statusColor);
            y += 10;
        }
    }

    /**
     * All input is validated on the client thread before BUSY is claimed, so rejected input never
     * blocks other operations.
     */
    private void submit() {
        Config c = TorreLioClient.config();
        Keypair wallet = TorreLioClient.wallet();
        if (wallet == null) { setStatus("No wallet loaded", RED); return; }

        String n = name.method_1882().trim();
        // Every $ is removed, so "$ABC" becomes "ABC". The field's 10-character cap bounds the
        // ticker length.
        String s = symbol.method_1882().trim().replace("$", "");
        if (n.isEmpty()) { setStatus("Name required", RED); return; }
        if (s.isEmpty() || s.chars().anyMatch(Character::isWhitespace)) { setStatus("Ticker: 1-10 chars, no spaces", RED); return; }

        long dev = devBuyLamports();
        if (dev < 0) { setStatus("Dev buy must be a number from 0 to 50 (0 = no dev buy)", RED); return; }
        // The request carries SOL, converted back from the validated lamports so it matches the
        // amount the cost line showed.
        double devSol = (double) dev / LAMPORTS;
        // Boolean.TRUE.equals treats a null toggle value as off.
        boolean vanityOn = Boolean.TRUE.equals(vanity.method_32603());
        if (vanityOn) {
            try { Vanity.validate(c.vanitySuffix); }
            catch (IllegalArgumentException e) { setStatus("vanitySuffix: " + e.getMessage(), RED); return; }
        }

        // compareAndSet claims BUSY atomically. If another operation holds it, nothing has started
        // yet and the flag is left as it was.
        if (!TorreLioClient.BUSY.compareAndSet(false, true)) {
            setStatus("A launch/claim is already running", RED);
            return;
        }
        // Disabled at once so a second click cannot get through before the next tick syncs the
        // button.
        launch.field_22763 = false;

        // Player id for the request: the UUID when known, else the user name.
        class_320 session = class_310.method_1551().method_1548();
        String player = session.method_44717() != null ? session.method_44717().toString() : session.method_1676();
        boolean announce = Boolean.TRUE.equals(shill.method_32603());

        Launcher.Request request = new Launcher.Request(n, s, desc.method_1882().trim(), image.method_1882().trim(),
                twitter.method_1882().trim(), website.method_1882().trim(), devSol, vanityOn, player);
        // Progress messages from Launcher are written straight to the static status from the
        // worker. The completion handler moves back to the client thread through execute before it
        // touches BUSY, the status or chat.
        TorreLioClient.async(() -> Launcher.launch(c, wallet, request, m -> setStatus(m, GRAY)))
                .whenComplete((r, err) -> class_310.method_1551().execute(() -> {
                    // BUSY is released first, so every branch below frees it, including the early
                    // returns.
                    TorreLioClient.BUSY.set(false);
                    if (err != null) {
                        Throwable root = err;
                        while (root.getCause() != null && !(root instanceof Launcher.NotEnoughSol)) root = root.getCause();
                        if (root instanceof Launcher.NotEnoughSol nf) {
                            // The balance reported by the exception replaces the shown one, so the
                            // cost line flags the shortfall right away.
                            balance = nf.have;
                            setStatus(nf.getMessage(), YELLOW);
                            TorreLioClient.askForFunding(nf);
                            return;
                        }
                        String what = TorreLioClient.message(err);
                        TorreLioClient.LOG.error("TorreLio launch failed", err);
                        setStatus("Failed: " + what, RED);
                        TorreLioClient.chatError("Launch failed: " + what);
                        return;
                    }
                    setStatus("Launched $" + s + " for " + Launcher.sol(r.feeLamports()) + " SOL in fees  " + r.mint(), GREEN);
                    TorreLioClient.announceLaunch(s, r, announce);
                    // Refetched because the launch has just spent SOL.
                    refreshBalance();
                }));
    }

    /**
     * Static so that background callbacks can still write it after the screen has closed.
     */
    private static void setStatus(String text, int color) {
        status = text;
        statusColor = color;
    }

    /** Updates the balance line in the background. Errors keep the last number. */
    private static void refreshBalance() {
        Keypair wallet = TorreLioClient.wallet();
        // Returns when no wallet is loaded or a read is already pending, so the 100-tick poll
        // never stacks requests.
        if (wallet == null || balanceLoading) return;
        balanceLoading = true;
        TorreLioClient.async(() -> new Rpc(TorreLioClient.config().rpcUrl).balance(wallet.address()))
                .whenComplete((v, err) -> {
                    // On error the last known balance stays. The loading flag is cleared either
                    // way, so the next poll can retry.
                    if (err == null) balance = v;
                    balanceLoading = false;
                });
    }

}
