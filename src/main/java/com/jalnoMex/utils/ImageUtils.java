/*
 * Rotates a bitmap by a whole number of degrees into a new bitmap, passing null or a zero angle
 * through unchanged.
 */
package com.jalnoMex.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Работа с картинками
 */
public class ImageUtils {

    // картинка, повёрнутая на угол в градусах
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The filter flag smooths pixels for angles that are not multiples of 90; at 90 or 270
        // degrees the result's width and height swap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
