package com.zenvavan.glocomgo.utils.keystore;

import android.content.SharedPreferences;
import android.util.Base64;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.utils.Logger;

/**
 * The user's login email and password, kept encrypted in the preferences with a key of the
 * Android key store (KeyStoreEncryptor / KeyStoreDecryptor). One instance under the names
 * INSTANCE, UserEmailProvider and userEmailProvider.
 */
public final class CredentialStore {

    public static final String TAG = CredentialStore.class.getSimpleName();

    public static final CredentialStore INSTANCE = new CredentialStore();
    public static final CredentialStore UserEmailProvider = INSTANCE;
    public static final CredentialStore userEmailProvider = INSTANCE;

    private CredentialStore() {
    }

    public String getEmail() {
        return read("credentials_email");
    }

    /** The login name is the email. */
    public String getUsername() {
        return getEmail();
    }

    public void setEmail(String email) {
        write("credentials_email", email);
    }

    public String getPassword() {
        return read("credentials_password");
    }

    public void setPassword(String password) {
        write("credentials_password", password);
    }

    /** Empty when nothing is stored or it can't be decrypted. */
    private String read(String alias) {
        SharedPreferences preferences = App.getInstance().preferences;
        String data = preferences.getString(alias + "_data", null);
        String iv = preferences.getString(alias + "_iv", null);
        if (data == null || iv == null) {
            return "";
        }
        try {
            return new KeyStoreDecryptor().decrypt(alias, Base64.decode(data, Base64.NO_WRAP), Base64.decode(iv, Base64.NO_WRAP));
        } catch (Exception e) {
            Logger.error(TAG, "can't decrypt " + alias + ": " + e);
            return "";
        }
    }

    private void write(String alias, String value) {
        try {
            KeyStoreEncryptor encryptor = new KeyStoreEncryptor();
            byte[] data = encryptor.encrypt(alias, value);
            App.getInstance().preferences.edit()
                    .putString(alias + "_data", Base64.encodeToString(data, Base64.NO_WRAP))
                    .putString(alias + "_iv", Base64.encodeToString(encryptor.getIv(), Base64.NO_WRAP))
                    .apply();
        } catch (Exception e) {
            Logger.error(TAG, "can't encrypt " + alias + ": " + e);
        }
    }
}
