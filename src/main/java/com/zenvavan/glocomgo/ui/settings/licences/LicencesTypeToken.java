/*
 * Captures the generic List<? extends LicenceModel> type so Gson can build typed licence lists.
 */
package com.zenvavan.glocomgo.ui.settings.licences;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class LicencesTypeToken extends TypeToken<List<? extends LicenceModel>> {
    LicencesTypeToken() {
    }
}
