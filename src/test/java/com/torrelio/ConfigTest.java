package com.torrelio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

  @Test
  void migratesOldDefaultsKeepsTheRestAndLeavesUnreadableFilesAlone(@TempDir Path dir) throws Exception {
    Path file = dir.resolve("config.json");
    Files.writeString(file, "{\"priorityFeeSol\": 0.0005, \"defaultDevBuySol\": 0.1, \"rpcUrl\": \"http://localhost:1\"}");
    Config old = Config.load(file);
    assertEquals(0.00005, old.priorityFeeSol);
    assertEquals(0.0, old.defaultDevBuySol);
    assertEquals("http://localhost:1", old.rpcUrl);
    assertEquals(Config.VERSION, Config.load(file).configVersion);

    Files.writeString(file, "{\"configVersion\": 2, \"priorityFeeSol\": 0.0005}");
    assertEquals(0.0005, Config.load(file).priorityFeeSol);

    Files.writeString(file, "{not json");
    assertEquals(new Config().rpcUrl, Config.load(file).rpcUrl);
    assertEquals("{not json", Files.readString(file));
  }
}
