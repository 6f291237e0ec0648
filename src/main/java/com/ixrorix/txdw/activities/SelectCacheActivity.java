/*
 * Turns the parcelable cache list from the launching intent into display strings. A tap returns
 * the entry itself, not its label, with RESULT_OK. Finishing without a tap leaves the default
 * canceled result.
 */
package com.ixrorix.txdw.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.ixrorix.txdw.R;

import java.util.ArrayList;
import java.util.List;

import texture2.TextureEntry;

/**
 * Lists the caches handed over in CACHE_CONTAINERS (as TextureScanner found them) and returns the
 * one tapped as SELECTED_CONTAINER.
 */
public class SelectCacheActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.select_cache_title);
        setContentView(R.layout.activity_select_cache);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        List<TextureEntry> caches = getIntent().getParcelableArrayListExtra("CACHE_CONTAINERS");
        List<String> names = new ArrayList<>();
        for (TextureEntry cache : caches) {
            // A cache without a game shows only its txt name; any other adds the game in brackets,
            // as name (game).
            names.add(cache.getGame() == null ? cache.getTxtName() : cache.getTxtName() + " (" + cache.getGame() + ")");
        }
        ListView list = findViewById(R.id.cache_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // names and caches share indices, so position picks the same entry that was shown in
            // that row.
            setResult(RESULT_OK, new Intent().putExtra("SELECTED_CONTAINER", caches.get(position)));
            finish();
        });
    }
}
