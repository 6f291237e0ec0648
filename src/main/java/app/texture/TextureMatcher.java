/*
 * Maps a TextureDefinition to the FileEntry that the texture fetcher reads. It uses the DXT, ETC
 * and PVR URIs and the game held by the ProjectState singleton. A format qualifies only when the
 * definition gives it a non-zero size and its URI is set. The chosen format's offset and size tell
 * where the texture sits inside that file.
 */
package app.texture;

import app.state.ProjectState;
import app.texture2.CompressionType;
import app.texture2.FileEntry;
import app.texture2.Game;
import app.txd2.TextureDefinition;

import texture2.Logger;

import android.net.Uri;

import coil.map.Mapper;
import kotlin.jvm.internal.Intrinsics;

public final class TextureMatcher implements Mapper {
    @Override
    public boolean handles(Object data) {
        // Casts blindly, so data that is not a TextureDefinition throws ClassCastException.
        return supports((TextureDefinition) data);
    }

    @Override
    public Object map(Object data) {
        return matchTexture((TextureDefinition) data);
    }

    public boolean supports(TextureDefinition textureDefinition) {
        return Mapper.DefaultImpls.handles(this, textureDefinition);
    }

    // Picks the first available format in the order DXT, ETC, PVR
    public FileEntry matchTexture(TextureDefinition data) {
        Intrinsics.checkNotNullParameter(data, "data");
        ProjectState.Companion companion = ProjectState.Companion;
        // All three URIs are read once up front, while the game is read again inside whichever
        // branch is taken.
        Uri dxtUri = companion.getInstance().getDxtUri();
        Uri etcUri = companion.getInstance().getEtcUri();
        Uri pvrUri = companion.getInstance().getPvrUri();
        // Example: with dxtSize 0 and etcSize 512 while etcUri is set, DXT is skipped and an ETC
        // entry is built with etcOffset and size 512.
        if (data.getDxtSize() != 0 && dxtUri != null) {
            Game dxtGame = companion.getInstance().getGame();
            String name = data.getName();
            CompressionType compressionType = CompressionType.DXT;
            int dxtOffset = data.getDxtOffset();
            Game game = dxtGame;
            return new FileEntry(dxtUri, game, name, compressionType, dxtOffset, data.getDxtSize());
        }
        if (data.getEtcSize() != 0 && etcUri != null) {
            Game etcGame = companion.getInstance().getGame();
            String name2 = data.getName();
            CompressionType compressionType2 = CompressionType.ETC;
            int etcOffset = data.getEtcOffset();
            Game game2 = etcGame;
            return new FileEntry(etcUri, game2, name2, compressionType2, etcOffset, data.getEtcSize());
        }
        if (data.getPvrSize() != 0 && pvrUri != null) {
            Game pvrGame = companion.getInstance().getGame();
            String name3 = data.getName();
            CompressionType compressionType3 = CompressionType.PVR;
            int pvrOffset = data.getPvrOffset();
            Game game3 = pvrGame;
            return new FileEntry(pvrUri, game3, name3, compressionType3, pvrOffset, data.getPvrSize());
        }
        // When no format has both a size and a URI, the exception is logged first and then thrown
        // to the caller.
        IllegalStateException illegalStateException = new IllegalStateException("Unable to get suitable texture in matcher");
        Logger.logException(illegalStateException);
        throw illegalStateException;
    }
}
