/*
 * Process-wide facade over texture loading and bitmap export, created lazily through
 * Companion.getInstance and tied to the application context. loadTxd reads an archive with
 * TextureLoader and falls back to TxdLoader when that result is unusable, and the decode and
 * export methods delegate to one shared TxdBitmapExporter.
 */
package app.txd3;

import app.texture2.TXDTexture;
import app.texture2.TextureArchive;

import app.txd.TextureLoader;
import app.txd.TxdLoader;

import texture.TxdBitmapExporter;

import texture2.Logger;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TxdRepository {
    /**
     * volatile lets the unlocked first check in getInstance see a fully built instance.
     */
    private static volatile TxdRepository instance;
    public static final Companion Companion = new Companion(null);

    private final Context appContext;
    private final TxdBitmapExporter decoder;

    public static final TxdRepository getInstance() {
        return TxdRepository.instance;
    }

    public static final void setInstance(TxdRepository txdRepository) {
        instance = txdRepository;
    }

    private TxdRepository(Context context) {
        // Holding the application context keeps the singleton from retaining a shorter-lived
        // context such as an Activity.
        this.appContext = context.getApplicationContext();
        this.decoder = new TxdBitmapExporter();
    }

    /**
     * Only forwards to the private constructor; the marker argument is ignored.
     */
    public TxdRepository(Context context, DefaultConstructorMarker marker) {
        this(context);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Double-checked locking: the check is repeated under the Companion's lock because another
         * thread may have set the instance in between, so only one repository is created through
         * this path.
         */
        public final TxdRepository getInstance(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            TxdRepository txdRepository = TxdRepository.getInstance();
            if (txdRepository == null) {
                synchronized (this) {
                    txdRepository = TxdRepository.getInstance();
                    if (txdRepository == null) {
                        txdRepository = new TxdRepository(context, null);
                        TxdRepository.setInstance(txdRepository);
                    }
                }
            }
            return txdRepository;
        }
    }

    /**
     * Uses the caller's context rather than the stored application context, and throws instead of
     * returning null when the exporter yields no bitmap.
     */
    public final Bitmap decodeTexture(TXDTexture texture, Context context) {
        Intrinsics.checkNotNullParameter(texture, "texture");
        Intrinsics.checkNotNullParameter(context, "context");
        Bitmap decode = decoder.decodeTexture(texture, context);
        Intrinsics.checkNotNullExpressionValue(decode, "decode(...)");
        return decode;
    }

    public final TextureArchive loadTxd(Uri path, String txdName) {
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(txdName, "txdName");
        TextureLoader texturesRep = new TextureLoader();
        Context context = this.appContext;
        Intrinsics.checkNotNullExpressionValue(context, "appContext");
        TextureArchive txdFile = texturesRep.loadDictionary(path, txdName, context);
        // The first loader's result is kept only when it is non-null and its texture count equals
        // the number of textures read. Otherwise the failure is logged and TxdLoader reads the
        // file instead.
        if (txdFile == null || txdFile.getTextureCount() != txdFile.getTextures().size()) {
            Logger.logException(new IllegalStateException("Unable to read txd file with ktLoader at path " + path));
            txdFile = new TxdLoader().loadTxd(path, txdName, this.appContext);
        }
        return txdFile;
    }

    /**
     * Passes savedFolder and the application context to the exporter and returns its int result
     * unchanged.
     */
    public final int exportTexture(TXDTexture txdTexture, String exportType, DocumentFile savedFolder) {
        Intrinsics.checkNotNullParameter(txdTexture, "txdTexture");
        Intrinsics.checkNotNullParameter(exportType, "exportType");
        Intrinsics.checkNotNullParameter(savedFolder, "savedFolder");
        return decoder.saveTexture(txdTexture, exportType, savedFolder, this.appContext);
    }

    /**
     * Same as exportTexture for a whole archive, with showToast passed through.
     */
    public final int exportTxd(TextureArchive txdFile, String exportType, DocumentFile savedFolder, boolean showToast) {
        Intrinsics.checkNotNullParameter(txdFile, "txdFile");
        Intrinsics.checkNotNullParameter(exportType, "exportType");
        Intrinsics.checkNotNullParameter(savedFolder, "savedFolder");
        return decoder.saveTextures(txdFile, exportType, savedFolder, showToast, this.appContext);
    }
}
