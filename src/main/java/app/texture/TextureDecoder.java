/*
 * Acts as an image fetcher that turns a FileEntry into a BitmapDrawable. Its cache key combines
 * path, name and the file's last-modified value, so a changed file gets a new key. Decoding reads
 * the texture descriptor first, then decodes a bitmap at the descriptor's full width and height.
 * The bitmap is scaled only when a pixel size is requested.
 */
package app.texture;

import app.texture2.FileEntry;
import app.texture2.TextureDescriptor;

import kotlin.coroutines.Continuation;

import coil.bitmap.BitmapPool;

import coil.decode.DataSource;
import coil.decode.Options;

import coil.fetch.DrawableResult;
import coil.fetch.Fetcher;

import kotlin.jvm.internal.Intrinsics;

import coil.size.PixelSize;
import coil.size.Size;

import texture2.ImageExtensionsKt;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public final class TextureDecoder implements Fetcher {
    private final Context context;

    public TextureDecoder(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    @Override
    public boolean handles(Object data) {
        // The cast accepts only FileEntry; any other data type throws ClassCastException here.
        return supports((FileEntry) data);
    }

    @Override
    public String key(Object data) {
        return cacheKey((FileEntry) data);
    }

    @Override
    public Object fetch(BitmapPool pool, Object data, Size size, Options options, Continuation callback) {
        return decode(pool, (FileEntry) data, size, options, callback);
    }

    public boolean supports(FileEntry data) {
        return Fetcher.DefaultImpls.handles(this, data);
    }

    public String cacheKey(FileEntry data) {
        Intrinsics.checkNotNullParameter(data, "data");
        // For path "/x", name "tex" and last-modified 123, the key is "/x/tex:123".
        return data.getPath() + "/" + data.getName() + ":" + ImageExtensionsKt.getFileLastModified(data.getPath(), this.context);
    }

    public Object decode(BitmapPool pool, FileEntry data, Size size, Options options, Continuation callback) {
        DrawableResult outputImage;
        // A new decoder from the texture package, a different class from this one, is created for
        // each call.
        texture.TextureDecoder texture = new texture.TextureDecoder();
        TextureDescriptor info = texture.readDescriptor(data, this.context);
        // For a PixelSize request, the full-size bitmap is resized with filtering to exactly that
        // width and height and marked as sampled.
        if (size instanceof PixelSize) {
            Bitmap bitmap = texture.decodeBitmap(info, info.getWidth(), info.getHeight(), this.context);
            PixelSize pixelSize = (PixelSize) size;
            Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, pixelSize.getWidth(), pixelSize.getHeight(), true);
            Intrinsics.checkNotNullExpressionValue(bitmap2, "createScaledBitmap(...)");
            Resources resources = this.context.getResources();
            Intrinsics.checkNotNullExpressionValue(resources, "getResources(...)");
            outputImage = new DrawableResult(new BitmapDrawable(resources, bitmap2), true, DataSource.DISK);
        } else {
            Bitmap bitmap3 = texture.decodeBitmap(info, info.getWidth(), info.getHeight(), this.context);
            Intrinsics.checkNotNullExpressionValue(bitmap3, "decode(...)");
            Resources resources2 = this.context.getResources();
            Intrinsics.checkNotNullExpressionValue(resources2, "getResources(...)");
            outputImage = new DrawableResult(new BitmapDrawable(resources2, bitmap3), false, DataSource.DISK);
        }
        return outputImage;
    }
}
