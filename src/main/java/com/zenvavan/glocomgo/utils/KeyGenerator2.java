package com.zenvavan.glocomgo.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.annotation.NonNull;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;

/**
 * Generates the RSA key pair whose public half the app hands to the server at login (for the push
 * payloads encrypted to this device).
 */
public final class KeyGenerator2 {

    public interface KeyGenerationCallback {
        void onKeysGenerated(String publicKey, @NonNull PrivateKey privateKey);

        void onError(Throwable error);
    }

    private KeyGenerator2() {
    }

    /**
     * Generates the pair off the main thread and reports on the main thread; the public key as
     * Base64 of its X.509 encoding.
     */
    public static void generateKeys(Context context, final KeyGenerationCallback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                    generator.initialize(2048);
                    final KeyPair pair = generator.generateKeyPair();
                    final String publicKey = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onKeysGenerated(publicKey, pair.getPrivate());
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        }, "KeyGenerator2").start();
    }
}
