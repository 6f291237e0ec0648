/*
 * Reads a texture-dictionary file through an Android content URI and builds a TextureArchive. The
 * archive records where each texture's pixel data and palette sit, but loadTxd never reads the
 * pixel data itself. Loading runs in two passes. First, findTextureOffsets walks the section
 * headers and collects the data offsets of qualifying texture sections. Then loadTxd reopens the
 * file and reads the name, format, compression, dimensions and depth at fixed distances from each
 * offset. A failure on one texture is logged and skips that entry; any other failure is logged and
 * makes loadTxd return null.
 */
package app.txd;

import app.texture2.SingleMipmapTexture;
import app.texture2.TextureArchive;
import app.texture2.TextureFormat;

import texture2.Logger;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no fields, so each call opens and closes its own descriptors and one instance can be
 * reused.
 */
public class TxdLoader {
    /**
     * Returns data-start offsets, each 12 bytes past a texture section header, and stops once
     * textureCnt texture sections have been walked. A count of zero returns an empty list without
     * reading any section. Running past the file end or meeting a negative or overflowing size
     * throws IOException.
     */
    private List findTextureOffsets(Uri uri, Context context) throws IOException {
        List<Integer> texOffsets = new ArrayList<>();
        ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
        FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
        FileChannel fileChannel = fileInputStream.getChannel();
        long fileSize = fileChannel.size();

        // Sections begin at 28, right after the 28-byte header (12 + 16) read below.
        int currentOffset = 28;
        int archiveSize = 0;

        ByteBuffer byteBuffer = ByteBuffer.allocate(12 + 16);
        fileChannel.position(0);
        fileChannel.read(byteBuffer);
        byte[] header = byteBuffer.array();
        byte[] pbyte = new byte[4];
        for(int i = 0; i < 4; i++) {
            pbyte[i] = header[i];
        }
        // The first four bytes must equal 0x16; anything else throws a RuntimeException, which
        // loadTxd's outer catch turns into a null result.
        int version = ByteBuffer.wrap(pbyte).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if(version!=0x16) {
            throw new RuntimeException();
        }

        pbyte = new byte[2];
        for(int i = 0; i < 2; i++) {
            pbyte[i] = header[24+i];
        }
        // The count is a 16-bit field at byte 24; the mask below keeps values above 32767 positive
        // instead of sign-extended.
        int textureCnt = ByteBuffer.wrap(pbyte).order(ByteOrder.LITTLE_ENDIAN).getShort();
        textureCnt&=0xFFFF;
        while(archiveSize<textureCnt) {
            ByteBuffer blockSize = ByteBuffer.allocate(4);
            while(true) {
                // At least a full 12-byte header (id, size, third word) must remain; the long cast
                // keeps the sum from wrapping.
                if (currentOffset < 0 || (long) currentOffset + 12 > fileSize) {
                    throw new IOException("Unexpected end of TXD data at offset " + currentOffset);
                }
                ByteBuffer blockId = ByteBuffer.allocate(4);
                fileChannel.position(currentOffset);
                fileChannel.read(blockId);
                int blockIdInt = ByteBuffer.wrap(blockId.array()).order(ByteOrder.LITTLE_ENDIAN).getInt();

                blockSize = ByteBuffer.allocate(4);
                fileChannel.position(currentOffset+4);
                fileChannel.read(blockSize);
                int sectionSize = ByteBuffer.wrap(blockSize.array()).order(ByteOrder.LITTLE_ENDIAN).getInt();
                // Rejecting sizes whose end passes Integer.MAX_VALUE keeps the int offset
                // arithmetic below from overflowing.
                if (sectionSize < 0 || (long) currentOffset + 12 + sectionSize > Integer.MAX_VALUE) {
                    throw new IOException("Invalid TXD section size " + sectionSize + " at offset " + currentOffset);
                }

                ByteBuffer unknown = ByteBuffer.allocate(4);
                fileChannel.position(currentOffset+8);
                fileChannel.read(unknown);
                int unknownInt = ByteBuffer.wrap(unknown.array()).order(ByteOrder.LITTLE_ENDIAN).getInt();

                // 0x15 marks a texture section; other sections are skipped whole
                if (blockIdInt == 0x15) {
                    int sPos;
                    if(blockIdInt == 0x15) {
                        // Only sections whose third header word is one of these three values are
                        // recorded, but every 0x15 section still advances the walk and the count,
                        // so the list can be shorter than textureCnt.
                        if(unknownInt == 0x1803FFFF || unknownInt == 0x1003FFFF || unknownInt == 0x0C02FFFF) {
                            texOffsets.add(currentOffset+12);
                        }
                    }
                    // Offset just past this whole section, used afterwards to see whether another
                    // texture section starts immediately.
                    int texDataOff = currentOffset+12+sectionSize;

                    // currentOffset + 96 is the same field loadTxd reads at data offset + 84,
                    // because the data starts 12 bytes after currentOffset.
                    sPos = currentOffset + 96;
                    ByteBuffer targetFormat = ByteBuffer.allocate(4);
                    fileChannel.position(sPos);
                    fileChannel.read(targetFormat);
                    int targetFormatInt = ByteBuffer.wrap(targetFormat.array()).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    // Values above 32768 have that flag removed, e.g. 33280 becomes 512; exactly
                    // 32768 is left as is.
                    if (targetFormatInt > 32768) targetFormatInt -= 32768;

                    // palettized formats store their palette before the pixel data
                    switch (targetFormatInt) {
                        // Each jump is 12 plus loadTxd's distance to the data-size word: 1136 = 12
                        // + 1124, 240 = 12 + 228, 112 = 12 + 100.
                        case 9472, 9728 -> currentOffset += 1136;
                        case 17920, 17664 -> currentOffset += 240;
                        default -> currentOffset += 112;
                    }
                    ByteBuffer lastSectionSize = ByteBuffer.allocate(4);
                    fileChannel.position(currentOffset);
                    fileChannel.read(lastSectionSize);
                    int lastSectionSizeInt = ByteBuffer.wrap(lastSectionSize.array()).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    if (lastSectionSizeInt < 0 || (long) currentOffset + 4 + lastSectionSizeInt > Integer.MAX_VALUE) {
                        throw new IOException("Invalid TXD texture data size " + lastSectionSizeInt + " at offset " + currentOffset);
                    }

                    // Steps over the size word and the pixel data; e.g. size 2048 read at offset
                    // 1000 moves currentOffset to 3052.
                    currentOffset += (4+lastSectionSizeInt);

                    ByteBuffer blockId2 = ByteBuffer.allocate(4);
                    fileChannel.position(texDataOff);
                    fileChannel.read(blockId2);
                    int blockIdInt2 = ByteBuffer.wrap(blockId2.array()).order(ByteOrder.LITTLE_ENDIAN).getInt();

                    // If another 0x15 id sits right at the section end, the walk resumes there.
                    // Otherwise it resumes after the pixel data, and the inner loop steps over any
                    // non-texture sections it meets.
                    if(blockIdInt2==0x15) {
                        currentOffset = texDataOff;
                    }

                    archiveSize++;
                    // Returns to the outer loop after each texture section, so the count check
                    // runs once per texture.
                    break;
                } else {
                    // Non-texture sections are skipped whole: 12 header bytes plus their declared
                    // size.
                    currentOffset += (12 + sectionSize);
                }
            }
        }

        fileChannel.close();
        fileInputStream.close();
        parcelFileDescriptor.close();
        return texOffsets;
    }

    /**
     * Returns one SingleMipmapTexture per recognised texture, or null if the header check, the
     * offset walk or opening the file fails. The file is opened again here because
     * findTextureOffsets closes its own channel before returning.
     */
    public TextureArchive loadTxd(Uri uri, String txdName, Context context) {
        try {
            List textures = new ArrayList<>();

            List textureOffsets = findTextureOffsets(uri, context);

            int off;
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
            FileChannel fileChannel = fileInputStream.getChannel();

            for(int i = 0; i < textureOffsets.size(); i++) {
                try {
                    TextureFormat textureFormat = TextureFormat.UNKNOWN;

                    // off is one texture's data start; every field below is read at a fixed
                    // distance from it, and off itself is moved forward once the palette layout is
                    // known.
                    off = (int) textureOffsets.get(i);

                    ByteBuffer texName = ByteBuffer.allocate(32);
                    fileChannel.position(20 + off);
                    fileChannel.read(texName);
                    byte[] texNameBytes = texName.array();
                    // Trailing zero bytes are trimmed from the 32-byte name. If all 32 are zero,
                    // the index drops below zero and the resulting exception is caught below,
                    // skipping this texture.
                    int last = 31;
                    while(texNameBytes[last]==0)
                        last--;
                    byte[] pbyte = new byte[last + 1];
                    for (int j = 0; j <= last; j++)
                        pbyte[j] = texNameBytes[j];
                    // Decodes the trimmed bytes with the Windows-1251 charset.
                    String textureName = new String(pbyte, "Windows-1251");

                    ByteBuffer targetFormat = ByteBuffer.allocate(4);
                    fileChannel.position(84 + off);
                    fileChannel.read(targetFormat);
                    int targetFormatInt = ByteBuffer.wrap(targetFormat.array()).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    // Same flag removal as in findTextureOffsets, so both passes agree on the
                    // palette layout.
                    if (targetFormatInt > 32768) targetFormatInt -= 32768;

                    ByteBuffer compression = ByteBuffer.allocate(4);
                    fileChannel.position(88 + off);
                    fileChannel.read(compression);
                    int compressionInt = ByteBuffer.wrap(compression.array()).order(ByteOrder.LITTLE_ENDIAN).getInt();

                    ByteBuffer width = ByteBuffer.allocate(2);
                    fileChannel.position(92 + off);
                    fileChannel.read(width);
                    int widthInt = ByteBuffer.wrap(width.array()).order(ByteOrder.LITTLE_ENDIAN).getShort();
                    // Width and height are unsigned 16-bit values, so the mask turns e.g. 0xFFFF
                    // into 65535 rather than -1.
                    widthInt &= 0x0000FFFF;

                    ByteBuffer height = ByteBuffer.allocate(2);
                    fileChannel.position(94 + off);
                    fileChannel.read(height);
                    int heightInt = ByteBuffer.wrap(height.array()).order(ByteOrder.LITTLE_ENDIAN).getShort();
                    heightInt &= 0x0000FFFF;

                    ByteBuffer depth = ByteBuffer.allocate(1);
                    fileChannel.position(96 + off);
                    fileChannel.read(depth);
                    int depthInt = (int) depth.array()[0];
                    depthInt &= 0x000000FF;

                    // Both stay 0 for formats without a palette, which is what the constructor
                    // receives in that case.
                    int paletteOffset = 0;
                    int paletteSize = 0;
                    switch (targetFormatInt) {
                        case 9472, 9728 -> {
                            paletteOffset = off+100;
                            // The palette starts at off + 100 and the data-size word follows it:
                            // 100 + 0x400 = 1124.
                            off += 1124;
                            paletteSize = 0x400;
                        }
                        case 17920, 17664 -> {
                            paletteOffset = off+100;
                            // The same layout with a smaller palette: 100 + 0x80 = 228.
                            off += 228;
                            paletteSize = 0x80;
                        }
                        default -> off += 100;
                    }

                    ByteBuffer textureSize = ByteBuffer.allocate(4);
                    fileChannel.position(off);
                    fileChannel.read(textureSize);
                    int textureSizeInt = ByteBuffer.wrap(textureSize.array()).order(ByteOrder.LITTLE_ENDIAN).getInt();

                    // Pixel data starts right after the 4-byte size word; this offset is passed
                    // twice to the constructor below.
                    int textureOffset = off + 4;
                    ByteBuffer texData = ByteBuffer.allocate(1);

                    // type starts as "DXT1", which covers both the DXT1 FourCC and the inferred
                    // DXT1 case; it only feeds the "Not compressed" checks further down.
                    String type = "DXT1";

                    // compression is a little-endian FourCC ("DXT1".."DXT5")
                    switch (compressionInt) {
                        case 0x31545844:
                            textureFormat = TextureFormat.DXT1;
                            break;
                        case 0x32545844:
                            textureFormat = TextureFormat.DXT2;
                            type = "DXT2";
                            break;
                        case 0x33545844:
                            textureFormat = TextureFormat.DXT3;
                            type = "DXT3";
                            break;
                        case 0x34545844:
                            textureFormat = TextureFormat.DXT4;
                            type = "DXT4";
                            break;
                        case 0x35545844:
                            textureFormat = TextureFormat.DXT5;
                            type = "DXT5";
                            break;
                        default:
                            // Without a FourCC, DXT1 is inferred from half a byte per pixel: a
                            // 64x64 texture passes when its size is 2048 (4096 / 2).
                            if ((targetFormatInt == 0x200 || targetFormatInt == 0x100)
                                    && depthInt == 16 && ((widthInt * heightInt / 2) == textureSizeInt)) {
                                textureFormat = TextureFormat.DXT1;
                            } else if (targetFormatInt == 0x300 && depthInt == 16 && widthInt * heightInt == textureSizeInt) {
                                textureFormat = TextureFormat.DXT3;
                                type = "DXT3";
                            } else
                                type = "Not compressed";
                    }

                    boolean PAAType = false;
                    // This switch only changes textureFormat when no compression was found or
                    // inferred, mapping the raster format value to an uncompressed layout. A DXT
                    // FourCC paired with, say, 512 keeps its DXT format.
                    switch (targetFormatInt) {
                        case 0:
                            if(type.equals("Not compressed"))
                                textureFormat = TextureFormat.LUM16;
                            break;
                        case 1024:
                            if(type.equals("Not compressed"))
                                textureFormat = TextureFormat.LUM8;
                            break;
                        case 17920:
                            if(type.equals("Not compressed"))
                                textureFormat = TextureFormat.PAL4_RGB888;
                            break;
                        case 17664:
                            if(type.equals("Not compressed"))
                                textureFormat = TextureFormat.PAL4_RGBA8888;
                            break;
                        case 9728:
                            if(type.equals("Not compressed"))
                                textureFormat = TextureFormat.PAL8_RGB888;
                            break;
                        case 9472:
                            if(type.equals("Not compressed"))
                                textureFormat = TextureFormat.PAL8_RGBA8888;
                            break;
                        case 768:
                            if(type.equals("Not compressed"))
                                textureFormat = TextureFormat.RGBA4444;
                            break;
                        case 3840:
                            if(type.equals("Not compressed"))
                                textureFormat = TextureFormat.RGBA8888;
                            break;
                        case 2560:
                            if(type.equals("Not compressed"))
                                textureFormat = TextureFormat.RGB555;
                            break;
                        case 1536:
                            if(type.equals("Not compressed"))
                                textureFormat = TextureFormat.BGR888;
                            break;
                        case 512:
                            if(type.equals("Not compressed"))
                                textureFormat = TextureFormat.RGB565;
                            break;
                        case 256:
                            if(type.equals("Not compressed"))
                                textureFormat = TextureFormat.ARGB1555;
                            break;
                        case 1280:
                            if(type.equals("Not compressed"))
                                textureFormat = TextureFormat.BGRA8888;
                            break;
                        default:
                            // Uncompressed values not listed above set PAAType, so the texture is
                            // left out of the archive.
                            if(type.equals("Not compressed"))
                                PAAType = true;
                            break;
                    }

                    // unsupported uncompressed format: skip this texture
                    if(PAAType) continue;

                    textures.add(new SingleMipmapTexture(uri, 0L, textureOffset, textureName, widthInt, heightInt, textureFormat, paletteOffset, paletteSize, textureOffset, textureSizeInt));
                } catch (Exception e) {
                    // A failure on one texture is logged, and the loop moves on to the next offset
                    // with the same open channel.
                    Logger.logException(new IllegalStateException("Exception while reading texture in StandardTXDLoader", e));
                    continue;
                }
            }

            fileChannel.close();
            fileInputStream.close();
            parcelFileDescriptor.close();

            // The count passed is the number of offsets found, which is larger than
            // textures.size() whenever entries were skipped.
            return new TextureArchive(uri, txdName, textureOffsets.size(), false ,textures);
        } catch (Exception e) {
            // Any failure outside the per-texture loop ends here, so callers must handle a null
            // archive.
            Logger.logException(new IllegalStateException("Exception while reading txd file in StandardTXDLoader", e));
            return null;
        }
    }
}
