/*
 * Launches one activity under Robolectric with native graphics on a 360x640 dp xhdpi screen and
 * lets ScreenHost run its services. It then prints the visible texts depth-first and renders the
 * decor view into a PNG. The host is created before the activity and stopped last.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: with the host's part of ScreenHost, runs the app's launcher, or the screen named by -Dscreen, under Robolectric as a user
 * would see it, prints the screen's visible texts and writes its picture to target/SCREEN.png.
 * README's start command runs it; the test suite does not.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        String screen = System.getProperty("screen", "MainActivity");
        // The property is a simple class name joined to this package, so -Dscreen=Audio218401
        // loads that class from here; an unknown name throws ClassNotFoundException.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(AppStart.class.getPackage().getName() + "." + screen);
        ScreenHost host = new ScreenHost();
        Activity activity = Robolectric.buildActivity(type).setup().visible().get();
        // runServices is called only after the activity is created, resumed and made visible, the
        // same order the tests' setUp uses.
        host.runServices();

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + screen);
        printTexts(root);

        // createBitmap throws on a zero width or height, so this relies on the decor view having
        // been laid out by visible().
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        String file = "target/" + screen + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + file);
        host.stop();
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with its whole subtree, matching what a
        // user sees; a TextView with empty text prints nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
