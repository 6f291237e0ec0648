/*
 * Enumerates texture pixel layouts, each constant overriding all four PixelFormat methods in its
 * own body with fixed return values, so nothing is computed at run time and a caller reads a
 * format's properties by calling those methods on the constant. Each constant also carries a label
 * string given to the shared constructor, read back through getLabel. A static field wraps
 * values() with the Kotlin enumEntries helper, so this class needs the Kotlin standard library on
 * the classpath at load time.
 */
package app.texture2;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TextureFormat implements PixelFormat {
    /**
     * LUM8 reports blockSize 1 and bitsPerPixel 32; the two values are separate constants here, so
     * neither is derived from the other.
     */
    LUM8("LUM8") {
        @Override
        public boolean isCompressed() {
            return false;
        }

        @Override
        public boolean hasAlpha() {
            return false;
        }

        @Override
        public int blockSize() {
            return 1;
        }

        @Override
        public int bitsPerPixel() {
            return 32;
        }
    },
    /**
     * LUM16 differs from LUM8 in hasAlpha (true here, false there) and in blockSize (2 instead of
     * 1), while bitsPerPixel stays 32 for both.
     */
    LUM16("LUM16") {
        @Override
        public boolean isCompressed() {
            return false;
        }

        @Override
        public boolean hasAlpha() {
            return true;
        }

        @Override
        public int blockSize() {
            return 2;
        }

        @Override
        public int bitsPerPixel() {
            return 32;
        }
    },
    /**
     * ARGB1555 is the first of several 16-bit constants returning blockSize 2 with bitsPerPixel
     * 16, where 16 / 8 = 2 bytes agrees with the block size.
     */
    ARGB1555("ARGB1555") {
        @Override
        public boolean isCompressed() {
            return false;
        }

        @Override
        public boolean hasAlpha() {
            return true;
        }

        @Override
        public int blockSize() {
            return 2;
        }

        @Override
        public int bitsPerPixel() {
            return 16;
        }
    },
    ABGR4444("ABGR4444") {
        @Override
        public boolean isCompressed() {
            return false;
        }

        @Override
        public boolean hasAlpha() {
            return true;
        }

        @Override
        public int blockSize() {
            return 2;
        }

        @Override
        public int bitsPerPixel() {
            return 16;
        }
    },
    /**
     * RGB565 reports the same blockSize and bitsPerPixel as ARGB1555 but hasAlpha false, so among
     * these 16-bit constants only the alpha flag tells them apart through PixelFormat.
     */
    RGB565("RGB565") {
        @Override
        public boolean isCompressed() {
            return false;
        }

        @Override
        public boolean hasAlpha() {
            return false;
        }

        @Override
        public int blockSize() {
            return 2;
        }

        @Override
        public int bitsPerPixel() {
            return 16;
        }
    },
    RGBA4444("RGBA4444") {
        @Override
        public boolean isCompressed() {
            return false;
        }

        @Override
        public boolean hasAlpha() {
            return true;
        }

        @Override
        public int blockSize() {
            return 2;
        }

        @Override
        public int bitsPerPixel() {
            return 16;
        }
    },
    /**
     * BGRA8888 reports blockSize 4 and bitsPerPixel 32, where 32 / 8 = 4 bytes matches the block
     * size.
     */
    BGRA8888("BGRA8888") {
        @Override
        public boolean isCompressed() {
            return false;
        }

        @Override
        public boolean hasAlpha() {
            return true;
        }

        @Override
        public int blockSize() {
            return 4;
        }

        @Override
        public int bitsPerPixel() {
            return 32;
        }
    },
    /**
     * BGR888 returns the same blockSize and bitsPerPixel as BGRA8888 and differs only in hasAlpha
     * returning false.
     */
    BGR888("BGR888") {
        @Override
        public boolean isCompressed() {
            return false;
        }

        @Override
        public boolean hasAlpha() {
            return false;
        }

        @Override
        public int blockSize() {
            return 4;
        }

        @Override
        public int bitsPerPixel() {
            return 32;
        }
    },
    RGB555("RGB555") {
        @Override
        public boolean isCompressed() {
            return false;
        }

        @Override
        public boolean hasAlpha() {
            return false;
        }

        @Override
        public int blockSize() {
            return 2;
        }

        @Override
        public int bitsPerPixel() {
            return 16;
        }
    },
    /**
     * RGBA5551 returns exactly the same four values as ARGB1555, so code that sees only the
     * PixelFormat interface cannot distinguish them.
     */
    RGBA5551("RGBA5551") {
        @Override
        public boolean isCompressed() {
            return false;
        }

        @Override
        public boolean hasAlpha() {
            return true;
        }

        @Override
        public int blockSize() {
            return 2;
        }

        @Override
        public int bitsPerPixel() {
            return 16;
        }
    },
    /**
     * RGBA8888 returns the same four values as BGRA8888; channel order is not exposed by any
     * PixelFormat method.
     */
    RGBA8888("RGBA8888") {
        @Override
        public boolean isCompressed() {
            return false;
        }

        @Override
        public boolean hasAlpha() {
            return true;
        }

        @Override
        public int blockSize() {
            return 4;
        }

        @Override
        public int bitsPerPixel() {
            return 32;
        }
    },
    /**
     * The palette constants all report blockSize 1 and bitsPerPixel 16; the RGBA8888 variants
     * return hasAlpha true and the RGB888 variants false.
     */
    PAL8_RGBA8888("PAL8_RGBA8888") {
        @Override
        public boolean isCompressed() {
            return false;
        }

        @Override
        public boolean hasAlpha() {
            return true;
        }

        @Override
        public int blockSize() {
            return 1;
        }

        @Override
        public int bitsPerPixel() {
            return 16;
        }
    },
    PAL8_RGB888("PAL8_RGB888") {
        @Override
        public boolean isCompressed() {
            return false;
        }

        @Override
        public boolean hasAlpha() {
            return false;
        }

        @Override
        public int blockSize() {
            return 1;
        }

        @Override
        public int bitsPerPixel() {
            return 16;
        }
    },
    /**
     * PAL4_RGBA8888 returns the same four values as PAL8_RGBA8888, so only the constant itself or
     * its label separates the 4 and 8 variants.
     */
    PAL4_RGBA8888("PAL4_RGBA8888") {
        @Override
        public boolean isCompressed() {
            return false;
        }

        @Override
        public boolean hasAlpha() {
            return true;
        }

        @Override
        public int blockSize() {
            return 1;
        }

        @Override
        public int bitsPerPixel() {
            return 16;
        }
    },
    PAL4_RGB888("PAL4_RGB888") {
        @Override
        public boolean isCompressed() {
            return false;
        }

        @Override
        public boolean hasAlpha() {
            return false;
        }

        @Override
        public int blockSize() {
            return 1;
        }

        @Override
        public int bitsPerPixel() {
            return 16;
        }
    },
    /**
     * ATC_RGB is the first constant whose isCompressed returns true; every constant from here
     * through PVRTC4 does the same and reports bitsPerPixel 32.
     */
    ATC_RGB("ATC_RGB") {
        @Override
        public boolean isCompressed() {
            return true;
        }

        @Override
        public boolean hasAlpha() {
            return false;
        }

        @Override
        public int blockSize() {
            return 8;
        }

        @Override
        public int bitsPerPixel() {
            return 32;
        }
    },
    /**
     * The explicit and interpolated ATC variants both report blockSize 16 and alpha, doubling the
     * 8 returned by ATC_RGB.
     */
    ATC_RGBA_EXPLICIT("ATC_RGBA_EXPLICIT") {
        @Override
        public boolean isCompressed() {
            return true;
        }

        @Override
        public boolean hasAlpha() {
            return true;
        }

        @Override
        public int blockSize() {
            return 16;
        }

        @Override
        public int bitsPerPixel() {
            return 32;
        }
    },
    ATC_RGBA_INTERPOLATED("ATC_RGBA_INTERPOLATED") {
        @Override
        public boolean isCompressed() {
            return true;
        }

        @Override
        public boolean hasAlpha() {
            return true;
        }

        @Override
        public int blockSize() {
            return 16;
        }

        @Override
        public int bitsPerPixel() {
            return 32;
        }
    },
    /**
     * DXT1 reports blockSize 8 without alpha, while DXT2 and DXT3 keep blockSize 8 but return
     * hasAlpha true.
     */
    DXT1("DXT1") {
        @Override
        public boolean isCompressed() {
            return true;
        }

        @Override
        public boolean hasAlpha() {
            return false;
        }

        @Override
        public int blockSize() {
            return 8;
        }

        @Override
        public int bitsPerPixel() {
            return 32;
        }
    },
    DXT2("DXT2") {
        @Override
        public boolean isCompressed() {
            return true;
        }

        @Override
        public boolean hasAlpha() {
            return true;
        }

        @Override
        public int blockSize() {
            return 8;
        }

        @Override
        public int bitsPerPixel() {
            return 32;
        }
    },
    DXT3("DXT3") {
        @Override
        public boolean isCompressed() {
            return true;
        }

        @Override
        public boolean hasAlpha() {
            return true;
        }

        @Override
        public int blockSize() {
            return 8;
        }

        @Override
        public int bitsPerPixel() {
            return 32;
        }
    },
    /**
     * DXT4 and DXT5 report blockSize 16 with alpha, the same values as the two ATC alpha variants.
     */
    DXT4("DXT4") {
        @Override
        public boolean isCompressed() {
            return true;
        }

        @Override
        public boolean hasAlpha() {
            return true;
        }

        @Override
        public int blockSize() {
            return 16;
        }

        @Override
        public int bitsPerPixel() {
            return 32;
        }
    },
    DXT5("DXT5") {
        @Override
        public boolean isCompressed() {
            return true;
        }

        @Override
        public boolean hasAlpha() {
            return true;
        }

        @Override
        public int blockSize() {
            return 16;
        }

        @Override
        public int bitsPerPixel() {
            return 32;
        }
    },
    /**
     * ETC1 returns the same four values as DXT1 and ATC_RGB: compressed, no alpha, blockSize 8,
     * bitsPerPixel 32.
     */
    ETC1("ETC1") {
        @Override
        public boolean isCompressed() {
            return true;
        }

        @Override
        public boolean hasAlpha() {
            return false;
        }

        @Override
        public int blockSize() {
            return 8;
        }

        @Override
        public int bitsPerPixel() {
            return 32;
        }
    },
    /**
     * PVRTC2 and PVRTC4 both report blockSize 8 and bitsPerPixel 32 and differ only in hasAlpha,
     * false for PVRTC2 and true for PVRTC4.
     */
    PVRTC2("PVRTC2") {
        @Override
        public boolean isCompressed() {
            return true;
        }

        @Override
        public boolean hasAlpha() {
            return false;
        }

        @Override
        public int blockSize() {
            return 8;
        }

        @Override
        public int bitsPerPixel() {
            return 32;
        }
    },
    PVRTC4("PVRTC4") {
        @Override
        public boolean isCompressed() {
            return true;
        }

        @Override
        public boolean hasAlpha() {
            return true;
        }

        @Override
        public int blockSize() {
            return 8;
        }

        @Override
        public int bitsPerPixel() {
            return 32;
        }
    },
    /**
     * UNKNOWN returns uncompressed, no alpha, blockSize 4 and bitsPerPixel 32, identical to
     * BGR888, so a caller cannot recognise it from these values and must compare the constant
     * itself.
     */
    UNKNOWN("UNKNOWN") {
        @Override
        public boolean isCompressed() {
            return false;
        }

        @Override
        public boolean hasAlpha() {
            return false;
        }

        @Override
        public int blockSize() {
            return 4;
        }

        @Override
        public int bitsPerPixel() {
            return 32;
        }
    };

    /**
     * Set once in the constructor and never reassigned, so a constant's label cannot change after
     * class initialisation.
     */
    private final String label;
    /**
     * Every constant passes a string equal to its own identifier, so for each one the label
     * matches the result of name().
     */
    TextureFormat(String label) {
        this.label = label;
    }

    /**
     * Final, so no constant body can override it; returns the stored label, for example "DXT5" for
     * DXT5.
     */
    public final String getLabel() {
        return label;
    }

    // entries view built from values()
    private final static EnumEntries byName =
            EnumEntriesKt.enumEntries(TextureFormat.values());
}
