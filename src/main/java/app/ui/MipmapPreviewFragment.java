/*
 * Fills a texture detail view from a TxdReader: the size, format, byte count, RLE and mipmap
 * labels, an ImageView sized to fit and showing the texture bitmap, and a spinner of mip levels.
 * Picking a different level shows a modal spinner dialog and starts LoadMipmapTask. The task
 * decodes that level off the UI thread, then puts the bitmap in the ImageView and dismisses the
 * dialog. selectedMipmap is the state that the listener and the task share. updateBackground
 * reapplies the background rule that onCreateView uses.
 */
package app.ui;

import app.txd2.MipLevel;
import app.txd2.TxdReader;

import texture2.NightMode;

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

import java.util.ArrayList;
import java.util.List;

import com.ixrorix.txdw.R;

/**
 * Shows a texture's details and a preview of one mip level. setTexture and setSize must be called
 * before onCreateView runs, because onCreateView reads both.
 */
public class MipmapPreviewFragment extends Fragment {

    private ImageView imageView;
    private TxdReader texture;
    /**
     * Target view size from setSize; both stay 0 if setSize is never called.
     */
    private int width = 0;
    private int height = 0;
    /**
     * White is handled specially in night mode; see updateBackground.
     */
    private int backgroundColor = Color.WHITE;
    /**
     * Starts at 0, so a selection of position 0 while it still holds 0 starts no decode; the first
     * image shown comes from texture.getBitmap() instead.
     */
    private int selectedMipmap = 0;
    /**
     * Created anew for each level change and dismissed by the task that change started.
     */
    private ProgressDialog progressDialog;

    public String getTextureName() {
        return texture.getName();
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public void setTexture(TxdReader texture) {
        this.texture = texture;
    }

    /**
     * Failed textures always get a transparent background. In night mode a white background also
     * becomes transparent, while any other colour is kept. imageView must already exist, so call
     * this only after onCreateView.
     */
    public void updateBackground() {
        if (texture.hasFailed())
            imageView.setBackgroundColor(Color.TRANSPARENT);
        else {
            if (NightMode.isNightMode(getActivity()))
                if (backgroundColor == Color.WHITE)
                    imageView.setBackgroundColor(Color.TRANSPARENT);
                else
                    imageView.setBackgroundColor(backgroundColor);
            else
                imageView.setBackgroundColor(backgroundColor);
        }
    }

    AdapterView.OnItemSelectedListener mipmapSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Reselecting the current level does nothing. Example: with level 0 shown, picking
            // "Mipmap #2" sets selectedMipmap to 2 and starts a decode; picking it again starts
            // none.
            if (position != selectedMipmap) {
                selectedMipmap = position;

                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.loading));
                // Not cancelable, so the dialog can only be closed by the dismiss in showBitmap.
                progressDialog.setCancelable(false);
                progressDialog.show();

                new LoadMipmapTask().execute();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }

    };

    class LoadMipmapTask extends AsyncTask<Void, Void, Void> {

        private Bitmap bitmap;

        protected Void loadBitmap(Void... params) {
            Log.i("TXD_Tool", "Processing mipmap");
            // Runs on the AsyncTask background thread and reads selectedMipmap at this moment, so
            // a selection change made before this line decides which level is decoded.
            bitmap = texture.decodeMipmap(selectedMipmap);
            return null;
        }

        protected void showBitmap(Void param) {
            // A fragment detached during the decode has no activity; its dialog went with that
            // activity's windows.
            if (getActivity() == null) {
                return;
            }
            // showBitmap is called from onPostExecute, which already runs on the UI thread, so
            // runOnUiThread runs the Runnable at once and the bitmap is set before the field is
            // cleared below.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageBitmap(bitmap);
                    progressDialog.dismiss();
                }
            });

            // Drops the task's reference once the ImageView holds the bitmap.
            bitmap = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showBitmap(result);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mipmap, container, false);
        imageView = (ImageView)view.findViewById(R.id.textureviewimage);
        TextView txtTextureSize = (TextView)view.findViewById(R.id.textureviewsize);
        TextView txtTextureFormat = (TextView)view.findViewById(R.id.textureviewtype);
        TextView txtTextureRle = (TextView)view.findViewById(R.id.textureviewrle);
        TextView txtTextureMipmaps = (TextView)view.findViewById(R.id.textureviewmipmaps);
        TextView txtTextureSizeOnMemory = (TextView)view.findViewById(R.id.textureviebytes);

        int textureWidth = texture.getWidth();
        int textureHeight = texture.getHeight();

        txtTextureSize.setText(textureWidth + "x" + textureHeight);
        txtTextureFormat.setText(texture.getFormat());
        // The byte count is followed by the localized "bytes" string; requireContext throws if the
        // fragment is not attached.
        txtTextureSizeOnMemory.setText(texture.getDataSize() + " " + requireContext().getResources().getString(R.string.bytes));

        if (texture.isRunLengthEncoded())
            txtTextureRle.setText(R.string.rle);
        else
            txtTextureRle.setText(R.string.withoutrle);

        if (texture.hasMipmaps())
            txtTextureMipmaps.setText(R.string.mipmaps);
        else
            txtTextureMipmaps.setText(R.string.withoutmipmaps);

        // The three branches size the view by the texture's shape. With setSize(300, 500), a
        // 256x256 texture gets 300x300, a 512x256 texture gets 500 wide by 300 high, and a 256x512
        // texture gets 300 wide by 500 high.
        if (textureWidth == textureHeight) {
            imageView.requestLayout();
            imageView.getLayoutParams().width = width;
            imageView.getLayoutParams().height = width;
        }

        if (textureWidth > textureHeight) {
            imageView.requestLayout();
            imageView.getLayoutParams().width = height;
            imageView.getLayoutParams().height = width;
        }

        if (textureWidth < textureHeight) {
            imageView.requestLayout();
            imageView.getLayoutParams().width = width;
            imageView.getLayoutParams().height = height;
        }

        // A failed texture shows an error drawable on a transparent background; otherwise the full
        // bitmap is shown, and its background follows the same rule as updateBackground.
        if (texture.hasFailed()) {
            imageView.setImageResource(R.drawable.ic_image_error);
            imageView.setBackgroundColor(Color.TRANSPARENT);
        }
        else {
            imageView.setImageBitmap(texture.getBitmap());
            if (NightMode.isNightMode(getActivity())) {
                if (backgroundColor == Color.WHITE)
                    imageView.setBackgroundColor(Color.TRANSPARENT);
                else
                    imageView.setBackgroundColor(backgroundColor);
            }
            else
                imageView.setBackgroundColor(backgroundColor);
        }

        Spinner spinner = (Spinner)view.findViewById(R.id.miplevels);

        // Only textures with mipmaps list their levels; for others the spinner is hidden. An entry
        // reads like "Mipmap #0 256x256", and its position is the index passed to decodeMipmap.
        if (texture.hasMipmaps()) {
            List<MipLevel> mipmaps = texture.getMipmaps();
            List<String> mipmapDimensions = new ArrayList<>();
            int mipmapLevel = 0;

            for (MipLevel mipmap : mipmaps) {
                mipmapDimensions.add("Mipmap #" + mipmapLevel + " " + mipmap.getWidth() + "x" + mipmap.getHeight());
                mipmapLevel++;
            }

            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(requireActivity(), android.R.layout.simple_spinner_item, mipmapDimensions);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(spinnerAdapter);

            // The listener is only set when the texture has mipmaps, after the adapter is in
            // place.
            spinner.setOnItemSelectedListener(mipmapSelectedListener);
        }
        else
            spinner.setVisibility(View.GONE);

        return view;
    }

}
