/*
 * Launches Viewer under Robolectric with native graphics, waits for its background load and mesh
 * tasks, prints the visible texts and buttons, then draws the decor view into a bitmap and saves
 * it as PNG. main runs the class through JUnitCore so it can start from a plain command line,
 * printing each failure's trace and exiting with 0 on success and 1 otherwise. finishTasks is
 * package-visible and is also used by other tests to settle a Viewer after a result arrives.
 */
package com.jalderel.kompasviewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric (the Android host here): launches the manifest's launcher
 * activity, Viewer, lets its first start finish, prints what its screen shows and writes a
 * screenshot to target/viewer.png. Run: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // setup() runs create, start, resume and visible, so the window is laid out before it is
        // printed and drawn.
        Viewer viewer = Robolectric.buildActivity(Viewer.class).setup().get();
        finishTasks(viewer);

        System.out.println("Started: " + viewer.getClass().getSimpleName());
        print(viewer.getWindow().getDecorView());

        View root = viewer.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap rejects a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory.
        File png = new File("target/viewer.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /** Runs the main looper until Viewer's load and mesh tasks have finished. */
    static void finishTasks(Viewer viewer) throws InterruptedException {
        // Polls up to 1000 times with 10 ms sleeps, about ten seconds, and then returns whether or
        // not the tasks finished.
        for (int i = 0; i < 1000; i++) {
            // Runs queued main-looper work, such as completion callbacks posted by the background
            // tasks.
            shadowOf(Looper.getMainLooper()).idle();
            // A null load task counts as done, but the mesh task must exist, so the loop waits
            // until the mesh task has been created and has finished.
            if (done(viewer.loadTask) && done(viewer.generateMeshTask) && viewer.generateMeshTask != null) break;
            Thread.sleep(10);
        }
        // One more pass so work posted by the last task to finish also runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean done(AsyncTask<?, ?, ?> task) {
        // A task that was never created counts as finished.
        return task == null || task.getStatus() == AsyncTask.Status.FINISHED;
    }

    private static void print(View v) {
        // Hidden or not-yet-laid-out views are skipped together with their whole subtree.
        if (!v.isShown() || v.getWidth() == 0) return;
        // Button is tested before TextView because Button extends TextView; ImageButton is not a
        // TextView, so it is reported by its content description.
        if (v instanceof Button) {
            System.out.println("button: " + ((Button) v).getText());
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("text: " + ((TextView) v).getText());
        } else if (v instanceof ImageButton) {
            System.out.println("button: " + v.getContentDescription());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
