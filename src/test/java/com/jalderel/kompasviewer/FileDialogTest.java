/*
 * Robolectric tests for FileDialog, the file browser activity: listing order, folder navigation
 * and the remembered location, the type filter menu, and returning a chosen file. Before each
 * test, folders and files are made under the external storage root, with one plain text file among
 * files of the app's own extensions. Rows are read from the list adapter's "key" values, and
 * clicks go through performItemClick followed by an idle of the main looper so the dialog has
 * reacted before the asserts.
 */
package com.jalderel.kompasviewer;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDialogTest {
    private File root;

    @Before
    public void makeFiles() throws Exception {
        root = Environment.getExternalStorageDirectory();
        // Names differ in case so the expected order shows that sorting ignores it: A_dir before
        // b_dir, and a.cdw before notes.txt and z.m3d.
        new File(root, "b_dir").mkdirs();
        new File(root, "A_dir").mkdirs();
        new File(root, "b_dir/inner.frw").createNewFile();
        new File(root, "A_dir/inner.kdw").createNewFile();
        new File(root, "z.m3d").createNewFile();
        new File(root, "a.cdw").createNewFile();
        new File(root, "notes.txt").createNewFile();
    }

    private static List<String> rows(FileDialog dialog) {
        ListView list = dialog.getListView();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a map whose "key" entry is the text shown for the row.
            rows.add((String) ((HashMap<?, ?>) list.getAdapter().getItem(i)).get("key"));
        }
        return rows;
    }

    private static void clickRow(FileDialog dialog, String name) {
        ListView list = dialog.getListView();
        // indexOf gives -1 for a name that is not listed, so callers must pass a listed row.
        int position = rows(dialog).indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void browsesFoldersFirstAndGoesUpToTheRowLeft() {
        ActivityController<FileDialog> controller = Robolectric.buildActivity(FileDialog.class).setup();
        FileDialog dialog = controller.get();
        // Folders come first, then files, each group ordered without regard to case; with no
        // filter, notes.txt is listed too.
        assertEquals(Arrays.asList("A_dir", "b_dir", "a.cdw", "notes.txt", "z.m3d"), rows(dialog));

        clickRow(dialog, "b_dir");
        // Inside a folder the first row is the storage root path and the second is "../", ahead of
        // the folder's own files.
        assertEquals(Arrays.asList(root.getPath(), "../", "inner.frw"), rows(dialog));
        assertEquals("location: " + new File(root, "b_dir").getPath(),
                ((TextView) dialog.findViewById(R.id.path)).getText().toString());

        dialog.findViewById(R.id.upBtn).performClick();
        assertEquals(Arrays.asList("A_dir", "b_dir", "a.cdw", "notes.txt", "z.m3d"), rows(dialog));
        // After going up, the folder just left is selected: b_dir is row 1.
        assertEquals(1, dialog.getListView().getSelectedItemPosition());

        clickRow(dialog, "A_dir");
        // Destroying and rebuilding the activity checks that the last opened folder, A_dir, is
        // reopened.
        controller.pause().stop().destroy();
        FileDialog again = Robolectric.buildActivity(FileDialog.class).setup().get();
        assertEquals(Arrays.asList(root.getPath(), "../", "inner.kdw"), rows(again));

        // A storage root that can't be listed opens as an empty list.
        assertTrue(root.renameTo(new File(root.getPath() + "_gone")));
        assertTrue(rows(Robolectric.buildActivity(FileDialog.class).setup().get()).isEmpty());
    }

    @Test
    public void filterMenuShowsOnlyTheChosenType() {
        FileDialog dialog = Robolectric.buildActivity(FileDialog.class).setup().get();
        View menu = dialog.findViewById(R.id.menuLayout);
        // The filter menu starts hidden, opens on the filter button and closes again once a type
        // is chosen.
        assertEquals(View.INVISIBLE, menu.getVisibility());
        dialog.findViewById(R.id.filterButton).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());

        dialog.findViewById(R.id.cdwButton).performClick();
        assertEquals(View.INVISIBLE, menu.getVisibility());
        // The label must match the exact string the dialog sets for this filter.
        assertEquals("Чертежи", ((TextView) dialog.findViewById(R.id.filterText)).getText().toString());
        // Folders stay listed under a filter; of the files only a.cdw remains.
        assertEquals(Arrays.asList("A_dir", "b_dir", "a.cdw"), rows(dialog));

        dialog.findViewById(R.id.filterButton).performClick();
        dialog.findViewById(R.id.allButton).performClick();
        // Choosing all brings back the five root rows.
        assertEquals(5, rows(dialog).size());
    }

    @Test
    public void selectReturnsTheChosenCadFile() {
        FileDialog dialog = Robolectric.buildActivity(FileDialog.class).setup().get();
        Button select = dialog.findViewById(R.id.fdButtonSelect);
        // Select stays disabled until a file of an accepted type is clicked; the text file leaves
        // it disabled.
        assertFalse(select.isEnabled());

        clickRow(dialog, "notes.txt");
        assertFalse(select.isEnabled());
        clickRow(dialog, "z.m3d");
        assertTrue(select.isEnabled());

        select.performClick();
        assertTrue(dialog.isFinishing());
        // The chosen file's full path comes back in the FileDialog.RESULT_PATH extra of an OK
        // result.
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals(new File(root, "z.m3d").getPath(),
                shadowOf(dialog).getResultIntent().getStringExtra(FileDialog.RESULT_PATH));
    }
}
