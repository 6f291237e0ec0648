/*
 * Builds Material alert dialog builders with 16 dp insets on every side; the static method
 * forwards to one shared Companion instance.
 */
package texture2;

import android.content.Context;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public abstract class ImageLoaders {
  public static final Companion companion = new Companion();

  public static final MaterialAlertDialogBuilder createDialogBuilder(Context context) {
    return companion.createDialogBuilder(context);
  }

  public static final class Companion {

    private Companion() {
    }

    public final MaterialAlertDialogBuilder createDialogBuilder(Context context) {
      return ImageExtensionsKt.applyDefaultInsets(new MaterialAlertDialogBuilder(context));
    }
  }
}
