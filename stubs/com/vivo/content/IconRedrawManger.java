// Stand-in for the phone's launcher icon redraw service com.vivo.content.IconRedrawManger: both
// bitmaps are the given drawable rendered, as ImageUtil does.
package com.vivo.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class IconRedrawManger {
    private static IconRedrawManger instance;

    public static synchronized IconRedrawManger getInstance(Context context) {
        if (instance == null) {
            instance = new IconRedrawManger();
        }
        return instance;
    }

    public Bitmap createIconBitmap(Context context, Drawable icon, String packageName,
            String className, Boolean newAdaptivePlatform) {
        return ImageUtil.render(icon);
    }

    public Bitmap createDoubleAppBitmap(Context context, Drawable icon, String packageName,
            String className, Boolean newAdaptivePlatform) {
        return ImageUtil.render(icon);
    }
}
