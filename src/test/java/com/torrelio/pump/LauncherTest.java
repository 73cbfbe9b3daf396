package com.torrelio.pump;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.torrelio.Config;
import com.torrelio.GameTest;
import com.torrelio.solana.Http;
import com.torrelio.solana.Keypair;
import com.torrelio.solana.Rpc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {
    @TempDir Path dir;

    /** The config of stubs/config.json, on this run's services. */
    static Config config() throws IOException {
        return new Gson().fromJson(Files.readString(Path.of("stubs/config.json"))
                .replace("http://127.0.0.1:8899/", GameTest.URL), Config.class);
    }

    static Launcher.Request request(String image) {
        return new Launcher.Request("Test Coin", "TST", "", image, "", "", 0.1, false, "Player");
    }

    Keypair funded(long lamports) throws Exception {
        Keypair wallet = Keypair.loadOrCreate(dir.resolve("wallet.json"));
        GameTest.fund(wallet.address(), lamports);
        return wallet;
    }

    @Test
    void refusesBeforeAnythingIsUploadedOrSpent() throws Exception {
        Config c = config();
        c.metadataProxyUrl = "http://127.0.0.1:1/"; // an upload would fail otherwise
        Keypair wallet = funded(100_000_000);
        var e = assertThrows(Launcher.NotEnoughSol.class, () -> Launcher.launch(c, wallet, request(""), s -> {}));
        assertEquals(Launcher.required(100_000_000, c) - 100_000_000, e.need - e.have);

        c.maxOverheadSol = 0.01;
        var cap = assertThrows(IllegalStateException.class, () -> Launcher.launch(c, wallet, request(""), s -> {}));
        assertTrue(cap.getMessage().contains("maxOverheadSol"), cap.getMessage());

        Path text = Files.writeString(dir.resolve("coin.txt"), "not a picture");
        Config d = config();
        funded(900_000_000);
        var bad = assertThrows(IllegalArgumentException.class, () -> Launcher.launch(d, wallet, request(text.toString()), s -> {}));
        assertEquals("image must be PNG, JPEG, GIF or WebP", bad.getMessage());
        assertEquals(1_000_000_000, new Rpc(GameTest.URL).balance(wallet.address()));
    }

    @Test
    void pinsThroughPinataWithoutTheProxyElseSaysThereIsNone() throws Exception {
        Config c = config();
        byte[] png = Launcher.image(c, request(""));
        var meta = new Ipfs.Meta("Test Coin", "TST", "gm", "https://x.com/tst", "");
        c.metadataProxyUrl = "";
        c.pinataJwt = "jwt";
        var viaPinata = JsonParser.parseString(Http.get(Ipfs.pin(c, meta, png), 5000).text()).getAsJsonObject();
        assertFalse(viaPinata.has("website"));
        assertArrayEquals(png, Http.get(viaPinata.get("image").getAsString(), 5000).body());

        c.pinataJwt = "";
        var none = assertThrows(IllegalStateException.class, () -> Ipfs.pin(c, meta, png));
        assertTrue(none.getMessage().contains("this build has no site_url"));
    }

    @Test
    void claimWithNothingToCollectIsRefused() throws Exception {
        var e = assertThrows(IOException.class, () -> Launcher.claimCreatorFees(config(), funded(1_000_000), s -> {}));
        assertEquals("trade API 400: no creator fees to collect", e.getMessage());
    }
}
