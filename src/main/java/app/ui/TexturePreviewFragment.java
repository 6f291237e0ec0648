/*
 * Shows a named texture preview with a progress bar while a background task builds TxdReader
 * instances for up to three formats, then displays the first one's bitmap. showTexture starts a
 * load and cancels any running one, while clearPreview and onDestroy cancel a running load and
 * hide the progress bar. These methods and the task share the loading flag and the loadTask field.
 * loading is set in showTexture and cleared when the bitmap is applied or the load is cancelled.
 */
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

public class TexturePreviewFragment extends Fragment {

    private TextView label;

    private ImageView imageView;

    private ProgressBar progressBar;

    private LoadTextureTask loadTask;

    private boolean loading = false;

    class LoadTextureTask extends AsyncTask<Void, Void, Void> {

        /**
         * Filled in DXT, ETC, PVR order, skipping each format whose path is "none"; only index 0
         * is displayed.
         */
        private List<TxdReader> textures = new ArrayList<>();

        private String dxtPath, etcPath, pvrPath;

        private String game;

        private int dxtOffset, dxtSize;

        private int etcOffset, etcSize;

        private int pvrOffset, pvrSize;

        public LoadTextureTask(String dxtPath, String etcPath, String pvrPath, String game,
                               int dxtOffset, int dxtSize, int etcOffset, int etcSize,
                               int pvrOffset, int pvrSize) {
            this.dxtPath = dxtPath;
            this.etcPath = etcPath;
            this.pvrPath = pvrPath;
            this.game = game;

            this.dxtSize = dxtSize;
            this.dxtOffset = dxtOffset;
            this.etcOffset = etcOffset;
            this.etcSize = etcSize;
            this.pvrOffset = pvrOffset;
            this.pvrSize = pvrSize;
        }

        /**
         * Example: with dxtPath "none" and the other two set, the list holds the ETC reader, then
         * the PVR reader, and the ETC bitmap is shown. With all three set to "none" the list is
         * empty, so get(0) throws, the exception is logged, and the progress bar stays visible
         * with loading still true.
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

        /**
         * Runs on the background thread; each path string is parsed as a Uri and passed to a
         * TxdReader along with its offset, size and the game.
         */
        protected Void loadTextures(Void... dummy) {
            if (!dxtPath.equals("none")) {
                Uri dxtUri = Uri.parse(dxtPath);
                // getContext() is read on the background thread and returns null if the fragment
                // has been detached by then.
                textures.add(new TxdReader(game, "DXT", dxtOffset, dxtSize, dxtUri, getContext()));
            }

            if (!etcPath.equals("none")) {
                Uri etcUri = Uri.parse(etcPath);
                textures.add(new TxdReader(game, "ETC", etcOffset, etcSize, etcUri, getContext()));
            }

            if (!pvrPath.equals("none")) {
                Uri pvrUri = Uri.parse(pvrPath);
                textures.add(new TxdReader(game, "PVR", pvrOffset, pvrSize, pvrUri, getContext()));
            }

            return null;
        }

        protected void finishLoading(Void param) {
            // Nothing is applied unless isAdded() holds and getActivity() is non-null.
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

    public void showTexture(String name, String dxtPath, String etcPath, String pvrPath, String game,
                            int dxtOffset, int dxtSize, int etcOffset, int etcSize,
                            int pvrOffset, int pvrSize) {
        // label, imageView and progressBar are set in onCreateView, so this must only be called
        // after the view exists.
        label.setText(name);

        // A cancelled AsyncTask does not receive onPostExecute, so the earlier load can no longer
        // replace the new image.
        if (loading && loadTask != null)
            loadTask.cancel(true);

        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        imageView.setImageBitmap(null);

        // A new task is created each time, because an AsyncTask can be executed only once.
        loadTask = new LoadTextureTask(dxtPath, etcPath, pvrPath, game,
                dxtOffset, dxtSize, etcOffset, etcSize, pvrOffset, pvrSize);
        loadTask.execute();
    }

    public void clearPreview() {
        // Only acts while isAdded() is true; cancelling resets loading so that a later showTexture
        // starts clean.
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
        // Cancels a running load so it never touches these views after onDestroy.
        if (loading) {
            if (loadTask != null)
                loadTask.cancel(true);
            loading = false;
            progressBar.setVisibility(View.GONE);
        }

        super.onDestroy();
    }

}
