/*
 * Coil Fetcher that turns a TXDTexture into a BitmapDrawable. It asks CacheLookup for the current
 * cache and has that cache decode the texture inside fetch.
 */
package app.texture;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import app.texture2.TXDTexture;

import coil.bitmap.BitmapPool;
import coil.decode.DataSource;
import coil.decode.Options;
import coil.fetch.DrawableResult;
import coil.fetch.Fetcher;
import coil.size.Size;

import kotlin.coroutines.Continuation;

import texture2.CacheLookup;

/**
 * Coil fetcher for the pictures of the TXD texture list: decodes the texture's first level with
 * TxdRepository. Results are not cached (no key), so a rewritten file is decoded again.
 */
public final class TxdTextureFetcher implements Fetcher<TXDTexture> {
    private final Context context;

    public TxdTextureFetcher(Context context) {
        this.context = context;
    }

    @Override
    public boolean handles(TXDTexture data) {
        // Defers to Fetcher's default handles, so every TXDTexture is accepted.
        return Fetcher.DefaultImpls.handles(this, data);
    }

    @Override
    public String key(TXDTexture data) {
        return null;
    }

    @Override
    public Object fetch(BitmapPool pool, TXDTexture data, Size size, Options options, Continuation continuation) {
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), CacheLookup.INSTANCE.findCache(context).decodeTexture(data, context));
        // isSampled is false because the bitmap is not scaled to the requested size.
        // DataSource.DISK tells Coil the image came from storage, not from memory.
        return new DrawableResult(drawable, false, DataSource.DISK);
    }
}
