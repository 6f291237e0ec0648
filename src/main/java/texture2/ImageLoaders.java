package texture2;

import android.content.Context;

import dialog.AlertBuilder;

public abstract class ImageLoaders {
  public static final Companion companion = new Companion();

  public static final AlertBuilder createLoader(Context context) {
    return companion.createLoader(context);
  }

  public static final class Companion {

    private Companion() {
    }

    public final AlertBuilder createLoader(Context context) {
      return ImageExtensionsKt.applyDefaultCorners(new AlertBuilder(context));
    }
  }
}
