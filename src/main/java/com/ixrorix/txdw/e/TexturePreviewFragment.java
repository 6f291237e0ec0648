/*
 * Shows a titled preview of one texture, loading the image in an AsyncTask from up to three format
 * URIs. showPreview cancels any running load before starting a new one, and clearPreview and B0
 * cancel it too, so the loading flag, loadTask and progress bar stay in step. The views are
 * assigned in onCreateView, so showPreview must not be called before it.
 */
package com.ixrorix.txdw.e;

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

import com.ixrorix.txdw.R;
import com.ixrorix.txdw.data.TextureLoader;
import com.ixrorix.txdw.texture.TxdLogger;

import java.util.ArrayList;
import java.util.List;

public class TexturePreviewFragment extends Fragment {
    private TextView titleView;
    private ImageView imageView;
    private ProgressBar progressBar;
    /**
     * True from showPreview until a bitmap is shown or the load is cancelled; it guards every
     * cancel.
     */
    private boolean loading = false;
    private PreviewLoadTask loadTask;

    @Override
    public void B0() {
        // Before delegating to the superclass, stops a running load and hides the progress bar.
        if (loading) {
            if (loadTask != null)
                loadTask.cancel(true);

            loading = false;
            progressBar.setVisibility(View.GONE);
        }

        super.B0();
    }

    public void showPreview(String title, String DXT, String ETC, String PVR, String textureName, int DXTwidth, int DXTheight, int ETCwidth, int ETCheight, int PVRwidth, int PVRheight) {
        titleView.setText(title);

        // A task cancelled here never reaches onPostExecute, so a stale image cannot replace the
        // new one.
        if (loading) {
            if (loadTask != null) {
                loadTask.cancel(true);
            }
        }

        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        imageView.setImageBitmap(null);

        loadTask = new PreviewLoadTask(DXT, ETC, PVR, textureName, DXTwidth, DXTheight, ETCwidth, ETCheight, PVRwidth, PVRheight);
        loadTask.execute();
    }

    public void clearPreview() {
        // Does nothing unless d0() returns true; otherwise it resets the title to the hint text
        // and empties the image.
        if (d0()) {
            if (loading) {
                if (loadTask != null) {
                    loadTask.cancel(true);
                }

                loading = false;
            }

            progressBar.setVisibility(View.GONE);
            imageView.setImageBitmap(null);
            titleView.setText(W(R.string.previewhint));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void t0(Bundle savedInstanceState) {
        super.t0(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_texture, container, false);
        titleView = v.findViewById(R.id.texturepviewtitle);
        imageView = v.findViewById(R.id.texturepviewimage);
        progressBar = v.findViewById(R.id.texturepviewprogress);

        return v;
    }

    class PreviewLoadTask extends AsyncTask<Void, Void, Void> {
        private String DXT;
        private String ETC;
        private String PVR;
        private List<TextureLoader> mipmaps = new ArrayList<>();
        private String textureName;

        private int DXTwidth;
        private int DXTheight;
        private int ETCwidth;
        private int ETCheight;
        private int PVRwidth;
        private int PVRheight;

        public PreviewLoadTask(String DXT, String ETC, String PVR, String textureName, int DXTwidth, int DXTheight, int ETCwidth, int ETCheight, int PVRwidth, int PVRheight) {
            this.DXT = DXT;
            this.ETC = ETC;
            this.PVR = PVR;
            this.textureName = textureName;
            this.DXTheight = DXTheight;
            this.DXTwidth = DXTwidth;
            this.ETCwidth = ETCwidth;
            this.ETCheight = ETCheight;
            this.PVRwidth = PVRwidth;
            this.PVRheight = PVRheight;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The literal none marks a missing format. Each present format adds a loader in DXT,
            // ETC, PVR order; for example, DXT set to none with ETC and PVR present puts ETC
            // first.
            if (!DXT.equals("none")) {
                Uri dxt = Uri.parse(DXT);
                mipmaps.add(new TextureLoader(textureName, "DXT", DXTwidth, DXTheight, dxt, u()));
            }

            if (!ETC.equals("none")) {
                Uri etc = Uri.parse(ETC);
                mipmaps.add(new TextureLoader(textureName, "ETC", ETCwidth, ETCheight, etc, u()));
            }

            if (!PVR.equals("none")) {
                Uri pvr = Uri.parse(PVR);
                mipmaps.add(new TextureLoader(textureName, "PVR", PVRwidth, PVRheight, pvr, u()));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If either check fails, loading stays true and the progress bar stays visible.
            if (!d0() || n() == null)
                return;

            n().runOnUiThread(() -> showBitmap());
        }

        private void showBitmap() {
            try {
                // Only the first loader is shown, so DXT wins over ETC and ETC over PVR. If all
                // three were none, the list is empty and get(0) throws; the exception is logged,
                // and the progress bar and loading flag stay as they were.
                imageView.setImageBitmap(mipmaps.get(0).getBitmap());
                progressBar.setVisibility(View.GONE);
                loading = false;
            } catch (Exception e) {
                TxdLogger.logException(e);
            }
        }
    }
}
