/*
 * Builds the player activity, makes it visible and runs its started services. It then lays the
 * window out at 720x1280 px, which is w360dp-h640dp at xhdpi's 2x density from @Config, draws it
 * into an ARGB_8888 bitmap and writes that bitmap as PNG to target/screen.png. NATIVE graphics
 * mode makes the draw produce real pixels.
 */
package com.ixlerel.dev28802.app918679;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host here, Robolectric, and saves its screen as target/screen.png. Run by
 * the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchScreen {

    @Test
    public void launch() throws Exception {
        TestServices.bind();
        Audioplayer_1600108600_c9a3270a8f screen = Robolectric.buildActivity(Audioplayer_1600108600_c9a3270a8f.class).setup().visible().get();
        TestServices.runStartedServices();
        View root = screen.getWindow().getDecorView();
        // Exact measure specs fix the window size instead of leaving it to the decor view: 360 dp
        // times 2 gives 720 and 640 dp times 2 gives 1280.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        // mkdirs creates target when it does not exist yet, so the stream can open the file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file.getAbsolutePath());
    }
}
