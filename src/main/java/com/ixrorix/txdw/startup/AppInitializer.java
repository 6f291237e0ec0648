package com.ixrorix.txdw.startup;

import androidx.room.Room;

import app.txd3.CacheRepository;

import com.ixrorix.txdw.TXD_Tool;
import com.ixrorix.txdw.database.TXDToolDatabase;

/**
 * The application's shared objects, built once in TXD_Tool.onCreate.
 */
public class AppInitializer {
    private final CacheRepository repository = new CacheRepository();
    private final TXDToolDatabase database;

    public AppInitializer(TXD_Tool application) {
        database = Room.databaseBuilder(application, TXDToolDatabase.class, "txdtool.db").build();
    }

    public CacheRepository getRepository() {
        return repository;
    }

    public TXDToolDatabase getDatabase() {
        return database;
    }
}
