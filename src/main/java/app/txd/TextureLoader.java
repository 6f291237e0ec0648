/*
 * Reads a txd archive opened through the content resolver and returns a TextureArchive that
 * indexes textures by absolute byte offsets, without loading pixel data. After a version check and
 * a fixed header, each of textAmount iterations scans sections until one of type 21. That section
 * is parsed as GXT or PVR, depending on which known-flag array contains its version, and a running
 * cursor records where each header and mipmap starts. A failure inside one texture is logged and
 * the loop moves on. Any other failure logs and returns null.
 */
package app.txd;

import app.texture2.GxtTexture;
import app.texture2.MipmapLevel;
import app.texture2.PvrTexture;
import app.texture2.TextureArchive;
import app.texture2.TextureFormat;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import texture2.Logger;

import kotlin.jvm.internal.Intrinsics;

import binary.BinaryReader;

import android.content.Context;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public final class TextureLoader {
    /**
     * Always consumes exactly 32 bytes, keeping those before the first zero and decoding them as
     * Windows-1251. readFully throws EOFException when fewer than 32 remain. It is called with the
     * BinaryReader, so that reader must itself be an InputStream.
     */
    private final String readString(InputStream input) throws IOException {
        List foundChars = new ArrayList();
        byte[] bytes = new byte[32];
        new DataInputStream(input).readFully(bytes);
        for (int i = 0; i < 32; i++) {
            byte b = bytes[i];
            if (b == 0) {
                break;
            }
            foundChars.add(Byte.valueOf(b));
        }
        byte[] value = CollectionsKt.toByteArray(foundChars);
        java.nio.charset.Charset forName = Charset.forName("Windows-1251");
        Intrinsics.checkNotNullExpressionValue(forName, "forName(...)");
        return new String(value, forName);
    }

    public TextureArchive loadDictionary(Uri path, String txdName, Context context) {
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(txdName, "txdName");
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(path);
            // openInputStream can return null; this throws instead, and the outer catch turns that
            // into a null result.
            Intrinsics.checkNotNull(inputStream);
            BinaryReader input = new BinaryReader(inputStream);
            // Any other leading int aborts the whole load, and the outer catch returns null.
            if (input.readInt() != 22) {
                throw new IOException("Unsupported txd file version");
            }
            // The bytes consumed so far are 4 + 20 + 2 + 2 = 28, which is why localPosition starts
            // at 28 below.
            input.skipBytes(20);
            short textAmount = input.readShort();
            input.skipBytes(2);
            List textures = new ArrayList();
            // Absolute offset of the current texture's first section header; localPosition2 is the
            // running cursor, and the two are synced at the end of each iteration.
            int localPosition = 28;
            boolean pvr = false;
            // A zero or negative textAmount skips the loop and yields an empty texture list.
            for (int i = 0; i < textAmount; i++) {
                int localPosition2 = localPosition;
                try {
                    // Sections of other types are skipped without counting as a texture.
                    while (true) {
                        int sectionType = input.readInt();
                        int sectionSize = input.readInt();
                        int sectionVersion = input.readInt();
                        // Every section begins with a 12-byte header of type, size and version.
                        localPosition2 += 12;
                        // Sections of other types are skipped without consuming an iteration, so
                        // one texture may be preceded by any number of them.
                        if (sectionType != 21) {
                            input.skipBytes(sectionSize);
                            localPosition2 += sectionSize;
                            continue;
                        }
                        if (ArraysKt.contains(GxtTexture.constants.getKnownFlags(), sectionVersion)) {
                            input.skipBytes(4);
                            int dataSize = input.readInt();
                            input.skipBytes(12);
                            String mainTexture = readString(input);
                            String alphaTexture = readString(input);
                            int rasterFormat = input.readInt();
                            int alphaFormat = input.readInt();
                            short width = input.readShort();
                            short height = input.readShort();
                            byte depth = input.readByte();
                            byte levelCount = input.readByte();
                            byte rasterType = input.readByte();
                            byte compressionFlags = input.readByte();
                            // The fields read after the section header take 4 + 4 + 12 + 32 + 32 +
                            // 4 + 4 + 2 + 2 + 4 × 1 = 100 bytes, so dataOffset points just past
                            // them, where any palette begins.
                            int dataOffset = localPosition2 + 100;
                            GxtTexture texture = new GxtTexture(path, 0L, localPosition, sectionSize, sectionVersion, localPosition2, mainTexture, alphaTexture, rasterFormat, alphaFormat, width, height, depth, levelCount, rasterType, compressionFlags, dataOffset, new ArrayList());
                            // Palette size is computed from the texture's own header fields and
                            // skipped, then counted in the cursor along with the 100 header bytes.
                            int extraDataSize = texture.getPaletteSize();
                            input.skipBytes(extraDataSize);
                            localPosition2 += extraDataSize + 100;
                            List mipMapLevels = new ArrayList();
                            // The 92 equals the header bytes that follow the dataSize field, so
                            // dataEnd lands dataSize bytes past the end of that field. Example:
                            // section start S, palette P gives cursor S+112+P, and dataEnd =
                            // S+112+P+dataSize−P−92 = S+20+dataSize.
                            int dataEnd = localPosition2 + (dataSize - extraDataSize - 92);
                            int mipMapWidth = width;
                            int mipMapHeight = height;
                            // Each mipmap level is stored as a size prefix followed by its data.
                            while (localPosition2 < dataEnd) {
                                int mipMapSize = input.readInt();
                                localPosition2 += 4;
                                mipMapLevels.add(new MipmapLevel(localPosition2, mipMapSize, mipMapWidth, mipMapHeight));
                                // Advances by the count skipBytes reports rather than mipMapSize.
                                localPosition2 += input.skipBytes(mipMapSize);
                                mipMapWidth /= 2;
                                mipMapHeight /= 2;
                            }
                            texture.setMipmaps(mipMapLevels);
                            textures.add(texture);
                        } else if (ArraysKt.contains(PvrTexture.constants.getKnownFlags(), sectionVersion)) {
                            // Set when any section matches the PVR flags, even if that texture
                            // later fails to parse.
                            pvr = true;
                            input.skipBytes(4);
                            int columnsCount = input.readInt();
                            input.skipBytes(36);
                            String mainTexture = readString(input);
                            String alphaTexture = readString(input);
                            short mipMapsCount = input.readShort();
                            short pixelFormat = input.readShort();
                            short width = input.readShort();
                            short height = input.readShort();
                            int compression = input.readInt();
                            int filterFlags = input.readInt();
                            // The PVR header fields read here total 4 + 4 + 36 + 32 + 32 + 2 × 4 +
                            // 4 × 2 + 4 = 128 bytes.
                            int headerSize = 128;
                            input.skipBytes(4);
                            List mipMapSizes = new ArrayList();
                            List mipMapLevels = new ArrayList();
                            // Uncompressed sizes are computed rather than read, as width × height
                            // × (bitsPerPixel / 8). For example, 64×64 at 32 bits gives 16384
                            // bytes, then 32×32 gives 4096.
                            if (compression == PvrTexture.PvrCompression.UNCOMPRESSED.getCode()) {
                                // Maps the pixel-format code to its enum name and looks up the
                                // TextureFormat of the same name; valueOf throws if none exists,
                                // and the per-texture catch handles it.
                                int bitsPerPixel = TextureFormat.valueOf(PvrTexture.PvrPixelFormat.constants.fromCode(pixelFormat).toString()).bitsPerPixel();
                                int mipMapPos = localPosition2 + 128;
                                int mipMapWidth = width;
                                int mipMapHeight = height;
                                for (int m = 0; m < mipMapsCount; m++) {
                                    int mipMapSize = mipMapWidth * mipMapHeight * (bitsPerPixel / 8);
                                    mipMapLevels.add(new MipmapLevel(mipMapPos, mipMapSize, mipMapWidth, mipMapHeight));
                                    mipMapPos += mipMapSize;
                                    mipMapWidth /= 2;
                                    mipMapHeight /= 2;
                                }
                            } else {
                                // Compressed data is preceded by one 4-byte size per level, so 5
                                // levels make a 148-byte header, and level offsets start after
                                // that table.
                                headerSize = 128 + (mipMapsCount * 4);
                                int mipMapPos2 = localPosition2 + headerSize;
                                int mipMapWidth2 = width;
                                int mipMapHeight2 = height;
                                for (int m2 = 0; m2 < mipMapsCount; m2++) {
                                    int mipMapSize2 = input.readInt();
                                    mipMapSizes.add(Integer.valueOf(mipMapSize2));
                                    mipMapLevels.add(new MipmapLevel(mipMapPos2, mipMapSize2, mipMapWidth2, mipMapHeight2));
                                    mipMapPos2 += mipMapSize2;
                                    mipMapWidth2 /= 2;
                                    mipMapHeight2 /= 2;
                                }
                            }
                            // PvrTexture receives the cursor as it stood just after the section
                            // header, before the header bytes are added.
                            textures.add(new PvrTexture(path, 0L, localPosition, sectionSize, sectionVersion, localPosition2, mainTexture, alphaTexture, mipMapsCount, pixelFormat, width, height, compression, filterFlags, mipMapSizes, mipMapLevels));
                            localPosition2 += headerSize;
                            // Skips the rest of the section as columnsCount minus the header
                            // already consumed, plus 12. For example, columnsCount 4224 with a
                            // 128-byte header skips 4108 bytes.
                            int skipped = (columnsCount - headerSize) + 12;
                            localPosition2 += input.skipBytes(skipped);
                        } else {
                            // A type-21 section of unrecognised version still uses up this
                            // iteration, but adds no texture.
                            localPosition2 += input.skipBytes(sectionSize);
                        }
                        // Exactly one type-21 section is consumed per iteration.
                        break;
                    }
                } catch (Exception ex) {
                    // After a failure the loop continues with the next iteration from wherever the
                    // stream and cursor stopped.
                    Logger.logMessage("Unable to read texture");
                }
                // The next texture's first section header starts where this iteration's cursor
                // ended.
                localPosition = localPosition2;
            }
            input.close();
            // textAmount comes from the header, so it can exceed the number of textures actually
            // parsed.
            return new TextureArchive(path, txdName, textAmount, pvr, textures);
        } catch (Exception e) {
            Logger.logMessage("Exception while loading txd file");
            Logger.logException(e);
            // Every failure, including a version mismatch or an unopenable URI, ends up here as a
            // null return.
            return null;
        }
    }
}
