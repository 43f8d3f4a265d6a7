/*
 * Drives one activity of the app through Robolectric and reports what it shows. start loads the
 * activity class named by a system property and registers AudioService with Host before setup. It
 * idles the main looper so posted work settles, then reads the title. findList searches the decor
 * view depth-first for the first list, and text flattens each attached row. Finally the decor view
 * is drawn into a bitmap and saved as a PNG, with all results printed to standard output.
 */
package com.zenvomex.RKelly;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric (the README's start command): the launcher activity, or the one the
 * property "activity" names, through create, start, resume and visible. Prints its title and every row its
 * list shows, and writes a screenshot of the window to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The name is appended to the package, so it must be a simple class name there; a class
        // that is not an Activity makes asSubclass throw ClassCastException.
        String name = System.getProperty("activity", "Audio136028");
        Class<? extends Activity> type = Class.forName("com.zenvomex.RKelly." + name).asSubclass(Activity.class);
        Host.bindAudioService(AudioService.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Title: " + (activity.getActionBar() != null ? activity.getActionBar().getTitle() : activity.getTitle()));
        View root = activity.getWindow().getDecorView();
        ViewGroup list = findList(root);
        if (list != null) {
            // Only attached children are visited, so the rows are those laid out on screen, not
            // every adapter item.
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("Row " + i + ": " + text(list.getChildAt(i)));
            }
        }

        // createBitmap throws IllegalArgumentException if the decor view has zero width or height,
        // that is, if it was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; FileOutputStream throws FileNotFoundException if the
        // target directory does not exist.
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static ViewGroup findList(View view) {
        if (view instanceof android.support.v7.widget.RecyclerView || view instanceof AbsListView) {
            return (ViewGroup) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ViewGroup found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder result = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String part = text(group.getChildAt(i));
                if (!part.isEmpty()) {
                    // Empty parts are skipped, so a row of TextViews "Low tone", "" and "A low
                    // sine tone." prints "Low tone | A low sine tone.".
                    result.append(result.length() > 0 ? " | " : "").append(part);
                }
            }
        }
        return result.toString();
    }
}
