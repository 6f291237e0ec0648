package app.texture;

import app.texture2.FileEntry;
import app.texture2.TextureDescriptor;
import app.txd.TextureReader;

import b3.d_2;

import e0.a_2;

import h0.l_2;

import i0.e_2;
import i0.g_2;

import l3.k_2;

import o0.f_2;

import texture2.UriDocumentHelper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public final class TextureDecoder implements g_2 {
    private final Context context;

    public TextureDecoder(Context context) {
        k_2.f(context, "context");
        this.context = context;
    }

    /**
     * Data is cast straight to FileEntry, so any other type throws ClassCastException.
     */
    @Override
    public boolean a(Object data) {
        return supports((FileEntry) data);
    }

    @Override
    public String b(Object data) {
        return cacheKey((FileEntry) data);
    }

    @Override
    public Object c(a_2 fetcher, Object data, f_2 size, l_2 options, d_2 callback) {
        return decode2(fetcher, (FileEntry) data, size, options, callback);
    }

    public boolean supports(FileEntry data) {
        return g_2.a_2.a(this, data);
    }

    public String cacheKey(FileEntry data) {
        k_2.f(data, "data");
        // The last-modified time is part of the key, so a file rewritten under the same path and
        // name gets a new key and its cached image is not reused.
        return data.getPath() + "/" + data.getName() + ":" + UriDocumentHelper.getFileLastModified(data.getPath(), this.context);
    }

    public Object decode2(a_2 fetcher, FileEntry data, f_2 size, l_2 options, d_2 callback) {
        e_2 outputImage;
        TextureReader texture = new TextureReader();
        // A new reader is made per call, and the descriptor is read before either branch, so both
        // branches decode the same offset and length.
        TextureDescriptor info = texture.readDescriptor(data, this.context);
        // Only a pixel size makes the bitmap get scaled to the requested dimensions, with
        // filtering on. This branch passes true to the result and the other passes false.
        if (size instanceof o0.c_2) {
            Bitmap bitmap = texture.decodeBitmap(info, info.getOffset(), info.getLength(), this.context);
            o0.c_2 pixelSize = (o0.c_2) size;
            Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, pixelSize.d(), pixelSize.c(), true);
            k_2.e(bitmap2, "createScaledBitmap(...)");
            Resources resources = this.context.getResources();
            k_2.e(resources, "getResources(...)");
            outputImage = new e_2(new BitmapDrawable(resources, bitmap2), true, h0.e_2.DISK);
        } else {
            Bitmap bitmap3 = texture.decodeBitmap(info, info.getOffset(), info.getLength(), this.context);
            k_2.e(bitmap3, "decode(...)");
            Resources resources2 = this.context.getResources();
            k_2.e(resources2, "getResources(...)");
            outputImage = new e_2(new BitmapDrawable(resources2, bitmap3), false, h0.e_2.DISK);
        }
        return outputImage;
    }
}
