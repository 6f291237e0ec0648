package app.texture;

import app.txd2.TextureDefinition;

import androidx.preference.PreferenceManager;

import c0.e_2;

import com.ixrorix.txdw.TXD_Tool;

import l3.g_2;
import l3.k_2;

import res.DrawableRes;

import texture2.UriDocumentHelper;

import android.content.Context;
import android.widget.ImageView;

public final class TexturePreview {
    public static final Companion companion = new Companion(null);
    private final e_2 imageLoader;
    private final boolean previewEnabled;

    public TexturePreview(Context context) {
        k_2.f(context, "context");
        this.imageLoader = TXD_Tool.getInstance().getComponent().getImageLoader();
        // The preference is read once here, with a default of false. A later change only affects
        // instances created after it.
        this.previewEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("texturesPreview", false);
    }

    public final void showPlaceholder(ImageView view) {
        k_2.f(view, "view");
        if (this.previewEnabled) {
            e_2 loader = this.imageLoader;
            n0.d_2 request = ((n0.e_2) new n0.e_2(view.getContext()).a(DrawableRes.placeholderIcon)).e(view).c();
            loader.b(request);
            return;
        }
        // With previews off the loader is bypassed and the static icon is set directly.
        view.setImageResource(DrawableRes.placeholderIcon);
    }

    public final void showTexture(ImageView view, TextureDefinition texture) {
        k_2.f(view, "view");
        k_2.f(texture, "texture");
        if (this.previewEnabled) {
            e_2 loader = this.imageLoader;
            // The texture definition itself is the data for the request, and the request is tied
            // to the view.
            n0.d_2 request = ((n0.e_2) ((n0.e_2) new n0.e_2(view.getContext()).a(texture)).d(UriDocumentHelper.startProgressIndicator(view, 8.0f, 2.0f)).b(DrawableRes.textureIcon)).e(view).c();
            loader.b(request);
            return;
        }
        view.setImageResource(DrawableRes.textureIcon);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(g_2 marker) {
            this();
        }
    }
}
