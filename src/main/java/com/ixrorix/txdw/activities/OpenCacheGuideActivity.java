/*
 * Shows a guide of six pages whose display is handled by GuideBaseActivity, based on the title,
 * shown-preference key and page list supplied here. Each GuidePage pairs a text resource with four
 * image file names. The companion can open the guide every time, or only while the
 * "OpenCacheGuideShowed" preference is unset.
 */
package com.ixrorix.txdw.activities;

import guide.GuideBaseActivity;
import guide.GuidePage;

import kotlin.collections.CollectionsKt;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.ixrorix.txdw.R;

public final class OpenCacheGuideActivity extends GuideBaseActivity {

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final void launch(Activity activity) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            activity.startActivity(new Intent(activity, OpenCacheGuideActivity.class));
        }

        /**
         * Reads the same key that getShownPreferenceKey returns, treating a missing value as
         * false, so the guide opens while the key is absent or false. checkNotNullParameter throws
         * on a null activity.
         */
        public final void launchIfNotShown(Activity activity) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            if (!preferences.getBoolean("OpenCacheGuideShowed", false)) {
                launch(activity);
            }
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.open_cache_guide_title;
    }

    @Override
    public String getShownPreferenceKey() {
        return "OpenCacheGuideShowed";
    }

    @Override
    public List getPages() {
        return CollectionsKt.listOf(new GuidePage[]{new GuidePage(R.string.open_cache_guide_1, "open_cache_guide_1_en_light.png", "open_cache_guide_1_en_dark.png", "open_cache_guide_1_ru_light.png", "open_cache_guide_1_ru_dark.png"), new GuidePage(R.string.open_cache_guide_2, "open_cache_guide_2_en_light.png", "open_cache_guide_2_en_dark.png", "open_cache_guide_2_ru_light.png", "open_cache_guide_2_ru_dark.png"), new GuidePage(R.string.open_cache_guide_3, "open_cache_guide_3_en_light.png", "open_cache_guide_3_en_dark.png", "open_cache_guide_3_ru_light.png", "open_cache_guide_3_ru_dark.png"), new GuidePage(R.string.open_cache_guide_4, "open_cache_guide_4_en_light.png", "open_cache_guide_4_en_dark.png", "open_cache_guide_4_ru_light.png", "open_cache_guide_4_ru_dark.png"), new GuidePage(R.string.open_cache_guide_5, "open_cache_guide_5_en_light.png", "open_cache_guide_5_en_dark.png", "open_cache_guide_5_ru_light.png", "open_cache_guide_5_ru_dark.png"), new GuidePage(R.string.open_cache_guide_6, "open_cache_guide_6_en_light.png", "open_cache_guide_6_en_dark.png", "open_cache_guide_6_ru_light.png", "open_cache_guide_6_ru_dark.png")});
    }
}
