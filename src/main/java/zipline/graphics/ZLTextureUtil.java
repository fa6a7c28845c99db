/*
 * Encodes raw 32-bit pixel buffers as PNG or JPEG byte arrays through an Android Bitmap. Each
 * compress method creates an ARGB_8888 bitmap, rewrites the caller's ints from ABGR to ARGB in
 * place, copies them in using the row stride and compresses into memory, returning null on
 * failure.
 */
package zipline.graphics;

import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.os.Build;

import java.io.ByteArrayOutputStream;

public class ZLTextureUtil {
    /**
     * Swaps the red and blue bytes while keeping alpha and green: 0xFF0000FF becomes 0xFFFF0000.
     * The mask clears the top byte before the right shift, so the sign bit cannot spread.
     */
    private static void swizzle_abgr_to_argb(int[] pixels)
    {
        for (int i = 0; i < pixels.length; ++i) {
            int color = pixels[i];
            int argb = color & 0xFF00FF00;
            argb |=    (color & 0x00FF0000) >> 16;
            argb |=    (color & 0x000000FF) << 16;
            pixels[i] = argb;
        }
    }

    /**
     * On API 26 and later the bitmap is tagged sRGB and honours withAlpha; older versions ignore
     * withAlpha.
     */
    public static Bitmap createBitmap(int width, int height, boolean withAlpha) {
        Bitmap bitmap = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ColorSpace colorspace = ColorSpace.get(ColorSpace.Named.SRGB);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888, withAlpha, colorspace);
        } else {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        return bitmap;
    }

    public static byte[] compressPNG(int[] pixels, int width, int height, int stride, boolean hasAlpha) {
        Bitmap bitmap = createBitmap(width, height, hasAlpha);
        if (bitmap == null) {
            return null;
        }
        // Bitmap expects ARGB pixels, so the input array is converted in place first
        swizzle_abgr_to_argb(pixels);
        // Stride arrives in bytes and setPixels wants ints, e.g. a 4096-byte row is 1024 pixels of
        // 4 bytes.
        int strideInInts = stride / 4;
        bitmap.setPixels(pixels, 0, strideInInts, 0, 0, width, height);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect here.
        if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
            return output.toByteArray();
        }
        return null;
    }

    // compressQuality ranges from 0 to 100
    public static byte[] compressJPEG(int[] pixels, int width, int height, int stride, int compressQuality) {
        // JPEG stores no alpha, so the bitmap is created opaque.
        Bitmap bitmap = createBitmap(width, height, false);
        if (bitmap == null) {
            return null;
        }
        // Bitmap expects ARGB pixels, so the input array is converted in place first
        swizzle_abgr_to_argb(pixels);
        int strideInInts = stride / 4;
        bitmap.setPixels(pixels, 0, strideInInts, 0, 0, width, height);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, output)) {
            return output.toByteArray();
        }
        return null;
    }
}
