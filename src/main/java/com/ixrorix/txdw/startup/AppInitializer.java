/*
 * Builds the objects the whole app shares, once, when constructed: a cache repository, the Room
 * database stored as txdtool.db, and a Coil image loader. The image loader's registry turns the
 * app's texture types into images. The texture cache is not held here; each call fetches it from
 * the ProjectState singleton.
 */
package com.ixrorix.txdw.startup;

import androidx.room.Room;

import app.state.ProjectState;
import app.texture.TextureDecoder;
import app.texture.TextureMatcher;
import app.texture.TxdTextureFetcher;
import app.texture2.FileEntry;
import app.texture2.TXDTexture;
import app.txd2.TextureDefinition;
import app.txd3.CacheRepository;

import coil.ComponentRegistry;
import coil.ImageLoader;

import com.ixrorix.txdw.TXD_Tool;
import com.ixrorix.txdw.database.TXDToolDatabase;

/**
 * The application's shared objects, built once in TXD_Tool.onCreate.
 */
public class AppInitializer {
    private final CacheRepository repository = new CacheRepository();
    private final TXDToolDatabase database;
    private final ImageLoader imageLoader;

    public AppInitializer(TXD_Tool application) {
        // Building the database does not open it; Room opens the file on first use.
        database = Room.databaseBuilder(application, TXDToolDatabase.class, "txdtool.db").build();
        // Thumbnails: a cache list's TextureDefinition maps to its .dat record, which is decoded; a TXD's textures.
        imageLoader = new ImageLoader.Builder(application).componentRegistry(new ComponentRegistry.Builder()
                .add(new TextureMatcher(), TextureDefinition.class)
                .add(new TextureDecoder(application), FileEntry.class)
                .add(new TxdTextureFetcher(application), TXDTexture.class).build()).build();
    }

    public CacheRepository getRepository() {
        return repository;
    }

    public TXDToolDatabase getDatabase() {
        return database;
    }

    /** The open cache's .dat files and game, for the thumbnails. */
    public ProjectState getTextureCache() {
        return ProjectState.Companion.getInstance();
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
