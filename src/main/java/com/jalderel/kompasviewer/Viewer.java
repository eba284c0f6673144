/*
 * Runs a CAD model viewer. A GL surface is backed by native libraries, and each model loads in two
 * background stages: LoadTask calls native loadModel, then chains GenerateMeshTask to build the
 * mesh and write a cache entry. UI toggles keep their state in boolean fields, and invalidateUI
 * applies those fields to the views. After makeNativeCall registers the activity, native code
 * calls back into isFileExist, which extracts part-library files from the expansion file and syncs
 * files under the dropbox mirror. A cache.txt index maps source names to numbered .cache files, at
 * most 100 of them. Free memory is polled every two seconds while a load runs.
 */
package com.jalderel.kompasviewer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.jalderel.kompasviewer.DimProcess.BaseProcess;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The seek bar listener turns slider moves into the section plane distance. The lifecycle and
 * component callbacks are registered in onCreate so memory trims reach this activity.
 * NativeCallListener is the interface native code uses to call back in.
 */
public class Viewer extends Activity
        implements SeekBar.OnSeekBarChangeListener, 
        Application.ActivityLifecycleCallbacks,
        ComponentCallbacks2, NativeCallListener {

	/**
	 * Passed to getAPKExpansionZipFile as the main expansion version, with patch version 0, when
	 * part-library files are extracted.
	 */
	private static final int obbVersion = 17;
    /**
     * Shared by the UI thread and the GL renderer. It holds the matrices saved in
     * onSaveInstanceState, the comment lines and the process contours drawn over the model.
     */
    private MeshRender render_;
    private TouchSurfaceView surfaceView_;

    /**
     * REQUEST_ADD marks a file-dialog result, which is also added to the gallery. REQUEST_LOAD
     * marks results from the gallery and the help screen. DBX_CHOOSER_REQUEST has the same value
     * 0, and onActivityResult tests only REQUEST_LOAD and REQUEST_ADD.
     */
    private static final int REQUEST_ADD = 1;
    private static final int REQUEST_LOAD = 0;
    static final int DBX_CHOOSER_REQUEST = 0;

    /**
     * Comment input modes. getPick reads them to decide whether a tap adds text, starts or ends a
     * line, or does nothing.
     */
    private static final int ADD_COMMENT_NO = 0;
    private static final int ADD_COMMENT_TEXT = 1;
    private static final int ADD_COMMENT_LINE = 2;
    
    /**
     * Request code matched in onRequestPermissionsResult. It only needs to differ from the
     * activity-result codes used by the same screen.
     */
    private static final int REQUEST_CODE_PERMISSION_READ_EXTERNAL_STORAGE = 3;
    
    /**
     * Set by the add-line and add-text buttons. Tapping the active button again returns it to
     * ADD_COMMENT_NO.
     */
    private int addCommentState = ADD_COMMENT_NO;

    static {
        // Loaded once, when the class is first loaded and before any native method below can run,
        // in the order listed.
        System.loadLibrary("math");
        System.loadLibrary("freetype");
        System.loadLibrary("kSys2");
        System.loadLibrary("kDoc2d");
        System.loadLibrary("tiff");
        System.loadLibrary("k3d1");
        System.loadLibrary("k3d2");
        System.loadLibrary("kView");
    }

    /**
     * Line comments take two taps. beginLine flips on each tap, and lastPointX/Y keep the first
     * tap so the second can close the segment.
     */
    boolean beginLine = false;
    float lastPointX = 0;
    float lastPointY = 0;

    /**
     * Kept in a static field so the same asset manager can be handed to native initModel.
     */
    static AssetManager assetManager;

    ProgressDialog progressDialog = null;
    /**
     * Built lazily by showLoadDialog and then reused. Native callbacks and the tasks write the
     * current file name into its fileNameText view.
     */
    AlertDialog loadDialog = null;

    /**
     * UI visibility flags. They are saved and restored across recreation, except
     * dimButtonsVisible_, and invalidateUI turns them into view visibility.
     */
    boolean sectionButtonVisible_ = false;
    boolean infoButtonVisible_ = false;
    boolean infoVisible_ = false;
    boolean topMenuVisible_ = false;
    boolean orientButtonVisible_ = false;
    boolean sectionControlsVisible_ = false;
    boolean orientMenuVisible_ = false;
    boolean sectionMenuVisible_ = false;
    boolean dimButtonsVisible_ = false;
    
    /**
     * Both values are in megabytes (availMem / 1048576). startRAM is the baseline taken in
     * onCreate, and TestRAM and ShowMemoryState compare later readings with it.
     */
    long availableRAM = 0;
    long startRAM = 0;

    /**
     * References to the current tasks, so onLowMemory and onTrimMemory can cancel them.
     */
    LoadTask loadTask;
    GenerateMeshTask generateMeshTask;
    
    /**
     * Active dimension or drawing process. getPick and movePick hand touches to it first, and
     * stopProcess clears it.
     */
    public BaseProcess process = null;

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////
    // DROPBOX integration
    // //////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    private DropboxAPI mApi;
    
    /**
     * Key pair handed to AppKeyPair in buildSession.
     */
    static final String DROPBOX_APP_KEY  = "YOUR_DROPBOX_APP_KEY";
    static final String DROPBOX_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
    static final String APP_KEY = "YOUR_APP_KEY";
    public static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;
    
    /**
     * Dropbox OAuth2 access token. When it is empty, connectDropbox starts the auth flow;
     * otherwise it reuses the token on the session. It is saved in the instance state.
     */
    String dbxToken = "";
    
    /**
     * Saves every visibility flag except dimButtonsVisible_, the render matrices, the Dropbox
     * token and the shown file name. onCreate reads them back into a fresh MeshRender when the
     * activity is recreated.
     */
    @Override
    protected void onSaveInstanceState( Bundle savedInstanceState ) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("sectionButtonVisible_", sectionButtonVisible_);
        savedInstanceState.putBoolean("infoButtonVisible_", infoButtonVisible_);
        savedInstanceState.putBoolean("infoVisible_", infoVisible_);
        savedInstanceState.putBoolean("topMenuVisible_", topMenuVisible_);
        savedInstanceState.putBoolean("orientButtonVisible_", orientButtonVisible_);
        savedInstanceState.putBoolean("sectionControlsVisible_", sectionControlsVisible_);
        savedInstanceState.putBoolean("orientMenuVisible_", orientMenuVisible_);
        savedInstanceState.putBoolean("sectionMenuVisible_", sectionMenuVisible_);
        savedInstanceState.putFloat("scale_", render_.scale_);
        savedInstanceState.putFloatArray("modelMtr_", render_.modelMtr_);
        savedInstanceState.putFloatArray("viewMtr_", render_.viewMtr_);
        savedInstanceState.putFloatArray("navView_", render_.navView_);
        savedInstanceState.putFloatArray("projection_", render_.projection_);
        savedInstanceState.putString("dbxToken", dbxToken);

        // The displayed file name is saved so the recreated activity shows the same name in both
        // filename views.
        TextView t = (TextView) findViewById (R.id.filenameText);
        savedInstanceState.putString("filename", t.getText().toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
    }
    
    protected void onStop() {
    	super.onStop();
    }
    
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    /**
     * Native code may call this from a worker thread, so the dialog text is changed through
     * runOnUiThread. The call returns the fixed value 15 at once, before the text has changed.
     */
    @Override
    public int onNativeStringCall(final String showString) {
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loadDialog != null) {
		    		TextView t = (TextView) loadDialog.findViewById(R.id.fileNameText);
		    		if (t != null) {
		    			t.setText(showString);
		    		}
		    	}
			}
		});
    	return 15;
    }
    
    /////////////////////////////////////////////////////////
    // Native file system
    /////////////////////////////////////////////////////////
    
    @Override
    public int isFileExist(final String showFileName) {
		// Returns 1 if the requested file is present on disk once syncing or extraction is done,
		// otherwise 0. An existing dropbox-mirror file is first checked against the remote copy. A
		// missing file is extracted from the expansion file when its path has /partlib/, or
		// downloaded when it has /dropbox/.
		int fisResult = 0;

        File f = new File(showFileName);
        if (f.exists() && (!f.isDirectory())) {
			
		/** dropbox.sync **/
        	if (showFileName.contains("/dropbox/") && isInternetConnected()) {
        		// Strips the external files dir plus "/dropbox" to get the remote path. For
        		// example, ".../files/dropbox/parts/a.m3d" becomes "/parts/a.m3d".
        		String path = showFileName.substring((this.getExternalFilesDir(null).getAbsolutePath() + "/dropbox").length());
        		try {
        	        // Asks for metadata of this single path: file limit 1, no hash, no listing, no
        	        // revision.
        	        DropboxAPI.Entry response = mApi.metadata(path, 1, null, false, null);
        	        if (response != null) {
		                // The remote timestamp is compared with the local file's last-modified
		                // time. Only a strictly newer remote copy causes the delete.
		                Date modifiedRemote = RESTUtility.parseDate(response.modified);
		                Date modifiedLocal = new Date(f.lastModified());
		                // remote copy is newer: drop the local one so it is downloaded again
		                if (modifiedRemote.after(modifiedLocal)) f.delete();
        	        }

				} catch (DropboxException e) {
					e.printStackTrace();
				}
        	}
        	/** end of sync **/
			
			// A local copy just deleted as stale counts only once it is downloaded again below.
			if (f.exists()) fisResult = 1;
        }
        
		// Also reached just after a stale dropbox copy was deleted, so that copy is fetched again
		// in the same call.
		if (!f.exists()) {
			if (showFileName.contains("/partlib/")) {
								
				// The part-library path is made relative to the external files dir, e.g.
				// "partlib/x.m3d", because UnZipFromObb extracts into that dir by entry name.
				fisResult = UnZipFromObb(showFileName.substring(
				 (getExternalFilesDir(null).getAbsolutePath() + "/").length()));
			} else if (showFileName.contains("/dropbox/")) {

			/** dropbox.sync **/
                        
				String fName = showFileName.substring(
						(this.getExternalFilesDir(null).getAbsolutePath() + "/dropbox").length());
                
				// The parent folders are created first, so the output stream can be opened for a
				// file deep inside the mirror tree.
				File file = new File(showFileName);
		        File dir = file.getParentFile ();
                if (dir.exists() == false) {
                    dir.mkdirs();
                }
                
				try {
					
					// With no connection nothing is downloaded and the result stays 0.
					if (isInternetConnected()) {
						FileOutputStream outputStream = new FileOutputStream(file);
						// The remote file is streamed straight into the local mirror path, so the
						// next lookup of this name finds it on disk.
						mApi.getFile(fName, null,outputStream, null);
						
						if (file.exists()) {
							fisResult = 1;
						}
					}
				} catch (DropboxException e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				
			/** end of sync **/
			}
		}
		
		// Whatever the outcome, the looked-up name is shown in the load dialog as loading
		// progress.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loadDialog != null) {
		    		TextView t = (TextView) loadDialog.findViewById(R.id.fileNameText);
		    		if (t != null) {
		    			t.setText(showFileName);
		    		}
		    	}
			}
		});
    	
    	return fisResult;
    }
    
    @Override
    public byte[] findFile(String fileName) {
    	return "test".getBytes();
    }

    ////////////////////////////////////////////////////////
    // OnLowMemory Events
    ////////////////////////////////////////////////////////
    
    public void onLowMemory() {
    	// Cancel tasks
    	if (loadTask != null) {
    		// Cancelling with interrupt set runs each task's onCancelled, which stops its memory
    		// timer and closes the load dialog. TestRAM may then finish the activity.
    		loadTask.cancel(true);
    	}
    	if (generateMeshTask != null) {
    		generateMeshTask.cancel(true);
    	}
    	TestRAM();
    	super.onLowMemory();
    }
    
    public void onTrimMemory(int level) {
    	// TRIM_MEMORY_RUNNING_CRITICAL is 15. The UI-hidden and background levels are higher, so
    	// leaving the screen during a load also cancels it.
    	if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
    		if (loadTask != null) {
        		loadTask.cancel(true);
        	}
    		if (generateMeshTask != null) {
    			generateMeshTask.cancel(true);
    		}
    	}
    	// Memory is checked at every trim level, not only the critical ones.
    	TestRAM();
    }

    /**
     * Two paths. A recreated activity rebuilds the renderer from the saved matrices and restores
     * the UI. A first start registers the native folders, copies bundled assets and loads the logo
     * model. Both paths then set up Dropbox when online, take the RAM baseline and register the
     * application callbacks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created first because the result handlers and addTextToDoc use the list.
        comments = new ArrayList<CommentText>();

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_viewer);

        // Stored before initModel, which receives it on the first-start path.
        assetManager = this.getAssets();

        // The saved path does not call initModel or the folder setters. It rebuilds a MeshRender
        // from the saved scale and matrices.
        if (savedInstanceState != null) {
            sectionButtonVisible_ = savedInstanceState.getBoolean("sectionButtonVisible_", false);
            infoButtonVisible_ = savedInstanceState.getBoolean("infoButtonVisible_", false);
            infoVisible_ = savedInstanceState.getBoolean("infoVisible_", false);
            topMenuVisible_ = savedInstanceState.getBoolean("topMenuVisible_", false);
            orientButtonVisible_ = savedInstanceState.getBoolean("orientButtonVisible_", false);
            sectionControlsVisible_ = savedInstanceState.getBoolean("sectionControlsVisible_", false);
            orientMenuVisible_ = savedInstanceState.getBoolean("orientMenuVisible_", false);
            sectionMenuVisible_ = savedInstanceState.getBoolean("sectionMenuVisible_", false);
            // Restores the token, so connectDropbox can reuse it without a new auth flow.
            dbxToken = savedInstanceState.getString("dbxToken");

            MeshRender render = new MeshRender();
            render.scale_ = savedInstanceState.getFloat("scale_", 1);
            render.modelMtr_ = savedInstanceState.getFloatArray("modelMtr_");
            render.viewMtr_ = savedInstanceState.getFloatArray("viewMtr_");
            render.navView_ = savedInstanceState.getFloatArray("navView_");
            render.projection_ = savedInstanceState.getFloatArray("projection_");

            TextView t = (TextView) findViewById(R.id.filenameText);
            t.setText(savedInstanceState.getString("filename"));
            TextView orient_t = (TextView) findViewById(R.id.fName);
            orient_t.setText(savedInstanceState.getString("filename"));

            // The surface must exist before configureControls, whose listeners call
            // surfaceView_.requestRender.
            initRender(render);
            configureControls();
            // Registers this activity with native code as the listener for isFileExist and
            // onNativeStringCall.
            makeNativeCall(this);

            // The assembly tree views are rebuilt only if the info panel was open, because
            // buildAsmTree reads the native assembly structure.
            if (infoVisible_) {
                buildAsmTree ();
                buildEmbodyments ();
            }

            // Every assembly row is reset to the normal grey. highlightComponent uses the same
            // colour before it marks one row light blue.
            LinearLayout l = (LinearLayout) findViewById(R.id.AssemblyLayout);
            for (int i = 0; i < l.getChildCount(); i++) {
                View view = l.getChildAt(i);
                view.setBackgroundColor(0xfff0f0f0);
            }

            invalidateUI();
        } else {
            // First start: native code is told where the fonts, sys, part-library and cache
            // folders are. Each path is passed as bytes with a trailing slash.
            String basePath = getExternalFilesDir(null).getAbsolutePath();

			setFontsFolder((basePath + "/fonts/").getBytes());
			initModel(assetManager);
			setSysFolder((this.getFilesDir().getAbsolutePath() + "/sys/").getBytes());
			setPartLibFolder((basePath + "/partlib/").getBytes());

			// mkdir creates only the last level, which is enough because getExternalFilesDir
			// already exists.
			String cachePath = basePath + "/cache/";
			File f = new File(cachePath);
			if (!f.exists()) {
				f.mkdir();
			}
			setCacheFolder(cachePath.getBytes());

            // Fills sys, fonts and logo.m3d from the APK assets. Files that already exist are
            // skipped, so later starts copy nothing.
            copyAssets(); // in case of launching at first time

            initRender(null);
            configureControls();
            invalidateUI();

            // isModelExist() == 0 is the no-model case here, so the bundled logo.m3d is loaded.
            // LoadTask shows no load dialog for that name.
            if (isModelExist() == 0) {
            	loadTask = new LoadTask();
                
                loadTask.execute(this.getFilesDir().getAbsolutePath() + "/logo.m3d", "LOCAL");
            }

            // The load has only been queued at this point, so these flags depend on the renderer's
            // state before the logo finishes.
            if (render_.is3DModel()) {
                sectionButtonVisible_ = true;
                infoButtonVisible_ = true;
                orientButtonVisible_ = true;
                rotateIso ();
            }

            // Registers this activity as the NativeCallListener, which is how isFileExist and
            // onNativeStringCall get called. A recreated activity registers itself above.
            makeNativeCall(this);
            

        }
        
        /** dropbox.sync **/
        if (isInternetConnected()) {
        	// A session is built only when online. Offline, mApi stays null and connectDropbox
        	// does nothing.
        	AndroidAuthSession session = buildSession();
	        this.mApi = new DropboxAPI<AndroidAuthSession>(session);
        }
        /** end of sync **/
        
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo( memoryInfo );
        // Baseline in MB. For example, with 800 MB free here, TestRAM finishes the activity below
        // 120 MB (15%) and ShowMemoryState stops opening below 200 MB (25%).
        startRAM = memoryInfo.availMem / 1048576L;


        EditText editText = (EditText) findViewById(R.id.commentText);
        // Hides any soft keyboard tied to the comment text field, so it does not cover the model
        // at start.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(
                editText.getWindowToken(), 0);

        // Registered on the application; onActivityDestroyed removes both registrations.
        this.getApplication().registerActivityLifecycleCallbacks(this);
        this.getApplication().registerComponentCallbacks(this);
       
        
    }
    
    /** dropbox.sync **/
    
    private void doDropboxTest () {
    }
    
    /**
     * Acts only when a DropboxAPI exists and its session is not linked. Without a saved token it
     * starts the OAuth2 flow, and if authentication has already succeeded it finishes it and
     * stores the token. With a saved token it puts the token back on the session.
     */
    public void connectDropbox () {
        if (mApi != null && !mApi.getSession().isLinked()) {
	        if (dbxToken.isEmpty()) {
	
	        	if (!mApi.getSession().isLinked()) {
		            ((AndroidAuthSession) mApi.getSession()).startOAuth2Authentication(Viewer.this);
		        }
		
		        if (((AndroidAuthSession) mApi.getSession()).authenticationSuccessful()) {
		            try {
		                // Required to complete auth, sets the access token on the session
		            	((AndroidAuthSession) mApi.getSession()).finishAuthentication();
		
		                // Keeping the token in dbxToken lets onSaveInstanceState save it and lets
		                // later calls skip the auth flow.
		                String accessToken = ((AbstractSession) mApi.getSession()).getOAuth2AccessToken();
		                dbxToken = accessToken;
		
		            } catch (IllegalStateException e) {
		
		            }
		        }
	        } else {
	        	((AbstractSession) mApi.getSession()).setOAuth2AccessToken(dbxToken);
	        }
        }
        
    }
    
	/** end of sync **/

    protected void TestRAM () {
    	// Reads free memory in MB and finishes the activity when it falls below 15% of startRAM.
    	// For example, a startRAM of 1000 gives a cutoff of 150.
    	ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo( memoryInfo );
        availableRAM = memoryInfo.availMem / 1048576L;
        
    	if (availableRAM < 0.15 * startRAM) {
    		finish();
    	}
    }
    
    /**
     * Builds an unlinked session from the fixed key pair. connectDropbox links it later, either
     * through OAuth2 or with a saved token.
     */
    private AndroidAuthSession buildSession() {
        AppKeyPair appKeyPair = new AppKeyPair(DROPBOX_APP_KEY, DROPBOX_APP_SECRET);
        AndroidAuthSession session = new AndroidAuthSession(appKeyPair);
        return session;
    }

    private void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 1024-byte chunks until read returns -1. Neither stream is closed here; callers
        // close them.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public void copyAssets() {
        // Copies logo.m3d into internal storage, the sys assets into internal /sys and the fonts
        // into the external /fonts. Only missing files are copied, and IO errors are ignored.
        File file = new File(this.getFilesDir().getAbsolutePath() + "/logo.m3d");
        if (!file.exists()) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open("logo.m3d");
                out = new FileOutputStream(this.getFilesDir().getAbsolutePath() + "/logo.m3d");
                copyFile(in, out);
                in.close();
                in = null;
                out.flush();
                out.close();
                out = null;
            } catch (Exception e) {
            }
        }

        AssetManager assetManager = this.getAssets();

        String[] files = null;

        try {
            // The names come from the asset folder itself, so new sys assets are copied on the
            // next start without code changes.
            files = assetManager.list("sys");
        } catch (IOException e) {

        }

        String bdPath = this.getFilesDir().getAbsolutePath() + "/sys";

        File dir = new File(bdPath);
        if (dir.exists() == false)
            dir.mkdir();

        for (String f : files) {

            File fl = new File(bdPath, f);
            if (fl.exists() == false) {

                try {
                    InputStream in = null;

                    OutputStream out = null;

                    in = assetManager.open("sys/" + f);

                    out = new FileOutputStream(fl);
                    copyFile(in, out);
                    in.close();
                    in = null;
                    out.flush();
                    out.close();
                    out = null;
                } catch (IOException e) {

                }
            }
        }

        // Fonts go to the external files dir, which matches the folder given to setFontsFolder in
        // onCreate.
        String fontPath = this.getExternalFilesDir(null).getAbsolutePath() + "/fonts";

        dir = new File(fontPath);

        if (dir.exists() == false)
            dir.mkdir();

        files = null;

        try {
            files = assetManager.list("fonts");
        } catch (IOException e) {
        }

        for (String f : files) {
            File fl = new File(fontPath, f);
            if (fl.exists() == false) {
                try {
                    InputStream in = null;

                    OutputStream out = null;

                    in = assetManager.open("fonts/" + f);

                    out = new FileOutputStream(fl);
                    copyFile(in, out);
                    in.close();
                    in = null;
                    out.flush();
                    out.close();
                    out = null;

                } catch (IOException e) {

                }
            }
        }
    }

    /**
     * Closes the three popup menus and reapplies the UI. Toggle handlers save the old flag before
     * calling this, so a second tap closes the menu.
     */
    public void hideMenus () {
        topMenuVisible_ = false;
        orientMenuVisible_ = false;
        sectionMenuVisible_ = false;
        invalidateUI();
    }
    
    /**
     * Wires every control listener. initRender must run first, because some handlers use
     * surfaceView_ and render_.
     */
    public void configureControls () {
        configureTopButtons();
        configureMenuButtons();
        configureBottomPanel();
        configureOrientMenu();
        configureSectionMenu();
        configureCommentsMenu();
    }

    /**
     * Each cache.txt line is "key;name". Returns the path of the last line whose name matches
     * case-insensitively and whose .cache file exists, or "" if none does. For example, the line
     * "7;/sdcard/a.m3d" maps to ".../cache/7.cache".
     */
    String getCacheFile (String name) {
    	String res = "";
    	
    	List<String> cacheLines = new ArrayList<String>();
    	String cacheFileName = this.getExternalFilesDir(null).getAbsolutePath() + "/cache/cache.txt";
        File cacheFile = new File(cacheFileName);
        
        if (cacheFile.exists()) {
        	String line;
	        
	        try {
		        BufferedReader bf = new BufferedReader(new FileReader(cacheFile));
		        while ((line = bf.readLine()) != null) {
		        	cacheLines.add(line);
		        	// The text after the first ';' is the source name. A line with no ';' gives
		        	// indexOf -1, so the whole line is compared.
		        	if (line.substring(line.indexOf(";") + 1).equalsIgnoreCase(name)) {
		        		// file name in cache
		        		String hashKey = line.substring(0, line.indexOf(";"));
		        		String file = this.getExternalFilesDir(null).getAbsolutePath() + "/cache/" +  hashKey + ".cache";
		        		
		        		// A matching index line whose .cache file is gone does not count, so the
		        		// caller falls back to a full load.
		        		if (new File (file).exists()) res = file;
		        	}
		        }
		        
		        bf.close();
		        
	        } catch (FileNotFoundException e) {
		        e.printStackTrace();
		
	        } catch (IOException e) {
		        e.printStackTrace();
	        }
        }
        return res;
    }
    
    /**
     * Returns the cache path for name, creating an index entry if there is none. Keys are given in
     * order of creation, and the oldest line is evicted once 100 lines exist. A found entry is not
     * moved, so eviction follows insertion order, not use.
     */
    String getFileForCache (String name) {
    	String res = "";

    	List<String> cacheLines = new ArrayList<String>();
        String cacheFileName = this.getExternalFilesDir(null).getAbsolutePath() + "/cache/cache.txt";
        File cacheFile = new File(cacheFileName);
        int sz = 0;

        // Creates the cache folder if needed, so the index can be written on first use.
        File file = cacheFile.getParentFile();
        if ((file != null) && (file.exists() == false)) {
            file.mkdirs();
        }
        
        if (cacheFile.exists()) {
	        String line;

	        boolean founded = false;

	        try {
		        BufferedReader bf = new BufferedReader(new FileReader(cacheFile));
		        while ((line = bf.readLine()) != null) {
		        	cacheLines.add(line);
		        	// The first match wins and reading stops, so sz then counts only the lines
		        	// read up to the match. sz is used only when there is no match.
		        	if (line.substring(line.indexOf(";") + 1).equalsIgnoreCase(name)) {
		        		// return file name in cache
		        		String hashKey = line.substring(0, line.indexOf(";"));
		        		res = this.getExternalFilesDir(null).getAbsolutePath() + "/cache/" +  hashKey + ".cache";
		        		founded = true;
		                break;
		        	}
		        }
		        
		        bf.close();
		        sz = cacheLines.size();
	        } catch (FileNotFoundException e) {
		        e.printStackTrace();
	
	        } catch (IOException e) {
			e.printStackTrace();
	        }
	        
	        if (!founded) {
	        	// Add/Replace last file in cache
	        	String newHashKey = "";
	        	int startEntry = 1;
	        	// Below 100 entries the new key is count + 1. For example, 5 lines give key "6"
	        	// and all lines are kept.
	        	if (sz < 100) {
	        		newHashKey = String.valueOf(sz + 1);
	        		startEntry = 0;
	        	} else {
	        		// At 100 entries the first, oldest line gives up its key and its .cache file
	        		// is deleted. The rewrite then starts at index 1, and the new name takes that
	        		// key.
	        		newHashKey = (cacheLines.get(0)).substring(0, cacheLines.get(0).indexOf(";"));
	        		String fileForDelete = this.getExternalFilesDir(null).getAbsolutePath() + "/cache/" + newHashKey + ".cache";
					File delFile = new File(fileForDelete);
					if (delFile.exists()) {
						delFile.delete();
					}
	        	}
	        	
	        	try {
		        	// FileWriter truncates the index. The kept lines are written back, then the
		        	// new line is appended without a trailing newline.
		        	BufferedWriter bw = new BufferedWriter(new FileWriter(cacheFile));
			        for (int i = startEntry; i < cacheLines.size(); i++) {
			        	bw.write(cacheLines.get(i));
			        	bw.newLine();
			        }
			        
			        bw.write(newHashKey + ";" + name);
			        bw.close();
			        res = this.getExternalFilesDir(null).getAbsolutePath() + "/cache/" + newHashKey + ".cache";
	        	} catch (IOException e) {
	        		e.printStackTrace();
	        	}
	        }
        } else {
        	// No index yet: the first entry always gets key 1.
        	try {
	        	BufferedWriter bw = new BufferedWriter(new FileWriter(cacheFile));
		        bw.write("1;" + name);
		        bw.close();
			
		        res = this.getExternalFilesDir(null).getAbsolutePath() + "/cache/1.cache";
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        }
        
        return res;
    }
    
    /**
     * The config button only closes menus. The help button opens the file dialog. The help image
     * opens HelpActivity under REQUEST_LOAD, so an OK result from it goes through the load branch
     * of onActivityResult.
     */
    public void configureMenuButtons () {
        Button b = (Button) findViewById(R.id.configButton);

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenus();
            }
        });

        b = (Button) findViewById(R.id.helpButton);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenus();
                showOpenDialog();
            }
        });

        ImageButton ib = (ImageButton) findViewById(R.id.help);

        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenus();

                Intent helpIntent = new Intent(getBaseContext(), HelpActivity.class);
                startActivityForResult(helpIntent, REQUEST_LOAD);
            }
        });
    }

    /**
     * Wires the bottom panel: the orientation and section-plane menus, the section slider, process
     * stepping, the dimension toggle, and the dimension and 2D drawing command buttons.
     */
    public void configureBottomPanel () {
        Button b = (Button) findViewById(R.id.orient);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The old state is read before hideMenus clears it. Toggling from the saved value
                // then opens a closed menu and closes an open one.
                boolean oldVisibility = orientMenuVisible_;
                hideMenus();
                orientMenuVisible_ = ! oldVisibility;
                invalidateUI();
            }
        });

        ImageButton b2 = (ImageButton) findViewById(R.id.sectionPlane);
        b2.setImageResource(R.drawable.x);
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean oldVisibility = sectionMenuVisible_;
                hideMenus();
                sectionMenuVisible_ = ! oldVisibility;
                // A redraw is requested because the surface renders only when asked.
                surfaceView_.requestRender();
                invalidateUI();
            }
        });

        SeekBar seekBar = (SeekBar) findViewById(R.id.sectionBar);
        seekBar.setOnSeekBarChangeListener(this);

        ImageButton ib = (ImageButton) findViewById(R.id.next_process_step);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (process != null) {
                    // The process moves to its next step, and updateProcessView shows its new text
                    // and redraws its contours.
                    process.NextStep();
                    updateProcessView ();
                }
            }
        });

        ib = (ImageButton) findViewById(R.id.dim);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dimButtonsVisible_ = !dimButtonsVisible_;
                // Collapsing the dimension buttons also ends any running measurement.
                if (!dimButtonsVisible_) stopProcess();
                updateDimButtons();
            }
        });

        /** dimension commands listeners **/
        ib = (ImageButton) findViewById(R.id.dim_point);
        // Each button gets a ready-made listener from DimCommands or Draw2DCommands. Those
        // listeners work with this activity's process.
        ib.setOnClickListener(DimCommands.getPointListener());
        ib = (ImageButton) findViewById(R.id.dim_points);
        ib.setOnClickListener(DimCommands.getPointsListener());
        ib = (ImageButton) findViewById(R.id.dim_point_to_curve);
        ib.setOnClickListener(DimCommands.getPointToCurveListener());
        ib = (ImageButton) findViewById(R.id.dim_points_on_curve);
        ib.setOnClickListener(DimCommands.getPointsOnCurveListener());
        ib = (ImageButton) findViewById(R.id.dim_curves);
        ib.setOnClickListener(DimCommands.getCurvesListener());
        ib = (ImageButton) findViewById(R.id.dim_angle);
        ib.setOnClickListener(DimCommands.getAngleListener());
        ib = (ImageButton) findViewById(R.id.dim_angle_by_points);
        ib.setOnClickListener(DimCommands.getAngleByPointsListener());
        ib = (ImageButton) findViewById(R.id.dim_length);
        ib.setOnClickListener(DimCommands.getLengthListener());
        /** end **/

        /** 2D drawing command listeners **/
        ib = (ImageButton) findViewById(R.id.draw_2d_line);
        ib.setOnClickListener(Draw2DCommands.getLineListener());
        ib = (ImageButton) findViewById(R.id.draw_2d_circle);
        ib.setOnClickListener(Draw2DCommands.getCircleListener());
        ib = (ImageButton) findViewById(R.id.draw_2d_arc);
        ib.setOnClickListener(Draw2DCommands.getArcListener());
        ib = (ImageButton) findViewById(R.id.draw_2d_rect);
        ib.setOnClickListener(Draw2DCommands.getRectListener());
        /** end **/
        
        ib = (ImageButton) findViewById(R.id.process_stop);
        ib.setOnClickListener(DimCommands.getProcessStopListener());

    }

    /**
     * Ends the process, clears the native curve selection, then updates the panel. process must be
     * null before updateProcessView so the panel hides and the overlay contours are cleared.
     */
    public void stopProcess () {
        if (process != null) {
            process.Stop();
        }
        process = null;
        ClearChoosenCurves();
        updateProcessView();
    }

    /**
     * A negative is2DDocument() hides the toggle and every dimension button. Otherwise the toggle
     * shows, and when expanded a 2D document shows all eight buttons while a 3D model shows only
     * point, points and angle-by-points.
     */
    public void updateDimButtons () {
        ImageButton ib_point = (ImageButton) findViewById(R.id.dim_point);
        ImageButton ib_points = (ImageButton) findViewById(R.id.dim_points);
        ImageButton ib_point_to_curve = (ImageButton) findViewById(R.id.dim_point_to_curve);
        ImageButton ib_points_on_curve = (ImageButton) findViewById(R.id.dim_points_on_curve);
        ImageButton ib_curves = (ImageButton) findViewById(R.id.dim_curves);
        ImageButton ib_angle = (ImageButton) findViewById(R.id.dim_angle);
        ImageButton ib_angle_by_points = (ImageButton) findViewById(R.id.dim_angle_by_points);
        ImageButton ib_length = (ImageButton) findViewById(R.id.dim_length);
        ImageButton ib = (ImageButton) findViewById(R.id.dim);
        
        if (is2DDocument() < 0) {
        	ib.setVisibility(View.INVISIBLE);
            ib_point.setVisibility(View.INVISIBLE);
            ib_points.setVisibility(View.INVISIBLE);
            ib_point_to_curve.setVisibility(View.INVISIBLE);
            ib_points_on_curve.setVisibility(View.INVISIBLE);
            ib_curves.setVisibility(View.INVISIBLE);
            ib_angle.setVisibility(View.INVISIBLE);
            ib_angle_by_points.setVisibility(View.INVISIBLE);
            ib_length.setVisibility(View.INVISIBLE);
        } else {
        	ib.setVisibility(View.VISIBLE);
	        if (!dimButtonsVisible_) {
	            ib_point.setVisibility(View.INVISIBLE);
	            ib_points.setVisibility(View.INVISIBLE);
	            ib_point_to_curve.setVisibility(View.INVISIBLE);
	            ib_points_on_curve.setVisibility(View.INVISIBLE);
	            ib_curves.setVisibility(View.INVISIBLE);
	            ib_angle.setVisibility(View.INVISIBLE);
	            ib_angle_by_points.setVisibility(View.INVISIBLE);
	            ib_length.setVisibility(View.INVISIBLE);
	        } else {
	        	if (!render_.is3DModel()) {
	        		ib_point.setVisibility(View.VISIBLE);
		            ib_points.setVisibility(View.VISIBLE);
		            ib_point_to_curve.setVisibility(View.VISIBLE);
		            ib_points_on_curve.setVisibility(View.VISIBLE);
		            ib_curves.setVisibility(View.VISIBLE);
		            ib_angle.setVisibility(View.VISIBLE);
		            ib_angle_by_points.setVisibility(View.VISIBLE);
		            ib_length.setVisibility(View.VISIBLE);
	        	} else {
	        		ib_point.setVisibility(View.VISIBLE);
		            ib_points.setVisibility(View.VISIBLE);
		            ib_point_to_curve.setVisibility(View.INVISIBLE);
		            ib_points_on_curve.setVisibility(View.INVISIBLE);
		            ib_curves.setVisibility(View.INVISIBLE);
		            ib_angle.setVisibility(View.INVISIBLE);
		            ib_angle_by_points.setVisibility(View.VISIBLE);
		            ib_length.setVisibility(View.INVISIBLE);
	        	}
	
	        }
        }
        // Each button's word lies over it in the same frame, so the frame follows the button.
        for (ImageButton b : new ImageButton[] {ib, ib_point, ib_points, ib_point_to_curve, ib_points_on_curve, ib_curves, ib_angle, ib_angle_by_points, ib_length})
            ((View) b.getParent()).setVisibility(b.getVisibility());
    }

    /**
     * With a process, shows its name and prompt and draws its contours. Without one, hides the
     * panel and empties the contour list. Either way a redraw is requested, because the surface
     * renders only on request.
     */
    public void updateProcessView () {
        LinearLayout ll = (LinearLayout) findViewById(R.id.processLayout);
        if (process != null) {
            TextView tv = (TextView) findViewById(R.id.processText);
            TextView tv2 = (TextView) findViewById(R.id.processName);
            tv.setText(process.GetText());
            tv2.setText(process.GetName());
            ll.setVisibility(View.VISIBLE);

            ArrayList<DrawingContour> dc = new ArrayList<DrawingContour>();
            // The process fills a new list, and the renderer's reference is replaced rather than
            // changed in place.
            process.Draw(dc);
            render_.drawingContours_ = dc;
        } else {
            ll.setVisibility(View.INVISIBLE);
            render_.drawingContours_.clear();
        }
        surfaceView_.requestRender();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // The raw progress value is used as the plane distance. The plane setters put the slider
        // at 100 to match their distance of 100.
        setSectionPlaneDistance(progress);
        surfaceView_.requestRender();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Every preset view first resets the matrix and fits the model with showAll, then applies
     * fixed rotations. The result does not depend on the current view.
     */
    public void configureOrientMenu () {
        Button b = (Button) findViewById(R.id.buttonFront);

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenus();
                rotateFront();
            }
        });

        b = (Button) findViewById(R.id.buttonBack);

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenus();
                rotateBack();
            }
        });

        b = (Button) findViewById(R.id.buttonRight);

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenus();
                rotateRight();
            }
        });

        b = (Button) findViewById(R.id.buttonLeft);

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenus();
                rotateLeft();
            }
        });

        b = (Button) findViewById(R.id.buttonTop);

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenus();
                rotateTop();
            }
        });

        b = (Button) findViewById(R.id.buttonBottom);

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenus();
                rotateBottom();
            }
        });

        b = (Button) findViewById(R.id.buttonIso);

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenus();
                rotateIso();
            }
        });

    }

    /**
     * Each axis button resets the section plane to that axis with distance 100 and the slider at
     * 100.
     */
    public void configureSectionMenu () {
        Button b = (Button) findViewById(R.id.buttonXPlane);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenus();
                setXPlane();
            }
        });

        b = (Button) findViewById(R.id.buttonYPlane);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenus();
                setYPlane();
            }
        });

        b = (Button) findViewById(R.id.buttonZPlane);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenus();
                setZPlane(); 
            }
        });
        b = (Button) findViewById(R.id.buttonScreenPlane);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenus();
                setScreenPlane();
            }
        });
    }

    /**
     * Wires the top bar: menu, section toggle, gallery, open, upload, info, refresh and save.
     */
    public void configureTopButtons () {


        ImageButton ib = (ImageButton) findViewById(R.id.menu);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean v = topMenuVisible_;
                hideMenus();
                topMenuVisible_ = ! v;

                invalidateUI();
            }
        });

        ib = (ImageButton) findViewById(R.id.section);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenus();
                ImageButton ib = (ImageButton) view;

                // Turning sections on always starts with the X-normal plane at distance 100 and
                // the slider at 100, so the plane, slider and icon agree.
                sectionControlsVisible_ = !sectionControlsVisible_;

                if (sectionControlsVisible_) {
                    setSectionPlaneVisible(1);
                    ImageButton b2 = (ImageButton) findViewById(R.id.sectionPlane);
                    b2.setImageResource(R.drawable.x);
                    setSectionPlane(1, 0, 0, 100);

                    SeekBar seekBar = (SeekBar) findViewById(R.id.sectionBar);
                    seekBar.setProgress(100);

                    surfaceView_.requestRender();
                } else {
                    setSectionPlaneVisible(0);
                    
                    surfaceView_.requestRender();
                }

                // The pressed look follows the toggle, and invalidateUI also swaps the button
                // background.
                ib.setPressed(sectionControlsVisible_);

                invalidateUI();
            }
        });


        ib = (ImageButton) findViewById(R.id.gallery);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Free memory is checked before another activity opens. TestRAM may finish this
                // one instead.
                TestRAM();
                hideMenus();
                showGallery();
            }
        });

        ib = (ImageButton) findViewById(R.id.open);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenus();
                showOpenDialog();
            }
        });

        ib = (ImageButton) findViewById(R.id.upload);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        ib = (ImageButton) findViewById(R.id.info);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenus();

                // The tree and variant buttons are built only when the panel opens. Toggling
                // either way also ends any process and collapses the dimension buttons.
                infoVisible_ = !infoVisible_;
                if (infoVisible_) {
                    buildAsmTree ();
                    buildEmbodyments ();
                }

                stopProcess ();
                dimButtonsVisible_ = false;
                updateDimButtons();

                invalidateUI();
            }
        });

        ib = (ImageButton) findViewById(R.id.refresh);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reload uses the shown file name, under the same condition that makes the refresh
                // button visible in invalidateUI.
                if (render_.is3DModel() && (isModelExist() == 0)) {
                    TextView f = (TextView) findViewById(R.id.filenameText);
                    String fName = f.getText().toString();
                    loadTask = new LoadTask();
                    loadTask.execute(fName, "LOCAL");
                }
            }
        });

        ImageButton b = (ImageButton) findViewById(R.id.save);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView f = (TextView) findViewById(R.id.filenameText);
                // The output name is the shown name with "2.frw" appended. For example, "/x/a.m3d"
                // is saved as "/x/a.m3d2.frw".
                String fName = f.getText().toString() + "2.frw";
            	saveModel(fName.getBytes());
            }
        });
    }

    public void unSelectCommentsButtons () {
        // Puts the normal background back on all three comment buttons before one of them is lit
        // again.
        ImageButton ib = (ImageButton) findViewById(R.id.undoComment);
        ImageButton ib2 = (ImageButton) findViewById(R.id.addLine);
        ImageButton ib3 = (ImageButton) findViewById(R.id.addText);
        ib.setBackgroundResource(R.drawable.btn_top1);
        ib2.setBackgroundResource(R.drawable.btn_top1);
        ib3.setBackgroundResource(R.drawable.btn_top1);
    }

    /**
     * The two buttons work as one switch. Tapping the active mode turns comments off; tapping the
     * other switches modes and lights only that button.
     */
    public void configureCommentsMenu () {
        ImageButton ib2 = (ImageButton) findViewById(R.id.addLine);
        ImageButton ib3 = (ImageButton) findViewById(R.id.addText);
        ib2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unSelectCommentsButtons();
                ImageButton ib = (ImageButton) view;
                if (addCommentState != ADD_COMMENT_LINE) {
                    addCommentState = ADD_COMMENT_LINE;
                    ib.setBackgroundResource(R.drawable.btn_top_light1);
                } else {
                    addCommentState = ADD_COMMENT_NO;
                }

            }
        });

        ib3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unSelectCommentsButtons();
                ImageButton ib = (ImageButton) view;
                if (addCommentState != ADD_COMMENT_TEXT) {
                    addCommentState = ADD_COMMENT_TEXT;
                    ib.setBackgroundResource(R.drawable.btn_top_light1);
                } else {
                    addCommentState = ADD_COMMENT_NO;
                }

            }
        });

    }

    /**
     * Turns the visibility flags into view states. The section, info and refresh buttons use GONE
     * so the top bar closes up; menus and panels use INVISIBLE and keep their space.
     */
    public void invalidateUI () {
        ImageButton b = (ImageButton) findViewById(R.id.section);

        if (sectionButtonVisible_) {
            b.setVisibility(View.VISIBLE);
        } else {
            b.setVisibility(View.GONE);
        }

        ImageButton bInfo = (ImageButton) findViewById(R.id.info);
        if (infoButtonVisible_) {
            bInfo.setVisibility(View.VISIBLE);
        } else {
            bInfo.setVisibility(View.GONE);
        }

        Button b2 = (Button) findViewById(R.id.orient);
        if (orientButtonVisible_) {
            b2.setVisibility(View.VISIBLE);
        } else {
            b2.setVisibility(View.INVISIBLE);
        }


        ImageButton b3 = (ImageButton) findViewById(R.id.sectionPlane);
        if (sectionControlsVisible_) {
            b3.setVisibility(View.VISIBLE);
        } else {
            b3.setVisibility(View.INVISIBLE);
        }

        FrameLayout fl = (FrameLayout) findViewById(R.id.sectionFrame);
        if (sectionControlsVisible_) {
            fl.setVisibility(View.VISIBLE);
            b.setBackgroundResource(R.drawable.btn_top_light1);
        } else {
            fl.setVisibility(View.INVISIBLE);
            b.setBackgroundResource(R.drawable.btn_top1);
        }

        LinearLayout ll = (LinearLayout) findViewById(R.id.menuLayout);

        if (topMenuVisible_) {
            ll.setVisibility(View.VISIBLE);
        } else {
            ll.setVisibility(View.INVISIBLE);
        }

        ll = (LinearLayout) findViewById(R.id.orientMenu);

        if (orientMenuVisible_) {
            ll.setVisibility(View.VISIBLE);
        } else {
            ll.setVisibility(View.INVISIBLE);
        }

        ll = (LinearLayout) findViewById(R.id.sectionPlaneMenu);

        if (sectionMenuVisible_) {
            ll.setVisibility(View.VISIBLE);
        } else {
            ll.setVisibility(View.INVISIBLE);
        }

        b = (ImageButton) findViewById(R.id.refresh);

        // Same condition as the refresh click handler, so the button shows only when it would
        // start a reload.
        if (render_.is3DModel() && (isModelExist() == 0)) {
            b.setVisibility(View.VISIBLE);
        } else {
            b.setVisibility(View.GONE);
        }

        ll = (LinearLayout)findViewById (R.id.infoLayout);

        if (infoVisible_) {
            ll.setVisibility(View.VISIBLE);
            // File metadata is read from native code each time the info panel is drawn, so it
            // follows the loaded model.
            String autor = getFileAutor();
            String orgName = getFileOrgName();
            String comment = getFileComment();
            getFileVersion();
            TextView t = (TextView) findViewById (R.id.autor);
            t.setText(autor);
            t = (TextView) findViewById (R.id.orgName);
            t.setText(orgName);
            t = (TextView) findViewById (R.id.comment);
            t.setText(comment);

            t = (TextView) findViewById (R.id.filenameText);

            TextView fName = (TextView) findViewById (R.id.fName);
            fName.setText(t.getText().toString());

            bInfo.setBackgroundResource(R.drawable.btn_top_light1);

            LinearLayout l = (LinearLayout) findViewById(R.id.FromCacheTextLayout);
            TextView textViewInfoFile = (TextView) findViewById(R.id.EmbodymentsInfo);
            LinearLayout li = (LinearLayout) findViewById(R.id.EmbodymentsLayout);
            TextView at = (TextView) findViewById(R.id.textView7);
            LinearLayout la = (LinearLayout) findViewById(R.id.AssemblyLayout);
            // isModelExist() 0 with a 3D model shows only FromCacheTextLayout; 3 shows variants,
            // the assembly title and the tree; any other value shows the title and tree without
            // variants.
            if (render_.is3DModel() && (isModelExist() == 0)) {
                textViewInfoFile.setVisibility(View.GONE);
            	l.setVisibility(View.VISIBLE);
                li.setVisibility(View.GONE);
                at.setVisibility(View.GONE);
                la.setVisibility(View.GONE);
            } else if (render_.is3DModel() && (isModelExist() == 3)) {
                textViewInfoFile.setVisibility(View.VISIBLE);
            	l.setVisibility(View.GONE);
                li.setVisibility(View.VISIBLE);
                at.setVisibility(View.VISIBLE);
                la.setVisibility(View.VISIBLE);
            } else {
                textViewInfoFile.setVisibility(View.GONE);
            	l.setVisibility(View.GONE);
                li.setVisibility(View.GONE);
                at.setVisibility(View.VISIBLE);
                la.setVisibility(View.VISIBLE);
            }
        } else {
            ll.setVisibility(View.INVISIBLE);
            bInfo.setBackgroundResource(R.drawable.btn_top1);
        }
        updateDimButtons();
    }

    /**
     * Builds a flat tree: each line becomes a direct child of the root, with counters 1..n in line
     * order, and all children start collapsed. For example, "A\nB" gives A=1 and B=2. An empty
     * string still gives one child with an empty name.
     */
    private Tree CreateAsmTree (String str) {
        String[] lines = str.split("\n");
        int counter = 0;
        Tree root = new Tree ("root", counter, null);

        for (int i = 0; i < lines.length; ++i) {
            counter++;
            Tree subnode = new Tree (lines[i], counter, root);
            root.AddChild(subnode);
        }

        for (int i = 0; i < root.GetChildren().size(); ++i) {
            root.GetChildren().get(i).setCollapsed(true);
        }

        return root;
    }

    /**
     * Walks up requiredDepth - curDepth + 1 levels from curNode. For example, curDepth 0 and
     * requiredDepth 3 step to the parent twice, then return that node's grandparent: four levels
     * up. requiredDepth must be greater than curDepth, or the walk never reaches the stop case.
     */
    private Tree GetParentTree (Tree curNode, int curDepth, int requiredDepth) {

        if (curDepth == requiredDepth - 1) {
            return curNode.GetParent().GetParent();
        } else {
            return GetParentTree(curNode.GetParent(), curDepth, requiredDepth - 1);
        }
    }

    /**
     * A text comment and the touch coordinates where it was placed. The list holding these is
     * emptied whenever another file is opened.
     */
    class CommentText {
        public String text_;
        public float x_;
        public float y_;

        public CommentText (String text, float x, float y) {
            text_ = text;
            x_ = x;
            y_ = y;
        }
    }

    private List<CommentText> comments = null;

    private void addEmbodyments (LinearLayout rootLayout) {
        String embodiments = getEmbodiments();
        // No variants means no buttons, so the layout stays empty.
        if(embodiments.isEmpty())return;

        String[] emb = embodiments.split("\n");

        for (int i = 0; i < emb.length; ++i) {
        	// Each button captures its own variant name for the click handler.
        	final String embodymentName = emb[i];
        	Button b = new Button(this);
        	b.setText(embodymentName);
        	b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// The native variant switch runs on a worker thread behind a non-cancelable
					// spinner. The tree is then rebuilt on the UI thread, because the assembly
					// structure may have changed.
					final ProgressDialog dialog = createProgressDialog("Загрузка исполнения...");
					dialog.show();
					
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							selectEmbodyment(embodymentName.getBytes());
							dialog.cancel();
							runOnUiThread(new Runnable() {
								public void run() {
									buildAsmTree ();									
									surfaceView_.requestRender();
								}
							});
						}
					}).start();
					
				}
			});
        	rootLayout.addView(b);
        }
    }

    /**
     * Clears the variant layout and fills it again from native getEmbodiments.
     */
    private void buildEmbodyments () {
    	LinearLayout rootLayout = (LinearLayout) findViewById(R.id.EmbodymentsLayout);
        rootLayout.setBackgroundResource(R.color.Transparent);
        rootLayout.removeAllViews();
        
        addEmbodyments (rootLayout);
    }
    
    /**
     * Rebuilds the assembly rows from the native structure, applies collapse and visibility, then
     * highlights the component native code reports. That component's 0-based index is turned into
     * a 1-based tree counter.
     */
    private void buildAsmTree () {
        String str = getAssemblyStruct();

        Tree t = CreateAsmTree(str);

        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.AssemblyLayout);

        rootLayout.setBackgroundResource(R.color.Transparent);
        rootLayout.removeAllViews();
        // Saved so the expand icons can refresh the whole tree from the root.
        rootAsmTree = t;

        if (t.GetChildren().size() > 0) {
            addSubAsm (t, rootLayout, 0);
        }

        refreshAsmTree(rootAsmTree);

        int comp = getHighlightedComponent();
        Tree node = findTreeByComponentNumber (rootAsmTree, comp + 1);
        this.highlightComponent(node);
    }

    private Tree rootAsmTree = null;

    /**
     * Sets each row's eye icon from its visible flag and hides the rows under a collapsed node,
     * recursing through the tree. A child with no row is skipped together with its subtree.
     */
    public void refreshAsmTree (Tree t) {
        int childs = t.GetChildren().size();
        boolean collapsed = t.collapsed;
        boolean visible = t.visible;
        if (t.getLayout() != null) {
            LinearLayout rootLayout = t.getLayout();
            // The eye button is always the first view added to a row by addSubAsm, so it is at
            // index 0.
            ImageButton imgb = (ImageButton) rootLayout.getChildAt(0);
            if (visible) imgb.setImageResource(R.drawable.view_show);
            else imgb.setImageResource(R.drawable.view_hide);
        }

        if (childs > 0) {
            for (int i = 0; i < childs; ++i) {
                Tree subnode = t.GetChildren().get(i);
                if (subnode != null && subnode.getLayout() != null) {
                    if (collapsed) subnode.getLayout().setVisibility(View.GONE);
                    else subnode.getLayout().setVisibility(View.VISIBLE);
                    refreshAsmTree(t.GetChildren().get(i));
                }
            }
        }
    }

    /**
     * Unboxes into a primitive array for the native calls. A null element would throw
     * NullPointerException on unboxing.
     */
    public static int [] toArray (List<Integer> list) {
        int [] res = new int [list.size()];

        for (int i = 0; i < list.size(); ++i) {
            res[i] = list.get(i);
        }

        return res;
    }

    /**
     * Depth-first search of t's descendants, not t itself, for the node with this counter. Returns
     * null if none has it. A native index of 0 matches counter 1, the first line of the structure.
     */
    public Tree findTreeByComponentNumber (Tree t, int counter) {
        int childs = t.GetChildren().size();
        if (childs > 0) {
            for (int i = 0; i < childs; ++i) {
                Tree subnode = t.GetChildren().get(i);
                if (subnode != null) {
                    if (subnode.GetCounter() == counter) {
                        return subnode;
                    } else {
                        Tree found = findTreeByComponentNumber (subnode, counter);
                        if (found != null) {
                            return found;
                        }
                    }
                }
            }
        }
        return null;
    }

    /*
        highlight components.
     */

    public void highlightComponent (Tree node) {
        // Resets every row to grey and marks the chosen row light blue. It then sends the native
        // highlighter the node's index together with all its descendants' indices.
        if (node != null) {
            LinearLayout rootLayout = (LinearLayout) findViewById(R.id.AssemblyLayout);
            for (int i = 0; i < rootLayout.getChildCount(); ++i) {
                View ll = rootLayout.getChildAt(i);
                ll.setBackgroundColor(0xfff0f0f0);
            }

            node.getLayout().setBackgroundColor(0xfff2fbfe);

            int comp = node.GetCounter() - 1;
            List<Integer> listOfActivatedElements = new ArrayList<Integer>();
            listOfActivatedElements.add(comp);
            getSubComponents (node, listOfActivatedElements);
            highlightComponents(toArray(listOfActivatedElements));
            surfaceView_.requestRender();
        }
    }


    /**
     * Appends the 0-based index (counter - 1) of every descendant in pre-order. For example, a
     * node with children 3 and 4, where 3 has child 5, adds 2, 4, 3.
     */
    public void getSubComponents (Tree node, List<Integer> comps) {

        if (node.GetChildren().size() > 0) {
            for (int i = 0; i < node.GetChildren().size(); ++i) {
                comps.add(node.GetChildren().get(i).GetCounter() - 1);
                getSubComponents(node.GetChildren().get(i), comps);
            }
        }
    }

    /*
        Set components visibility/unvisibility.
     */

    public void setComponentVisibility (final Tree node, final boolean visible) {
    	// The tree and icons change at once. The native change runs on a worker thread with
    	// stopDrawing_ set, so the renderer does not draw while components change, and it is
    	// cleared once the native call returns.
    	final ProgressDialog progressDialog = createProgressDialog("Изменение видимости...");
		progressDialog.show();
		
        node.setVisible(visible);
        refreshAsmTree(node);

        int comp = node.GetCounter() - 1;
        List<Integer> listOfActivatedElements = new ArrayList<Integer>();
        listOfActivatedElements.add(comp);

        getSubComponents (node, listOfActivatedElements);

        // The node and all its descendants are shown or hidden together.
        final int [] arr = toArray(listOfActivatedElements);
        
        render_.stopDrawing_ = true;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				setVisibleComponents(arr, visible);
		        progressDialog.cancel();
		        render_.stopDrawing_ = false;

				runOnUiThread(new Runnable() {
					public void run() {
						surfaceView_.requestRender();
					}
				});
			}
		}).start();
        
    }

    /**
     * Adds one row per child in pre-order to a single flat layout, with four spaces of indent per
     * depth level. A name containing "{invisible" starts with the hidden eye, and only the text
     * before the first "{" is shown. For example, "Bolt{invisible}" shows "Bolt".
     */
    private void addSubAsm (Tree t, LinearLayout rootLayout, int depth) {


        String str = "";
        for (int i = 0; i < depth; ++i) {
            str += "    ";
        }

        for (int i = 0; i < t.GetChildren().size(); ++i) {
            final Tree node = t.GetChildren().get(i);
            LinearLayout row = new LinearLayout(this);
            row.setBackgroundColor(0xfff0f0f0);
            String name = t.GetChildren().get(i).GetData();
            boolean isVisible = true;
            if (name.indexOf("{invisible") != -1) {
                isVisible = false;
            }

            rootLayout.addView(row);
            // Each row spans the width and is 40 px high.
            row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40)); // fillParent
            // The node keeps its row so refreshAsmTree and highlightComponent can reach it later.
            node.setLayout(row);


            row.setOnClickListener(new LinearLayout.OnClickListener() {
                @Override
                public void onClick(View v) {
                    highlightComponent(node);
                }
            });

            ImageButton b = new ImageButton(this);
            b.setBackgroundColor(0xffe5e5e5);
            b.setImageResource(R.drawable.view_show);
            if (!isVisible) {
                b.setImageResource(R.drawable.view_hide);
                node.setVisible(false);
            }

            b.setOnClickListener(new ImageButton.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean visible = node.getVisible();
                    setComponentVisibility(node, !visible);
                }
            });

            row.addView(b);

            TextView tv = new TextView(this);
            tv.setText(str);
            row.addView(tv);

            ImageView expandIcon = new ImageView(this);
            expandIcon.setBackgroundResource(R.color.Transparent);

            // Leaf nodes get a different icon from nodes that can be expanded.
            if (node.GetChildren().size() == 0) {
                expandIcon.setImageResource (R.drawable.asm_tree_free);
            } else {
                expandIcon.setImageResource(R.drawable.asm_tree_right);
            }
            expandIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean oldState = node.getCollapsed();
                    node.setCollapsed(! oldState);

                    // Collapse state is reapplied from the root, so the rows of every deeper level
                    // under the node are hidden or shown too.
                    refreshAsmTree(rootAsmTree);
                }
            });

            row.addView(expandIcon);

            tv = new TextView(this);
            int indexOfReducedName = name.indexOf("{");
            String reducedName = indexOfReducedName < 0 ? name : name.substring(0, indexOfReducedName);
            tv.setText(reducedName);
            tv.setTextColor(0xff000000);

            row.addView(tv);
            if (node.GetChildren().size() > 0) {
                // Children are added right after their parent's row, which keeps pre-order in the
                // flat layout.
                addSubAsm(node, rootLayout, depth + 1);
            }
        }
    }

    public void ShowLoadErrorMessage () {
        // A blocking error dialog that can only be closed with its single button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Ошибка открытия")
                .setMessage("При открытии файла произошла неизвестная ошибка")
                .setCancelable(false)
                .setNegativeButton("ОК", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds the dialog once and reuses it. The cancel button is hidden, so the dialog closes only
     * when the load tasks cancel it.
     */
    private void showLoadDialog () {
        if (loadDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            LayoutInflater inflater = getLayoutInflater();

            View v = inflater.inflate(R.layout.loaddialog, null);

            builder.setView(v);
            this.loadDialog = builder.create();
            Button cancelButton = (Button) v.findViewById(R.id.settingsCancel);

            cancelButton.setVisibility(View.INVISIBLE);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadDialog.cancel();
                }
            });
        }

        loadDialog.show();
    }

    /**
     * A front view is just the reset matrix with the model fitted.
     */
    public void rotateFront () {
        render_.clearMatrix();
        render_.showAll();
        surfaceView_.requestRender();
    }

    public void rotateBack () {
        render_.clearMatrix();
        render_.showAll();
        render_.rotate(180, 0);
        surfaceView_.requestRender();
    }

    /**
     * Besides the 90-degree turn, this view also rescales to fit and recentres the model.
     */
    public void rotateRight () {
        render_.clearMatrix();
        render_.showAll();
        render_.rotate(90, 0);
        render_.setScaleAll();
        render_.modelToCenter();
        surfaceView_.requestRender();
    }

    public void rotateLeft () {
        render_.clearMatrix();
        render_.showAll();
        render_.rotate(-90, 0);
        surfaceView_.requestRender();
    }

    public void rotateTop () {
        render_.clearMatrix();
        render_.showAll();
        render_.rotate(0, -90);
        surfaceView_.requestRender();
    }

    public void rotateBottom () {
        render_.clearMatrix();
        render_.showAll();
        render_.rotate(0, 90);
        surfaceView_.requestRender();
    }

    /**
     * Isometric view built in three steps: tilt 90 about the vertical-drag axis, turn 135, then
     * tilt back 30.
     */
    public void rotateIso () {
        render_.clearMatrix();
        render_.showAll();
        render_.rotate(0, 90);
        render_.rotate(135, 0);
        render_.rotate(0, -30);
        surfaceView_.requestRender();
    }

    public void setXPlane () {
        SeekBar seekBar = (SeekBar) findViewById(R.id.sectionBar);
        // The slider moves to 100 first. If it changes, onProgressChanged sends distance 100
        // again, which matches the plane set next.
        seekBar.setProgress(100);
        setSectionPlane(1, 0, 0, 100);
        surfaceView_.requestRender();
        ImageButton b2 = (ImageButton) findViewById(R.id.sectionPlane);
        b2.setImageResource(R.drawable.x);
    }

    public void setYPlane () {
        SeekBar seekBar = (SeekBar) findViewById(R.id.sectionBar);
        seekBar.setProgress(100);
        setSectionPlane(0, 1, 0, 100);
        surfaceView_.requestRender();
        ImageButton b2 = (ImageButton) findViewById(R.id.sectionPlane);
        b2.setImageResource(R.drawable.y);
    }

    public void setZPlane () {
        SeekBar seekBar = (SeekBar) findViewById(R.id.sectionBar);
        seekBar.setProgress(100);
        setSectionPlane(0, 0, 1, 100);
        surfaceView_.requestRender();
        ImageButton b2 = (ImageButton) findViewById(R.id.sectionPlane);
        b2.setImageResource(R.drawable.z);
    }

    /**
     * The pick at (0, 0) returns two points, res[0..2] and res[3..5]. Their normalized difference
     * becomes the section plane normal. For example, (0,0,10) and (0,0,-10) give (0,0,-1).
     */
    public void setScreenPlane () {
        float [] res = new float[6];
        render_.pick(0, 0,res);
        float [] v = new float [] {res[3] - res[0], res[4] - res[1], res[5] - res[2]};
        normalize(v);
        SeekBar seekBar = (SeekBar) findViewById(R.id.sectionBar);
        seekBar.setProgress(100);
        setSectionPlane(v[0], v[1], v[2], 100);
        surfaceView_.requestRender();
        ImageButton b2 = (ImageButton) findViewById(R.id.sectionPlane);
        b2.setImageResource(R.drawable.screen_section_btn);
    }

    /**
     * Scales the vector to unit length in place. A zero vector gives 0/0 and turns every component
     * into NaN.
     */
    private static void normalize (float [] v) {
        float len = (float)Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        v[0] = v[0] / len;
        v[1] = v[1] / len;
        v[2] = v[2] / len;
    }

    public void showOpenDialog() {
    	
    	// The file dialog opens only with read permission. Otherwise the system request is shown,
    	// and onRequestPermissionsResult opens the dialog if access is granted.
    	if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) 
						== PackageManager.PERMISSION_GRANTED) {
	    	Intent fileDialogIntent = new Intent(getBaseContext(), FileDialog.class);
	        startActivityForResult(fileDialogIntent, REQUEST_ADD);
    	} else {
    		ActivityCompat.requestPermissions(this,
                     new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                         REQUEST_CODE_PERMISSION_READ_EXTERNAL_STORAGE);
    	}
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
        	case REQUEST_CODE_PERMISSION_READ_EXTERNAL_STORAGE:
            	// A denied or empty result does nothing, and the user must tap open again.
            	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        			Intent fileDialogIntent = new Intent(getBaseContext(), FileDialog.class);
        			startActivityForResult(fileDialogIntent, REQUEST_ADD);
        		}
        }
    }


    public void showGallery () {
        Intent galleryIntent = new Intent(getBaseContext(), Gallery.class);
        startActivityForResult(galleryIntent, REQUEST_LOAD);
    }

    /**
     * Opens the model from its cache file when one exists. Returns true only for a cache hit on a
     * 3D model, so on a 2D hit callers still start a LoadTask.
     */
    public boolean loadFileFromCache (String name) {
    	boolean with3D = false;
        String res = getCacheFile(name);
        
        if (!res.isEmpty()) {
            // The surface is hidden while native code swaps the model in, so no half-loaded frame
            // is drawn.
            surfaceView_.setVisibility(View.INVISIBLE);
            OpenFromCache(res.getBytes());
            surfaceView_.setVisibility(View.VISIBLE);
            setSectionPlaneVisible(0);
            
            if (render_.is3DModel()) {
            	sectionButtonVisible_ = true;
                infoButtonVisible_ = true;
                infoVisible_ = false;
                topMenuVisible_ = false;
                orientButtonVisible_ = true;
                sectionControlsVisible_ = false;
                orientMenuVisible_ = false;
                sectionMenuVisible_ = false;
                with3D = true;
            }
            
            render_.setGab();
            invalidateUI();
            rotateIso ();
        } 
        return with3D;
    }
    
    /**
     * Runs only for RESULT_OK, ending any process first. Gallery and help results load a local or
     * Dropbox file. File-dialog results are also added to the gallery. Each new file drops the
     * previous file's text and line comments.
     */
    @Override
    public synchronized void onActivityResult(
            final int requestCode, int resultCode, final Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            ClearChoosenCurves();
        	process = null;
            
            if (requestCode == REQUEST_LOAD) {

                // RESULT_TYPE decides the source: LOCAL opens a path on the device, DROPBOX
                // downloads into the mirror first.
                String fileSource = data.getStringExtra("RESULT_TYPE");

                if (fileSource.equals("LOCAL")) {
	                String fileDropboxDir = this.getExternalFilesDir(null).getAbsolutePath() + "/dropbox/";
	                String fileName = data.getStringExtra("RESULT_PATH");
	                
	                // Files under the dropbox mirror link the session first, so isFileExist can
	                // sync while the model loads.
	                if (fileName.contains(fileDropboxDir)) {

	                	connectDropbox();
	                }

                    getFilePreviewSize(fileName.getBytes());
                    boolean res = this.loadFileFromCache(fileName);
                    
                    // Falls back to a full load when the cache gives no 3D model.
                    if (!res) {
                    	loadTask = new LoadTask();
	                    loadTask.execute(fileName, fileSource);
                    }
                    
	                TextView t = (TextView) findViewById (R.id.filenameText);
	                t.setText(fileName);
	                TextView t2 = (TextView) findViewById (R.id.fName);
	                t2.setText(fileName);

                    // Text and line comments belong to the previous file and are dropped when a
                    // new one opens.
                    if(!comments.isEmpty()) {
                        comments.clear();
                    }
                    render_.lines_.clear();

                } else if (fileSource.equals("DROPBOX")) {

                    connectDropbox();
                    
	                // An unlinked session after connectDropbox shows the load error instead of
	                // downloading.
	                if (mApi.getSession().isLinked()) {
	                    String path = data.getStringExtra("RESULT_PATH").substring(41);
	                    String fileDropboxName = path.substring(path.indexOf("/"));
	                    downloadAndAddToGallery(fileDropboxName);
	                    
	                    TextView t = (TextView) findViewById (R.id.filenameText);
		                t.setText(fileDropboxName);
		                TextView t2 = (TextView) findViewById (R.id.fName);
		                t2.setText(fileDropboxName);

                        if(!comments.isEmpty()) {
                            comments.clear();
                        }
                        render_.lines_.clear();

	                } else {
	                	ShowLoadErrorMessage();
	                }
                }
            }

            if (requestCode == REQUEST_ADD) {
                String fileName = data.getStringExtra("RESULT_PATH");
                // Added to the gallery before loading, so the preview is saved even if the load
                // fails.
                addFileToGallery(fileName, true);

                boolean res = this.loadFileFromCache(fileName);
	                
                if (!res) {
                	loadTask = new LoadTask();
                	loadTask.execute(fileName, "LOCAL");
	            }

                TextView t = (TextView) findViewById (R.id.filenameText);
                t.setText(fileName);
                TextView t2 = (TextView) findViewById (R.id.fName);
                t2.setText(fileName);

                if(!comments.isEmpty()){
                    comments.clear();
                }
                render_.lines_.clear();
            }
        }
    }
    
    /**
     * The DROPBOX source makes LoadTask download into the mirror and add the file to the gallery
     * itself.
     */
    void downloadAndAddToGallery (String path) {
        loadTask = new LoadTask();
        loadTask.execute(path, "DROPBOX");
    }

    /**
     * Rewrites gallery.txt with the new "path;thumbnail" entry first and the earlier lines after
     * it, so the newest file comes first. A path already listed is added again, not merged.
     */
    void addFileToGallery (String filePath, boolean clearPreviewFile) {
        List<String> files = new ArrayList<String>();

        try {
            File root = this.getFilesDir();
            // Each call creates a new uniquely named .tif in the default temp directory for the
            // preview.
            File thumb = File.createTempFile("prw", ".tif");
            File file = new File (root, "gallery.txt");

            if (file.exists()) {
                BufferedReader bf = new BufferedReader (new InputStreamReader(openFileInput("gallery.txt")));
                String line;

                while ((line = bf.readLine()) != null) {
                    files.add(line);
                }

                bf.close();
                file.delete();
            }

            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(openFileOutput("gallery.txt", MODE_PRIVATE)));
            bw.write(filePath);
            bw.write (";");
            bw.write(thumb.getAbsolutePath());
            // Native code writes the preview image into the temp file named in the entry.
            saveFilePreview(filePath.getBytes(), thumb.getAbsolutePath().getBytes());

            for (int i = 0; i < files.size(); ++i) {
                bw.newLine();
                bw.write(files.get(i));
            }

            bw.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The platform keeps the renderer across a configuration change.
        return render_;
    }

    /**
     * Uses an 8-bit RGBA surface with a 16-bit depth buffer and no stencil, with a translucent
     * holder, rendering only when dirty. Because of this, every state change in this class must
     * call requestRender.
     */
    protected void initRender(MeshRender render) {

        surfaceView_ = (TouchSurfaceView) findViewById(R.id.surface);
        surfaceView_.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        surfaceView_.getHolder().setFormat(PixelFormat.TRANSLUCENT);

        if (render != null) {
            render_ = render;
        } else {
            render_ = new MeshRender();
        }

        surfaceView_.initRenderer(render_);
        surfaceView_.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        surfaceView_.requestFocus();
        surfaceView_.setFocusableInTouchMode(true);
        surfaceView_.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        Resources res = getResources();
        // The renderer gets the app resources, from which it can load textures or strings.
        render_.setRes(res);
    }

    /**
     * The text goes to the native document and into the Java list.
     */
    public void addTextToDoc (String str, float x, float y) {
        addText(str.getBytes(), x, y);
        comments.add(new CommentText(str, x, y));
    }

    /**
     * res[0] and res[1] are the picked coordinates. An active process gets the pick first, and if
     * its Pick returns true only its contours are redrawn. Otherwise the comment mode decides:
     * text mode places the edit field's text, and line mode closes a segment on every second tap.
     */
    public void getPick (float [] res) {
        float x = res[0];
        float y = res[1];

        if(process != null) {
            boolean result = process.Pick(res);
            TextView tv = (TextView) findViewById(R.id.processText);

            TextView tv2 = (TextView) findViewById(R.id.processName);

            tv.setText(process.GetText());

            tv2.setText(process.GetName());

            if (result) {
                ArrayList<DrawingContour> dc = new ArrayList<DrawingContour>();
                process.Draw(dc);
                render_.drawingContours_ = dc;
                surfaceView_.requestRender();
                return;
            }
        }

        if (addCommentState != ADD_COMMENT_NO) {
            if (addCommentState == ADD_COMMENT_TEXT) {
                EditText et = (EditText) findViewById(R.id.commentText);
                String comment = String.valueOf(et.getText());
                addTextToDoc(comment, x, y);
            } else if (addCommentState == ADD_COMMENT_LINE) {
                if (beginLine) {
                    // A segment is six floats, two points at z = 0. For example, taps at (1,2)
                    // then (5,6) add 5,6,0,1,2,0.
                    render_.lines_.add(new Float(x));
                    render_.lines_.add(new Float(y));
                    render_.lines_.add(new Float(0.0f));

                    render_.lines_.add(new Float(lastPointX));
                    render_.lines_.add(new Float(lastPointY));
                    render_.lines_.add(new Float(0.0f));
                }
                lastPointX = x;
                lastPointY = y;

                beginLine = !beginLine;
            }
        }

        surfaceView_.requestRender();
    }

    /**
     * res holds the current point, and the start values are where the drag began. The process
     * moves by their difference. In line mode each call adds a segment from the fixed start to the
     * current point, so one drag leaves a fan of segments that all share the start.
     */
    public boolean movePick (float startX, float startY, float startZ, float [] res) {
        float x = res[0];
        float y = res[1];
        float z = res[2];
        boolean result = false;
        if (process != null) {
            result = process.Move(x - startX, y - startY, z - startZ);
            TextView tv = (TextView) findViewById(R.id.processText);

            TextView tv2 = (TextView) findViewById(R.id.processName);

            tv.setText(process.GetText());

            tv2.setText(process.GetName());
            if (result) {
                ArrayList<DrawingContour> dc = new ArrayList<DrawingContour>();
                process.Draw(dc);
                render_.drawingContours_ = dc;
                surfaceView_.requestRender();
                return result;
            }
        }

        if (addCommentState == ADD_COMMENT_LINE) {
                render_.lines_.add(new Float(startX));
                render_.lines_.add(new Float(startY));
                render_.lines_.add(new Float(0.0f));
                render_.lines_.add(new Float(x));
                render_.lines_.add(new Float(y));
                render_.lines_.add(new Float(0.0f));
                result = true;
        }

        surfaceView_.requestRender();
        return result;
    }

    /**
     * Called from MemoryTask on the timer thread every two seconds during a load. Below 25% of
     * startRAM it asks native code to stop opening; TestRAM finishes the activity below 15%.
     */
    public void ShowMemoryState () {
        TestRAM ();
        if (availableRAM < 0.25 * startRAM) {
            StopOpening ();
        }
    }

    /**
     * Second load stage, queued by LoadTask.onPostExecute. It builds the mesh natively, saves a
     * cache copy, then sets the view and the UI flags for a 3D or 2D document.
     */
    class GenerateMeshTask extends AsyncTask<String, Integer, Integer> {
    	
    	private Timer timer;
        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            timer = new Timer("MemoryTimer");
            TestRAM ();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadDialog != null) {
                        TextView t = (TextView) loadDialog.findViewById(R.id.fileNameText);
                        if (t != null) {
                            t.setText("Save model to cache");
                        }
                    }
                }
            });

        }

        /**
         * Only names containing one of the six listed extension spellings are cached; ".A3d", for
         * one, is not listed. logo.m3d is never cached. The .info file holds the line count
         * followed by the structure lines with no separators, so "A\nB" is written as "2AB".
         */
        public void SaveModelToCache (String fileName) {
            String path = Viewer.this.getExternalFilesDir(null).getAbsolutePath() + "/cache/";
            File f = new File (path);
            if (f.exists() == false) {
                f.mkdirs();
            }

            if ((fileName.contains(".a3d") == true) || (fileName.contains(".m3d") == true) || (fileName.contains(".A3D") == true) ||
                (fileName.contains(".M3D") == true) || (fileName.contains(".a3D") == true) || (fileName.contains(".m3D") == true)) {
                if ((fileName.contains("logo.m3d") == false)) {
                    String cacheName = getFileForCache(fileName);

                    if (!cacheName.isEmpty()) {
                        SaveToCache(cacheName.getBytes());

                        String indexName = cacheName + ".info";
                        f = new File (indexName);
                        try {
                            BufferedWriter bw = new BufferedWriter (new FileWriter(f));

                            String str = getAssemblyStruct();
                            String [] subs = str.split("\n");
                            bw.write(String.valueOf(subs.length));

                            for (int i = 0; i < subs.length; ++i) {
                                bw.write(subs[i]);
                            }

                            bw.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }

        @Override
        protected Integer doInBackground(String... data) {

            int res = 0;
            String fileName = data[0];

            // Memory checks start two seconds in and repeat every two seconds until onPostExecute
            // or onCancelled cancels the timer.
            timer.schedule(new MemoryTask(), 2000, 2000);

            try {
                // An exception in mesh generation or caching is ignored, and the task then reports
                // 0.
                res = GenerateMesh();
                SaveModelToCache (fileName);
            } catch (Exception e) {

            }

            return res;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Integer res) {
            super.onPostExecute(res);
            timer.cancel();
            if (loadDialog != null) {
                loadDialog.cancel();
            }
            surfaceView_.setVisibility(View.VISIBLE);
            // The section plane is turned off for each new model. A 3D model gets the isometric
            // view and a 2D document a fitted reset view.
            setSectionPlaneVisible(0);
            if (render_.is3DModel()) {
            	rotateIso ();
            } else {
            	render_.clearMatrix();
            	render_.showAll();
            }
            surfaceView_.requestRender();
            
            if (render_.is3DModel()) {
                sectionButtonVisible_ = true;
                infoButtonVisible_ = true;
                infoVisible_ = false;
                topMenuVisible_ = false;
                orientButtonVisible_ = true;
                sectionControlsVisible_ = false;
                orientMenuVisible_ = false;
                sectionMenuVisible_ = false;
            } else {
            	// 2D documents keep the info button but lose the section and orientation buttons.
            	sectionButtonVisible_ = false;
                infoButtonVisible_ = true;
                infoVisible_ = false;
                topMenuVisible_ = false;
                orientButtonVisible_ = false;
                sectionControlsVisible_ = false;
                orientMenuVisible_ = false;
                sectionMenuVisible_ = false;
            }
            
            invalidateUI();
            TestRAM();
        }

        @Override
        protected void onCancelled() {
        	// Cancelled by memory callbacks. It stops the timer and closes the dialog, but leaves
        	// the surface hidden.
        	TestRAM();
            timer.cancel();
        	if (loadDialog != null) {
                loadDialog.cancel();
            }
        }
    }


    /////////////////////////
    //Load model task
    /////////////////////////

    class LoadTask extends AsyncTask<String, Integer, Integer> {

        /**
         * Path actually handed to loadModel; for Dropbox files this is the local mirror path.
         * onPostExecute passes it to GenerateMeshTask, so the cache entry is keyed by that path.
         */
        private String filePath_;

        private Timer timer;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            // Any running measurement ends before the model it refers to is replaced.
            stopProcess();
            dimButtonsVisible_ = false;
            
            TestRAM ();
            timer = new Timer("MemoryTimer");
            // The surface stays hidden until the mesh stage finishes or the load fails.
            surfaceView_.setVisibility(View.INVISIBLE);
        }

        @Override
        protected Integer doInBackground(String... data) {

            int res = 0;
            String fileName = data[0];
            String source = data[1];

            // Runs on the worker thread, so the dialog is shown through runOnUiThread. The bundled
            // logo loads without a dialog.
            if (!fileName.contains("logo.m3d")) {
            	final String t = fileName;
            	runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoadDialog();
                        TextView tv = (TextView) loadDialog.findViewById(R.id.fileNameText);
                        if (tv != null) {
                            tv.setText(t);
                        }
                    }
                });
            }

            if (source.equals("DROPBOX")) {
            	
            	/** dropbox.sync **/
            	String fName = fileName;
            	// Mirror path is the external files dir plus "/dropbox" plus the remote path. For
            	// example, "/parts/a.m3d" becomes ".../files/dropbox/parts/a.m3d".
            	fileName = Viewer.this.getExternalFilesDir(null).getAbsolutePath() + "/dropbox" + fileName;
            	File file = new File(fileName);
                File dir = file.getParentFile ();
                if (dir.exists() == false) {
                    dir.mkdirs();
                }
                
				try {

					if (isInternetConnected()) {
				      	FileOutputStream outputStream = new FileOutputStream(file);
						mApi.getFile(fName, null, outputStream, null);
					}
				} catch (DropboxException e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				
				// Added to the gallery even when offline, when no download took place.
				addFileToGallery(fileName, false);
				
				/** end of sync **/
            }

            timer.schedule(new MemoryTask(), 2000, 2000);

            try {
                filePath_ = fileName;
                // An exception leaves res at 0, which onPostExecute treats as success and passes
                // to the mesh stage.
                res = loadModel(fileName.getBytes());
            } catch (Exception e) {

            }

            return res;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            timer.cancel();
            TestRAM();
            // Only -1 counts as failure. Any other result goes on to mesh generation.
            if (result == -1) {
                ShowLoadErrorMessage();
                if (loadDialog != null) {
                    loadDialog.cancel();
                }
                surfaceView_.setVisibility(View.VISIBLE);
            } else {
            	generateMeshTask = new GenerateMeshTask ();
            	generateMeshTask.execute(filePath_);
            }
        }

        @Override
        protected void onCancelled() {
        	timer.cancel();
            if (loadDialog != null) {
                loadDialog.cancel();
            }
            TestRAM ();
        }

    }

    /**
     * Timer callback on the timer's own thread. It runs the memory check that may stop native
     * loading or finish the activity.
     */
    class MemoryTask extends TimerTask {

        @Override
        public void run() {
            ShowMemoryState ();
        }

    }

    /**
     * Opens the main expansion file at obbVersion, takes the zip path from its first entry and
     * extracts fileName into the external files dir. Returns 1 if the file exists afterwards, else
     * 0, and also 0 on any exception. For example, "partlib/x.m3d" ends up at
     * ".../files/partlib/x.m3d".
     */
    public int UnZipFromObb (String fileName) {
        File targetDir = new File(this.getExternalFilesDir(null).getAbsolutePath());
        try {
            ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(this, obbVersion, 0);
            String mainPath = expansionFile.getAllEntries()[0].mZipFileName;
            ZipHelper.unzip(mainPath, fileName, targetDir);

            File f = new File(targetDir + "/" + fileName);

            if (f.exists()) {
                return 1;
            } else {
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public boolean isInternetConnected () {
    	ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // A connection that is still being set up counts as online.
	    return ((activeNetworkInfo != null) && (activeNetworkInfo.isConnectedOrConnecting()));
    }
    
    /////////////////////////////////////////////////////////
    // Java operations
    /////////////////////////////////////////////////////////
    
    protected ProgressDialog createProgressDialog (String message) {
    	// Returns a non-cancelable spinner that has not been shown yet. The caller shows it and
    	// must cancel it.
    	ProgressDialog pd = new ProgressDialog(this);
    	pd.setCancelable(false);
    	pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage(message);
    	return pd;
	}

    public void addAnotateCross (float x1, float y1, float z1) {
    }
    
    /////////////////////////////////////////////////////////
    // Native operations
    /////////////////////////////////////////////////////////

    private native void makeNativeCall(NativeCallListener listener);
    
    @Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
	/**
	 * This callback fires for every activity in the application. Whichever activity is destroyed
	 * first ends both registrations made in onCreate.
	 */
	@Override
	public void onActivityDestroyed(Activity activity) {
		this.getApplication().unregisterActivityLifecycleCallbacks(this);
		this.getApplication().unregisterComponentCallbacks(this);
	}
	@Override
	public void onActivityPaused(Activity activity) {}
	@Override
	public void onActivityResumed(Activity activity) {}
	@Override
	public void onActivitySaveInstanceState(Activity activity,
			Bundle outState) {}
	@Override
	public void onActivityStarted(Activity activity) {}
	@Override
	public void onActivityStopped(Activity activity) {}

    @Override
    public void onNativeIntCall(int value) {}
    @Override
    public void onNativeVoidCall() {}
    
    /**
     * Called by ShowMemoryState when free memory drops below 25% of the baseline during a load.
     */
    public native int StopOpening ();
    public native int initModel(AssetManager am);
    public native int loadModel(byte [] path);
    public native int saveModel(byte [] path);
    public native int OpenFromCache(byte [] path);
    public native int SaveToCache(byte [] path);
    /**
     * Return codes tested in this class: 0 triggers the logo load and the refresh button, 3 shows
     * the variant list in the info panel.
     */
    public native int isModelExist ();

    /**
     * Returns a 0-based component index. buildAsmTree adds 1 to match the tree counters.
     */
    public native int getHighlightedComponent();
    /**
     * Newline-separated component names, one per tree row. A "{invisible" marker and any text
     * after "{" are handled by addSubAsm.
     */
    public native String getAssemblyStruct();
    public native String getEmbodiments();
    public native int [] getHiddenComponents();
    public native int getFilePreviewSize (byte [] path);
    public native byte [] getFilePreview(byte [] path);
    public native int selectEmbodyment(byte [] name);

    public native String getFileAutor ();
    public native String getFileOrgName ();
    public native String getFileComment ();
    public native int getFileVersion ();

    public native int setPartLibFolder (byte [] path);
    public native int setCacheFolder (byte [] path);
    public native int setFontsFolder (byte [] path);
    public native int setSysFolder (byte [] path);
    public native int setSectionPlaneVisible (int state);
    /**
     * Plane normal x, y, z plus distance. The axis presets pass a unit axis and 100;
     * setScreenPlane passes the normalized pick direction.
     */
    public native int setSectionPlane(float x, float y, float z, float d);
    public native int setSectionPlaneDistance(float dist);
    public native int GenerateMesh();
    public native int setVisibleComponents (int [] list, boolean visible);
    public native int highlightComponents (int [] list);
    public native int addText (byte [] str, float x1, float y1);
    public native int is2DDocument ();
    public native int highlight2DObject (float x, float y);

    public native int addLine (float x1, float y1, float x2, float y2);
    public native int drawTempLine (float x1, float y1, float x2, float y2);
    public native int createDrawCache ();
    
    public static native int saveFilePreview(byte [] fileName, byte [] imageName);

	/**
	 * Static native entry points used by the dimension and drawing commands. Each works on the
	 * model currently loaded in native code.
	 */
	public static native float[] GetHotPoint(float x, float y, float aperture);
	public static native int ChooseLine(float x1, float y1, boolean line_or_extension);
	public static native int ChooseCurve(float x1, float y1, boolean line_or_extension, float aperture);
	public static native float GetLengthOnCurve(float x1, float y1, float x2, float y2);
	public static native int ClearChoosenCurves();
	public static native float GetCurveLength();
	public static native float GetLineToLineAngle();
	public static native float[] GetCurveToCurveDistance();
	/**
	 * Takes a ray as near and far points, like the pair returned by render_.pick, plus a pick
	 * aperture.
	 */
	public static native float[] Get3DHotPoint(float near_x, float near_y, float near_z, float far_x, float far_y, float far_z, float aperture);
	public static native float[] ProjectPointToCurve(float x, float y);
	public static native float[] GetPointOnCurve(float x, float y);
	public static native float[]  MoveHotPoint(float delta_x, float delta_y, float delta_z, boolean calculate, float aperture);
	

}
