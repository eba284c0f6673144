/*
 * Tests the viewer activity's user-facing behaviour under Robolectric: first-start setup, opening
 * through the permission request and FileDialog, the open-error alert, and the model cache with
 * its 100-entry index. It also covers the top, orientation and section menus, the info panel's
 * tree and embodiments, and saving. Each test begins with start() and loads files built by
 * write(). It then checks widgets through shown(), text() and click() and model state through
 * Kernel and render(). ASSEMBLY is the sample document shared by the cache, info and save tests.
 */
package com.jalderel.kompasviewer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.opengl.Matrix;
import android.os.Environment;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import standin.Kernel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest extends ViewerTestBase {

    /**
     * One entry per line: header, author, organisation, comment and version, then a bounding box
     * and two parts, the second marked {invisible}. Two embodiments follow, and the second,
     * Вариант 2, lists Корпус and Болт.
     */
    static final String[] ASSEMBLY = {"KF", "author Иванов", "org Завод", "comment Сборка", "version 17",
            "box 0 0 0 100 50 20", "part Корпус", "part Крышка{invisible}",
            "embodiment Вариант 1", "part Корпус", "embodiment Вариант 2", "part Корпус", "part Болт"};

    @Test
    public void firstStartMakesFoldersAndShowsTheLogoInIsoView() throws Exception {
        start();
        assertTrue(new File(dir, "fonts").isDirectory());
        assertTrue(new File(dir, "cache").isDirectory());
        assertTrue(new File(viewer.getFilesDir(), "sys").isDirectory());
        assertTrue(new File(viewer.getFilesDir(), "logo.m3d").exists());
        // No cache index exists until a model has been loaded.
        assertFalse(new File(dir, "cache/cache.txt").exists());
        assertEquals(dir.getPath() + "/partlib/", Kernel.partLibFolder);
        assertEquals(viewer, Kernel.listener);
        // Kernel.info(0) is expected to return "Viewer" once startup has registered the activity
        // as Kernel's listener.
        assertEquals("Viewer", Kernel.info(0));
        assertTrue(shown(R.id.section) && shown(R.id.info) && shown(R.id.orient));

        float[] iso = render().modelMtr_.clone();
        click(R.id.orient);
        click(R.id.buttonIso);
        // The startup view must match what the iso button produces, within 1e-4 per matrix
        // element.
        assertArrayEquals(iso, render().modelMtr_, 1e-4f);
    }

    @Test
    public void openAsksForPermissionThenLoadsTheChosenFileIntoTheGallery() throws Exception {
        start();
        File part = new File(Environment.getExternalStorageDirectory(), "part.m3d");
        Files.write(part.toPath(), "KF\nbox 0 0 0 10 10 10\npart Деталь".getBytes("UTF-8"));
        // Without the permission, the click only requests READ_EXTERNAL_STORAGE and starts no
        // FileDialog.
        click(R.id.open);
        ShadowActivity.PermissionsRequest request = shadowOf(viewer).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertNotEquals(FileDialog.class.getName(), String.valueOf(shadowOf(viewer).getNextStartedActivity().getComponent()));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Granting the permission and replaying the result callback is what makes the viewer start
        // FileDialog.
        viewer.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent dialogIntent = shadowOf(viewer).getNextStartedActivity();
        assertEquals(FileDialog.class.getName(), dialogIntent.getComponent().getClassName());

        FileDialog dialog = Robolectric.buildActivity(FileDialog.class, dialogIntent).setup().get();
        ListView list = dialog.getListView();
        // Clicks the list row whose "key" entry is part.m3d, then presses the select button. The
        // dialog's result is then passed back to the viewer by hand.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("part.m3d".equals(((HashMap<?, ?>) list.getAdapter().getItem(i)).get("key"))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        dialog.findViewById(R.id.fdButtonSelect).performClick();
        shadowOf(viewer).receiveResult(dialogIntent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        Start.finishTasks(viewer);

        assertEquals(part.getPath(), text(R.id.filenameText));
        assertEquals(part.getPath(), text(R.id.fName));
        String gallery = new String(Files.readAllBytes(new File(viewer.getFilesDir(), "gallery.txt").toPath()));
        // gallery.txt must begin with the opened path and a semicolon, followed by the path of a
        // non-empty file.
        assertTrue(gallery.startsWith(part.getPath() + ";"));
        assertTrue(new File(gallery.substring(gallery.indexOf(';') + 1)).length() > 0);
        assertTrue(shown(R.id.orient));

        File drawing = write("models/plan.cdw", "KF", "line 0 0 100 0", "line 0 0 0 50");
        click(R.id.menu);
        // helpButton inside the menu starts a file pick, which the test answers with a drawing
        // path.
        click(R.id.helpButton);
        shadowOf(viewer).receiveResult(shadowOf(viewer).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(FileDialog.RESULT_PATH, drawing.getPath()));
        Start.finishTasks(viewer);
        assertEquals(drawing.getPath(), text(R.id.filenameText));
        // A .cdw drawing hides the orientation and section controls that a 3D part shows.
        assertFalse(shown(R.id.orient));
        assertFalse(shown(R.id.section));
        // Opening the drawing leaves one line in cache.txt under the external files folder.
        assertEquals(1, Files.readAllLines(new File(viewer.getExternalFilesDir(null), "cache/cache.txt").toPath()).size());
    }

    @Test
    public void unreadableFileShowsTheOpenError() throws Exception {
        start();
        open(write("broken.m3d", "not a CAD file"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Ошибка открытия", shadowOf(alert).getTitle().toString());
    }

    private List<String> cacheIndex() throws Exception {
        return Files.readAllLines(new File(dir, "cache/cache.txt").toPath());
    }

    @Test
    public void loadedModelIsCachedReopenedFromCacheRefreshedAndEvicted() throws Exception {
        start();
        File model = write("asm.a3d", ASSEMBLY);
        open(model);
        // The first load writes the index entry "1;<path>" and stores the model in 1.cache. Its
        // info file holds 2 followed by both part names as one string.
        assertEquals(Arrays.asList("1;" + model.getPath()), cacheIndex());
        assertTrue(new File(dir, "cache/1.cache").exists());
        assertEquals("2КорпусКрышка{invisible}", new String(Files.readAllBytes(new File(dir, "cache/1.cache.info").toPath())));
        // Refresh appears only when a model comes from the cache, which the second open of the
        // same file shows.
        assertFalse(shown(R.id.refresh));

        open(model);
        assertTrue(shown(R.id.refresh));
        click(R.id.info);
        assertTrue(shown(R.id.FromCacheTextLayout));
        // A cached model shows the from-cache note instead of the assembly tree.
        assertFalse(shown(R.id.AssemblyLayout));

        click(R.id.refresh);
        Start.finishTasks(viewer);
        assertFalse(shown(R.id.refresh));
        // Refresh reloads the model from the file and hides the button again;
        // Kernel.isModelExist() then reports 3.
        assertEquals(3, Kernel.isModelExist());

        List<String> full = new ArrayList<String>();
        // Fills the index with 100 entries, slots 1 to 100; the asserts below expect it to stay at
        // 100 after one more open.
        for (int i = 1; i <= 100; i++) full.add(i + ";/old/" + i + ".m3d");
        Files.write(new File(dir, "cache/cache.txt").toPath(), full);
        File other = write("other.m3d", "KF", "box 0 0 0 1 1 1");
        // Opening a new file drops the oldest entry, 1;/old/1.m3d, so the list starts at
        // 2;/old/2.m3d. The new file reuses slot 1 as the last line, and 1.cache then holds its
        // box written with float coordinates.
        open(other);
        List<String> index = cacheIndex();
        assertEquals(100, index.size());
        assertEquals("2;/old/2.m3d", index.get(0));
        assertEquals("1;" + other.getPath(), index.get(99));
        assertTrue(new String(Files.readAllBytes(new File(dir, "cache/1.cache").toPath())).contains("box 0.0 0.0 0.0 1.0 1.0 1.0"));
    }

    @Test
    public void topMenuOpensClosesAndStartsHelp() throws Exception {
        start();
        assertFalse(shown(R.id.menuLayout));
        click(R.id.menu);
        assertTrue(shown(R.id.menuLayout));
        click(R.id.configButton);
        // Choosing an item in the menu closes it, and a second click on the menu button closes it
        // too.
        assertFalse(shown(R.id.menuLayout));
        click(R.id.menu);
        click(R.id.menu);
        assertFalse(shown(R.id.menuLayout));

        click(R.id.help);
        assertEquals(HelpActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
    }

    /** The screen direction (x, y, z) that a model axis takes. */
    private float[] axis(float x, float y, float z) {
        float[] out = new float[4];
        // With w set to 0 the matrix's translation is ignored, and dividing by the length removes
        // scale. This leaves a unit vector whose z is 1 when the axis points straight at the
        // viewer.
        Matrix.multiplyMV(out, 0, render().modelMtr_, 0, new float[]{x, y, z, 0}, 0);
        float len = Matrix.length(out[0], out[1], out[2]);
        return new float[]{out[0] / len, out[1] / len, out[2] / len};
    }

    @Test
    public void orientMenuTurnsTheModelToEachView() throws Exception {
        start();
        open(write("part.m3d", "KF", "box 0 0 0 100 50 20"));
        int[] buttons = {R.id.buttonFront, R.id.buttonBack, R.id.buttonRight, R.id.buttonLeft, R.id.buttonTop, R.id.buttonBottom};
        // Each row is the model axis that should face the viewer after the matching button: front
        // +z, back -z, right +x, left -x, top +y, bottom -y.
        float[][] towardViewer = {{0, 0, 1}, {0, 0, -1}, {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}};
        for (int i = 0; i < buttons.length; i++) {
            click(R.id.orient);
            assertTrue(shown(R.id.orientMenu));
            click(buttons[i]);
            assertFalse(shown(R.id.orientMenu));
            float[] t = towardViewer[i];
            assertEquals("view " + i, 1f, axis(t[0], t[1], t[2])[2], 1e-3f);
        }
        click(R.id.orient);
        click(R.id.buttonIso);
        // In the iso view the x and y axes have equal depth components, and the z axis's depth
        // component has magnitude 0.5.
        float x = axis(1, 0, 0)[2], y = axis(0, 1, 0)[2], z = axis(0, 0, 1)[2];
        assertEquals(Math.abs(x), Math.abs(y), 1e-3f);
        assertEquals(0.5f, Math.abs(z), 1e-3f);
    }

    @Test
    public void sectionPlanePicksAnAxisOrTheScreenAndFollowsTheSlider() throws Exception {
        start();
        click(R.id.section);
        // The first section click turns the section on with the x-axis plane at distance 100 and
        // the slider at 100.
        assertEquals(1, Kernel.sectionVisible);
        assertArrayEquals(new float[]{1, 0, 0, 100}, Kernel.sectionPlane, 0);
        SeekBar bar = viewer.findViewById(R.id.sectionBar);
        assertEquals(100, bar.getProgress());
        assertTrue(shown(R.id.sectionFrame) && shown(R.id.sectionPlane));

        click(R.id.sectionPlane);
        assertTrue(shown(R.id.sectionPlaneMenu));
        bar.setProgress(40);
        // Moving the slider to 40 sets Kernel.sectionDistance to 40. Choosing another axis resets
        // both the plane distance and the slider to 100.
        assertEquals(40f, Kernel.sectionDistance, 0);
        click(R.id.buttonYPlane);
        assertFalse(shown(R.id.sectionPlaneMenu));
        assertArrayEquals(new float[]{0, 1, 0, 100}, Kernel.sectionPlane, 0);
        assertEquals(100, bar.getProgress());
        click(R.id.sectionPlane);
        click(R.id.buttonZPlane);
        assertArrayEquals(new float[]{0, 0, 1, 100}, Kernel.sectionPlane, 0);
        click(R.id.sectionPlane);
        click(R.id.buttonScreenPlane);
        float[] ray = new float[6];
        // pick(0, 0, ray) fills two points. Their normalized difference is the viewing direction,
        // which the screen plane must use as its normal, at distance 100.
        render().pick(0, 0, ray);
        float[] view = {ray[3] - ray[0], ray[4] - ray[1], ray[5] - ray[2]};
        float len = Matrix.length(view[0], view[1], view[2]);
        assertArrayEquals(new float[]{view[0] / len, view[1] / len, view[2] / len, 100}, Kernel.sectionPlane, 1e-4f);

        click(R.id.section);
        // A second section click turns the section off and hides its frame.
        assertEquals(0, Kernel.sectionVisible);
        assertFalse(shown(R.id.sectionFrame));
    }

    private LinearLayout row(int i) {
        // In each row, child 0 is the visibility ImageButton and child 3 is the name text.
        return (LinearLayout) ((LinearLayout) viewer.findViewById(R.id.AssemblyLayout)).getChildAt(i);
    }

    private static String rowName(LinearLayout row) {
        return ((TextView) row.getChildAt(3)).getText().toString();
    }

    private static int icon(LinearLayout row) {
        // Returns the resource id the row's visibility icon was created from.
        return shadowOf(((ImageButton) row.getChildAt(0)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void infoPanelShowsDetailsTreeAndEmbodiments() throws Exception {
        start();
        open(write("asm.a3d", ASSEMBLY));
        click(R.id.info);
        assertTrue(shown(R.id.infoLayout));
        assertEquals("Иванов", text(R.id.autor));
        assertEquals("Завод", text(R.id.orgName));
        assertEquals("Сборка", text(R.id.comment));

        LinearLayout tree = viewer.findViewById(R.id.AssemblyLayout);
        // Only the two parts before the first embodiment become rows. Крышка's {invisible} mark
        // appears as the view_hide icon and is not part of the shown name.
        assertEquals(2, tree.getChildCount());
        assertEquals("Корпус", rowName(row(0)));
        assertEquals(R.drawable.view_show, icon(row(0)));
        assertEquals(R.drawable.view_hide, icon(row(1)));
        assertEquals("Крышка", rowName(row(1)));

        row(1).performClick();
        // Clicking a row highlights that component in Kernel and gives the row the light
        // background, while the other row keeps the grey one.
        assertEquals(1, Kernel.getHighlightedComponent());
        assertEquals(0xfff2fbfe, ((ColorDrawable) row(1).getBackground()).getColor());
        assertEquals(0xfff0f0f0, ((ColorDrawable) row(0).getBackground()).getColor());

        row(0).getChildAt(2).performClick();
        // Clicking child 2 of a row must leave both rows shown.
        assertTrue(row(0).isShown() && row(1).isShown());

        row(0).getChildAt(0).performClick();
        // Visibility changes reach Kernel asynchronously, so the test waits for the structure
        // string to change before checking it and the icon.
        waitFor(() -> Kernel.getAssemblyStruct().startsWith("Корпус{invisible}"));
        assertEquals("Корпус{invisible}\nКрышка{invisible}", Kernel.getAssemblyStruct());
        assertEquals(R.drawable.view_hide, icon(row(0)));
        row(0).getChildAt(0).performClick();
        waitFor(() -> Kernel.getAssemblyStruct().startsWith("Корпус\n"));
        assertEquals(R.drawable.view_show, icon(row(0)));

        LinearLayout embodiments = viewer.findViewById(R.id.EmbodymentsLayout);
        assertTrue(shown(R.id.EmbodymentsLayout));
        assertEquals(2, embodiments.getChildCount());
        Button second = (Button) embodiments.getChildAt(1);
        assertEquals("Вариант 2", second.getText().toString());
        second.performClick();
        // Picking the second embodiment rebuilds the tree, so the test waits for two rows with
        // Болт second before reading it.
        waitFor(() -> ((LinearLayout) viewer.findViewById(R.id.AssemblyLayout)).getChildCount() == 2
                && "Болт".equals(rowName(row(1))));
        assertEquals("Болт", rowName(row(1)));
    }

    @Test
    public void saveWritesTheDocumentBesideTheShownFile() throws Exception {
        start();
        File model = write("asm.a3d", ASSEMBLY);
        open(model);
        click(R.id.save);
        // The saved file's name is the full model path with 2.frw appended, such as asm.a3d2.frw
        // beside asm.a3d.
        File saved = new File(model.getPath() + "2.frw");
        String text = new String(Files.readAllBytes(saved.toPath()));
        // The saved text must keep the header and author line first, the invisible mark on Крышка,
        // and the second embodiment.
        assertTrue(text.startsWith("KF\nauthor Иванов\n"));
        assertTrue(text.contains("part Крышка{invisible}"));
        assertNotEquals(-1, text.indexOf("embodiment Вариант 2"));
    }
}
