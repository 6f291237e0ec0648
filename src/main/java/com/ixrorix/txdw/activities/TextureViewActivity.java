/*
 * Previews one texture in each stored format and saves the chosen variant as an image. onCreate
 * reads the background color and format preferences, then starts TextureLoadTask, which builds a
 * TxdReader for every format whose path extra is not "none" and shows them as tabs of
 * MipmapPreviewFragment. formatNames and textures are filled in the same order, so the row picked
 * in the save-as list indexes the matching reader through selectedIndex. Saving decodes that
 * reader's bitmap and writes it as PNG or JPEG into a new file in the chosen folder.
 */
package com.ixrorix.txdw.activities;

import app.filepicker.FilePicker;
import app.filepicker.FilePickerProvider;
import app.filepicker.FilePickerResultParser;
import app.txd2.TxdReader;
import adapter.TexturePagerAdapter;
import app.ui.MipmapPreviewFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import texture2.ImageLoaders;
import texture2.Logger;
import texture2.UriUtils;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.ixrorix.txdw.R;

public class TextureViewActivity extends BaseActivity {

    private Bundle arguments;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ProgressDialog progressDialog;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    private TexturePagerAdapter pagerAdapter;
    /**
     * Position of the current color in the chooser's arrays, kept in step with colorValue by
     * applyColor.
     */
    private int colorIndex = 0;
    /**
     * -1 until applyColor matches a known name; given to each fragment and to the pager adapter.
     */
    private int colorValue = -1;
    /**
     * Filled on the background thread by TextureLoadTask, holding at most four readers, one per
     * format.
     */
    private List<TxdReader> textures = new ArrayList<TxdReader>();
    private int thumbWidth = 0;
    private int thumbHeight = 0;
    /**
     * Labels for the save-as list, in the same order as textures.
     */
    private List<String> formatNames = new ArrayList<String>();
    private String textureName = "";
    private String format = "";
    /**
     * Written by ItemClickListener before the picker opens and read by showSaveResult once a
     * folder is chosen.
     */
    int selectedIndex = 0;
    /**
     * Package-visible so ItemClickListener can open the picker through it.
     */
    final FilePicker filePicker = FilePickerProvider.getPicker();
    private final FilePickerResultParser fileResultHelper = new FilePickerResultParser();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_texture_view);

        // 0 is white, 1 is gray, 2 is black;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // color holds an untranslated name such as "White"; format defaults to "PNG".
        String color = prefs.getString("color", "White");
        format = prefs.getString("format","PNG");
        applyColor(color);

        setContentView(R.layout.activity_texture);

        Toolbar toolbar = findViewById(R.id.toolbar_textureview);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The launching intent must carry extras, including texturename, game and all four path
        // extras, because they are used without checks.
        arguments = getIntent().getExtras();

        textureName = arguments.getString("texturename");
        getSupportActionBar().setTitle(textureName);

        tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.viewpager_texture);

        // SP values scale with density and font size; e.g. at a scaled density of 2.0 these give
        // 280 by 560 pixels, with the cast truncating any fraction.
        thumbWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 140, getResources().getDisplayMetrics());
        thumbHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 280, getResources().getDisplayMetrics());

        // The spinner stays up until TextureLoadTask's onPostExecute dismisses it.
        progressDialog = new ProgressDialog(TextureViewActivity.this);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        new TextureLoadTask().execute();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_texture, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.menu_settings_background_color) {
            // Both arrays share the index order applyColor assigns, so which maps the tapped
            // localized label to the fixed name saved in preferences.
            final String colorStrings[] = new String[]{
                    getString(R.string.color_white),
                    getString(R.string.color_gray),
                    getString(R.string.color_black),
                    getString(R.string.color_red),
                    getString(R.string.color_green),
                    getString(R.string.color_blue),
                    getString(R.string.color_cyan),
                    getString(R.string.color_magenta),
                    getString(R.string.color_yellow)
            };
            final String colorStringsNoLoc[] = new String[]{
                    "White",
                    "Gray",
                    "Black",
                    "Red",
                    "Green",
                    "Blue",
                    "Cyan",
                    "Magenta",
                    "Yellow"
            };
            MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);

            builder.setCancelable(true)
                    .setTitle(R.string.background_color)
                    .setSingleChoiceItems(colorStrings, colorIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The fixed English name is stored, not the label, so the saved value
                            // reads back the same in any language.
                            String color = colorStringsNoLoc[which];
                            applyColor(color);
                            prefsEditor = prefs.edit();
                            prefsEditor.putString("color", color);
                            prefsEditor.apply();
                            // applyColor has already updated colorValue, so the adapter receives
                            // the newly chosen color.
                            pagerAdapter.setColor(colorValue);
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        }
        if(id == R.id.menu_save){
            // Row positions here equal indices in textures, which ItemClickListener relies on.
            String[] items = new String[formatNames.size()];
            formatNames.toArray(items);
            MaterialAlertDialogBuilder builder = ImageLoaders.createDialogBuilder(this);

            builder.setCancelable(true)
                    .setTitle(R.string.save_as)
                    .setItems(items, new ItemClickListener(this))
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean saveBitmapTo(Bitmap bitmap, DocumentFile destination) {
        try {
            // textureName becomes the file name; any format other than "PNG" gets the JPEG type
            // and encoder.
            DocumentFile file = UriUtils.createFileWithMimeType(
                    destination,
                    format.equals("PNG") ? "image/png" : "image/jpeg",
                    textureName
            );
            // A null file means the folder did not create the document; failure is reported
            // without throwing.
            if (file == null) {
                return false;
            }

            OutputStream out = getApplicationContext()
                    .getContentResolver()
                    .openOutputStream(file.getUri());

            // Quality 100 is the highest setting; PNG ignores it because it is lossless.
            try {
                if (format.equals("PNG")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }

                out.flush();
            } finally {
                out.close();
            }
            return true;
        } catch (Exception ex) {
            Logger.logException(ex);
            return false;
        }
    }

    final void showSaveResult(DocumentFile destination) {
        // selectedIndex must point into textures; the bitmap is decoded again on each save, on the
        // calling thread.
        boolean success = saveBitmapTo(textures.get(selectedIndex).decodeBitmap(), destination);
        Snackbar message = success
                ? Snackbar.make(findViewById(R.id.mainlayout_texture_view), getString(R.string.save_success), Snackbar.LENGTH_LONG)
                : Snackbar.make(findViewById(R.id.mainlayout_texture_view), getString(R.string.save_failure), Snackbar.LENGTH_LONG);
        message.show();
    }

    /**
     * Result for request code 20; a null URI means no folder was chosen and nothing happens.
     */
    private void onImagePicked(Uri uri) {
        if (uri != null) {
            try {
                showSaveResult(UriUtils.resolveDocumentFile(uri, getApplicationContext()));
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 20) {
            onImagePicked(fileResultHelper.getExportUri(this, resultCode, data));
        }
    }

    private void applyColor(String color){
        // Names outside these nine match no case and leave colorValue and colorIndex as they were.
        switch (color) {
            case "Gray":
                colorValue = getResources().getColor(R.color.background_gray);
                colorIndex = 1;
                break;
            case "Black":
                colorValue = getResources().getColor(R.color.background_black);
                colorIndex = 2;
                break;
            case "White":
                colorValue = getResources().getColor(R.color.background_white);
                colorIndex = 0;
                break;
            case "Red":
                colorValue = getResources().getColor(R.color.background_red);
                colorIndex = 3;
                break;
            case "Green":
                colorValue = getResources().getColor(R.color.background_green);
                colorIndex = 4;
                break;
            case "Blue":
                colorValue = getResources().getColor(R.color.background_blue);
                colorIndex = 5;
                break;
            case "Cyan":
                colorValue = getResources().getColor(R.color.background_cyan);
                colorIndex = 6;
                break;
            case "Magenta":
                colorValue = getResources().getColor(R.color.background_magenta);
                colorIndex = 7;
                break;
            case "Yellow":
                colorValue = getResources().getColor(R.color.background_yellow);
                colorIndex = 8;
                break;
        }
    }

    /**
     * Reads the texture variants passed in the intent extras on a background thread
     * and shows them as tabs when done.
     */
    class TextureLoadTask extends AsyncTask<Void,Void, Void> {


        @Override
        protected Void doInBackground(Void ... params) {

            // Each path extra is a URI string or "none"; for each present one, the matching offset
            // and size ints go to its TxdReader along with game and the format name.
            String dxtFilePath = arguments.getString("dxtfilepath");
            String etcFilePath = arguments.getString("etcfilepath");
            String pvrFilePath = arguments.getString("pvrfilepath");
            String xboxFilePath = arguments.getString("xboxfilepath");
            String game = arguments.getString("game");

            // The order DXT, ETC, PVR, XBOX 360 fixes both the tab order and the save-list order.
            if (!dxtFilePath.equals("none")) {
                formatNames.add("DXT");
                Uri uri = Uri.parse(dxtFilePath);
                int offset = arguments.getInt("dxtoffset");
                int size = arguments.getInt("dxtsize");
                textures.add(new TxdReader(game,"DXT", offset, size, uri, getApplicationContext()));
            }
            if (!etcFilePath.equals("none")) {
                formatNames.add("ETC");
                Uri etcuri = Uri.parse(etcFilePath);
                int etcoffset = arguments.getInt("etcoffset");
                int etcsize = arguments.getInt("etcsize");
                textures.add(new TxdReader(game,"ETC", etcoffset, etcsize, etcuri, getApplicationContext()));
            }
            if (!pvrFilePath.equals("none")) {
                formatNames.add("PVR");
                Uri pvruri = Uri.parse(pvrFilePath);
                int pvroffset = arguments.getInt("pvroffset");
                int pvrsize = arguments.getInt("pvrsize");
                textures.add(new TxdReader(game,"PVR", pvroffset, pvrsize, pvruri, getApplicationContext()));
            }
            if (!xboxFilePath.equals("none")) {
                formatNames.add("XBOX 360");
                Uri xboxuri = Uri.parse(xboxFilePath);
                int xboxoffset = arguments.getInt("xboxoffset");
                int xboxsize = arguments.getInt("xboxsize");
                textures.add(new TxdReader(game,"XBOX 360", xboxoffset, xboxsize, xboxuri, getApplicationContext()));
            }
            return null;
        }

        protected void onPostExecute(final Void param) {

            // Runs on the main thread, where fragments and the adapter can be attached to the
            // views.
            List fragments = new ArrayList<>();

            for (TxdReader tex : textures) {
                MipmapPreviewFragment frag = new MipmapPreviewFragment();
                frag.setTexture(tex);
                frag.setSize(thumbWidth,thumbHeight);
                frag.setBackgroundColor(colorValue);
                fragments.add(frag);
            }

            pagerAdapter = new TexturePagerAdapter(getSupportFragmentManager(), fragments);

            viewPager.setAdapter(pagerAdapter);
            // With at most four pages, a limit of 4 keeps every format's fragment alive when
            // switching tabs.
            viewPager.setOffscreenPageLimit(4);
            tabLayout.setupWithViewPager(viewPager);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });
        }

    }
}
