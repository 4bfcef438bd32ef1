package com.zenvavan.glocomgo.encoding.codec;

import android.util.Base64;

import java.io.IOException;

/**
 * Reads the Base64 text in which the server hands over binary content such as the update
 * changelog.
 */
public final class StringCodec {

    private StringCodec() {
    }

    public static byte[] decode(String encoded) throws IOException {
        try {
            return Base64.decode(encoded, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
