package com.torrelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.torrelio.solana.Base58;
import com.torrelio.solana.Http;
import com.torrelio.solana.Keypair;
import com.torrelio.solana.Rpc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Services;

/** The mod in the stand-in game, played through its typed input, against the stand-in services. */
public class GameTest {
  /** The stand-in services' address, for every test of the run. */
  public static final String URL = startServices();
  @TempDir Path dir;

  static String startServices() {
    try {
      return "http://127.0.0.1:" + Services.start(0).getAddress().getPort() + "/";
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** The game started in dir, with the stand-in services' config.json. */
  final class Game implements AutoCloseable {
    final Process process;
    final BufferedReader out;

    Game() throws IOException {
      if (!Files.exists(file("config.json"))) {
        Files.createDirectories(file(""));
        Files.writeString(file("config.json"), Files.readString(Path.of("stubs/config.json"))
            .replace("http://127.0.0.1:8899/", URL));
      }
      process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
          "-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main")
          .directory(dir.toFile()).redirectErrorStream(true).start();
      out = process.inputReader();
      CompletableFuture.delayedExecutor(60, TimeUnit.SECONDS).execute(process::destroyForcibly);
      play("", "TorreLio ready");
    }

    /** Types the lines, then returns what the game prints up to the first line holding text. */
    String play(String lines, String text) throws IOException {
      process.getOutputStream().write(lines.getBytes(StandardCharsets.UTF_8));
      process.getOutputStream().flush();
      StringBuilder seen = new StringBuilder();
      for (String line; (line = out.readLine()) != null; ) {
        seen.append(line).append('\n');
        if (line.contains(text)) return seen.toString();
      }
      throw new AssertionError("no \"" + text + "\" in:\n" + seen);
    }

    @Override
    public void close() throws Exception {
      process.getOutputStream().close();
      process.waitFor();
    }
  }

  Path file(String name) {
    return dir.resolve("run/config/torrelio").resolve(name);
  }

  public static void fund(String address, long lamports) throws Exception {
    Http.postJson(URL, "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"requestAirdrop\",\"params\":[\""
        + address + "\"," + lamports + "]}", 5000);
  }

  @Test
  void startsAndRunsTheWalletCommands() throws Exception {
    Keypair wallet;
    try (Game game = new Game()) {
      var written = JsonParser.parseString(Files.readString(file("config.json"))).getAsJsonObject();
      for (Field field : Config.class.getFields()) assertTrue(written.has(field.getName()), field.getName());
      wallet = Keypair.loadOrCreate(file("wallet.json"));
      fund(wallet.address(), 1_500_000_000L);

      String shown = game.play("/pump wallet\n", "Balance:");
      assertTrue(shown.contains("<copy_to_clipboard " + wallet.address() + ">"), shown);
      assertTrue(shown.endsWith("Balance: 1.5 SOL\n"), shown);
      assertTrue(game.play("/pump copy\n", "copied").contains("clipboard: " + wallet.address()));

      assertTrue(game.play("/pump exportkey\n", "Private key").contains("clipboard: " + Base58.encode(wallet.secretKey())));

      Files.writeString(file("config.json"), "{\"vanitySuffix\": \"Ab\", \"rpcUrl\": \"http://127.0.0.1:1/\"}");
      game.play("/pump reload\n", "Config reloaded");
      assertTrue(game.play("/pump wallet\n", "Balance:").contains("{FF5555}Balance: "));
      game.play("key K\nscreen\n", "toggle \"CA ...Ab\": ON");
    }
    try (Game again = new Game()) {
      assertTrue(again.play("/pump copy\n", "copied").contains("clipboard: " + wallet.address()));
    }
  }

  @Test
  void launchesFromTheScreenAndClaimsCreatorFees() throws Exception {
    try (Game game = new Game()) {
      String address = Keypair.loadOrCreate(file("wallet.json")).address();
      String screen = game.play("/pump\nwait 1\nscreen\n", "Needs");
      assertTrue(screen.contains("text 9AA0A6 Wallet " + address.substring(0, 4) + ".."
          + address.substring(address.length() - 4) + "   0 SOL"), screen);
      assertTrue(screen.contains("text FFFF55 Needs 0.00006 SOL."), screen);

      game.play("click Launch\nscreen\n", "text FF5555 Name required");
      game.play("type Name=Test Coin\ntype Ticker=TST\ntype Dev=60\nclick Launch\nscreen\n", "text FF5555 Dev buy must");
      String refused = game.play("type Dev=0.1\nclick Launch\n", "then press Launch again");
      assertTrue(refused.contains("{FFFF55}Send at least 0.13006 SOL to {55FFFF}" + address), refused);

      fund(address, 1_000_000_000L);
      String launched = game.play("resize 500 300\nclick Shill\nclick Launch\n", "Launched {FFAA00}$TST");
      Matcher m = Pattern.compile("dev buy 0.1 SOL \\+ fees ([\\d.]+) SOL.*?coin/(\\w+)").matcher(launched);
      assertTrue(m.find(), launched);
      assertTrue(m.group(2).endsWith("ft"), m.group(2));
      assertTrue(launched.contains("<Player> just launched $TST on pump.fun from inside minecraft https://pump.fun/coin/"
          + m.group(2)), launched);
      long fees = new BigDecimal(m.group(1)).movePointRight(9).longValueExact();
      assertEquals(900_000_000L - fees, new Rpc(URL).balance(address));
      game.play("screen\n", "text 55FF55 Launched $TST for " + m.group(1) + " SOL in fees");

      assertTrue(game.play("/pump claim\n", "Claimed").contains("Claimed, wallet net +"));
    }
  }
}
