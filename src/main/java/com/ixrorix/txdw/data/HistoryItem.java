/*
 * Holds one history row, fixed at construction except for its id. The id starts at 0 and changes
 * only through setId.
 */
package com.ixrorix.txdw.data;

import app.txd2.ImportResult;

import java.util.List;

/**
 * One row of the HistoryItem table: an import (type 1) or a delete (type 0) on the cache whose txt
 * is at path, its status (0 when every texture succeeded), and the result of each texture.
 */
public class HistoryItem {
    private long id;
    private final String path;
    private final int status;
    private final int type;
    /**
     * Kept by reference as passed in, so a caller that changes the list afterwards also changes
     * this row's results.
     */
    private final List<ImportResult> textureList;

    public HistoryItem(String path, int status, int type, List<ImportResult> textureList) {
        this.path = path;
        this.status = status;
        this.type = type;
        this.textureList = textureList;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public int getStatus() {
        return status;
    }

    public int getType() {
        return type;
    }

    public List<ImportResult> getTextureList() {
        return textureList;
    }
}
