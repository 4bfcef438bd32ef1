/*
 * Gson adapter that writes a Uri as its string form and reads it back with Uri.parse; Gson uses
 * these methods once the adapter is registered for Uri.
 */
package com.zenvavan.glocomgo.models;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import kotlin.jvm.internal.Intrinsics;

public final class UriTypeAdapter implements JsonDeserializer<Uri>, JsonSerializer<Uri> {

    @Override
    public Uri deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        Uri uri = Uri.parse(json != null ? json.getAsString() : null);
        // The check throws if Uri.parse yields null, so deserialize never returns null.
        Intrinsics.checkExpressionValueIsNotNull(uri,"Uri.parse(json?.asString)");
        return uri;
    }

    @Override
    public JsonElement serialize(Uri src, Type typeOfSrc, JsonSerializationContext context) {
        // Writes the string from Uri.toString, which deserialize turns back into a Uri with
        // Uri.parse.
        return new JsonPrimitive(src != null ? src.toString() : null);

    }
}
