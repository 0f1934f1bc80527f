package com.fenbetia.earstick.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.io.ByteArrayOutputStream;

public class ImgUtils {

    /**
     * Decodes JPEG (or any BitmapFactory format) bytes; null if they cannot be decoded.
     */
    public static Bitmap bytes2Bitmap(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public static byte[] bitmap2Bytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Cuts the centre of the bitmap to a circle as wide as its shorter side, the picture turned
     * by angle degrees (clockwise) about the centre. The paint draws the circle mask.
     */
    public static Bitmap toRoundBitmap(Bitmap bitmap, float angle, Paint paint) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        float half = size / 2f;
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        paint.setXfermode(null);
        canvas.drawCircle(half, half, half, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.rotate(angle, half, half);
        canvas.drawBitmap(bitmap, half - bitmap.getWidth() / 2f, half - bitmap.getHeight() / 2f, paint);
        paint.setXfermode(null);
        return output;
    }
}
