/*
 * Stand-in for com.jalralio.tileview.graphics.BitmapDecoder (the tiled map view's library, not
 * served here): turns a tile's file name into a bitmap.
 */
package com.jalralio.tileview.graphics;

import android.content.Context;
import android.graphics.Bitmap;

public interface BitmapDecoder {
    Bitmap decode(String fileName, Context context);
}
