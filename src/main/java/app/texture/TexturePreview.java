/*
 * Fills an ImageView with either fixed icons or textures loaded through the app's shared
 * ImageLoader. Which path is used depends on the "texturesPreview" preference, which defaults to
 * false. Preview requests are enqueued and complete asynchronously, while the disabled path sets
 * the icon at once.
 */
package app.texture;

import app.txd2.TextureDefinition;

import androidx.preference.PreferenceManager;

import coil.ImageLoader;
import coil.request.ImageRequest;

import com.ixrorix.txdw.TXD_Tool;

import com.ixrorix.txdw.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import texture2.ImageExtensionsKt;

import android.content.Context;
import android.widget.ImageView;

public final class TexturePreview {
    public static final Companion companion = new Companion(null);
    private final ImageLoader imageLoader;
    /**
     * Read only at construction, so a preference change applies only to instances created
     * afterwards.
     */
    private final boolean previewEnabled;

    public TexturePreview(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.imageLoader = TXD_Tool.getInstance().getAppComponent().getImageLoader();
        this.previewEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("texturesPreview", false);
    }

    public final void showPlaceholder(ImageView view) {
        Intrinsics.checkNotNullParameter(view, "view");
        // When previews are on, even the fixed icon goes through the loader as a request targeting
        // this view.
        if (this.previewEnabled) {
            ImageLoader loader = this.imageLoader;
            ImageRequest request = new ImageRequest.Builder(view.getContext()).data(R.drawable.ic_alias).target(view).build();
            loader.enqueue(request);
            return;
        }
        view.setImageResource(R.drawable.ic_alias);
    }

    public final void showTexture(ImageView view, TextureDefinition texture) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(texture, "texture");
        if (this.previewEnabled) {
            ImageLoader loader = this.imageLoader;
            // On failure the request shows ic_texture, the same icon the disabled path sets
            // directly.
            ImageRequest request = new ImageRequest.Builder(view.getContext()).data(texture).placeholder(ImageExtensionsKt.startProgressIndicator(view, 8.0f, 2.0f)).error(R.drawable.ic_texture).target(view).build();
            loader.enqueue(request);
            return;
        }
        view.setImageResource(R.drawable.ic_texture);
    }

    /**
     * Has no members of its own; the constructor taking a marker only calls the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
