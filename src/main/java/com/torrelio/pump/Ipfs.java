/*
 * Uploads a coin image and its metadata to IPFS and returns the metadata link. pin first checks
 * the image type with sniff, then takes exactly one route: the first configured one wins, and a
 * failure there throws instead of falling through to the next. The proxy route sends everything in
 * a single JSON request and reads back a uri. The Pinata route uploads the image, builds metadata
 * that points at the image's gateway URL, uploads that metadata and returns its gateway URL.
 * Pinata requests use a hand-built multipart body.
 */
package com.torrelio.pump;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torrelio.Config;
import com.torrelio.Defaults;
import com.torrelio.solana.Http;
import com.torrelio.solana.Rpc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

/**
 * Puts the coin picture and its metadata on ipfs and returns the metadata link.
 *
 * Two uploaders: a metadata proxy or your own Pinata JWT. A configured proxy is tried first,
 * then Pinata, then the build's default proxy.
 */
public final class Ipfs {

    /**
     * Text fields used in both the proxy request and the Pinata metadata. twitter and website may
     * be blank.
     */
    public record Meta(String name, String symbol, String description, String twitter, String website) {}

    private Ipfs() {}

    public static String pin(Config c, Meta meta, byte[] image) throws IOException, InterruptedException {
        // The image is checked before anything uploads.
        String imageType = sniff(image);
        // Blank config strings count as unset. The proxy URL is trimmed before use and takes
        // priority over pinataJwt.
        if (!c.metadataProxyUrl.isBlank()) return viaProxy(c.metadataProxyUrl.trim(), meta, image, imageType);
        if (!c.pinataJwt.isBlank()) return viaPinata(c, meta, image, imageType);
        // Fall back to the proxy this build ships with, if it has one.
        if (!Defaults.metadataProxyUrl().isEmpty()) return viaProxy(Defaults.metadataProxyUrl(), meta, image, imageType);
        throw new IllegalStateException("No image upload service: this build has no site_url. "
                + "Set metadataProxyUrl or pinataJwt in config/torrelio/config.json, then /pump reload");
    }

    private static String viaProxy(String url, Meta meta, byte[] image, String imageType)
            throws IOException, InterruptedException {
        // The proxy receives blank twitter and website values as they are, whereas metadata leaves
        // them out.
        JsonObject body = new JsonObject();
        body.addProperty("name", meta.name());
        body.addProperty("symbol", meta.symbol());
        body.addProperty("description", meta.description());
        body.addProperty("twitter", meta.twitter());
        body.addProperty("website", meta.website());
        body.addProperty("imageType", imageType);
        // The image rides as base64 inside the JSON: one request.
        body.addProperty("image", Base64.getEncoder().encodeToString(image));
        // Pinata uploads use the same 60_000 timeout.
        Http.Response r = Http.postJson(url, body.toString(), 60_000);
        // Only status 200 counts as success here, while pinataUpload accepts whatever Response.ok
        // allows.
        if (r.status() != 200) throw new IOException("image upload failed (" + r.status() + "): " + errorOf(r.text()));
        // The reply must be a JSON object with a string uri; anything else makes Gson throw a
        // runtime exception.
        return JsonParser.parseString(r.text()).getAsJsonObject().get("uri").getAsString();
    }

    /**
     * Reads the error field from a JSON error reply. Any parse or shape failure falls back to the
     * clipped raw body.
     */
    private static String errorOf(String body) {
        try {
            return JsonParser.parseString(body).getAsJsonObject().get("error").getAsString();
        } catch (RuntimeException e) {
            return Rpc.clip(body);
        }
    }

    private static String viaPinata(Config c, Meta meta, byte[] image, String imageType) throws IOException, InterruptedException {
        // Takes the file extension from the sniffed type, so "image/jpeg" gives "jpeg".
        String imageExt = imageType.substring("image/".length()); // png / jpeg / gif / webp
        String imageCid = pinataUpload(c, image, "image." + imageExt, imageType);
        // The gateway prefix is joined directly to the CID, with no separator added.
        String imageUrl = c.ipfsGateway + imageCid;

        byte[] json = metadata(meta, imageUrl).toString().getBytes(StandardCharsets.UTF_8);
        // The metadata can only be uploaded after the image, because it embeds the image URL.
        String jsonCid = pinataUpload(c, json, "metadata.json", "application/json");
        return c.ipfsGateway + jsonCid;
    }

    /** Builds the metadata JSON; twitter and website are only written when set. */
    static JsonObject metadata(Meta meta, String imageUrl) {
        JsonObject m = new JsonObject();
        m.addProperty("name", meta.name());
        m.addProperty("symbol", meta.symbol());
        m.addProperty("description", meta.description());
        m.addProperty("image", imageUrl);
        m.addProperty("showName", true);
        if (!meta.twitter().isBlank()) m.addProperty("twitter", meta.twitter());
        if (!meta.website().isBlank()) m.addProperty("website", meta.website());
        return m;
    }

    private static String pinataUpload(Config c, byte[] data, String filename, String contentType) throws IOException, InterruptedException {
        // A random UUID without dashes makes it unlikely that the boundary appears inside the file
        // bytes.
        String boundary = "torrelio" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The first part is the plain field network=public, with no filename or content type.
        part(b, boundary, "network", null, null, "public".getBytes(StandardCharsets.UTF_8));
        part(b, boundary, "file", filename, contentType, data);
        // The closing delimiter is the boundary followed by two extra dashes.
        b.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

        Http.Response r = Http.post(c.pinataUploadUrl,
                "multipart/form-data; boundary=" + boundary, b.toByteArray(),
                Map.of("Authorization", "Bearer " + c.pinataJwt), 60_000);
        if (!r.ok()) throw new IOException("Pinata " + r.status() + ": " + Rpc.clip(r.text()));
        // The CID is read from data.cid in the JSON reply, and a differently shaped reply throws.
        return JsonParser.parseString(r.text()).getAsJsonObject().getAsJsonObject("data").get("cid").getAsString();
    }

    /**
     * Writes one part: the boundary line, a Content-Disposition header with an optional filename,
     * an optional Content-Type, a blank line, the raw body, and a CRLF before the next boundary.
     */
    private static void part(ByteArrayOutputStream b, String boundary, String name, String filename, String contentType, byte[] body) {
        StringBuilder h = new StringBuilder("--").append(boundary)
                .append("\r\nContent-Disposition: form-data; name=\"").append(name).append('"');
        if (filename != null) h.append("; filename=\"").append(filename).append('"');
        h.append("\r\n");
        if (contentType != null) h.append("Content-Type: ").append(contentType).append("\r\n");
        h.append("\r\n");
        b.writeBytes(h.toString().getBytes(StandardCharsets.UTF_8));
        b.writeBytes(body);
        b.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /** Detects the image type from its first bytes; only PNG, JPEG, GIF and WebP pass. */
    public static String sniff(byte[] d) {
        // Each length guard is greater than the highest index its check reads. Short or empty
        // arrays therefore fall through to the exception instead of indexing out of range.
        if (d.length > 8 && (d[0] & 0xFF) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return "image/png";
        if (d.length > 3 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0xD8 && (d[2] & 0xFF) == 0xFF) return "image/jpeg";
        if (d.length > 6 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') return "image/gif";
        // WebP sits in a RIFF container, so bytes 4 to 7 are not checked and the form type is
        // matched at bytes 8 to 11.
        if (d.length > 12 && d[0] == 'R' && d[1] == 'I' && d[2] == 'F' && d[3] == 'F'
                && d[8] == 'W' && d[9] == 'E' && d[10] == 'B' && d[11] == 'P') return "image/webp";
        throw new IllegalArgumentException("image must be PNG, JPEG, GIF or WebP");
    }
}
