/*
 * Launches the app the way the settings tests do, prints each function row's title to standard
 * output, and draws the window's decor view into an ARGB bitmap saved as a PNG. NATIVE graphics
 * mode makes that drawing produce real pixels.
 */
package com.vivo.SmartKey;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: boots the app under Robolectric, opens what the launcher intent resolves to, prints the
 * rows on screen and writes target/start-screen.png. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity activity = SmartKeyScreens.launch();
        View screen = activity.getWindow().getDecorView();
        for (TextView row : SmartKeyScreens.rowTitles(activity)) {
            System.out.println("row: " + row.getText());
        }
        // The decor already has a size because launch laid the window out; at zero width or
        // height, createBitmap would throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target must exist there; the quality
        // of 100 is ignored for PNG.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start-screen.png");
    }
}
