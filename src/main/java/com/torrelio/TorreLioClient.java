/*
 * Sets up a client mod: it loads the config and wallet from a torrelio folder in the loader's
 * config directory, registers a key binding and a /pump command tree, and offers shared chat and
 * async helpers to the rest of the mod. The key and the bare command only set openRequested, and
 * the end-of-tick callback opens the launch screen. Network work runs on daemon worker threads
 * through async, and results reach chat from whenComplete callbacks. chat hands each message to
 * the client's execute, so any thread can call it. The BUSY flag keeps a claim from overlapping
 * any other code that holds the flag.
 */
package com.torrelio;

import com.torrelio.gui.LaunchScreen;
import com.torrelio.pump.Launcher;
import com.torrelio.solana.Base58;
import com.torrelio.solana.Keypair;
import com.torrelio.solana.Rpc;

import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_5250;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TorreLioClient implements ClientModInitializer {
  public static final Logger LOG = LoggerFactory.getLogger("torrelio");

  /**
   * Taken with compareAndSet before a claim starts, and cleared in its completion callback on both
   * success and failure.
   */
  public static final AtomicBoolean BUSY = new AtomicBoolean();

  /**
   * RGB values passed to colored; link and copyable always use AQUA.
   */
  public static final int GREEN = 0x55FF55;
  public static final int RED = 0xFF5555;
  public static final int YELLOW = 0xFFFF55;
  public static final int GOLD = 0xFFAA00;
  public static final int AQUA = 0x55FFFF;
  public static final int DARK_GRAY = 0x555555;

  /** Default key for opening the launch screen. Remappable in controls. */
  private static final int KEY_K = GLFW.GLFW_KEY_K;

  /**
   * Worker threads are daemons, so an RPC call still waiting does not keep the JVM alive at exit.
   * The cached pool creates threads as needed, and every thread is named torrelio-worker.
   */
  private static final ExecutorService WORKER = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "torrelio-worker");
    t.setDaemon(true);
    return t;
  });

  /**
   * Set once in onInitializeClient. reload resolves config.json against it, so reload needs
   * initialization to have run.
   */
  private static Path dir;
  /**
   * Volatile because worker tasks read config while reload swaps it on the command path. Until
   * initialization it holds in-memory defaults.
   */
  private static volatile Config config = new Config();
  /**
   * Stays null if loading fails, so every command that uses the wallet checks for null first.
   */
  private static volatile Keypair wallet;
  /**
   * Written by the key handler and the command, and consumed by the tick callback.
   */
  private static volatile boolean openRequested;

  public static Config config() { return config; }
  public static Keypair wallet() { return wallet; }

  @Override
  public void onInitializeClient() {
    dir = FabricLoader.getInstance().getConfigDir().resolve("torrelio");
    config = Config.load(dir.resolve("config.json"));

    try {
      // The failure is caught so the mod still starts; wallet commands then report that no wallet
      // is loaded.
      wallet = Keypair.loadOrCreate(dir.resolve("wallet.json"));
      LOG.info("TorreLio wallet {}", wallet.address());
    } catch (Exception e) {
      LOG.error("TorreLio wallet failed to load from {}", dir.resolve("wallet.json"), e);
    }

    var openKey = KeyBindingHelper.registerKeyBinding(
        new class_304("key.torrelio.open", KEY_K, "category.torrelio"));
    ClientTickEvents.END_CLIENT_TICK.register(client -> {
      while (openKey.method_1436()) openRequested = true;
      if (openRequested) {
        openRequested = false;
        client.method_1507(new LaunchScreen());
      }
    });

    ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) ->
        dispatcher.register(ClientCommandManager.literal("pump")
            .executes(ctx -> {
              // Only sets the flag; the screen opens on the next end-of-tick callback, the same
              // path the key uses.
              openRequested = true;
              return 1;
            })
            .then(ClientCommandManager.literal("wallet").executes(ctx -> { showWallet(); return 1; }))
            .then(ClientCommandManager.literal("copy").executes(ctx -> {
              String address = copyWalletAddress();
              if (address == null) chatError("No wallet loaded");
              else chat(colored("Wallet address copied: " + address + ". Send SOL to it to fund launches.", GREEN));
              return 1;
            }))
            .then(ClientCommandManager.literal("claim").executes(ctx -> { claim(); return 1; }))
            .then(ClientCommandManager.literal("exportkey").executes(ctx -> { exportKey(); return 1; }))
            .then(ClientCommandManager.literal("reload").executes(ctx -> { reload(); return 1; }))));

    LOG.info("TorreLio ready: press K or type /pump");
  }

  private static void showWallet() {
    // Copies the volatile field into a local, so the null check and every later use see the same
    // keypair.
    Keypair wallet = TorreLioClient.wallet;
    if (wallet == null) {
      chatError("Wallet failed to load, see latest.log");
      return;
    }
    String address = wallet.address();
    chat(class_2561.method_43470("Wallet ").method_10852(copyable(address, address))
        .method_10852(colored(" (click to copy)", DARK_GRAY)));
    // The address is shown at once; the balance is fetched off-thread and posted when the RPC
    // answers, or as an error message.
    async(() -> new Rpc(config.rpcUrl).balance(address)).whenComplete((lamports, e) -> {
      if (e != null) chatError("Balance: " + message(e));
      else chat(class_2561.method_43470("Balance: " + Launcher.sol(lamports) + " SOL"));
    });
  }

  private static void claim() {
    Keypair wallet = TorreLioClient.wallet;
    if (wallet == null) {
      chatError("No wallet loaded");
      return;
    }
    // Fails if the flag is already set, so a second claim is rejected before any work starts.
    if (!BUSY.compareAndSet(false, true)) {
      chatError("Another launch/claim is running");
      return;
    }
    chat(class_2561.method_43470("Claiming pump.fun creator fees..."));
    // The progress callback discards its updates.
    async(() -> Launcher.claimCreatorFees(config, wallet, s -> {})).whenComplete((sent, e) -> {
      // Cleared before the error check, so a failed claim still frees the flag.
      BUSY.set(false);
      if (e != null) {
        chatError("Claim failed: " + message(e));
        return;
      }
      // A delta of zero or more gets an explicit plus sign in front.
      chat(class_2561.method_43470("Claimed, wallet net " + (sent.deltaLamports() >= 0 ? "+" : "")
              + Launcher.sol(sent.deltaLamports()) + " SOL ")
          .method_10852(link("[tx]", "https://solscan.io/tx/" + sent.signature())));
    });
  }

  private static void exportKey() {
    Keypair wallet = TorreLioClient.wallet;
    if (wallet == null) {
      chatError("No wallet loaded");
      return;
    }
    // Copies the base58 encoding of the wallet's secret key bytes.
    class_310.method_1551().field_1774
        .method_1455(Base58.encode(wallet.secretKey()));
    chat(colored("Private key copied to clipboard (base58, Phantom > Import private key). Clear your clipboard after.", YELLOW));
  }

  private static void reload() {
    // Replaces only the config; the wallet loaded at startup is kept.
    config = Config.load(dir.resolve("config.json"));
    chat(class_2561.method_43470("Config reloaded"));
  }

  /** Posts the launch summary to chat and, if asked, sends the shill message from the player. */
  public static void announceLaunch(String symbol, Launcher.Result result, boolean shill) {
    String url = "https://pump.fun/coin/" + result.mint();
    // With a dev buy above zero, both the dev buy and the fees are shown; otherwise only the fees.
    String devBuy = result.devBuyLamports() > 0
        ? " (dev buy " + Launcher.sol(result.devBuyLamports()) + " SOL + fees " + Launcher.sol(result.feeLamports()) + " SOL) "
        : " (fees " + Launcher.sol(result.feeLamports()) + " SOL) ";
    chat(class_2561.method_43470("Launched ").method_10852(colored("$" + symbol, GOLD))
        .method_27693(devBuy)
        .method_10852(link(url, url)).method_27693(" ")
        .method_10852(link("[tx]", "https://solscan.io/tx/" + result.signature())).method_27693(" ")
        .method_10852(copyable("[copy CA]", result.mint())));

    var player = class_310.method_1551().field_1724;
    // The shill message is sent only when requested and a player object exists.
    if (shill && player != null) {
      // Each placeholder is replaced literally wherever it occurs. With the default template and
      // symbol ABC, "${symbol}" becomes "$ABC", because only the braced part matches.
      String message = config.shillTemplate
          .replace("{symbol}", symbol).replace("{url}", url).replace("{mint}", result.mint());
      // Outgoing chat is capped at 256 characters.
      player.field_3944.method_45729(message.length() > 256 ? message.substring(0, 256) : message);
    }
  }

  /** Copies the wallet address to the clipboard and returns it, or null without a wallet. */
  public static String copyWalletAddress() {
    Keypair wallet = TorreLioClient.wallet;
    if (wallet == null) return null;
    class_310.method_1551().field_1774.method_1455(wallet.address());
    return wallet.address();
  }

  public static void askForFunding(Launcher.NotEnoughSol e) {
    // The shortfall need minus have is clamped to zero. For example, need 3 and have 5 gives 0
    // rather than -2.
    chat(colored("Send at least " + Launcher.sol(Math.max(0, e.need - e.have)) + " SOL to ", YELLOW)
        .method_10852(copyable(e.address, e.address))
        .method_10852(colored(" (click to copy), then press Launch again.", YELLOW)));
  }

  /**
   * Checked exceptions are wrapped in CompletionException so supplyAsync can carry them. Callbacks
   * therefore receive wrapped errors, which message unwraps.
   */
  public static <T> CompletableFuture<T> async(Callable<T> task) {
    return CompletableFuture.supplyAsync(() -> {
      try {
        return task.call();
      } catch (Exception e) {
        throw new CompletionException(e);
      }
    }, WORKER);
  }

  public static String message(Throwable t) {
    // Peels off wrappers that have a cause. For example,
    // CompletionException(IOException("timeout")) yields "timeout". A wrapper with no cause is
    // kept as it is.
    Throwable cur = t;
    while ((cur instanceof CompletionException || cur instanceof ExecutionException)
        && cur.getCause() != null) {
      cur = cur.getCause();
    }
    // Falls back to the simple class name when the innermost throwable has no message.
    return cur.getMessage() != null ? cur.getMessage() : cur.getClass().getSimpleName();
  }

  public static void chat(class_2561 message) {
    class_310 mc = class_310.method_1551();
    // Goes through the client's execute so callers on worker threads can post too. Every message
    // gets a green "[TorreLio] " prefix.
    mc.execute(() -> mc.field_1705.method_1743()
        .method_1812(colored("[TorreLio] ", GREEN).method_10852(message)));
  }

  public static void chatError(String text) {
    chat(colored(text, RED));
  }

  public static class_5250 colored(String text, int rgb) {
    return class_2561.method_43470(text).method_27694(s -> s.method_36139(rgb));
  }

  public static class_5250 link(String text, String url) {
    // link and copyable differ in their click event kind and hover text. link hovers the URL and
    // carries it; copyable hovers "Click to copy" and carries the value.
    return class_2561.method_43470(text).method_27694(s -> s.method_36139(AQUA).method_30938(true)
        .method_10958(new class_2558(class_2558.class_2559.field_11749, url))
        .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(url))));
  }

  private static class_5250 copyable(String text, String value) {
    return class_2561.method_43470(text).method_27694(s -> s.method_36139(AQUA)
        .method_10958(new class_2558(class_2558.class_2559.field_21462, value))
        .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("Click to copy"))));
  }
}
