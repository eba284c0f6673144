/*
 * Lets the user browse external storage and pick a file, listing directories first and then files,
 * each group sorted by name, with files narrowed by an extension filter. getDir works out where to
 * restore the selection, then getDirImpl rebuilds three parallel lists for the directory: display
 * names, full paths and adapter rows. A tap looks up the full path by row position, so all three
 * lists must stay in the same order. Choosing a file with one of six known extensions enables
 * Select, which returns its path in the result intent under RESULT_PATH. The current directory
 * survives rotation through the saved instance state and later launches through the activity's
 * preferences.
 */
package com.jalderel.kompasviewer;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class FileDialog extends ListActivity {

    public static final String START_PATH = "START_PATH";

    /**
     * Extra key under which the chosen file's path is put into the result intent.
     */
    public static final String RESULT_PATH = "RESULT_PATH";

    /**
     * Display names, one per list row, in the same order as path and mList.
     */
    private List<String> item = null;

    /**
     * Full path for each row; onListItemClick reads it by position, so entry i here must be the
     * path of row i.
     */
    private List<String> path = null;

    /**
     * Replaced in onCreate by the external storage directory; also the fallback when a directory
     * cannot be listed.
     */
    private String root = "/";

    private TextView myPath;

    private Button selectButton;

    /**
     * Either "all" or an extension compared ignoring case; directories are never filtered.
     */
    private String filter_ = "all";

    private ArrayList<HashMap<String, Object>> mList;

    private File selectedFile;

    private String currentPath = root;

    /**
     * Row last tapped in each directory, keyed by that directory's path, used to reselect it when
     * coming back up.
     */
    private HashMap<String, Integer> lastPositions = new HashMap<String, Integer>();

    private static final String ITEM_KEY = "key";

    private static final String ITEM_IMAGE = "image";

    /**
     * Parent of the directory shown; read by the Up button and by getDir.
     */
    private String parentPath;

    View selectedItem = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // root is set before anything reads currentPath, so both start at the storage directory.
        root = Environment.getExternalStorageDirectory().getAbsolutePath();
        currentPath = root;
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The result starts as cancelled so leaving by Back reports no selection; only the Select
        // handler replaces it with RESULT_OK.
        setResult(RESULT_CANCELED, getIntent());

        setContentView(R.layout.filedialog);
        myPath = (TextView) findViewById(R.id.path);
        myPath.setTextSize(24);

        selectButton = (Button) findViewById(R.id.fdButtonSelect);
        // Stays disabled until a file with a recognized extension is tapped.
        selectButton.setEnabled(false);
        selectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (selectedFile != null) {
                    getIntent().putExtra(RESULT_PATH, selectedFile.getPath());
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
            }
        });

        configButtons();

        // A saved path, such as after rotation, takes priority over the one persisted in
        // preferences.
        if (savedInstanceState != null) {
            currentPath = savedInstanceState.getString("path");
        } else {
            loadPath();
        }
        getDir(currentPath);
    }

    void loadPath() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        // Falls back to root when no path has been stored yet.
        currentPath = sp.getString("path", root);
    }

    @Override
    protected void onDestroy() {
        SharedPreferences.Editor ed = getPreferences(MODE_PRIVATE).edit();
        ed.putString("path", currentPath);
        // commit writes synchronously, so the path is stored before the activity goes away.
        ed.commit();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("path", currentPath);
    }

    private void getDir(String dirPath) {

        // True only when moving to a shorter path, such as going up toward the root. A reload
        // after a filter change has the same length, so it restores no selection.
        boolean useAutoSelection = dirPath.length() < currentPath.length();

        // Read before getDirImpl overwrites parentPath, while it still names the parent of the
        // directory being left, which is where onListItemClick stored the tapped row. Example: in
        // /sdcard/A, tapping row 5 stores lastPositions["/sdcard/A"]=5. Inside /sdcard/A/B,
        // parentPath is /sdcard/A, so pressing Up returns there and selects row 5 again.
        Integer position = lastPositions.get(parentPath);

        getDirImpl(dirPath);

        if (position != null && useAutoSelection) {
            getListView().setSelection(position);
        }
    }

    private void getDirImpl(String dirPath) {

        // Fall back to the root when the directory is missing, unreadable or empty
        File f = new File(dirPath);
        if (!f.exists()) {
            dirPath = root;
            f = new File(dirPath);
        }
        File[] files = f.listFiles();
        if (files == null || files.length == 0) {
            dirPath = root;
            f = new File(dirPath);
            files = f.listFiles();
        }
        // The root itself may not list either, e.g. without storage permission; it shows empty.
        if (files == null) {
            files = new File[0];
        }
        myPath.setText("location: " + dirPath);

        // currentPath must reflect any fallback, since onDestroy, the saved state and
        // lastPositions all use it.
        currentPath = dirPath;

        item = new ArrayList<String>();
        path = new ArrayList<String>();

        // Rows for the list adapter
        mList = new ArrayList<HashMap<String, Object>>();

        // Outside the root, two fixed rows come first: one jumping to root and "../" to the
        // parent. Directory entries therefore start at row 2 there and at row 0 at the root.
        if (!currentPath.equals(root)) {

            item.add(root);
            addItem(root, R.drawable.folder);
            path.add(root);

            item.add("../");
            addItem("../", R.drawable.folder);
            path.add(f.getParent());
            parentPath = f.getParent();

        } else {
            parentPath = null;
        }

        // TreeMaps keyed by name give case-sensitive name order. Keeping each name map and path
        // map under the same keys makes their values come out in matching order.
        TreeMap<String, String> dirsMap = new TreeMap<String, String>();
        TreeMap<String, String> dirsPathMap = new TreeMap<String, String>();
        TreeMap<String, String> filesMap = new TreeMap<String, String>();
        TreeMap<String, String> filesPathMap = new TreeMap<String, String>();

        // Filling the maps
        for (File file : files) {
            if (file.isDirectory()) {
                String dirName = file.getName();
                dirsMap.put(dirName, dirName);
                dirsPathMap.put(dirName, file.getPath());
            } else {
                // Files whose extension does not match are dropped unless the filter is "all"; see
                // GetFileExt for names without a dot.
                if (filter_.compareToIgnoreCase("all") == 0 || GetFileExt(file.getName()).compareToIgnoreCase(filter_) == 0) {
                    filesMap.put(file.getName(), file.getName());
                    filesPathMap.put(file.getName(), file.getPath());
                }
            }

        }
        // adding the dirs to the list
        item.addAll(dirsMap.tailMap("").values());
        // adding the files to the list
        item.addAll(filesMap.tailMap("").values());
        // full paths in the same order as the items
        path.addAll(dirsPathMap.tailMap("").values());
        path.addAll(filesPathMap.tailMap("").values());

        SimpleAdapter ladapter;
        // The adapter maps each row's ITEM_KEY to the text view and ITEM_IMAGE to the image view
        // of file_dialog_row.
        ladapter = new SimpleAdapter(this,
                mList, // Pass in the ArrayList
                R.layout.file_dialog_row, // Layout to use
                new String[] {ITEM_KEY, ITEM_IMAGE}, // Parallel array of
                // which template
                // objects to
                // insert
                new int[] {R.id.fdrowtext, R.id.fdrowimage} // Layout
        );

        // Rows are appended in the same order as item and path: the fixed rows added above, then
        // directories, then files.
        for (String dir : dirsMap.tailMap("").values()) {
            addItem(dir, R.drawable.folder);
        }

        for (String file : filesMap.tailMap("").values()) {
            addItem(file, R.drawable.file);
        }

        ladapter.notifyDataSetChanged();
        this.setListAdapter(ladapter);

    }

    private void addItem(String fileName, int imageId) {
        // Rows must be added in lockstep with item and path, otherwise a tap resolves to the wrong
        // path.
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put(ITEM_KEY, fileName);
        item.put(ITEM_IMAGE, imageId); // Drawable resource id
        mList.add(item);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        // The row position indexes path directly. A null entry can come from File.getParent() on
        // the "../" row and is ignored.
        final String fPath = path.get(position);
        if (fPath == null || fPath.isEmpty())
            return;
        File file = new File(fPath);

        // Set selected file
        if (file.isDirectory()) {
            // Tapping a directory disables Select whether or not it can be entered.
            unselect();
            if (file.canRead()) {
                // Stores the tapped row under the directory being left, so getDir can reselect it
                // on the way back up.
                lastPositions.put(currentPath, position);
                getDir(path.get(position));
            } else {
                // For an unreadable directory, the list is left as it is and an alert is shown
                // whose OK handler does nothing beyond closing it.
                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.kompas)
                        .setTitle(
                                "[" + file.getName()
                                        + "] cant_read_folder")
                        .setPositiveButton(
                                "OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                    }
                                }).show();
            }
        } else {
            // selectedFile is set for any file, but Select is enabled only for the extensions
            // below, so its handler returns only recognized files.
            selectedFile = file;
            selectedItem = v;
            v.setSelected(true);

            // The extension check ignores case, so "PART.M3D" qualifies; a name without a dot is
            // compared whole.
            if(GetFileExt(file.getName()).compareToIgnoreCase("a3d") == 0 ||
                    GetFileExt(file.getName()).compareToIgnoreCase("m3d") == 0 ||
                    GetFileExt(file.getName()).compareToIgnoreCase("cdw") == 0 ||
                    GetFileExt(file.getName()).compareToIgnoreCase("frw") == 0 ||
                    GetFileExt(file.getName()).compareToIgnoreCase("kdw") == 0 ||
                    GetFileExt(file.getName()).compareToIgnoreCase("spw") == 0 )
                selectButton.setEnabled(true);
            else
                selectButton.setEnabled(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only disables Select; selectedFile keeps its last value but cannot be returned while the
     * button is off.
     */
    private void unselect() {
        selectButton.setEnabled(false);
    }

    private void configButtons() {
        LinearLayout buttons = (LinearLayout) findViewById(R.id.menuLayout);
        // The filter menu starts hidden and is toggled by the filter button.
        buttons.setVisibility(View.INVISIBLE);

        final ImageButton menu_button = (ImageButton) findViewById(R.id.filterButton);
        menu_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout menuLayout = (LinearLayout) findViewById(R.id.menuLayout);
                if (menuLayout.getVisibility() == View.VISIBLE)
                    menuLayout.setVisibility(View.INVISIBLE);
                else
                    menuLayout.setVisibility(View.VISIBLE);
            }
        });

        ImageButton buttonUp = (ImageButton) findViewById(R.id.upBtn);
        buttonUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // parentPath is null at the root and until a non-root directory has been shown, so
                // Up does nothing there.
                if (parentPath != null && !parentPath.equalsIgnoreCase(""))
                    getDir(parentPath);
            }
        });

        Button allButton = (Button)findViewById(R.id.allButton);
        Button m3dButton = (Button)findViewById(R.id.m3dButton);
        Button a3dButton = (Button)findViewById(R.id.a3dButton);
        Button cdwButton = (Button)findViewById(R.id.cdwButton);
        Button frwButton = (Button)findViewById(R.id.frwButton);
        Button kdwButton = (Button)findViewById(R.id.kdwButton);
        Button spwButton = (Button)findViewById(R.id.spwButton);
        // Each filter button hides the menu, shows the filter's label, sets filter_ and relists
        // the current directory.
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout mLayout = (LinearLayout) findViewById(R.id.menuLayout);
                mLayout.setVisibility(View.INVISIBLE);
                ((TextView)findViewById(R.id.filterText)).setText("Все");
                filter_ = "all";
                updateList();
            }
        });

        m3dButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout mLayout = (LinearLayout) findViewById(R.id.menuLayout);
                mLayout.setVisibility(View.INVISIBLE);
                ((TextView)findViewById(R.id.filterText)).setText("Детали");
                filter_ = "m3d";
                updateList();
            }
        });

        a3dButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout mLayout = (LinearLayout) findViewById(R.id.menuLayout);
                mLayout.setVisibility(View.INVISIBLE);
                ((TextView)findViewById(R.id.filterText)).setText("Сборки");
                filter_ = "a3d";
                updateList();
            }
        });

        cdwButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout mLayout = (LinearLayout) findViewById(R.id.menuLayout);
                mLayout.setVisibility(View.INVISIBLE);
                ((TextView)findViewById(R.id.filterText)).setText("Чертежи");
                filter_ = "cdw";
                updateList();
            }
        });

        frwButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout mLayout = (LinearLayout) findViewById(R.id.menuLayout);
                mLayout.setVisibility(View.INVISIBLE);
                ((TextView)findViewById(R.id.filterText)).setText("Фрагменты");
                filter_ = "frw";
                updateList();
            }
        });

        kdwButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout mLayout = (LinearLayout) findViewById(R.id.menuLayout);
                mLayout.setVisibility(View.INVISIBLE);
                ((TextView)findViewById(R.id.filterText)).setText("Текстовые");
                filter_ = "kdw";
                updateList();
            }
        });

        spwButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout mLayout = (LinearLayout) findViewById(R.id.menuLayout);
                mLayout.setVisibility(View.INVISIBLE);
                ((TextView)findViewById(R.id.filterText)).setText("Спецификации");
                filter_ = "spw";
                updateList();
            }
        });

    }

    private void updateList(){
        // Reloads the same path, so getDir sees equal lengths and restores no selection.
        getDir(currentPath);
    }


    private String GetFileExt(String file_path) {
        // Takes the text after the last dot: "part.m3d" gives "m3d". With no dot, lastIndexOf
        // returns -1, so index 0 yields the whole name and "README" stays "README"; "name." yields
        // "".
        String extension = file_path.substring(file_path.lastIndexOf(".")+1, file_path.length());
        return extension;
    }
}
