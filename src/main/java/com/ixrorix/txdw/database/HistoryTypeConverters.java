/*
 * Turns a list of ImportResult into JSON text and back with Gson, so the list fits in one TEXT
 * column.
 */
package com.ixrorix.txdw.database;

import app.txd2.ImportResult;

import com.google.gson.reflect.TypeToken;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

public abstract class HistoryTypeConverters
{
    public static String toJson(List<ImportResult> value)
    {
        return new Gson().toJson(value);
    }

    public static List<ImportResult> fromJson(String json)
    {
        // A NULL column value yields an empty list rather than null.
        if (json == null)
        {
            return Collections.emptyList();
        }
        // The TypeToken subclass keeps the generic type, so Gson builds ImportResult elements.
        Type listType = new TypeToken<List<ImportResult>>(){}.getType();
        return new Gson().fromJson(json, listType);
    }
}
