/*
 * Loads the licence list once, from the licences.json asset, when constructed, and parses it with
 * Gson into LicenceModel objects.
 */
package com.zenvavan.glocomgo.ui.settings.licences;

import android.content.res.AssetManager;

import com.zenvavan.glocomgo.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import kotlin.collections.CollectionsKt;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public final class LicencesRepository {
    private static final String LICENCES_ASSET_FILENAME = "licences.json";
    private static final String TAG = "LicencesRepository";
    private final List<LicenceModel> licences;

    public LicencesRepository(AssetManager assetManager, Gson gson) {
        List list;
        try {
            InputStream inputStream = assetManager.open(LICENCES_ASSET_FILENAME);
            // The type token supplies the generic list type that a plain class literal cannot
            // carry.
            Object parsed = gson.fromJson(new InputStreamReader(inputStream), new LicencesTypeToken().getType());
            list = (List) parsed;
        } catch (IOException e2) {
            // Each listed failure is logged and replaced with an empty list, so a missing asset or
            // malformed JSON leaves getLicences empty rather than failing construction.
            Logger.logError(TAG, "IOException occurred");
            e2.printStackTrace();
            list = CollectionsKt.emptyList();
        } catch (JsonIOException e3) {
            Logger.logError(TAG, "Problem with reading from reader");
            e3.printStackTrace();
            list = CollectionsKt.emptyList();
        } catch (JsonSyntaxException e4) {
            Logger.logError(TAG, "Json representation not valid");
            e4.printStackTrace();
            list = CollectionsKt.emptyList();
        }
        this.licences = list;
    }

    public final List<LicenceModel> getLicences() {
        return this.licences;
    }
}
