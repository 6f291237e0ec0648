/*
 * Builds cache entries with TextureScanner from files in a temporary folder and passes them to the
 * cache picker as a parcelable list. It then checks that the clicked row comes back as the
 * activity result.
 */
package com.ixrorix.txdw.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.documentfile.provider.DocumentFile;

import com.ixrorix.txdw.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import texture2.TextureEntry;
import texture2.TextureScanner;

@RunWith(RobolectricTestRunner.class)
public class SelectCacheActivityTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void returnsTheCacheChosenFromTwoFound() throws Exception {
        // gta3 and hud each have a txt plus a dat, tmb and toc of one kind; lone has only a txt
        // and a dat, and the count of 2 below shows it is not listed.
        for (String name : new String[]{"gta3.txt", "gta3.dxt.dat", "gta3.dxt.tmb", "gta3.dxt.toc", "hud.txt", "hud.etc.dat", "hud.etc.tmb",
                "hud.etc.toc", "lone.txt", "lone.pvr.dat"}) dir.newFile(name);
        List<TextureEntry> caches = new TextureScanner().listEntries(DocumentFile.fromFile(dir.getRoot()));
        assertEquals(2, caches.size());
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SelectCacheActivity.class)
                .putParcelableArrayListExtra("CACHE_CONTAINERS", new ArrayList<>(caches));
        SelectCacheActivity activity = Robolectric.buildActivity(SelectCacheActivity.class, start).setup().get();
        ListView list = activity.findViewById(R.id.cache_list);
        // The row label read before the click is compared below with the returned entry, formatted
        // as txt name plus game in parentheses.
        String second = list.getAdapter().getItem(1).toString();
        // Position and id 1 pick the second of the two caches.
        list.performItemClick(null, 1, 1);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        TextureEntry chosen = shadowOf(activity).getResultIntent().getParcelableExtra("SELECTED_CONTAINER");
        assertEquals(second, chosen.getTxtName() + " (" + chosen.getGame() + ")");
    }
}
