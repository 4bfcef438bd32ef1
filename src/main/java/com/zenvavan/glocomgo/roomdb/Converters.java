/*
 * Converts the extensions table's list columns to and from JSON text with one shared Gson. A null
 * list is stored as null and null text reads back as null, while an empty list round-trips as
 * "[]".
 */
package com.zenvavan.glocomgo.roomdb;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenvavan.glocomgo.ui.settings.PhoneNumber;

import java.util.List;

/**
 * Column conversions of the extensions table: departments and mobile phone numbers are stored as
 * JSON text.
 */
public class Converters {
    private static final Gson GSON = new Gson();

    public static String fromStringList(List<String> list) {
        return list == null ? null : GSON.toJson(list);
    }

    public static List<String> toStringList(String json) {
        // The TypeToken subclass keeps the element type, so Gson builds a list of strings rather
        // than raw objects.
        return json == null ? null : GSON.fromJson(json, new TypeToken<List<String>>() {}.getType());
    }

    public static String fromPhoneNumbers(List<PhoneNumber> phoneNumbers) {
        return phoneNumbers == null ? null : GSON.toJson(phoneNumbers);
    }

    public static List<PhoneNumber> toPhoneNumbers(String json) {
        return json == null ? null : GSON.fromJson(json, new TypeToken<List<PhoneNumber>>() {}.getType());
    }
}
