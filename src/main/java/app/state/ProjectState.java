/*
 * open replaces all four fields at once, so a variant the new cache lacks must be passed as null
 * rather than kept from the old one. clear is the same call with every value null, which leaves
 * getGame null as well.
 */
package app.state;

import android.net.Uri;

import app.texture2.Game;

/**
 * The open cache's .dat files (null when absent) and its game, read by TextureMatcher for the list's
 * thumbnails. One instance; AppInitializer.getTextureCache() returns it.
 */
public final class ProjectState {
    /**
     * The static Companion only exposes getInstance, which returns the one instance created when
     * the class loads.
     */
    public static final Companion Companion = new Companion();
    private static final ProjectState instance = new ProjectState();

    private Uri dxtUri;
    private Uri etcUri;
    private Uri pvrUri;
    private Game game;

    public void open(Uri dxtUri, Uri etcUri, Uri pvrUri, Game game) {
        this.dxtUri = dxtUri;
        this.etcUri = etcUri;
        this.pvrUri = pvrUri;
        this.game = game;
    }

    public void clear() {
        open(null, null, null, null);
    }

    public Uri getDxtUri() {
        return dxtUri;
    }

    public Uri getEtcUri() {
        return etcUri;
    }

    public Uri getPvrUri() {
        return pvrUri;
    }

    public Game getGame() {
        return game;
    }

    public static final class Companion {
        public ProjectState getInstance() {
            return instance;
        }
    }
}
