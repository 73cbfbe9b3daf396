package com.torrelio.solana;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrelio.GameTest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SolanaTest {

    static Keypair random() throws Exception {
        return Keypair.of(KeyPairGenerator.getInstance("Ed25519").generateKeyPair());
    }

    /** An unsigned legacy transaction that the two keypairs must sign, with no instructions. */
    static byte[] transaction(Keypair payer, Keypair other) {
        byte[] tx = new byte[1 + 128 + 4 + 64 + 32 + 1];
        tx[0] = tx[129] = tx[132] = 2;
        System.arraycopy(payer.publicKey(), 0, tx, 133, 32);
        System.arraycopy(other.publicKey(), 0, tx, 165, 32);
        return tx;
    }

    @Test
    void txSignerSignsEachRequiredSlotAndRefusesWhatTheHeaderDoesNotName() throws Exception {
        Keypair wallet = random(), mint = random();
        byte[] tx = transaction(wallet, mint);
        byte[] signed = TxSigner.sign(tx, wallet, mint);
        assertArrayEquals(Arrays.copyOfRange(tx, 129, tx.length), Arrays.copyOfRange(signed, 129, signed.length));
        assertTrue(Keypair.verify(mint.publicKey(), Arrays.copyOfRange(tx, 129, tx.length), Arrays.copyOfRange(signed, 65, 129)));

        assertThrows(IllegalStateException.class, () -> TxSigner.sign(tx, wallet, random()));
        assertThrows(IllegalStateException.class, () -> TxSigner.sign(tx, wallet)); // the mint's slot stays empty
        tx[129] = 1;
        assertThrows(IllegalArgumentException.class, () -> TxSigner.parse(tx));
    }

    @Test
    void vanityRefusesSuffixesItCannotGrind() {
        assertThrows(IllegalArgumentException.class, () -> Vanity.validate("l"));
        assertThrows(IllegalArgumentException.class, () -> Vanity.validate("abcde"));
    }

    @Test
    void walletFileWithAnotherPublicKeyIsAnError(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("wallet.json");
        Keypair.loadOrCreate(file);
        Files.writeString(file, Pattern.compile("(\\d+)]$").matcher(Files.readString(file))
                .replaceFirst(last -> (Integer.parseInt(last.group(1)) + 1) % 256 + "]")); // another public key
        assertThrows(IOException.class, () -> Keypair.loadOrCreate(file));
    }

    @Test
    void base58WritesLeadingZeroBytesAsOnes() {
        assertEquals("115T", Base58.encode(new byte[]{0, 0, 1, 2}));
    }

    @Test
    void rpcErrorBecomesItsMessage() throws Exception {
        Keypair wallet = random();
        var e = assertThrows(IOException.class, () -> new Rpc(GameTest.URL).sendAndConfirm(transaction(wallet, random())));
        assertEquals("signature verification failed for " + wallet.address(), e.getMessage());
    }
}
