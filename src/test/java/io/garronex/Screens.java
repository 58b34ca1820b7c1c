/*
 * Renders a window's decor view into an ARGB bitmap and saves it as a PNG under target/screens, so
 * a person can inspect what a test drew. The Activity and Dialog overloads only fetch their window
 * and hand off to the Window overload, which does all the work.
 */
package io.garronex;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.Window;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes a PNG of a screen (an activity's or a dialog's window) to target/screens/, for a person to look at.
 * The test class needs @GraphicsMode(NATIVE); @Config(qualifiers = "w360dp-h640dp-xxhdpi") gives 1080x1920.
 */
final class Screens {
    private Screens() {}

    static File shot(Activity activity, String name) throws Exception {
        return shot(activity.getWindow(), name);
    }

    static File shot(Dialog dialog, String name) throws Exception {
        return shot(dialog.getWindow(), name);
    }

    static File shot(Window window, String name) throws Exception {
        View root = window.getDecorView();
        File png = new File("target/screens", name + ".png");
        // A view that was never laid out has zero size, and Bitmap.createBitmap throws on a zero
        // width or height. In that case nothing is written and the path is still returned, so
        // callers cannot tell from it whether the file exists.
        if (root.getWidth() == 0 || root.getHeight() == 0) return png;
        // The result of mkdirs is ignored; if the folder cannot be made, the FileOutputStream
        // below throws instead.
        png.getParentFile().mkdirs();
        root.jumpDrawablesToCurrentState(); // a radio or switch shows its new state, not a frame of its animation
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
