package com.torrelio;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Values read from the bundled torrelio-defaults.properties resource; blank when the resource
 * or the value is missing.
 */
public final class Defaults {

  /**
   * This is resolved once, when the class is first used.
   */
  public static final String SITE_URL = load();

  private Defaults() {}

  private static String load() {
    try (InputStream in = Defaults.class.getResourceAsStream("/torrelio-defaults.properties")) {
      if (in == null) return "";
      var properties = new Properties();
      properties.load(in);
      var url = properties.getProperty("siteUrl", "").trim();
      // Values not starting with "http" become blank; a trailing "//" is stripped so the appended
      // path has one slash.
      return url.startsWith("http") ? url.replaceAll("/+$", "") : "";
    } catch (IOException ignored) {
      return "";
    }
  }

  public static String metadataProxyUrl() {
    return SITE_URL.isEmpty() ? "" : SITE_URL + "/api/metadata";
  }
}
