package com.zenvavan.glocomgo.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The key pair for push notifications: the public key goes to the server with the push token, and
 * each push carries a fresh AES key encrypted with it ("key", RSA/PKCS#1) and the payload
 * encrypted with that AES key ("data", a 16-byte IV followed by AES/CBC/PKCS#5), both base64.
 */
public class KeyGenerator2 {

    public interface KeyGenerationCallback {
        void onKeysGenerated(String publicKey, PrivateKey privateKey);

        void onError(Throwable error);
    }

    /**
     * Generates a 2048-bit RSA pair off the main thread and reports on the main thread.
     */
    public static void generateKeys(Context context, KeyGenerationCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                String publicKey = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
                main.post(() -> callback.onKeysGenerated(publicKey, pair.getPrivate()));
            } catch (Exception e) {
                main.post(() -> callback.onError(e));
            }
        });
        executor.shutdown();
    }

    public static String decrypt(String key, String data, PrivateKey privateKey) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] aesKey = rsa.doFinal(Base64.decode(key, Base64.DEFAULT));
        byte[] payload = Base64.decode(data, Base64.DEFAULT);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                new IvParameterSpec(Arrays.copyOfRange(payload, 0, 16)));
        return new String(aes.doFinal(payload, 16, payload.length - 16), StandardCharsets.UTF_8);
    }
}
