/*
 * The constructor does all the work in one pass. It opens the URI, skips to the record and reads
 * size bytes. It then parses the header fields from the first eight bytes, builds a
 * CompressedTexture and decodes the first level into bitmap. Any exception is logged and only sets
 * failed, so fields assigned before it keep their values and later ones keep their defaults.
 * decodeBitmap, decodeMipmap and getMipmaps all go through texture, so they rely on hasFailed()
 * being false.
 */
package app.txd2;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.DataInputStream;
import java.util.List;

import app.texture2.Game;
import app.texture2.TextureFormat;
import format.TextureFormats;
import texture2.CompressedTexture;
import texture2.Logger;

/**
 * One texture record of a cache .dat (offset and size from its .toc, header included): reads it and
 * decodes its first level. game is "SA" or "VC"; name is the label it is shown under (DXT, ETC,
 * PVR). A record that can't be read or decoded leaves hasFailed() true and no bitmap.
 */
public class TxdReader {
    private final String name;
    private final int size;
    private byte[] data;
    private TextureFormat format = TextureFormat.UNKNOWN;
    private int width;
    private int height;
    private boolean rle;
    private boolean mipmaps;
    private boolean failed;
    private CompressedTexture texture;
    private Bitmap bitmap;

    public TxdReader(String game, String name, int offset, int size, Uri uri, Context context) {
        this.name = name;
        this.size = size;
        try (DataInputStream in = new DataInputStream(context.getContentResolver().openInputStream(uri))) {
            data = new byte[size];
            in.skipBytes(offset);
            in.readFully(data);
            format = TextureFormats.fromCodes(data[2] & 0xFF, data[3] & 0xFF);
            // Width is little-endian in bytes 4 and 5: 0x00 then 0x02 gives 0x0200, which is 512.
            width = (data[5] & 0xFF) << 8 | (data[4] & 0xFF);
            // Bytes 6 and 7 pack the height together with the mipmap flag, so TextureFormats
            // splits them rather than treating them as a plain height.
            int heightAndMipmaps = (data[7] & 0xFF) << 8 | (data[6] & 0xFF);
            height = TextureFormats.getHeight(heightAndMipmaps);
            mipmaps = TextureFormats.hasMipmaps(heightAndMipmaps);
            rle = TextureFormats.isCompressed(data, Game.fromCode(game));
            // The texture keeps format, size and flags, so later calls to decodeMipmap and
            // getMipmaps reuse them with the same data array.
            texture = new CompressedTexture(format.getLabel(), format.blockSize(), width, height, rle, mipmaps, game, context);
            bitmap = texture.decodeBaseLevel(data);
        } catch (Exception e) {
            Logger.logException(e);
            failed = true;
        }
    }

    /** The export form (MainContentActivity); it reads and decodes the same way. */
    public TxdReader(String game, String name, int offset, int size, Uri uri, Context context, boolean export) {
        this(game, name, offset, size, uri, context);
    }

    public String getName() {
        return name;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** A new bitmap of the first level. */
    public Bitmap decodeBitmap() {
        return texture.decodeBaseLevel(data);
    }

    public Bitmap decodeMipmap(int level) {
        return texture.decodeMipmap(data, level);
    }

    public boolean hasFailed() {
        return failed;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getFormat() {
        return format.getLabel();
    }

    public int getDataSize() {
        return size;
    }

    /** Bytes 12-15 of an SA header: the data is run-length encoded. */
    public boolean isRunLengthEncoded() {
        return rle;
    }

    /** Mip levels follow the first one (0x8000 in the height); false once decoding failed. */
    public boolean hasMipmaps() {
        return mipmaps && !failed;
    }

    public List<MipLevel> getMipmaps() {
        return texture.getMipmapLevels();
    }
}
