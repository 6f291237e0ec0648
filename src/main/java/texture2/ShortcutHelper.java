/*
 * Publishes two launcher shortcuts, with ids open_txd and open_cache, that each open
 * MainContentActivity with its own pick action. refreshShortcuts counts how many dynamic shortcuts
 * already carry one of those ids. When both are present it updates them in place; otherwise it
 * replaces the whole dynamic set with new ones. ShortcutManager exists from API 25, so on older
 * releases nothing happens, and any exception goes to Logger.logException instead of reaching the
 * caller.
 */
package texture2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.ixrorix.txdw.TXD_Tool;
import com.ixrorix.txdw.activities.MainContentActivity;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.ixrorix.txdw.R;
import kotlin.collections.CollectionsKt;

public final class ShortcutHelper {
    public static final Companion companion = new Companion(null);

    /**
     * Holds no state; the public constructor only forwards to the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * Built again on each refresh. Labels and icon come from context's resources, while the
     * builder is given TXD_Tool's app context.
     */
    private final ShortcutInfo buildCacheShortcut(Context context) {
        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(TXD_Tool.getAppContext(), "open_cache")
                .setShortLabel(context.getString(R.string.shortcut_open_cache))
                .setLongLabel(context.getString(R.string.shortcut_open_cache))
                .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_cache));
        Intent intent = new Intent(context, MainContentActivity.class);
        intent.setAction("com.ixrorix.txdw.action.PICK_CACHE");
        // Activities above an existing MainContentActivity are cleared, and that instance gets the
        // intent instead of a new one starting.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ShortcutInfo build = builder.setIntent(intent).build();
        Intrinsics.checkNotNullExpressionValue(build, "build(...)");
        return build;
    }

    /**
     * Same as buildCacheShortcut except for the id, label, icon and the PICK_TXD action.
     */
    private final ShortcutInfo buildTxdShortcut(Context context) {
        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(TXD_Tool.getAppContext(), "open_txd")
                .setShortLabel(context.getString(R.string.shortcut_open_txd))
                .setLongLabel(context.getString(R.string.shortcut_open_txd))
                .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_txd));
        Intent intent = new Intent(context, MainContentActivity.class);
        intent.setAction("com.ixrorix.txdw.action.PICK_TXD");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ShortcutInfo build = builder.setIntent(intent).build();
        Intrinsics.checkNotNullExpressionValue(build, "build(...)");
        return build;
    }

    public final void refreshShortcuts(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            if (Build.VERSION.SDK_INT >= 25) {
                ShortcutManager shortcutManager = (ShortcutManager) ContextCompat.getSystemService(TXD_Tool.getAppContext(), ShortcutManager.class);
                if (shortcutManager != null) {
                    List<ShortcutInfo> dynamicShortcuts = shortcutManager.getDynamicShortcuts();
                    Intrinsics.checkNotNullExpressionValue(dynamicShortcuts, "getDynamicShortcuts(...)");
                    // count how many of our own shortcuts are already registered
                    boolean isCollection = dynamicShortcuts instanceof Collection;
                    int matchCount = 0;
                    if (!isCollection || !dynamicShortcuts.isEmpty()) {
                        Iterator<ShortcutInfo> it = dynamicShortcuts.iterator();
                        int count = 0;
                        while (true) {
                            if (!it.hasNext()) {
                                matchCount = count;
                                break;
                            }
                            // count goes up for each shortcut whose id is open_txd or open_cache;
                            // the overflow check fires only if it wraps below zero.
                            if (CollectionsKt.listOf(new String[]{"open_txd", "open_cache"}).contains(it.next().getId()) && (count = count + 1) < 0) {
                                CollectionsKt.throwCountOverflow();
                            }
                        }
                    }
                    // Exactly 2 means both ids are registered, so updateShortcuts refreshes them.
                    // Any other count, such as 0 or 1, makes setDynamicShortcuts replace every
                    // dynamic shortcut with these two.
                    if (matchCount == 2) {
                        shortcutManager.updateShortcuts(CollectionsKt.listOf(new ShortcutInfo[]{buildCacheShortcut(context), buildTxdShortcut(context)}));
                    } else {
                        shortcutManager.setDynamicShortcuts(CollectionsKt.listOf(new ShortcutInfo[]{buildCacheShortcut(context), buildTxdShortcut(context)}));
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }
}
