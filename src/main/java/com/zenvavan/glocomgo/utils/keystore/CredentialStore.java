package com.zenvavan.glocomgo.utils.keystore;

import android.text.TextUtils;
import android.util.Base64;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.Profile;

/**
 * The signed-in user's e-mail and password. Each is encrypted with its own key in the Android key
 * store (KeyStoreEncryptor) and kept, with its IV, in the profile (email/emailIv,
 * password/passwordIv). INSTANCE, UserEmailProvider and userEmailProvider are the same store; the
 * e-mail doubles as the user name for HTTP basic authentication.
 */
public class CredentialStore {
    public static final CredentialStore INSTANCE = new CredentialStore();
    public static final CredentialStore UserEmailProvider = INSTANCE;
    public static final CredentialStore userEmailProvider = INSTANCE;

    private static final String EMAIL_ALIAS = "email";
    private static final String PASSWORD_ALIAS = "password";

    public String getEmail() {
        Profile profile = App.getInstance().profile;
        return decrypt(EMAIL_ALIAS, profile.getEmail(), profile.getEmailIv());
    }

    public void setEmail(String email) {
        String[] sealed = encrypt(EMAIL_ALIAS, email);
        App.getInstance().profile.setEmail(sealed[0]).setEmailIv(sealed[1]).saveToPreferences();
    }

    public String getUsername() {
        return getEmail();
    }

    public String getPassword() {
        Profile profile = App.getInstance().profile;
        return decrypt(PASSWORD_ALIAS, profile.getPassword(), profile.getPasswordIv());
    }

    public void setPassword(String password) {
        String[] sealed = encrypt(PASSWORD_ALIAS, password);
        App.getInstance().profile.setPassword(sealed[0]).setPasswordIv(sealed[1]).saveToPreferences();
    }

    /** Returns the base64 cipher text and IV. */
    private static String[] encrypt(String alias, String text) {
        try {
            KeyStoreEncryptor encryptor = new KeyStoreEncryptor();
            byte[] data = encryptor.encrypt(alias, text == null ? "" : text);
            return new String[]{Base64.encodeToString(data, Base64.NO_WRAP),
                    Base64.encodeToString(encryptor.getIv(), Base64.NO_WRAP)};
        } catch (Exception e) {
            throw new IllegalStateException("cannot encrypt " + alias, e);
        }
    }

    /** Nothing stored reads as "". */
    private static String decrypt(String alias, String data, String iv) {
        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(iv)) {
            return "";
        }
        try {
            return new KeyStoreDecryptor().decrypt(alias, Base64.decode(data, Base64.NO_WRAP),
                    Base64.decode(iv, Base64.NO_WRAP));
        } catch (Exception e) {
            throw new IllegalStateException("cannot decrypt " + alias, e);
        }
    }
}
