/*
 * Lets the user browse the device's folders and either pick an existing file or name a new one,
 * returning the chosen path to the caller as the RESULT_PATH extra on the starting intent.
 * onCreate wires the buttons and list, then, once read permission is held, opens START_PATH, a
 * saved folder or the root through navigateTo. navigateTo rebuilds two parallel lists, entries for
 * display and entryPaths for the path behind each row, so a tapped position maps straight to its
 * file. The select panel and the create panel are shown one at a time, and switching to either one
 * disables the select button.
 */
package com.mirorio.qrzlookup;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class SaveActivity extends AppCompatActivity {
    private LinearLayout createPanel;
    private LinearLayout selectPanel;
    private Button selectButton;
    private ListView fileList;
    /**
     * The last file row tapped, read by the select button, which is enabled only after such a tap.
     */
    private File selectedFile;
    private EditText fileNameInput;
    /**
     * Row data for the list adapter: each map holds the shown name under key and an icon resource
     * under image, and position i matches entryPaths position i.
     */
    private ArrayList<HashMap<String, Object>> entries;
    /**
     * The folder whose contents the list shows; it starts as / and is saved across recreation.
     */
    private String currentPath;
    private CoordinatorLayout coordinatorLayout;
    private HashMap<String, Integer> scrollPositions;
    private List<String> entryPaths;
    private InputMethodManager inputMethodManager;

    /**
     * The default result set at the end is RESULT_CANCELED. Only the close, select and create
     * buttons replace it with RESULT_OK and a RESULT_PATH extra.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_save);

        Toolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        ActionBar ab = getSupportActionBar();
        if (null != ab) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
        tb.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               onBackPressed();
            }
        });

        // scrollPositions remembers, for each folder, the row last tapped in it.
        currentPath = "/";
        scrollPositions = new HashMap<>();
        fileNameInput = findViewById(R.id.editTextFile);
        fileList = findViewById(R.id.listFiles);
        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        selectButton = findViewById(R.id.buttonSelect);
        selectButton.setEnabled(false);
        selectButton.setTextColor(Color.GRAY);
        selectButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick (View v) {
                // Does nothing until a file row has been tapped; then it returns that file's full
                // path.
                if (selectedFile != null){
                    getIntent().putExtra("RESULT_PATH", selectedFile.getPath());
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
            }
        });

        Button newButton = findViewById(R.id.buttonNew);
        newButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick (View v) {
                showCreatePanel(v);
                setTitle(currentPath);
                fileNameInput.setText("");
                fileNameInput.requestFocus();
            }
        });

        Button closeButton = findViewById(R.id.buttonClose);
        closeButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick (View v) {
                // Close reports RESULT_OK with an empty path rather than a cancelled result.
                getIntent().putExtra("RESULT_PATH", "");
                setResult(RESULT_OK, getIntent());
                finish();
            }
        });

        // SELECTION_MODE 1 hides New, so only existing files can be chosen; the default 0 keeps
        // it.
        if (getIntent().getIntExtra("SELECTION_MODE",0) == 1){
            newButton.setVisibility(View.GONE);
        }

        selectPanel = findViewById(R.id.fdLinearLayoutSelect);
        createPanel = findViewById(R.id.fdLinearLayoutCreate);
        createPanel.setVisibility(View.GONE);

        Button cancelButton = findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick (View v) {
                showSelectPanel(v);
            }
        });

        Button createButton = findViewById(R.id.buttonCreate);
        createButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick (View v) {
                // An empty name is ignored. The path is the current folder, a / and the typed
                // text, so /sdcard/Download and log.adi give /sdcard/Download/log.adi; no file is
                // created here.
                if (fileNameInput.getText().length() > 0){
                    getIntent().putExtra("RESULT_PATH", currentPath+"/"+fileNameInput.getText());
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
            }
        });

        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                File f = new File(entryPaths.get(position));
                // Any tap first returns to the select panel, which also disables select; only a
                // file tap enables it again below.
                showSelectPanel(view);
                if (f.isDirectory()){
                    selectButton.setEnabled(false);
                    selectButton.setTextColor(Color.GRAY);
                    if (f.canRead()){
                        // Saved under the folder being left, so returning to it through "../" or
                        // "/" can scroll back to this row.
                        scrollPositions.put(currentPath, position);
                        navigateTo(entryPaths.get(position));
                    } else {
                        // The current folder and its list stay unchanged; only a warning snackbar
                        // is shown.
                        Snackbar snackbar = Snackbar.make(coordinatorLayout, "Cannot access to the folder:\n[" + f.getName() + "]", Snackbar.LENGTH_LONG);
                        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.warning, 0, 0, 0);
                        textView.setCompoundDrawablePadding(40);
                        snackbar.show();
                    }
                } else {
                    selectedFile = f;
                    view.setSelected(true);
                    selectButton.setEnabled(true);
                    selectButton.setTextColor(Color.BLACK);
                    setTitle(entryPaths.get(position));
                }
            }
        });

        // Request code 5 ties this request to onRequestPermissionsResult, and the list stays empty
        // until permission arrives.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 5);
        } else {
            String startPath = getIntent().getStringExtra("START_PATH");
            // After recreation the saved folder wins over START_PATH, and a null or empty path
            // means the root.
            if (savedInstanceState != null){
                startPath = savedInstanceState.getString("CurrentPath");
            }
            if (startPath != null && !startPath.equals("")){
                navigateTo(startPath);
            } else {
                navigateTo("/");
            }
        }
        setResult(RESULT_CANCELED, getIntent());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // A grant opens START_PATH or the root, without the saved folder that onCreate uses. A
        // denial finishes with the RESULT_CANCELED set in onCreate.
        if (requestCode == 5) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                String startPath = getIntent().getStringExtra("START_PATH");
                if (startPath != null && !startPath.equals("")){
                    navigateTo(startPath);
                } else {
                    navigateTo("/");
                }
            } else {
                finish();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Read back as CurrentPath in onCreate, but only when permission is already held.
        savedInstanceState.putString("CurrentPath", currentPath);
    }

    private void navigateTo(String path) {
        SimpleAdapter directoryContent;
        // A shorter path counts as moving up, e.g. /sdcard (7 characters) after /sdcard/Download
        // (16); only then is a saved row scrolled to.
        boolean isBack = (path.length() < currentPath.length());
        // The row saved when the folder being opened was last left through one of its rows.
        Integer scrollPosition = scrollPositions.get(path);
        String previousPath = currentPath;
        currentPath = path;

        TreeMap<String, String> mapFiles;
        TreeMap<String, String> mapFilePaths;
        TreeMap<String, String> mapDirectories;
        TreeMap<String, String> mapDirectoryPaths;

        // A null from listFiles (unreadable, or not a folder) triggers the fallbacks below. If
        // Downloads cannot be listed either, the list, title and current path stay as they were.
        File f = new File(currentPath);
        File[] folderContents = f.listFiles();

        // Fall back to the root, then to the public Downloads folder, when the path cannot be listed
        if (folderContents == null){
            currentPath="/";
            f = new File(currentPath);
            folderContents = f.listFiles();
        }
        if (folderContents == null){
            f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            currentPath=f.getPath();
            folderContents = f.listFiles();
        }
        // From here entries and entryPaths are replaced together, so row positions keep matching
        // paths.
        if (folderContents != null){
            entryPaths = new ArrayList<>();
            entries = new ArrayList<>();

            setTitle(currentPath);

            // The root gets no / or ../ rows. Elsewhere ../ maps to the listed folder's parent,
            // e.g. / for /sdcard.
            if (!currentPath.equals("/")){
                addEntry("/", R.drawable.folder);
                entryPaths.add("/");

                addEntry("../", R.drawable.folder);
                entryPaths.add(f.getParent());
            }

            mapFiles = new TreeMap<>();
            mapFilePaths = new TreeMap<>();
            mapDirectories = new TreeMap<>();
            mapDirectoryPaths = new TreeMap<>();

            // Null elements are skipped. TreeMap keys are the names, so folders and files are each
            // sorted in case-sensitive String order (B before a); names are unique within a
            // folder, so nothing is overwritten.
            for (File fx:folderContents) {
                if (fx==null){
                    continue;
                }
                if (fx.isDirectory()){
                    mapDirectories.put(fx.getName(), fx.getName());
                    mapDirectoryPaths.put(fx.getName(), fx.getPath());
                } else {
                    mapFiles.put(fx.getName(), fx.getName());
                    mapFilePaths.put(fx.getName(), fx.getPath());
                }
            }

            // Paths go in the same sorted order as the names added below, folders before files,
            // which keeps positions aligned.
            entryPaths.addAll(mapDirectoryPaths.values());
            entryPaths.addAll(mapFilePaths.values());

            directoryContent = new SimpleAdapter(this, entries, R.layout.item_file, new String[] {
                    "key", "image" }, new int[] { R.id.textViewRow, R.id.imageViewRow});

            for (String key: mapDirectories.values()){
                addEntry(key, R.drawable.folder);
            }
            for (String key: mapFiles.values()){
                addEntry(key, R.drawable.file);
            }

            directoryContent.notifyDataSetChanged();
            fileList.setAdapter(directoryContent);
            // The saved row applies only when moving up; opening a subfolder starts at the top.
            if (scrollPosition != null && isBack) {
                fileList.setSelection(scrollPosition);
            }
        } else {
            currentPath = previousPath;
        }
    }

    /**
     * Appends one row whose key and image entries match the from-names given to the SimpleAdapter.
     */
    private void addEntry(String key, int resId) {
        HashMap<String, Object> entry = new HashMap<>();
        entry.put("key", key);
        entry.put("image", resId);
        entries.add(entry);
    }

    /**
     * Hides the keyboard through the given view's window and disables select; selectedFile keeps
     * its value but cannot be returned until a file row is tapped again.
     */
    private void showCreatePanel (View view){
        createPanel.setVisibility(View.VISIBLE);
        selectPanel.setVisibility(View.GONE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        selectButton.setEnabled(false);
        selectButton.setTextColor(Color.GRAY);
    }

    /**
     * Same steps as showCreatePanel, but with the list panel made visible.
     */
    private void showSelectPanel (View view){
        createPanel.setVisibility(View.GONE);
        selectPanel.setVisibility(View.VISIBLE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        selectButton.setEnabled(false);
        selectButton.setTextColor(Color.GRAY);
    }
}
