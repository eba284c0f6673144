/*
 * Runs the viewer activity end to end under Robolectric. It covers memory-pressure callbacks that
 * reach a load still in progress, Dropbox sign-in chosen by where a picked file lives, state that
 * survives activity recreation, and the Kernel callbacks that fetch referenced parts from an OBB
 * archive or a Dropbox folder. Each test calls start() first. openPending and openFromGallery feed
 * the viewer the same activity results a user pick would. freeMemory replaces what ActivityManager
 * reports, so it must run before the code that reads available memory.
 */
package com.jalderel.kompasviewer;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.Kernel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewerSystemTest extends ViewerTestBase {

    /**
     * Makes ActivityManager report mib mebibytes available, at 1048576 bytes each, so
     * freeMemory(1000) reports 1,048,576,000 bytes.
     */
    private static void freeMemory(long mib) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = mib * 1048576L;
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setMemoryInfo(info);
    }

    /** The open button and FileDialog's answer, with the load left waiting for its thread. */
    private Viewer.LoadTask openPending(File file) {
        // Granting the read permission first lets the open click go straight to FileDialog instead
        // of stopping at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        viewer.findViewById(R.id.open).performClick();
        shadowOf(viewer).receiveResult(shadowOf(viewer).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(FileDialog.RESULT_PATH, file.getPath()));
        // The task is returned before it has run, so callers can check whether it gets cancelled
        // while still pending.
        return viewer.loadTask;
    }

    @Test
    public void lowMemoryCancelsLoadingAndFinishesUnder15Percent() throws Exception {
        freeMemory(1000);
        start();
        List<Runnable> waiting = new ArrayList<Runnable>();
        // Every AsyncTask's background work is only collected in this list and never executed, so
        // the load started below stays unfinished until something cancels it.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        File model = write("part.m3d", "KF", "box 0 0 0 1 1 1");

        Viewer.LoadTask load = openPending(model);
        // A RUNNING_LOW trim is expected to leave the load alone, while RUNNING_CRITICAL must
        // cancel it.
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertFalse(load.isCancelled());
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertTrue(load.isCancelled());

        load = openPending(model);
        RuntimeEnvironment.getApplication().onLowMemory();
        // idle() drains the main looper so the cancelled task's completion is delivered and its
        // status becomes FINISHED.
        idle();
        assertTrue(load.isCancelled());
        assertEquals(AsyncTask.Status.FINISHED, load.getStatus());
        // With 1000 MiB still reported, cancelling the load must not close the activity;
        // onLowMemory finishes it only after the figure drops to 140 MiB.
        assertFalse(viewer.isFinishing());

        freeMemory(140);
        RuntimeEnvironment.getApplication().onLowMemory();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void under25PercentWhileLoadingStopsTheOpening() throws Exception {
        freeMemory(1000);
        start();
        File slow = new File(dir, "slow.m3d");
        // A named pipe blocks any reader until a writer opens it, so the referenced part's read
        // stalls and the assembly load stays in progress while memory is checked.
        new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor();
        File assembly = write("slow.a3d", "KF", "box 0 0 0 1 1 1", "ref slow.m3d");
        // Memory is lowered only after start(), so only the load sees the 200 MiB figure.
        freeMemory(200);
        Viewer.LoadTask load = openPending(assembly);
        try {
            // Waits until Kernel.stop turns true, the sign that the opening was told to stop.
            waitFor(() -> Kernel.stop);
        } finally {
            // Writing to the pipe in finally unblocks the stalled read even if the wait fails.
            // Opening a FIFO for writing blocks until a reader appears, so the write runs on its
            // own daemon thread, which cannot keep the JVM alive.
            Thread writer = new Thread(() -> {
                try (FileOutputStream out = new FileOutputStream(slow)) {
                    out.write("KF\npart Медленная\n".getBytes("UTF-8"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            writer.setDaemon(true);
            writer.start();
        }
        waitFor(() -> load.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(AsyncTask.Status.FINISHED, load.getStatus());
        // The stopped load must end in the open-error alert rather than finishing the activity.
        assertFalse(viewer.isFinishing());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ошибка открытия", shadowOf(alert).getTitle().toString());
    }

    /** The gallery button, then Gallery's answer. */
    private void openFromGallery(File file) throws Exception {
        viewer.findViewById(R.id.gallery).performClick();
        Intent request = shadowOf(viewer).getNextStartedActivity();
        // Checks that the click targets Gallery before returning its answer with type LOCAL.
        assertEquals(Gallery.class.getName(), request.getComponent().getClassName());
        shadowOf(viewer).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(Gallery.RESULT_PATH, file.getPath()).putExtra(Gallery.RESULT_TYPE, "LOCAL"));
        // Start.finishTasks runs before returning, so callers assert on the state it leaves.
        Start.finishTasks(viewer);
    }

    @Test
    public void fileUnderTheDropboxMirrorSignsInToDropbox() throws Exception {
        start();
        openFromGallery(write("local.m3d", "KF", "box 0 0 0 1 1 1"));
        // A file outside the dropbox folder leaves the token as an empty string; one under
        // dir/dropbox must produce a token beginning with Viewer.DROPBOX_APP_KEY.
        assertEquals("", viewer.dbxToken);
        openFromGallery(write("dropbox/shared.m3d", "KF", "box 0 0 0 1 1 1"));
        assertTrue(viewer.dbxToken.startsWith(Viewer.DROPBOX_APP_KEY));
        assertEquals("shared.m3d", new File(text(R.id.filenameText)).getName());
    }

    @Test
    public void recreationKeepsFlagsCameraFileNameAndToken() throws Exception {
        start();
        File model = write("dropbox/shared.m3d", "KF", "box 0 0 0 100 50 20");
        openFromGallery(model);
        // The right view, the section and the menu are each switched on, so recreation has
        // non-default state to restore. The matrices are cloned so later changes to the render
        // arrays cannot alter the saved copies.
        click(R.id.buttonRight);
        click(R.id.section);
        click(R.id.menu);
        float[] model0 = render().modelMtr_.clone();
        float[] nav0 = render().navView_.clone();
        String token = viewer.dbxToken;

        controller.recreate();
        // Recreation builds a new activity instance, so the field must be reassigned before any
        // helper reads it; idle() then lets the restored state apply.
        viewer = controller.get();
        idle();
        assertTrue(shown(R.id.sectionFrame) && shown(R.id.menuLayout) && shown(R.id.orient));
        assertEquals(model.getPath(), text(R.id.filenameText));
        assertEquals(model.getPath(), text(R.id.fName));
        assertArrayEquals(model0, render().modelMtr_, 0);
        assertArrayEquals(nav0, render().navView_, 0);
        assertEquals(token, viewer.dbxToken);

        File part = write("part.m3d", "KF");
        // part.m3d holds only the header line and the assembly ends with an unreadable box line.
        // The load dialog is expected to show the referenced part's path, not the assembly's.
        open(write("broken.a3d", "KF", "ref part.m3d", "box unreadable"));
        assertEquals(part.getPath(), ((TextView) viewer.loadDialog.findViewById(R.id.fileNameText)).getText().toString());
    }

    @Test
    public void kernelCallbacksFetchPartsFromTheObbAndFromDropbox() throws Exception {
        start();
        // isFileExist returns 0 for the library part while no OBB holds it.
        assertEquals(0, viewer.isFileExist(new File(dir, "partlib/bolt.m3d").getPath()));
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + viewer.getPackageName());
        obbDir.mkdirs();
        // The archive sits under Android/obb/<package>, follows the main.<n>.<package>.obb naming
        // pattern, and stores the part at partlib/bolt.m3d.
        File obb = new File(obbDir, "main.17." + viewer.getPackageName() + ".obb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            zip.putNextEntry(new ZipEntry("partlib/bolt.m3d"));
            zip.write("KF\nbox 0 0 0 5 5 30\npart Болт М8\n".getBytes("UTF-8"));
        }
        open(write("asm.a3d", "KF", "box 0 0 0 10 10 10", "part Корпус", "libref bolt.m3d"));
        assertEquals("Корпус\nБолт М8", Kernel.getAssemblyStruct());
        assertTrue(new File(dir, "partlib/bolt.m3d").exists());
        float[] gab = new float[6];
        render().getGab3D(gab);
        // The housing box reaches z 10 but the bolt reaches 30, so gab[5] equal to 30 shows that
        // the bolt geometry from the archive was loaded.
        assertEquals(30f, gab[5], 0);

        File remote = Files.createTempDirectory("dropbox").toFile();
        // The dropbox.remote property points the Dropbox side at a temporary folder. That folder
        // holds a newer fresh.m3d and a missing.m3d that has no local copy.
        System.setProperty("dropbox.remote", remote.getPath());
        Files.write(new File(remote, "fresh.m3d").toPath(), "KF\npart Новая".getBytes("UTF-8"));
        Files.write(new File(remote, "missing.m3d").toPath(), "KF\npart Скачанная".getBytes("UTF-8"));
        File stale = write("dropbox/fresh.m3d", "KF", "part Старая");
        // Backdating the local copy by an hour (3,600,000 ms) makes it older than the remote file,
        // so the load must overwrite it; the check below compares its bytes with the remote text.
        stale.setLastModified(System.currentTimeMillis() - 3600_000L);
        open(write("dropbox/asm.a3d", "KF", "box 0 0 0 1 1 1", "ref fresh.m3d", "ref missing.m3d"));
        assertEquals("Новая\nСкачанная", Kernel.getAssemblyStruct());
        assertEquals("KF\npart Новая", new String(Files.readAllBytes(stale.toPath()), "UTF-8"));

        // A string sent from native code shows in the load dialog only after idle() runs the
        // posted update.
        viewer.onNativeStringCall("Чтение детали");
        idle();
        assertEquals("Чтение детали", ((TextView) viewer.loadDialog.findViewById(R.id.fileNameText)).getText().toString());
        // Asking about a file that does not exist returns 0 and, after idle(), puts that path in
        // the dialog.
        assertEquals(0, viewer.isFileExist(new File(dir, "nowhere.m3d").getPath()));
        idle();
        assertEquals(new File(dir, "nowhere.m3d").getPath(),
                ((TextView) viewer.loadDialog.findViewById(R.id.fileNameText)).getText().toString());
    }
}
