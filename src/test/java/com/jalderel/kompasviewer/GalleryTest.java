/*
 * Robolectric tests for the Gallery activity, which takes its entries from gallery.txt in the
 * app's files folder, one "model;preview" line each. Tests build models with write from
 * ViewerTestBase and previews with Kernel.saveFilePreview, write the list before the activity
 * starts, and inspect the grid inside tableScroll: a plus button first, then one preview button
 * per entry, tagged with its line. They cover row width by orientation, handing a model back to
 * Viewer, adding files through FileDialog after the read permission, long-press delete, and
 * downloading a file over HTTP from a local server.
 */
package com.jalderel.kompasviewer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.Kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends ViewerTestBase {
    /**
     * Activity under test, set by startGallery.
     */
    private Gallery gallery;
    /**
     * The gallery.txt lines in creation order; also the expected file contents.
     */
    private final List<String> entries = new ArrayList<String>();

    /** A model with its preview, as a gallery.txt line. */
    private String entry(String name) throws Exception {
        // The box length grows with each entry (10, 11, ...) so every model differs.
        File model = write(name, "KF", "box 0 0 0 " + (10 + entries.size()) + " 5 5");
        File preview = new File(dir, name + ".tif");
        Kernel.saveFilePreview(model.getPath(), preview.getPath());
        // A gallery line is the model path and the preview path joined by ';'.
        entries.add(model.getPath() + ";" + preview.getPath());
        return entries.get(entries.size() - 1);
    }

    private void startGallery(Intent intent) throws Exception {
        File list = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gallery.txt");
        // Written before the activity is built so the grid is filled from these entries.
        Files.write(list.toPath(), entries);
        // Window focus is delivered after setup, before pending work is idled.
        gallery = Robolectric.buildActivity(Gallery.class, intent).setup().windowFocusChanged(true).get();
        idle();
    }

    private void startGallery(int count) throws Exception {
        // start() comes first because the gallery intent is built from viewer.
        start();
        for (int i = 0; i < count; i++) entry("m" + i + ".m3d");
        startGallery(new Intent(viewer, Gallery.class));
    }

    private TableLayout table() {
        // The grid is the first child of the scroll view.
        return (TableLayout) ((ScrollView) gallery.findViewById(R.id.tableScroll)).getChildAt(0);
    }

    private ImageButton cell(int row, int column) {
        // Row 0 column 0 holds the plus button, so in portrait entry i sits in cell i + 1, e.g.
        // entry 3 at row 1 column 1.
        return (ImageButton) ((TableRow) table().getChildAt(row)).getChildAt(column);
    }

    private List<String> galleryFile() throws Exception {
        return Files.readAllLines(new File(gallery.getFilesDir(), "gallery.txt").toPath());
    }

    @Test
    public void gridShowsThePlusButtonThenPreviewsThreePerRow() throws Exception {
        start();
        for (int i = 0; i < 4; i++) entry("m" + i + ".m3d");
        // Removing the third entry's preview checks that a missing preview shows the
        // R.drawable.unc placeholder.
        new File(entries.get(2).split(";")[1]).delete();
        startGallery(new Intent(viewer, Gallery.class));
        // The plus button and four entries make five cells; at three per row that is two rows,
        // with entry 2 at row 1 column 0 and entry 3 at row 1 column 1.
        assertEquals(2, table().getChildCount());
        assertEquals(R.drawable.unc, shadowOf(cell(1, 0).getDrawable()).getCreatedFromResId());
        assertEquals(3, ((TableRow) table().getChildAt(0)).getChildCount());
        assertEquals(R.drawable.plus, shadowOf(cell(0, 0).getDrawable()).getCreatedFromResId());
        assertEquals(entries.get(0), cell(0, 1).getTag());
        assertEquals(entries.get(3), cell(1, 1).getTag());
        // Previews are expected as 64-pixel-wide bitmaps.
        assertEquals(64, ((BitmapDrawable) cell(1, 1).getDrawable()).getBitmap().getWidth());
        View scroll = gallery.findViewById(R.id.tableScroll);
        // In portrait each cell is a third of the scroll view's width.
        assertEquals(scroll.getWidth() / 3, cell(0, 1).getLayoutParams().width);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeGridHasFivePerRow() throws Exception {
        startGallery(4);
        // In landscape five fit per row, so the plus button and four entries fill exactly one row.
        assertEquals(1, table().getChildCount());
        assertEquals(5, ((TableRow) table().getChildAt(0)).getChildCount());
    }

    @Test
    public void tapHandsTheModelToViewerOrToastsWhenItIsMissing() throws Exception {
        start();
        String first = entry("first.m3d");
        entry("gone.m3d");
        // The second model is removed while its gallery line stays, so tapping it must show a
        // toast instead of returning.
        new File(entries.get(1).split(";")[0]).delete();
        // The intent Viewer starts from its gallery button is reused so the result can be routed
        // back to Viewer.
        viewer.findViewById(R.id.gallery).performClick();
        Intent request = shadowOf(viewer).getNextStartedActivity();
        startGallery(request);

        // cell(0, 2) is entry 1, the removed model; cell(0, 1) is entry 0.
        cell(0, 2).performClick();
        assertFalse(gallery.isFinishing());
        assertEquals("Файл " + entries.get(1).split(";")[0] + " отсутствует!", ShadowToast.getTextOfLatestToast());

        cell(0, 1).performClick();
        assertTrue(gallery.isFinishing());
        // Robolectric does not deliver activity results on its own, so the gallery's result is
        // handed to Viewer before waiting for its load tasks.
        shadowOf(viewer).receiveResult(request, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        Start.finishTasks(viewer);
        assertEquals(first.split(";")[0], text(R.id.filenameText));
        assertEquals(3, Kernel.isModelExist());
    }

    @Test
    public void plusAsksForPermissionThenAddsOnlyCadFiles() throws Exception {
        startGallery(1);
        // Without the read permission, plus requests READ_EXTERNAL_STORAGE.
        cell(0, 0).performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(gallery).getLastRequestedPermission().requestedPermissions[0]);
        // Drops whatever plus started, so the next started activity checked is the one from the
        // filter button.
        shadowOf(gallery).getNextStartedActivity();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        gallery.findViewById(R.id.filterBtn).performClick();
        Intent dialog = shadowOf(gallery).getNextStartedActivity();
        assertEquals(FileDialog.class.getName(), dialog.getComponent().getClassName());

        File notes = write("notes.txt", "KF");
        // A .txt result is rejected: the gallery stays open and gallery.txt keeps its single line.
        shadowOf(gallery).receiveResult(dialog, Activity.RESULT_OK, new Intent().putExtra(Gallery.RESULT_PATH, notes.getPath()));
        assertFalse(gallery.isFinishing());
        assertEquals(1, galleryFile().size());

        cell(0, 0).performClick();
        // An upper-case .CDW extension is accepted, so the type check ignores case.
        File drawing = write("plan.CDW", "KF", "line 0 0 10 10");
        shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(Gallery.RESULT_PATH, drawing.getPath()));
        // The new entry becomes the first line, ahead of the old one, and the gallery finishes
        // with the drawing's path as its result.
        assertTrue(galleryFile().get(0).startsWith(drawing.getPath() + ";"));
        assertEquals(2, galleryFile().size());
        assertTrue(gallery.isFinishing());
        assertEquals(drawing.getPath(), shadowOf(gallery).getResultIntent().getStringExtra(Gallery.RESULT_PATH));
    }

    @Test
    public void longPressSelectsForDeleteAndAgainUnselects() throws Exception {
        startGallery(2);
        View delete = gallery.findViewById(R.id.deleteBtn);
        View filter = gallery.findViewById(R.id.filterBtn);
        assertEquals(View.GONE, delete.getVisibility());

        // A long press toggles selection; while something is selected the delete button replaces
        // the filter button.
        cell(0, 1).performLongClick();
        assertEquals(View.VISIBLE, delete.getVisibility());
        assertEquals(View.GONE, filter.getVisibility());
        cell(0, 1).performLongClick();
        assertEquals(View.GONE, delete.getVisibility());
        assertEquals(View.VISIBLE, filter.getVisibility());

        File preview = new File(entries.get(0).split(";")[1]);
        assertTrue(preview.exists());
        // Selecting entry 0 again and deleting removes its preview file, leaves only entry 1 in
        // gallery.txt, and shrinks the grid to the plus button and one cell.
        cell(0, 1).performLongClick();
        delete.performClick();
        assertFalse(preview.exists());
        assertEquals(entries.subList(1, 2), galleryFile());
        assertEquals(2, ((TableRow) table().getChildAt(0)).getChildCount());
        assertEquals(entries.get(1), cell(0, 1).getTag());
    }

    @Test
    public void downloadKeepsCadFilesAndReportsOthers() throws Exception {
        // Port 0 lets the system choose a free port, read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /plan.cdw serves a drawing; every other path gets an HTML page.
            byte[] body = (exchange.getRequestURI().getPath().equals("/plan.cdw") ? "KF\nline 0 0 10 10\n" : "<html/>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            startGallery(1);
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The download is expected as test.cdw in the app's external files folder.
            File saved = new File(gallery.getExternalFilesDir(null), "test.cdw");

            ((EditText) gallery.findViewById(R.id.loadText)).setText(base + "/plan.cdw");
            gallery.findViewById(R.id.loadButton).performClick();
            // The download finishes off the test thread, so the test polls until row 0 holds the
            // plus button and two entries.
            waitFor(() -> table().getChildCount() > 0 && ((TableRow) table().getChildAt(0)).getChildCount() == 3);
            assertEquals("KF\nline 0 0 10 10\n", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
            assertTrue(galleryFile().get(0).startsWith(saved.getPath() + ";"));

            ((EditText) gallery.findViewById(R.id.loadText)).setText(base + "/page.html");
            gallery.findViewById(R.id.loadButton).performClick();
            // A reply that is not a drawing shows the error toast and adds nothing, and test.cdw
            // keeps the earlier drawing.
            waitFor(() -> "Load file error".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("Load file error", ShadowToast.getTextOfLatestToast());
            assertEquals(2, galleryFile().size());
            assertEquals("KF\nline 0 0 10 10\n", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        } finally {
            // Stops the server even when an assert fails.
            server.stop(0);
        }
    }
}
