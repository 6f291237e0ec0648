/*
 * Converts a history entry's texture list to and from JSON with Gson, so a List<EntryResult> can
 * be stored in one text column and rebuilt when read.
 */
package com.ixrorix.txdw.database;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixrorix.txdw.data.EntryResult;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

public class Converters {
    public static String toJson(List<EntryResult> textureList) {
        Gson gson = new Gson();
        return gson.toJson(textureList);
    }

    public static List<EntryResult> fromJson(String json) {
        // A null column value becomes an empty list rather than null.
        if (json == null) {
            return Collections.emptyList();
        }
        Gson gson = new Gson();
        Type listType = new TypeToken<List<EntryResult>>(){}.e();
        return gson.fromJson(json, listType);
    }
}
