/*
 * A broadcast receiver that only logs the extras of each intent it receives.
 */
package com.zenvavan.glocomgo.sip.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenvavan.glocomgo.utils.Logger;

public class VoiceCommandReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("VoiceCommandReceiver", "onReceive " + intent.getExtras());
    }

}
