/*
 * Holds static helpers for handling intents and writing documents, with no shared state and no
 * required call order. The text writer opens its target through the app-wide context's content
 * resolver. It logs failures instead of throwing them, so callers get no signal that a write
 * failed.
 */
package texture2;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import app.txd2.ProfileSettings;
import app.txd2.TextureDefinition;

import com.ixrorix.txdw.TXD_Tool;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

public abstract class IntentUris {

    /**
     * Puts the intent's data URI first, then each non-null clip item URI in clip order. The
     * LinkedHashSet drops repeats, so a data URI that is also in the clip appears only once. With
     * neither present, the result is the immutable empty list; otherwise it is a new ArrayList.
     */
    public static List getUris(Intent intent) {
        LinkedHashSet uris = new LinkedHashSet();

        if (intent.getData() != null) {
            uris.add(intent.getData());
        }

        ClipData clip = intent.getClipData();

        if (clip == null && uris.isEmpty()) {
            return Collections.emptyList();
        } else {
            if (clip != null) {
                for(int i = 0; i < clip.getItemCount(); ++i) {
                    Uri uri = clip.getItemAt(i).getUri();
                    if (uri != null) {
                        uris.add(uri);
                    }
                }
            }

            return new ArrayList(uris);
        }
    }

    public static boolean isServiceRunning(Class serviceClass, Activity activity) {
        // Services are matched by full class name.
        ActivityManager manager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
        Iterator iterator;
        if (manager != null) {
            // Passing Integer.MAX_VALUE asks for as many running services as the manager will
            // report. A null manager gives false.
            iterator = manager.getRunningServices(Integer.MAX_VALUE).iterator();

            while(iterator.hasNext()) {
                ActivityManager.RunningServiceInfo info = (ActivityManager.RunningServiceInfo)iterator.next();
                if (serviceClass.getName().equals(info.service.getClassName())) {
                    return true;
                }
            }
        }

        return false;
    }

    public static String substringAfter(String text, String delimiter) {
        int index = text.indexOf(delimiter);
        // Example: substringAfter("a/b/c", "/") gives "b/c". When the delimiter is absent, the
        // whole text is returned unchanged.
        return index == -1 ? text : text.substring(index + delimiter.length());
    }

    public static void writeTxtFile(Uri uri, List confDef, List texDef) {
        try {
            // On API 29 and above, mode "rwt" truncates the target so that old content past the
            // new end is not left behind. Older versions use the default mode.
            OutputStream fos = Build.VERSION.SDK_INT >= 29 ? TXD_Tool.getAppContext().getContentResolver().openOutputStream(uri, "rwt") : TXD_Tool.getAppContext().getContentResolver().openOutputStream(uri);

            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(Objects.requireNonNull(fos)));

            // All profile lines are written before all texture lines, each followed by the
            // platform line separator. A line that fails is logged and skipped, so the remaining
            // lines are still written.
            Iterator iterator = confDef.iterator();

            while(iterator.hasNext()) {
                ProfileSettings settings = (ProfileSettings)iterator.next();

                try {
                    bw.write(settings.getSource());
                    bw.newLine();
                } catch (Exception e) {
                    Logger.logMessage("error while writing txt line");
                    Logger.logException(e);
                }
            }

            iterator = texDef.iterator();

            while(iterator.hasNext()) {
                TextureDefinition t = (TextureDefinition)iterator.next();

                try {
                    bw.write(t.getSource());
                    bw.newLine();
                } catch (Exception e) {
                    Logger.logMessage("error while writing txt line");
                    Logger.logException(e);
                }
            }
            // Flush and close only run if nothing before them threw. Closing the writer also
            // closes the output stream.
            bw.flush();
            bw.close();
        } catch (Exception e) {
            Logger.logMessage("error while writing txt");
            Logger.logException(e);
        }

    }
}
