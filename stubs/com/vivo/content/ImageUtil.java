// Stand-in for the phone's icon redraw utility com.vivo.content.ImageUtil: the "redrawn" icon is the
// given drawable rendered into a bitmap of its own size.
package com.vivo.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class ImageUtil {
    private static ImageUtil instance;

    public static synchronized ImageUtil getInstance(Context context) {
        if (instance == null) {
            instance = new ImageUtil();
        }
        return instance;
    }

    public Bitmap createRedrawIconBitmap(Drawable icon) {
        return render(icon);
    }

    public Bitmap createRedrawIconBitmap(Drawable icon, boolean newAdaptivePlatform) {
        return render(icon);
    }

    /** Draws the icon at its intrinsic size (1 px where it has none); null for a null icon. */
    static Bitmap render(Drawable icon) {
        if (icon == null) {
            return null;
        }
        int width = Math.max(1, icon.getIntrinsicWidth());
        int height = Math.max(1, icon.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);
        return bitmap;
    }
}
