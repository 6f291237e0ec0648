/*
 * Reads a texture entry's header into a TextureDescriptor with a computed mipmap layout, and later
 * decodes one mip level of that texture to a Bitmap. readDescriptor must run first, because
 * decodeBitmap takes the Uri, byte range, format, compression flag and mip table from the
 * descriptor. Decoding reads the entry's bytes and strips the header (16 bytes for SA entries, 8
 * otherwise). For compressed SA entries it also expands a run-length coding of blocks. It then
 * cuts out the requested level and hands it to the matching per-format method of the base class.
 */
package texture;

import format.TextureFormats;
import app.texture2.CompressionType;
import app.texture2.FileEntry;
import app.texture2.Game;
import app.texture2.MipmapLevel;
import app.texture2.TextureDescriptor;
import app.texture2.TextureFormat;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class TextureDecoder extends AbstractTextureDecoder {

    /**
     * Builds the byte layout of the mip chain. Each level's size is (width*height /
     * pixelsPerBlock) * bytesPerBlock, raised to the format's minimum size, and each level starts
     * where the previous one ended. Halving continues until both sides are 0, and a side that
     * reaches 0 first is held at 1. For an 8x4 texture this gives 8x4, 4x2, 2x1 and 1x1: four
     * levels.
     */
    private List computeMipLevels(TextureFormat format, int width, int height, boolean hasMipmaps) {
        List mipmaps = new ArrayList();

        int bytesPerBlock = format.blockSize();
        int pixelsPerBlock = TextureFormats.getPixelsPerBlock(format);

        int mipOffset = 0;

        if (hasMipmaps) {
            int minimalSize = TextureFormats.getMinimumSize(format);

            if ((format == TextureFormat.DXT1 || format == TextureFormat.DXT5 || format == TextureFormat.ETC1) && (width != height)) {

                // Width and height are changed in place, so a raised side feeds the next halving
                // and is also the size stored in the level.
                while (width >= 1 || height >= 1) {

                    if (width < 1) width = 1;
                    if (height < 1) height = 1;

                    // Non-square DXT, ETC1: a side below 4 is raised to 4
                    if (width * height >= pixelsPerBlock && width < 4) width = 4;
                    // The raise applies only while width*height is at least pixelsPerBlock, so
                    // levels smaller than one block keep their halved sides.
                    if (width * height >= pixelsPerBlock && height < 4) height = 4;

                    // The integer division runs before the multiply, so a level with fewer pixels
                    // than one block gives 0 and is then lifted to minimalSize.
                    int newSize = (width * height / pixelsPerBlock) * bytesPerBlock;

                    // Less than minimum size?
                    if (newSize < minimalSize) newSize = minimalSize;

                    mipmaps.add(new MipmapLevel(mipOffset, newSize, width, height));

                    // Offsets accumulate, so a level's offset is the sum of all larger levels'
                    // sizes.
                    mipOffset += newSize;
                    width /= 2;
                    height /= 2;
                }

            }else{
                while(width >= 1 || height >= 1 ) {
                    if (width < 1) width = 1;
                    if (height < 1) height = 1;
                    int newSize = (width * height / pixelsPerBlock) * bytesPerBlock;

                    // Less than minimum size?
                    if (newSize < minimalSize) newSize = minimalSize;

                    mipmaps.add(new MipmapLevel(mipOffset, newSize, width, height));

                    mipOffset += newSize;
                    width /= 2;
                    height /= 2;
                }
            }


        } else {

            // Without mipmaps there is one level at offset 0, and no minimum size is applied.
            int newSize = (width * height / pixelsPerBlock) * bytesPerBlock;

            mipmaps.add(new MipmapLevel(0, newSize, width, height));

        }

        return mipmaps;
    }

    // Decode a whole bitmap or a mipmap
    public Bitmap decodeBitmap(TextureDescriptor descriptor, int width, int height, Context context){

        byte[] mipData;
        // Reads the entry's whole byte range, header included, as recorded by readDescriptor.
        byte[] all = readBytesFromUri(descriptor.getOffset(), descriptor.getLength(), descriptor.getPath(), context);

        byte[] pixelData = extractPixelData(descriptor, all);

        // Extract single mipmap of pixelData

        MipmapLevel miplevel = descriptor.findMipmap(width, height);

        // s and l are the start and exclusive end of the level inside the header-stripped pixel
        // data.
        int s = miplevel.getOffset();
        int l = miplevel.getOffset() + miplevel.getSize();

        // When the level spans the whole buffer, the buffer is used directly without a copy.
        if(s == 0 && l == pixelData.length){
            mipData = pixelData;
        } else {
            mipData = new byte[miplevel.getSize()];

            int counter = 0;
            for (int i = s; i < l; i++) {
                mipData[counter] = pixelData[i];
                counter++;
            }
        }
        // End extracting mipmap

        Bitmap bitmap = null;

        switch(descriptor.getFormat()){

            // DXT1 and DXT5 share decodeDxt and differ only in the type code, 1 or 4, passed to
            // the native codec. LUM16 is decoded as luminance plus alpha.
            case DXT1: bitmap = decodeDxt(mipData,1, miplevel.getWidth(), miplevel.getHeight());
                break;
            case PVRTC4: bitmap = decodePvrtc(mipData, false, miplevel.getWidth(), miplevel.getHeight());
                break;
            case PVRTC2: bitmap = decodePvrtc(mipData, true, miplevel.getWidth(), miplevel.getHeight());
                break;
            case ETC1: bitmap = decodeEtc1(mipData, miplevel.getWidth(), miplevel.getHeight());
                break;
            case DXT5: bitmap = decodeDxt(mipData, 4, miplevel.getWidth(), miplevel.getHeight());
                break;
            case LUM8: bitmap = decodeLuminance(mipData, miplevel.getWidth(), miplevel.getHeight());
                break;
            case LUM16: bitmap = decodeLuminanceAlpha(mipData, miplevel.getWidth(), miplevel.getHeight());
                break;
            case RGB565: bitmap = decodeRgb565(mipData, miplevel.getWidth(), miplevel.getHeight());
                break;
            case RGBA4444: bitmap = decodeRgba4444(mipData, miplevel.getWidth(), miplevel.getHeight());
                break;
            case RGBA5551: bitmap = decodeRgba5551(mipData, miplevel.getWidth(), miplevel.getHeight());
                break;
            case RGBA8888: bitmap = decodeRgba8888(mipData, miplevel.getWidth(), miplevel.getHeight());
                break;
            // Any format without a case here fails, instead of returning a null bitmap.
            default:
                throw new IllegalStateException("Wrong texture format");
        }

        return bitmap;
    }

    /**
     * Returns an entry's pixel bytes with the header removed. SA entries have a 16-byte header.
     * When compressed, the rest is a run-length stream of blocks whose marker is header byte 12.
     * Other entries have an 8-byte header and are copied as they stand. Input shorter than its
     * header gives a negative array size and throws.
     */
    public byte[] extractPixelData(TextureDescriptor descriptor, byte[] all){

        TextureFormat format = descriptor.getFormat();
        boolean compressed = descriptor.isCompressed();
        int bytesPerBlock;

        if(compressed){
            bytesPerBlock = TextureFormats.getCompressedBlockSize(format);
        } else {
            bytesPerBlock = format.blockSize();
        }


        // Only the compressed SA path uses this size: its output is exactly allocSize bytes,
        // whatever the stream yields.
        int allocSize = descriptor.getTotalSize();
        int nextColor;

        if(descriptor.getGame() == Game.SA){
            int index = 16;

            if(compressed){
                byte[] pxData = new byte[allocSize];
                int pxIndex = 0;
                // The marker is kept sign-extended like all[index] below, so the comparison still
                // matches for marker bytes at or above 0x80.
                int mask = all[12];
                int loop;
                byte[] currentBlock = new byte[bytesPerBlock];
                // i counts the bytes the tokens stand for, including any cut off at allocSize; it
                // decides whether padding is needed.
                int i = 0;

                // Example with 8-byte blocks: the token mask, 3, then 8 block bytes moves index by
                // 10 and writes the block 3 times, 24 bytes. Any other leading byte starts an
                // 8-byte literal block, written once.
                while(index < all.length){
                      if(all[index] == mask){
                          // Run: marker, repeat count, then one block
                          if(index + 2 + bytesPerBlock > all.length){
                              break;
                          }
                          // The count is read unsigned, 0 to 255. A count of 0 writes nothing, but
                          // its block still becomes the one used for padding.
                          loop = all[index+1] & 0xFF;

                          for(int k = 0; k < bytesPerBlock; k++){
                              currentBlock[k] = all[index+2+k];
                          }
                          index += 2+bytesPerBlock;

                          for(int r = 0; r < loop; r++){
                              // The pxIndex guard keeps the output within allocSize, and bytes
                              // beyond it are dropped.
                              for(int m = 0; m < bytesPerBlock && pxIndex < allocSize; m++){
                                  pxData[pxIndex] = currentBlock[m];
                                  pxIndex++;
                              }
                              i += bytesPerBlock;
                          }
                      } else{
                          if(index + bytesPerBlock > all.length){
                              break;
                          }
                          for(int m = 0; m < bytesPerBlock; m++){
                              currentBlock[m] = all[index+m];
                          }
                          index += bytesPerBlock;
                          i += bytesPerBlock;
                          nextColor = 0;
                          while(nextColor < bytesPerBlock && pxIndex < allocSize){
                              pxData[pxIndex] = currentBlock[nextColor];
                              pxIndex++;
                              nextColor++;
                          }
                      }

                }

                // Fill the rest with the last block
                if(allocSize != i){
                    // currentBlock holds the last block read, or zeros if no token was decoded.
                    // Filling stops at allocSize.
                    while(allocSize > i){
                        nextColor = 0;

                        while(nextColor < bytesPerBlock && pxIndex < allocSize){
                            pxData[pxIndex] = currentBlock[nextColor];
                            pxIndex++;
                            nextColor++;
                        }
                        i += bytesPerBlock;
                        }
                }
                return pxData;
            } else{
                // Uncompressed SA data is everything after the 16-byte header.
                byte[] pxData = new byte[all.length-16];
                int pxIndex = 0;

                while(index < all.length){
                    pxData[pxIndex] = all[index];
                    index++;
                    pxIndex++;
                }
                return pxData;
            }
        } else{
            // For non-SA entries the data is everything after the 8-byte header.
            byte[] pxData = new byte[all.length-8];
            int index = 8;
            int pxIndex = 0;

            while(index < all.length){
                pxData[pxIndex] = all[index];
                index++;
                pxIndex++;
            }
            return pxData;
        }
    }

    /**
     * Reads only the header, but stores the entry's full offset and size, so decodeBitmap later
     * reads the header and data together.
     */
    public TextureDescriptor readDescriptor(FileEntry entry, Context context){

        int position = entry.getOffset();
        int len = entry.getSize();
        Uri file = entry.getPath();
        Game type = entry.getGame();

        CompressionType cacheType = entry.getCacheType();

        // Header - 16 bytes for SA-files, 8 bytes for no SA-files
        byte[] header = readBytesFromUri(position, type == Game.SA ? 16 : 8, file, context);

        // Header fields are little-endian 16-bit values: bytes 0-1 are the name hash, 2-3 the
        // format codes, 4-5 the width, and 6-7 the height packed with the mipmap flag. For
        // example, bytes 00 01 at 4-5 give width 256.
        int nameHash = ((header[1] & 0xFF) << 8 | (header[0] & 0xFF));
        TextureFormat texFormat = TextureFormats.fromCodes(header[2] & 0xFF, header[3] & 0xFF);
        int width = (header[5] & 0xFF) << 8 | (header[4] & 0xFF);
        int heightAndMipmaps = ((header[7] & 0xFF) << 8 | (header[6] & 0xFF));
        // Height and the mipmap flag share one 16-bit field, which TextureFormats splits.
        int height = TextureFormats.getHeight(heightAndMipmaps);
        boolean hasMipmaps = TextureFormats.hasMipmaps(heightAndMipmaps);
        boolean compressed = TextureFormats.isCompressed(header, type);

        // Byte 12 is the run marker of compressed data, or 0 when uncompressed. extractPixelData
        // reads the same byte from the raw data, not from this field.
        byte rleMarker = compressed ? header[12] : 0;
        // The mip table is computed from the header fields alone, so decodeBitmap's level offsets
        // depend on them.
        List<MipmapLevel> miplevelList = computeMipLevels(texFormat, width, height, hasMipmaps);

        return new TextureDescriptor(file, width, height, nameHash, type, cacheType, texFormat, position,
                len, compressed, rleMarker, miplevelList);
    }

}
