/*
 * Sends JSON-RPC 2.0 calls through Http to one node URL and unwraps their results. sendAndConfirm
 * submits a base64 transaction, then polls getSignatureStatuses once a second until the status
 * passes processed. Each call goes through call(), so callers see only the result member. No state
 * changes between calls.
 */
package com.torrelio.solana;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/** Solana JSON-RPC 2.0. A JSON-RPC error or a non-2xx answer is an IOException with the server's message. */
public final class Rpc {

    private static final Gson GSON = new Gson();
    private static final int CONFIRM_SECONDS = 60;

    private final String url;

    public Rpc(String url) {
        this.url = url;
    }

    /** The address's balance in lamports. */
    public long balance(String address) throws IOException, InterruptedException {
        return call("getBalance", address).getAsJsonObject().get("value").getAsLong();
    }

    /** Sends a signed transaction, waits until the cluster confirms it and returns its signature. */
    public String sendAndConfirm(byte[] tx) throws IOException, InterruptedException {
        // Without the encoding parameter the node expects base58; the result is the transaction's
        // first signature.
        String signature = call("sendTransaction", Base64.getEncoder().encodeToString(tx),
                Map.of("encoding", "base64")).getAsString();
        for (int i = 0; i < CONFIRM_SECONDS; i++) {
            JsonElement status = call("getSignatureStatuses", List.of(signature))
                    .getAsJsonObject().getAsJsonArray("value").get(0);
            if (status.isJsonObject()) {
                JsonObject s = status.getAsJsonObject();
                if (s.has("err") && !s.get("err").isJsonNull()) {
                    throw new IOException("transaction " + signature + " failed: " + s.get("err"));
                }
                JsonElement level = s.get("confirmationStatus"); // processed, then confirmed, then finalized
                // Only confirmed or finalized ends the wait; processed alone keeps polling.
                if (level != null && level.isJsonPrimitive() && !level.getAsString().equals("processed")) return signature;
            }
            Thread.sleep(1000);
        }
        // The transaction was already sent, so it may still land after this throws.
        throw new IOException("transaction " + signature + " not confirmed within " + CONFIRM_SECONDS + " s");
    }

    private JsonElement call(String method, Object... params) throws IOException, InterruptedException {
        JsonObject request = new JsonObject();
        request.addProperty("jsonrpc", "2.0");
        request.addProperty("id", 1);
        request.addProperty("method", method);
        // The varargs array becomes the params array: call("getBalance", address) sends [address],
        // and a Map becomes a JSON object.
        request.add("params", GSON.toJsonTree(params));
        Http.Response response = Http.postJson(url, request.toString(), 30_000);
        if (!response.ok()) throw new IOException("RPC " + response.status() + ": " + clip(response.text()));
        JsonObject body = JsonParser.parseString(response.text()).getAsJsonObject();
        if (body.has("error")) throw new IOException(body.getAsJsonObject("error").get("message").getAsString());
        return body.get("result");
    }

    /** A body on one short line, for error messages. */
    public static String clip(String text) {
        // Whitespace runs collapse to one space, and over 200 characters the text is cut to 200
        // plus "...".
        String line = text.replaceAll("\\s+", " ").trim();
        return line.length() > 200 ? line.substring(0, 200) + "..." : line;
    }
}
