// Stand-in for the outside services TorreLio talks to, on one HTTP server on 127.0.0.1 (port 8899 unless given):
// Solana JSON-RPC at / (balances in memory; a transaction's Ed25519 signatures checked, its fees charged and the
// trade API's instructions run, all or nothing), the trade API at /api/trade-local, Pinata at /v3/files, the
// metadata proxy at /api/metadata, the ipfs gateway at /ipfs/<cid> and skin images at /avatar/<player>/<size>.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class Services {
    private static final Gson GSON = new Gson();
    private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    private static final String COMPUTE_BUDGET = "ComputeBudget111111111111111111111111111111";
    private static final String PUMP = "6EF8rrecthR5Dkzon8Nwu78hRvfCKubJ14M5uBEwF6P";
    private static final int COMPUTE_UNITS = 100_000;

    // The server's one thread takes the requests in turn.
    private Map<String, Long> balances = new HashMap<>();
    private final Set<String> processed = new HashSet<>();
    private final Map<String, byte[]> ipfs = new HashMap<>();
    private long slot;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8899;
        start(port);
        System.out.println("Stand-in services on http://127.0.0.1:" + port + "/");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new Services()::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] reply;
        try {
            reply = route(exchange.getRequestHeaders(), path, exchange.getRequestBody().readAllBytes());
        } catch (RuntimeException e) {
            status = e instanceof SecurityException ? 401 : 400;
            String message = String.valueOf(e.getMessage());
            reply = (path.equals("/api/metadata") ? GSON.toJson(Map.of("error", message)) : message)
                    .getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(reply == null ? 404 : status, reply == null ? -1 : reply.length);
        if (reply != null) exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private byte[] route(Headers headers, String path, byte[] body) throws IOException {
        if (path.equals("/")) return json(rpc(parse(body)));
        if (path.equals("/api/trade-local")) return trade(parse(body));
        if (path.equals("/v3/files")) return json(Map.of("data", Map.of("cid", pinata(headers, body))));
        if (path.equals("/api/metadata")) return json(Map.of("uri", metadata(parse(body), headers.getFirst("Host"))));
        if (path.startsWith("/ipfs/")) return ipfs.get(path.substring(6));
        if (!path.matches("/avatar/[^/]+/\\d+")) return null;
        int size = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank transparent PNG of the asked size for any name, where a real skin service
        // returns that player's head.
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", png);
        return png.toByteArray();
    }

    private Map<String, Object> rpc(JsonObject request) {
        Map<String, Object> response = new HashMap<>(Map.of("jsonrpc", "2.0", "id", request.get("id")));
        try {
            response.put("result", call(request.get("method").getAsString(), request.getAsJsonArray("params")));
        } catch (RuntimeException e) {
            // Every failure uses code -32002, even an unknown method, for which JSON-RPC defines
            // -32601.
            response.put("error", Map.of("code", -32002, "message", String.valueOf(e.getMessage())));
        }
        return response;
    }

    private Object call(String method, JsonArray params) {
        switch (method) {
            case "getBalance":
                return context(balances.getOrDefault(params.get(0).getAsString(), 0L));
            case "requestAirdrop":
                balances.merge(params.get(0).getAsString(), params.get(1).getAsLong(), Long::sum);
                // Credited at once with a random signature that never enters processed, so
                // getSignatureStatuses gives null for it; on Solana an airdrop is a real
                // transaction.
                return encode(random(64));
            case "sendTransaction":
                return send(Base64.getDecoder().decode(params.get(0).getAsString()));
            case "getSignatureStatuses":
                List<Object> statuses = new ArrayList<>();
                params.get(0).getAsJsonArray().forEach(s -> statuses.add(
                        processed.contains(s.getAsString()) ? Map.of("confirmationStatus", "confirmed") : null));
                return context(statuses);
            default:
                throw new IllegalArgumentException("Method not found: " + method);
        }
    }

    private Map<String, Object> context(Object value) {
        return Map.of("context", Map.of("slot", slot), "value", value);
    }

    private String send(byte[] tx) {
        int[] p = {0};
        int signatures = shortVec(tx, p), sigOffset = p[0];
        p[0] += 64 * signatures;
        byte[] message = Arrays.copyOfRange(tx, p[0], tx.length);
        if ((tx[p[0]] & 0x80) != 0) p[0]++; // v0
        int required = tx[p[0]] & 0xFF;
        p[0] += 3;
        byte[][] keys = new byte[shortVec(tx, p)][];
        for (int i = 0; i < keys.length; i++) keys[i] = take(tx, p, 32);
        // The blockhash is skipped unchecked, unlike Solana, which rejects a transaction whose
        // blockhash it doesn't know.
        p[0] += 32; // recent blockhash
        if (required != signatures || required == 0 || required > keys.length) {
            throw new IllegalArgumentException("malformed transaction header");
        }
        for (int i = 0; i < required; i++) {
            if (!verify(keys[i], message, Arrays.copyOfRange(tx, sigOffset + 64 * i, sigOffset + 64 * (i + 1)))) {
                throw new IllegalArgumentException("signature verification failed for " + encode(keys[i]));
            }
        }
        String id = encode(Arrays.copyOfRange(tx, sigOffset, sigOffset + 64));
        if (processed.contains(id)) throw new IllegalArgumentException("This transaction has already been processed");

        Map<String, Long> next = new HashMap<>(balances);
        long units = 200_000, microLamports = 0;
        for (int n = shortVec(tx, p), i = 0; i < n; i++) {
            String program = encode(keys[tx[p[0]++] & 0xFF]);
            byte[] accounts = take(tx, p, shortVec(tx, p));
            ByteBuffer data = ByteBuffer.wrap(take(tx, p, shortVec(tx, p))).order(ByteOrder.LITTLE_ENDIAN);
            byte kind = data.get();
            if (program.equals(COMPUTE_BUDGET)) {
                if (kind == 2) units = data.getInt();
                if (kind == 3) microLamports = data.getLong();
            } else if (program.equals(PUMP)) {
                String creator = encode(keys[accounts[0]]), vault = encode(keys[accounts[kind == 0 ? 3 : 1]]);
                if (!vault.equals(encode(derive("creator-vault", keys[accounts[0]])))) {
                    throw new IllegalArgumentException("creator vault " + vault + " isn't the creator's");
                }
                if (kind == 0) { // create: the dev buy to the bonding curve, 1% of it to the creator's vault
                    long amount = data.getLong();
                    move(next, creator, encode(keys[accounts[2]]), amount);
                    move(next, creator, vault, amount / 100);
                } else { // collect the creator's fees
                    move(next, vault, creator, next.getOrDefault(vault, 0L));
                }
            } else {
                // Only the compute budget and pump programs run; any other program, the System
                // program included, fails the transaction, unlike Solana.
                throw new IllegalArgumentException("unknown program " + program);
            }
        }
        move(next, encode(keys[0]), null, 5000L * required + (units * microLamports + 999_999) / 1_000_000);
        balances = next;
        processed.add(id);
        slot++;
        return id;
    }

    private static void move(Map<String, Long> balances, String from, String to, long lamports) {
        long have = balances.getOrDefault(from, 0L);
        if (have < lamports) {
            throw new IllegalArgumentException("insufficient lamports: " + from + " has " + have + ", needs " + lamports);
        }
        balances.put(from, have - lamports);
        if (to != null) balances.merge(to, lamports, Long::sum);
    }

    private static byte[] take(byte[] buf, int[] p, int length) {
        p[0] += length;
        return Arrays.copyOfRange(buf, p[0] - length, p[0]);
    }

    private static int shortVec(byte[] buf, int[] p) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            int b = buf[p[0]++] & 0xFF;
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    private static boolean verify(byte[] publicKey, byte[] message, byte[] signature) {
        try {
            byte[] der = Arrays.copyOf(HexFormat.of().parseHex("302a300506032b6570032100"), 44);
            System.arraycopy(publicKey, 0, der, 12, 32);
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(der)));
            verifier.update(message);
            return verifier.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    private byte[] trade(JsonObject request) {
        byte[] creator = key(string(request, "publicKey"));
        long microLamports = Math.round(Double.parseDouble(string(request, "priorityFee")) * 1e15 / COMPUTE_UNITS);
        byte[] vault = derive("creator-vault", creator);
        String action = string(request, "action");
        if (action.equals("create")) {
            JsonObject metadata = request.has("tokenMetadata") ? request.getAsJsonObject("tokenMetadata") : new JsonObject();
            for (String field : List.of("name", "symbol", "uri")) string(metadata, field);
            for (String field : List.of("denominatedInSol", "slippage", "pool")) string(request, field);
            byte[] mint = key(string(request, "mint"));
            // amount is always read as SOL whatever denominatedInSol says, unlike the trade API,
            // and slippage and pool are only checked for presence.
            long amount = Math.round(Double.parseDouble(string(request, "amount")) * 1e9);
            return transaction(2, List.of(creator, mint, derive("bonding-curve", mint), vault), microLamports,
                    new byte[]{0, 1, 2, 3}, le(0, amount, 8));
        }
        if (!action.equals("collectCreatorFee")) throw new IllegalArgumentException("unknown action: " + action);
        if (balances.getOrDefault(encode(vault), 0L) == 0) throw new IllegalArgumentException("no creator fees to collect");
        return transaction(1, List.of(creator, vault), microLamports, new byte[]{0, 1}, new byte[]{1});
    }

    /** A v0 transaction with empty signature slots: compute budget, then the stand-in pump.fun instruction. */
    private static byte[] transaction(int signers, List<byte[]> accounts, long microLamports, byte[] pumpAccounts, byte[] pumpData) {
        ByteArrayOutputStream tx = new ByteArrayOutputStream();
        tx.write(signers);
        tx.writeBytes(new byte[64 * signers]);
        tx.writeBytes(new byte[]{(byte) 0x80, (byte) signers, 0, 2, (byte) (accounts.size() + 2)});
        accounts.forEach(tx::writeBytes);
        tx.writeBytes(key(COMPUTE_BUDGET));
        tx.writeBytes(key(PUMP));
        // Random, where the trade API puts a recent blockhash from the cluster.
        tx.writeBytes(random(32)); // recent blockhash
        tx.write(3);
        instruction(tx, accounts.size(), new byte[0], le(2, COMPUTE_UNITS, 4));
        instruction(tx, accounts.size(), new byte[0], le(3, microLamports, 8));
        instruction(tx, accounts.size() + 1, pumpAccounts, pumpData);
        tx.write(0); // no address table lookups
        return tx.toByteArray();
    }

    private static void instruction(ByteArrayOutputStream tx, int program, byte[] accounts, byte[] data) {
        tx.write(program);
        tx.write(accounts.length);
        tx.writeBytes(accounts);
        tx.write(data.length);
        tx.writeBytes(data);
    }

    private static byte[] le(int kind, long value, int bytes) {
        byte[] data = new byte[1 + bytes];
        data[0] = (byte) kind;
        for (int i = 0; i < bytes; i++) data[1 + i] = (byte) (value >>> (8 * i));
        return data;
    }

    /** Pinata's upload: the multipart's file part, stored; its cid. */
    private String pinata(Headers headers, byte[] body) {
        String auth = headers.getFirst("Authorization");
        // Any Bearer token passes; Pinata rejects one that isn't a valid key.
        if (auth == null || !auth.matches("Bearer \\S+")) throw new SecurityException("missing or bad Bearer token");
        String boundary = headers.getFirst("Content-Type").replaceFirst(".*boundary=", "");
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary))) {
            if (part.contains("name=\"file\"")) {
                return store(part.substring(part.indexOf("\r\n\r\n") + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        throw new IllegalArgumentException("no file part");
    }

    /** The metadata proxy: stores the image and the metadata JSON; the metadata's link. */
    private String metadata(JsonObject request, String host) {
        String gateway = "http://" + host + "/ipfs/";
        JsonObject metadata = new JsonObject();
        for (String field : List.of("name", "symbol", "description")) metadata.addProperty(field, string(request, field));
        metadata.addProperty("image", gateway + store(Base64.getDecoder().decode(string(request, "image"))));
        metadata.addProperty("showName", true);
        for (String field : List.of("twitter", "website")) {
            if (request.has(field) && !request.get(field).getAsString().isBlank()) metadata.add(field, request.get(field));
        }
        return gateway + store(metadata.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Stores the bytes under their content hash, written the way a CIDv0 is. */
    private String store(byte[] content) {
        // The hash covers the raw bytes, so this cid differs from IPFS's CIDv0 for the same file,
        // which hashes its UnixFS DAG-PB node.
        String cid = encode(ByteBuffer.allocate(34).put((byte) 0x12).put((byte) 0x20).put(sha256(content)).array());
        ipfs.put(cid, content);
        return cid;
    }

    /** An account address tied to a key, the way a program-derived address is. */
    private static byte[] derive(String seed, byte[] key) {
        // Plain SHA-256 of seed and key, not Solana's derivation, which also hashes the program id
        // and a bump and requires an off-curve result.
        return sha256(ByteBuffer.allocate(seed.length() + 32).put(seed.getBytes(StandardCharsets.UTF_8)).put(key).array());
    }

    private static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    private static String encode(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (BigInteger n = new BigInteger(1, bytes); n.signum() > 0; n = n.divide(BigInteger.valueOf(58))) {
            out.append(ALPHABET.charAt(n.mod(BigInteger.valueOf(58)).intValue()));
        }
        for (int i = 0; i < bytes.length && bytes[i] == 0; i++) out.append('1');
        return out.reverse().toString();
    }

    /** The 32 bytes of a base58 address. */
    private static byte[] key(String address) {
        BigInteger n = BigInteger.ZERO;
        for (char c : address.toCharArray()) n = n.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(ALPHABET.indexOf(c)));
        byte[] raw = n.toByteArray(), key = new byte[32];
        int length = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - length, key, 32 - length, length);
        if (!encode(key).equals(address)) throw new IllegalArgumentException("not a base58 address: " + address);
        return key;
    }

    private static JsonObject parse(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static byte[] json(Object value) {
        return GSON.toJson(value).getBytes(StandardCharsets.UTF_8);
    }

    private static String string(JsonObject object, String field) {
        if (!object.has(field)) throw new IllegalArgumentException("missing field: " + field);
        return object.get(field).getAsString();
    }
}
