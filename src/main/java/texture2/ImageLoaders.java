package texture2;

import android.content.Context;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public abstract class ImageLoaders {
  public static final Companion companion = new Companion();

  public static final MaterialAlertDialogBuilder createLoader(Context context) {
    return companion.createLoader(context);
  }

  public static final class Companion {

    private Companion() {
    }

    public final MaterialAlertDialogBuilder createLoader(Context context) {
      return ImageExtensionsKt.applyDefaultInsets(new MaterialAlertDialogBuilder(context));
    }
  }
}
