/*
 * Test stand-in for the device's wallpaper service: Robolectric 4.18.1's own WallpaperManager
 * shadow cannot load at SDK 35, so this one takes its place and keeps the last bitmap set.
 */
package com.vallezo.pocket;

import android.app.WallpaperManager;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperManager.class)
public class WallpaperServiceShadow {
    static volatile Bitmap wallpaper;

    @Implementation
    protected void setBitmap(Bitmap bitmap) {
        wallpaper = bitmap;
    }
}
