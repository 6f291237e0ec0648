/*
 * Robolectric tests for reading .txd files. The first builds an archive holding a PC-layout and a
 * mobile-layout texture with the fixtures.Txd builder, then checks what TextureLoader reports for
 * each. The second serves a file through a content provider that refuses every open mode except
 * "r", and checks that TxdLoader still reads it.
 */
package app.txd;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.texture2.TXDTexture;
import app.texture2.TextureArchive;
import app.texture2.TextureFormat;
import fixtures.Txd;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextureLoaderTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readsMobileAndPcTextures() throws Exception {
        // DXT1 stores 8 bytes per 4x4 block, so the 8x4 wall texture is two blocks, 16 bytes. The
        // 8x8 DXT5 texture is four 16-byte blocks, 64 bytes, which the last assertion checks as
        // the first mipmap's size.
        File file = new Txd()
                .pc("wall", 0x8200, Txd.DXT1, 8, 4, 16, new byte[16])
                .mobile("grass_a", Txd.GL_DXT5, 8, 8, new byte[64])
                .write(dir.newFile("mixed.txd"));
        TextureArchive archive = new TextureLoader().loadDictionary(Uri.fromFile(file), "mixed.txd", context);
        List<TXDTexture> textures = archive.getTextures();
        // Textures come back in the order they were written, so the PC texture is index 0.
        assertEquals(2, textures.size());
        assertEquals("wall", textures.get(0).resolveName());
        assertEquals(8, textures.get(0).getWidth());
        assertEquals(4, textures.get(0).getHeight());
        assertEquals(TextureFormat.DXT1, textures.get(0).getFormat());
        assertEquals("grass_a", textures.get(1).resolveName());
        assertEquals(8, textures.get(1).getHeight());
        assertEquals(TextureFormat.DXT5, textures.get(1).getFormat());
        assertEquals(64, textures.get(1).getMipmaps().get(0).getSize());
    }

    /** TxdLoader, which TxdRepository falls back on, reads a document the app may only read. */
    @Test
    public void txdLoaderReadsAReadOnlyDocument() throws Exception {
        File file = new Txd().pc("wall", 0x8200, Txd.DXT1, 8, 4, 16, new byte[16]).write(dir.newFile("wall.txd"));
        // Registers ReadOnly under the authority "readonly", so the content Uri below reaches it;
        // that Uri's path is the temp file's absolute path.
        Robolectric.setupContentProvider(ReadOnly.class, "readonly");
        TextureArchive archive = new TxdLoader().loadTxd(Uri.parse("content://readonly" + file.getPath()), "wall.txd", context);
        assertEquals("wall", archive.getTextures().get(0).resolveName());
        assertEquals(TextureFormat.DXT1, archive.getTextures().get(0).getFormat());
    }

    public static class ReadOnly extends ContentProvider {
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Any mode other than "r" throws, so the test fails unless the loader opens the
            // document read-only.
            if (!mode.equals("r")) throw new SecurityException("read only");
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * The remaining overrides exist only because ContentProvider declares them abstract.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
