/*
 * Shows one texture's details and image and lets the user switch between its mipmap levels. The
 * host must set the texture, sizes and background colour through the setters before the view is
 * built, because onCreateView reads all of them. Picking a different level in the spinner stores
 * its index, shows a blocking progress dialog and starts MipmapTask. That task scales the bitmap
 * on a background thread, then puts it into the shared imageView and dismisses the dialog.
 */
package com.ixrorix.txdw.e;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixrorix.txdw.R;
import com.ixrorix.txdw.data.IntRect;
import com.ixrorix.txdw.data.TextureLoader;
import com.ixrorix.txdw.texture.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class MipmapFragment extends Fragment {
    /**
     * Source of all shown data; it must be set before onCreateView or getTitle, which both
     * dereference it.
     */
    private TextureLoader textureInfo;
    private ImageView imageView;

    /**
     * Pixel side lengths for the image view: squareSize for equal or shorter sides, and rectSize
     * for the longer side of a non-square texture.
     */
    private int squareSize = 0;
    private int rectSize = 0;
    /**
     * -1 is the default; while it is unchanged under a dark theme, the image gets a transparent
     * background instead.
     */
    private int backgroundColor = -1;

    /**
     * Spinner position of the level shown, starting at 0; MipmapTask reads it when it runs, not
     * when it is created.
     */
    private int selectedMipmap = 0;

    private ProgressDialog progressDialog;

    AdapterView.OnItemSelectedListener mipmapSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The initial value 0 matches the first spinner entry, so the spinner's initial
            // selection, or picking the current level again, starts no load.
            if (position != selectedMipmap) {
                selectedMipmap = position;
                // Each selection creates a new dialog and keeps it in the field so the task can
                // dismiss it; because it is not cancelable, it blocks input until the load ends.
                progressDialog = new ProgressDialog(n());
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(0);
                progressDialog.setMessage(W(R.string.loading));
                progressDialog.setCancelable(false);
                progressDialog.show();
                new MipmapTask().execute();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    public String getTitle() {
        return textureInfo.getName();
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setSizes(int squareSize, int rectSize) {
        this.squareSize = squareSize;
        this.rectSize = rectSize;
    }

    public void setTextureInfo(TextureLoader textureInfo) {
        this.textureInfo = textureInfo;
    }

    public void applyBackground() {
        // Makes the same three-way choice as onCreateView. A failed decode always gets
        // transparent, a dark theme with the default colour gets transparent, and otherwise the
        // set colour is used. It needs imageView, so call it only after onCreateView.
        if (textureInfo.isDecodeFailed()) {
            imageView.setBackgroundColor(Color.TRANSPARENT);
        } else if (ThemeUtils.isDarkTheme(n()) && backgroundColor == -1) {
            imageView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            imageView.setBackgroundColor(backgroundColor);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mipmap, container, false);
        imageView = v.findViewById(R.id.textureviewimage);
        TextView size = v.findViewById(R.id.textureviewsize);
        TextView type = v.findViewById(R.id.textureviewtype);
        TextView rle = v.findViewById(R.id.textureviewrle);
        TextView mipmap = v.findViewById(R.id.textureviewmipmaps);
        TextView bytes = v.findViewById(R.id.textureviebytes);

        int width = textureInfo.getWidth();
        int height = textureInfo.getHeight();

        size.setText(width + "x" + height);
        type.setText(textureInfo.getFormatName());
        bytes.setText(textureInfo.getPayloadSize() + " " + t1().getResources().getString(R.string.bytes));

        if (textureInfo.hasMask()) {
            rle.setText(R.string.rle);
        } else {
            rle.setText(R.string.withoutrle);
        }

        if (textureInfo.isFlagged()) {
            mipmap.setText(R.string.mipmaps);
        } else {
            mipmap.setText(R.string.withoutmipmaps);
        }

        // Exactly one of the three size branches applies; for example, a 256x128 texture gets
        // rectSize wide and squareSize high, and a 128x256 one the reverse.
        if (width == height) {
            imageView.requestLayout();
            imageView.getLayoutParams().width = squareSize;
            imageView.getLayoutParams().height = squareSize;
        }

        if (width > height) {
            imageView.requestLayout();
            imageView.getLayoutParams().width = rectSize;
            imageView.getLayoutParams().height = squareSize;
        }

        if (width < height) {
            imageView.requestLayout();
            imageView.getLayoutParams().width = squareSize;
            imageView.getLayoutParams().height = rectSize;
        }

        // A failed decode shows the error drawable on a transparent background, whatever colour
        // was chosen.
        if (textureInfo.isDecodeFailed()) {
            imageView.setImageResource(R.drawable.ic_image_error);
            imageView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            imageView.setImageBitmap(textureInfo.getBitmap());
            if (ThemeUtils.isDarkTheme(n()) && backgroundColor == -1) {
                imageView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                imageView.setBackgroundColor(backgroundColor);
            }
        }

        Spinner spinner = v.findViewById(R.id.miplevels);

        // Only flagged textures get a level spinner; for the others it is hidden, so no level can
        // be picked.
        if (textureInfo.isFlagged()) {
            List<IntRect> list = textureInfo.getMipLevels();
            List<String> items = new ArrayList<>();
            int i = 0;

            for (IntRect rect : list) {
                // Labels are numbered by list position, for example Mipmap #0 256x256 then Mipmap
                // #1 128x128, and that position is what the listener later passes to
                // getScaledBitmap.
                items.add("Mipmap #" + i + " " + rect.getWidth() + "x" + rect.getHeight());

                i++;
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(s1(), android.R.layout.simple_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(mipmapSelectedListener);
        } else {
            spinner.setVisibility(View.GONE);
        }

        return v;
    }

    class MipmapTask extends AsyncTask<Void, Void, Void> {
        private Bitmap bitmap;

        @Override
        protected Void doInBackground(Void... voids) {
            Log.i("TXD_Tool", "Processing mipmap");
            // Runs off the UI thread and reads selectedMipmap at execution time.
            bitmap = textureInfo.getScaledBitmap(selectedMipmap);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A fragment left during the load has no host activity any more.
            if (n() == null) {
                return;
            }
            n().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageBitmap(bitmap);
                    progressDialog.dismiss();
                }
            });

            bitmap = null;
        }
    }
}
