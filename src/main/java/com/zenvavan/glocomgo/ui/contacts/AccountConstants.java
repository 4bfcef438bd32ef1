package com.zenvavan.glocomgo.ui.contacts;

/**
 * The account that the app's raw contacts ("call with" entries) belong to.
 */
public final class AccountConstants {

    public static final String ACCOUNT_NAME = "com.telcoswitch.callswitchcommunicator6";

    private AccountConstants() {
    }
}
