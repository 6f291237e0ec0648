/*
 * Base for guide screens. A subclass supplies the title, the preference key and the page list, and
 * onCreate wires them into a ViewPager2 with one button. The page adapter picks each page's
 * picture from the assets by language and night mode, both read once when the adapter is created.
 * The button's label follows the selected page. A click advances one page or, on the last page,
 * stores the preference and finishes.
 */
package guide;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.ixrorix.txdw.R;
import com.ixrorix.txdw.activities.BaseActivity;

import java.io.InputStream;
import java.util.List;

import texture2.Logger;
import texture2.NightMode;

/**
 * A guide: its pages in a pager, each a picture over a text. Next turns the page; on the last
 * page Done stores the guide's shown-preference as true and closes it.
 */
public abstract class GuideBaseActivity extends BaseActivity {

    public abstract int getTitleResId();

    public abstract String getShownPreferenceKey();

    /**
     * A raw list: every element must be a GuidePage, since the adapter casts each one when
     * binding.
     */
    public abstract List getPages();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getTitleResId());
        toolbar.setNavigationOnClickListener(v -> finish());

        // Read once here and shared by the adapter, the page callback and the button, so all three
        // use the same page count.
        final List pages = getPages();
        final ViewPager2 pager = findViewById(R.id.guide_pager);
        final Button next = findViewById(R.id.guide_next);
        pager.setAdapter(new PageAdapter(pages));
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                next.setText(position == pages.size() - 1 ? R.string.guide_done : R.string.guide_next);
            }
        });
        next.setOnClickListener(v -> {
            // With one page, index 0 is not below 0, so the first tap saves and closes. With an
            // empty list, size()-1 is -1 and a tap also saves and closes.
            if (pager.getCurrentItem() < pages.size() - 1) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            } else {
                // Only this branch writes the preference. Leaving through the toolbar's navigation
                // button finishes without it, so the guide still counts as not shown.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(getShownPreferenceKey(), true).apply();
                finish();
            }
        });
    }

    private class PageAdapter extends RecyclerView.Adapter<PageAdapter.PageHolder> {
        private final List pages;
        /**
         * Any language other than ru, e.g. de, gets the English pictures.
         */
        private final boolean russian = getResources().getConfiguration().locale.getLanguage().equals("ru");
        private final boolean dark = NightMode.isNightMode(GuideBaseActivity.this);

        PageAdapter(List pages) {
            this.pages = pages;
        }

        @NonNull
        @Override
        public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.guide_page, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull PageHolder holder, int position) {
            GuidePage page = (GuidePage) pages.get(position);
            holder.text.setText(page.getTextResId());
            // Try-with-resources closes the stream. A missing asset is only logged, and the view
            // keeps its current image. Data that is not a picture makes decodeStream return null,
            // which clears the image.
            try (InputStream in = getAssets().open(page.getPicture(russian, dark))) {
                holder.image.setImageBitmap(BitmapFactory.decodeStream(in));
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }

        class PageHolder extends RecyclerView.ViewHolder {
            final ImageView image;
            final TextView text;

            PageHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.guide_image);
                text = itemView.findViewById(R.id.guide_text);
            }
        }
    }
}
