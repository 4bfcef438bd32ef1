package com.zenvavan.glocomgo.pw;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The avatar file name of each extension, as the server's extension list last gave it. The
 * avatar views take the file name and build its URL.
 */
public class PwClient {

    private final Map<String, String> avatars = new HashMap<>();

    public synchronized String getAvatarUrl(String extension) {
        return avatars.get(extension);
    }

    /** True when the extension was known with another avatar than this one. */
    public synchronized boolean isAvatarChanged(String extension, String avatar) {
        return avatars.containsKey(extension) && !TextUtils.equals(avatars.get(extension), avatar);
    }

    public synchronized void updateAvatar(String extension, String avatar) {
        avatars.put(extension, avatar);
    }
}
