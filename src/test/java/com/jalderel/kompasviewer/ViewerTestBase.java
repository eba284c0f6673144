package com.jalderel.kompasviewer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.Kernel;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts Viewer as a user does and hands it files in the kernel stand-in's document form.
 */
public abstract class ViewerTestBase {
    protected ActivityController<Viewer> controller;
    protected Viewer viewer;
    protected File dir;

    @Before
    public void resetKernel() {
        // Kernel keeps its document, listener and picked curves in static fields, so without this
        // reset one test's document would still be current in the next.
        Kernel.reset();
    }

    protected Viewer start() throws Exception {
        controller = Robolectric.buildActivity(Viewer.class).setup();
        viewer = controller.get();
        Start.finishTasks(viewer);
        // write builds paths on dir, so start must run before write or open.
        dir = viewer.getExternalFilesDir(null);
        return viewer;
    }

    protected File write(String path, String... lines) throws IOException {
        File file = new File(dir, path);
        // Creates missing folders, so a path such as "sub/a.m3d" works. The lines are joined with
        // "\n" and have no final newline.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), String.join("\n", Arrays.asList(lines)).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The open button, then FileDialog's answer. */
    protected void open(File file) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        viewer.findViewById(R.id.open).performClick();
        // The click starts an activity. Its intent is taken here and answered with RESULT_OK and
        // the file's path under FileDialog.RESULT_PATH.
        Intent request = shadowOf(viewer).getNextStartedActivity();
        shadowOf(viewer).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(FileDialog.RESULT_PATH, file.getPath()));
        Start.finishTasks(viewer);
    }

    protected MeshRender render() {
        // The cast fails unless Viewer's non-configuration instance is a MeshRender or null.
        return (MeshRender) viewer.onRetainNonConfigurationInstance();
    }

    protected String text(int id) {
        return ((TextView) viewer.findViewById(id)).getText().toString();
    }

    protected boolean shown(int id) {
        return viewer.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected void click(int id) {
        viewer.findViewById(id).performClick();
        // Runs the main-thread work the click posted, so its effects show when click returns.
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for work on the app's own threads, running the main looper meanwhile. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 1000 times, 10 ms apart (about 10 s), then returns without failing even if
        // the condition is still false, so callers must check it again.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }
}
