package app.ui;

import app.txd2.TxdReader;

import texture2.Logger;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import com.ixrorix.txdw.R;

/**
 * Previews one texture. Up to three encodings are loaded in the background, and the first one
 * loaded is shown.
 */
public class TexturePreviewFragment extends Fragment {

    private TextView label;

    private ImageView imageView;

    private ProgressBar progressBar;

    private LoadTextureTask loadTask;

    private boolean loading = false;

    /**
     * Builds one TxdReader per path that isn't "none", in the order DXT, ETC, PVR. Index 0 is
     * therefore the first encoding present.
     */
    class LoadTextureTask extends AsyncTask<Void, Void, Void> {

        private List<TxdReader> textures = new ArrayList<>();

        private String dxtPath, etcPath, pvrPath;

        private String textureName;

        private int dxtWidth, dxtHeight;

        private int etcWidth, etcHeight;

        private int pvrWidth, pvrHeight;

        public LoadTextureTask(String dxtPath, String etcPath, String pvrPath, String textureName,
                               int dxtWidth, int dxtHeight, int etcWidth, int etcHeight,
                               int pvrWidth, int pvrHeight) {
            this.dxtPath = dxtPath;
            this.etcPath = etcPath;
            this.pvrPath = pvrPath;
            this.textureName = textureName;

            this.dxtHeight = dxtHeight;
            this.dxtWidth = dxtWidth;
            this.etcWidth = etcWidth;
            this.etcHeight = etcHeight;
            this.pvrWidth = pvrWidth;
            this.pvrHeight = pvrHeight;
        }

        /**
         * If all three paths were "none", get(0) throws. The exception is logged, and the progress
         * bar and loading flag stay as they were.
         */
        private void applyFirstTexture() {
            try {
                imageView.setImageBitmap(textures.get(0).getBitmap());
                progressBar.setVisibility(View.GONE);

                loading = false;
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        protected Void loadTextures(Void... dummy) {
            // "none" marks an absent encoding; the paths must not be null.
            if (!dxtPath.equals("none")) {
                Uri dxtUri = Uri.parse(dxtPath);
                textures.add(new TxdReader(textureName, "DXT", dxtWidth, dxtHeight, dxtUri, getContext()));
            }

            if (!etcPath.equals("none")) {
                Uri etcUri = Uri.parse(etcPath);
                textures.add(new TxdReader(textureName, "ETC", etcWidth, etcHeight, etcUri, getContext()));
            }

            if (!pvrPath.equals("none")) {
                Uri pvrUri = Uri.parse(pvrPath);
                textures.add(new TxdReader(textureName, "PVR", pvrWidth, pvrHeight, pvrUri, getContext()));
            }

            return null;
        }

        protected void finishLoading(Void param) {
            // Nothing is applied unless e0() holds and m() is non-null.
            if (isAdded() && getActivity() != null)
                getActivity().runOnUiThread(() -> applyFirstTexture());
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadTextures(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishLoading(result);
        }

    }

    public TexturePreviewFragment() {
        // Empty constructor is required for Fragment subclasses.
    }

    public void showTexture(String name, String dxtPath, String etcPath, String pvrPath, String textureName,
                            int dxtWidth, int dxtHeight, int etcWidth, int etcHeight,
                            int pvrWidth, int pvrHeight) {
        // label, imageView and progressBar are set in v0, so this must only be called after the
        // view exists.
        label.setText(name);

        // A cancelled AsyncTask skips onPostExecute, so a superseded load can't overwrite the new
        // texture.
        if (loading && loadTask != null)
            loadTask.cancel(true);

        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        imageView.setImageBitmap(null);

        loadTask = new LoadTextureTask(dxtPath, etcPath, pvrPath, textureName,
                dxtWidth, dxtHeight, etcWidth, etcHeight, pvrWidth, pvrHeight);
        loadTask.execute();
    }

    public void clearPreview() {
        if (isAdded()) {
            if (loading) {
                if (loadTask != null)
                    loadTask.cancel(true);
                loading = false;
            }

            progressBar.setVisibility(View.GONE);
            imageView.setImageBitmap(null);
            label.setText(getString(R.string.previewhint));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_texture, container, false);

        label = (TextView)view.findViewById(R.id.texturepviewtitle);
        imageView = (ImageView)view.findViewById(R.id.texturepviewimage);
        progressBar = (ProgressBar)view.findViewById(R.id.texturepviewprogress);

        return view;
    }

    @Override
    public void onDestroy() {
        // Cancels a running load so it never touches these views after z0.
        if (loading) {
            if (loadTask != null)
                loadTask.cancel(true);
            loading = false;
            progressBar.setVisibility(View.GONE);
        }

        super.onDestroy();
    }

}
