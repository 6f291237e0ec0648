/*
 * Returns PendingIntent flags through a singleton Companion: FLAG_UPDATE_CURRENT always, plus
 * FLAG_IMMUTABLE from API 23, where that flag exists.
 */
package texture2;

import android.app.PendingIntent;
import android.os.Build;

public abstract class PendingIntentFlags
{
    public static final Companion companion;
    
    static {
        companion = new Companion();
    }

    public static final int getPendingFlags() {
        return companion.getFlags();
    }

    public static final class Companion
    {
        private Companion() {}

        public final int getFlags() {
            if (Build.VERSION.SDK_INT >= 23) {
                return PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            }
            return PendingIntent.FLAG_UPDATE_CURRENT;
        }
    }
}
