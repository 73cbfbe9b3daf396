package com.torrelio;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The file is rewritten on every load, so new fields are added with defaults automatically. */
public final class Config {
  /**
   * The logger name matches the one in TorreLioClient, so both classes log under the same name.
   */
  private static final Logger LOG = LoggerFactory.getLogger("torrelio");
  private static final Gson GSON =
      new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

  /** Files written with an older version get their old defaults migrated on load. */
  static final int VERSION = 2;

  /**
   * A fresh config always carries the current version; a file without the field is read as version
   * 1.
   */
  public int configVersion = VERSION;
  public String rpcUrl = "https://api.mainnet-beta.solana.com";
  public String metadataProxyUrl = "";
  public String pinataJwt = "";
  public String ipfsGateway = "https://ipfs.io/ipfs/";
  public String pinataUploadUrl = "https://uploads.pinata.cloud/v3/files";
  public String tradeLocalUrl = "https://pumpportal.fun/api/trade-local";
  public String skinImageUrl = "https://mc-heads.net/avatar/{player}/512";
  public String vanitySuffix = "ft";
  public int grindThreads = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
  public double defaultDevBuySol = 0.0;
  public double slippagePct = 10.0;
  public double priorityFeeSol = 0.00005;
  public double maxOverheadSol = 0.05;
  public String shillTemplate = "just launched ${symbol} on pump.fun from inside minecraft {url}";

  public static Config load(Path file) {
    Config config = new Config();
    try {
      // If the file can't be read, fall back to defaults in memory and leave it untouched.
      if (Files.exists(file)) {
        String raw = Files.readString(file);
        // Gson builds the object through the no-arg constructor, so fields absent from the file
        // keep the defaults above.
        var loaded = GSON.fromJson(raw, Config.class);
        // An empty file parses to null and leaves the defaults in place, which are then written
        // out.
        if (loaded != null) {
          // The raw JSON is checked because the typed object already carries VERSION from its
          // initializer, even when the file had no version.
          var rawJson = JsonParser.parseString(raw).getAsJsonObject();
          int fileVersion = rawJson.has("configVersion") ? rawJson.get("configVersion").getAsInt() : 1;
          // Only values exactly equal to the old defaults are replaced, so 0.0005 becomes 0.00005
          // but a chosen 0.001 is kept.
          if (fileVersion < VERSION) { // migrate defaults the old value only happened to set
            if (loaded.priorityFeeSol == 0.0005) loaded.priorityFeeSol = 0.00005;
            if (loaded.defaultDevBuySol == 0.1) loaded.defaultDevBuySol = 0.0;
          }
          loaded.configVersion = VERSION;
          config = loaded;
        }
      }
      // The directory is created first so the first write also works on a fresh install.
      Files.createDirectories(file.getParent());
      Files.writeString(file, GSON.toJson(config));
    } catch (Exception e) {
      LOG.error("TorreLio config {} unreadable, using defaults (file left untouched)", file, e);
    }
    return config;
  }
}
