/*
 * Feeds a FragmentPagerAdapter from a list the caller owns, in list order. Page titles and color
 * changes cast each element to MipmapPreviewFragment, so every element must be one.
 */
package adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.ui.MipmapPreviewFragment;

import java.util.List;

/**
 * TextureViewActivity's tabs: one MipmapPreviewFragment per variant, titled with its label (DXT,
 * ETC, PVR).
 */
public class TexturePagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments;

    public TexturePagerAdapter(FragmentManager manager, List<Fragment> fragments) {
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps tabs that are off screen below RESUMED, so
        // only the visible tab's fragment reaches onResume.
        super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return ((MipmapPreviewFragment) fragments.get(position)).getTextureName();
    }

    /** Repaints the background behind every tab's picture. */
    public void setColor(int color) {
        for (Fragment fragment : fragments) {
            ((MipmapPreviewFragment) fragment).setBackgroundColor(color);
            ((MipmapPreviewFragment) fragment).updateBackground();
        }
    }
}
