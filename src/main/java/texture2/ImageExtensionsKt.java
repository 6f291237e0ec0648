/*
 * Static helpers for image screens: a themed spinner drawable, dialog insets, and Uri and
 * file-name handling. The Uri helpers turn a file or content Uri into a DocumentFile, returning
 * null for other schemes or on any exception, and hasExtension builds on resolveDocumentFile. The
 * string helpers split names on the last '.' or '/' character.
 */
package texture2;

import android.content.Context;
import android.net.Uri;
import android.util.TypedValue;
import android.widget.ImageView;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.documentfile.provider.DocumentFile;
import com.ixrorix.txdw.R;
import kotlin.text.StringsKt;

import java.io.File;
import java.util.Objects;

public abstract class ImageExtensionsKt {
  /**
   * Stroke width and radius are taken in dp and converted to pixels with the view's display
   * metrics, and the colour comes from the theme's progressIndicatorColor attribute. The drawable
   * is started here but not attached to the view.
   */
  public static final CircularProgressDrawable startProgressIndicator(ImageView view, float radius, float strokeWidth) {
    CircularProgressDrawable progressBar = new CircularProgressDrawable(view.getContext());
    progressBar.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeWidth, view.getContext().getResources().getDisplayMetrics()));
    progressBar.setCenterRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radius, view.getContext().getResources().getDisplayMetrics()));
    int[] colors = new int[1];
    TypedValue typedValue = new TypedValue();
    view.getContext().getTheme().resolveAttribute(R.attr.progressIndicatorColor, typedValue, true);
    colors[0] = typedValue.data;
    progressBar.setColorSchemeColors(colors);
    progressBar.start();
    return progressBar;
  }

  /**
   * Bit 1 of mask restores the 24 dp radius and bit 2 the 4 dp stroke, replacing whatever was
   * passed; the last argument is not read.
   */
  public static /* synthetic */ CircularProgressDrawable startProgressIndicator$default(ImageView view, float radius, float strokeWidth, int mask, Object marker) {
    if ((mask & 1) != 0) {
      radius = 24.0f;
    }
    if ((mask & 2) != 0) {
      strokeWidth = 4.0f;
    }
    return startProgressIndicator(view, radius, strokeWidth);
  }

  public static final MaterialAlertDialogBuilder applyDefaultInsets(MaterialAlertDialogBuilder builder) {
    // 16 dp is converted to pixels, truncated, and applied to all four sides.
    int inset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, builder.getContext().getResources().getDisplayMetrics());
    builder.setBackgroundInsetStart(inset);
    builder.setBackgroundInsetTop(inset);
    builder.setBackgroundInsetEnd(inset);
    builder.setBackgroundInsetBottom(inset);
    return builder;
  }

  /**
   * Compares the text after the last '.' of the document name exactly, case included. A name
   * without a dot yields an empty string, and an unresolved file yields null, which matches only a
   * null extension. For skin.txd and txd the result is true.
   */
  public static final boolean hasExtension(Uri uri, String extension, Context context) {
    DocumentFile file = resolveDocumentFile(uri, context);
    String name;
    String fileExtension;
    if (file != null && (name = file.getName()) != null) {
      fileExtension = StringsKt.substringAfterLast(name, '.', "");
    } else {
      fileExtension = null;
    }
    return Objects.equals(fileExtension, extension);
  }

  /**
   * Decodes percent-escapes in the whole Uri text and keeps what follows the last '/', or an empty
   * string if there is none.
   */
  public static final String getDecodedName(Uri uri) {
    String decode = Uri.decode(uri.toString());
    return StringsKt.substringAfterLast(decode, '/', "");
  }

  /**
   * For a.b.png this returns png; with no dot it returns an empty string.
   */
  public static final String getExtension(String str) {
    return StringsKt.substringAfterLast(str, '.', "");
  }

  /**
   * Keeps the part of the path after its first ':', or the whole path if there is none, and a Uri
   * with no path gives null. For /tree/primary:Download/x the result is Download/x.
   */
  public static final String normalizePath(Uri uri) {
    String path = uri.getPath();
    if (path != null) {
      String path2 = uri.getPath();
      if (path2 == null) {
        path2 = "";
      }
      String normalized = StringsKt.substringAfter(path, ':', path2);
      return normalized;
    }
    return null;
  }

  public static final DocumentFile resolveDocumentFile(Uri uri, Context context) {
    DocumentFile file = null;
    try {
      String scheme = uri.getScheme();
      if (scheme != null) {
        // Each hash case is confirmed with equals, so only the exact schemes file and content
        // resolve.
        switch (scheme.hashCode()) {
          case 3143036:
            if (!scheme.equals("file")) {
              break;
            }
            String path = uri.getPath();
            if (path != null) {
              file = DocumentFile.fromFile(new File(path));
            }
            break;
          case 951530617:
            if (!scheme.equals("content")) {
              break;
            }
            file = DocumentFile.fromSingleUri(context, uri);
            break;
        }
      }
    } catch (Exception unused) {
    }
    return file;
  }

  /**
   * Same as resolveDocumentFile, except that content Uris are opened as a document tree.
   */
  public static final DocumentFile resolveDocumentTreeFile(Uri uri, Context context) {
    DocumentFile fileInTree = null;
    try {
      String scheme = uri.getScheme();
      if (scheme != null) {
        switch (scheme.hashCode()) {
          case 3143036:
            if (!scheme.equals("file")) {
              break;
            }
            String path = uri.getPath();
            if (path != null) {
              fileInTree = DocumentFile.fromFile(new File(path));
            }
            break;
          case 951530617:
            if (!scheme.equals("content")) {
              break;
            }
            fileInTree = DocumentFile.fromTreeUri(context, uri);
            break;
        }
      }
    } catch (Exception unused) {
    }
    return fileInTree;
  }

  /**
   * Drops everything from the last '.' on: a.tar.gz gives a.tar, and a name with no dot is
   * returned unchanged.
   */
  public static final String getBaseName(String str) {
    return StringsKt.substringBeforeLast(str, '.', str);
  }

  /**
   * Returns 0 when the time cannot be read; exceptions are logged rather than thrown.
   */
  public static final long getFileLastModified(Uri uri, Context context) {
    long lastModified = 0;
    try {
      if (Objects.equals(uri.getScheme(), "file")) {
        String path = uri.getPath();
        if (path == null) {
          path = "";
        }
        lastModified = new File(path).lastModified();
      } else {
        DocumentFile file = DocumentFile.fromSingleUri(context, uri);
        if (file != null) {
          lastModified = file.lastModified();
        }
      }
    } catch (Exception e) {
      Logger.logException(e);
    }
    return lastModified;
  }
}
