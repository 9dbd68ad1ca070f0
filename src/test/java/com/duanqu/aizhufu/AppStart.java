/*
 * Robolectric run that walks the real start-up path and renders the first tab to a PNG file. It
 * starts the server through TestSupport, sets up LoadingActivity, follows the activity it starts
 * to MainTabActivity and takes the MainActivity tab. Native graphics mode is what makes draw
 * produce real pixels in the Bitmap.
 */
package com.duanqu.aizhufu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the stand-in server, launches the launcher activity,
 * follows it to the main tab screen and saves a screenshot of the subject list in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestSupport.server();
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        MainTabActivity tabs = TestSupport.next(loading, MainTabActivity.class);
        MainActivity main = TestSupport.tab(tabs, R.string.main_tab_tag_1, MainActivity.class);
        View screen = main.getWindow().getDecorView();
        // The decor view is not laid out by a real window here, so it is measured and laid out at
        // a fixed 480×800. Without this it would draw at zero size.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        File out = new File("target/main-screen.png");
        FileOutputStream stream = new FileOutputStream(out);
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        System.out.println("screenshot: " + out.getAbsolutePath());
    }
}
