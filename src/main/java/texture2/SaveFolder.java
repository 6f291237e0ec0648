package texture2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import java.io.File;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Default folder for saved files, kept in the "savefolder" preference.
 */
public abstract class SaveFolder {
   public static final Companion companion = new Companion(null);

   public static final File getSaveFolder(Context context) {
      return companion.resolveSaveFolder(context);
   }

   public static final class Companion {
      private Companion() {
         super();
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      /**
       * Returns null on API 30 and above; otherwise the stored folder, or the
       * external storage directory when it is missing or cannot be read.
       */
      public final File resolveSaveFolder(Context context) {
         // From API 30 on no folder is offered and callers receive null.
         if(Build.VERSION.SDK_INT >= 30)
            return null;
         try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            String defaultPath = Environment.getExternalStorageDirectory().toString();
            // A null stored value also falls back to the external storage path.
            String path = settings.getString("savefolder", defaultPath);
            if(path == null)
               path = defaultPath;
            File file = new File(path);
            // A stored folder that no longer exists is replaced by the external storage directory.
            if(!file.exists())
               file = Environment.getExternalStorageDirectory();
            return file;
         } catch (Exception e) {
            return Environment.getExternalStorageDirectory();
         }
      }

      /** Persists [file] as the default save folder. */
      public final void setSaveFolder(File file, Context context) {
         // apply() writes asynchronously, so reads see the value at once but it may reach disk
         // later.
         PreferenceManager.getDefaultSharedPreferences(context).edit().putString("savefolder", file.getAbsolutePath()).apply();
      }
   }
}
