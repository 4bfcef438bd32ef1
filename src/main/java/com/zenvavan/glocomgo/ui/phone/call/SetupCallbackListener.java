/*
 * Handles the setup prompt's positive button: it holds the context given at build time and on
 * click opens CountryAndPhoneActivity so a callback number can be entered.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CountryAndPhoneActivity;

final class SetupCallbackListener implements DialogInterface.OnClickListener {
    private final Context context;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.context.startActivity(new Intent(this.context, CountryAndPhoneActivity.class));
    }

    SetupCallbackListener(Context context) {
        this.context = context;
    }
}
