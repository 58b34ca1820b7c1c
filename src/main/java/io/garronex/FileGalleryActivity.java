/*
 * Lets the user browse files of one kind (doc, video or audio, from the "type" extra) found
 * anywhere under external storage, search them by name, pick one or several, and return the picks
 * as a JSON string in the result intent. onCreate reads the extras and loads the matching
 * extension array, then initUI wires the views and starts loadFiles, whose background walk fills
 * fileList. Searches filter fileList and put a new adapter in place. Selection lives in
 * selectedFiles, which addOrRemoveSelectDocumentFile, postDocumentFile and onBackPressed change
 * and sendResponse reads, while the action bar switches between title, search box and an "N
 * selected" count with a send button.
 */
package io.garronex;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.garronex.adapter.FileGalleryListAdapter;
import io.garronex.util.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileGalleryActivity extends BaseAppCompatActivity {

    private Context mContext;
    /**
     * Every file the walk found; it stays empty until loadFiles finishes, so a search typed before
     * then matches nothing.
     */
    private List<File> fileList = new ArrayList<>();
    private File root;
    private ImageView btnFileGalleryBack, btnSearchDocumentGallery;
    private Button btnSendFiles;
    private TextView txtActionBarGalleryTitle;
    private EditText txtDocumentGallerySearch;
    /**
     * type picks both the title and which extension array getListFiles checks; pageTitle only
     * appears in the confirmation dialogs.
     */
    private String pageTitle, type;
    /**
     * Only the array matching type is loaded; the other two stay null and are read only under
     * their own type.
     */
    private String[] docTypes, videoTypes, audioTypes;
    private ImageView btnCloseDocumentGallerySearch;
    private RecyclerView listDocumentGallery;
    private FileGalleryListAdapter fileGalleryListAdapter;

    /**
     * Files picked for sending, in pick order; every add checks contains first, so a file appears
     * at most once.
     */
    private List<File> selectedFiles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_gallery);
        mContext = this;
        // The walk starts at the external storage root, so every readable folder on it is scanned.
        root = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pageTitle = extras.getString("title");
            type = extras.getString("type");

            // type is compared with equals, so it must be present whenever extras exist; an
            // unknown type loads no array, and getListFiles then keeps no files.
            if (type.equals("doc")) {
                docTypes = getResources().getStringArray(R.array.doc_types);
            } else if (type.equals("video")) {
                videoTypes = getResources().getStringArray(R.array.video_types);
            } else if (type.equals("audio")) {
                audioTypes = getResources().getStringArray(R.array.audio_types);
            }
        }

        initUI();
    }

    private void initUI() {
        btnFileGalleryBack = findViewById(R.id.btnFileGalleryBack);
        txtActionBarGalleryTitle = findViewById(R.id.actionBarGalleryTitle);

        btnSearchDocumentGallery = findViewById(R.id.btnSearchDocumentGallery);
        txtDocumentGallerySearch = findViewById(R.id.txtDocumentGallerySearch);
        btnCloseDocumentGallerySearch = findViewById(R.id.btnCloseDocumentGallerySearch);
        btnSendFiles = findViewById(R.id.btnSendFiles);
        listDocumentGallery = findViewById(R.id.listDocumentGallery);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listDocumentGallery.setLayoutManager(layoutManager);

        // updateTitle relies on type from onCreate; loadFiles runs last so the layout manager and
        // listeners exist before any adapter is set.
        updateTitle();
        initListeners();
        loadFiles();
    }

    private void initListeners() {
        btnFileGalleryBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btnSearchDocumentGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search mode hides the title and search icon and shows the input and its close
                // button in their place.
                txtDocumentGallerySearch.setVisibility(View.VISIBLE);
                btnCloseDocumentGallerySearch.setVisibility(View.VISIBLE);
                txtActionBarGalleryTitle.setVisibility(View.GONE);
                btnSearchDocumentGallery.setVisibility(View.GONE);

                txtDocumentGallerySearch.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(txtDocumentGallerySearch, InputMethodManager.SHOW_IMPLICIT);

            }
        });

        btnCloseDocumentGallerySearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtDocumentGallerySearch.getWindowToken(), 0);

                // Clearing the text fires onTextChanged with an empty string, which puts the full
                // fileList back in the list.
                txtDocumentGallerySearch.setText("");
                txtDocumentGallerySearch.setVisibility(View.GONE);
                btnCloseDocumentGallerySearch.setVisibility(View.GONE);
                txtActionBarGalleryTitle.setVisibility(View.VISIBLE);
                btnSearchDocumentGallery.setVisibility(View.VISIBLE);

            }
        });


        txtDocumentGallerySearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke builds a fresh adapter over getSearchFiles' result; an empty
                // string yields fileList itself.
                if (s != null) {
                    List<File> searchlist = getSearchFiles(s.toString());
                    fileGalleryListAdapter = new FileGalleryListAdapter(mContext, searchlist);
                    listDocumentGallery.setAdapter(fileGalleryListAdapter);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btnSendFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The count shown is the size of selectedFiles; SEND sends them all through
                    // sendResponse, and CANCEL leaves the selection as it is.
                    new AlertDialog.Builder(mContext)
                            .setMessage("Send \"" + selectedFiles.size() + "\" documents to " + pageTitle + " ?")
                            .setPositiveButton("SEND", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendResponse();
                                }
                            })
                            .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Turns each selected file into a JSON object with path, name, size with unit and extension,
     * returns the array as the "data" extra with status "ok" under result code 56458, and closes
     * the activity; any exception is printed and the activity stays open.
     */
    private void sendResponse() {
        try {

            JSONArray documentJsonArray = new JSONArray();
            for (File fi : selectedFiles) {
                // fi.length() / 1024 is long division, truncated before it becomes a double: 1,500
                // bytes gives 1 KB, and 3,500,000 bytes gives 3417 KB, which is over 1024, so it
                // becomes 3417 / 1024 ≈ 3.34 MB; exactly 1024 stays in KB.
                double size = (fi.length() / 1024);
                String sizeType = "KB";
                if (size > 1024) {
                    size = size / 1024;
                    sizeType = "MB";
                    if (size > 1024) {
                        size = size / 1024;
                        sizeType = "GB";
                    }
                }
                // The suffix keeps its leading dot, e.g. ".pdf"; files that came from getListFiles
                // always have a dot in their path, so lastIndexOf is not -1 for them.
                String extType = fi.getAbsolutePath().substring(fi.getAbsolutePath().lastIndexOf("."));
                JSONObject docJsonObject = new JSONObject();
                docJsonObject.put("file_url", fi.getAbsolutePath());
                docJsonObject.put("name", fi.getName());
                docJsonObject.put("size", Helper.round(size, 1) + sizeType);
                docJsonObject.put("mime", extType);
                documentJsonArray.put(docJsonObject);
            }

            Log.d("@DocGallery", String.valueOf(documentJsonArray));

            Intent resultIntent = new Intent();
            resultIntent.putExtra("status", "ok");
            resultIntent.putExtra("data", String.valueOf(documentJsonArray));
            setResult(56458, resultIntent);
            finish();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns fileList itself, not a copy, for an empty word; otherwise a new list of files whose
     * names contain the word ignoring case, in fileList's order, so "rep" matches both
     * "Report.pdf" and "my_rep.doc".
     */
    private List<File> getSearchFiles(String searchWord) {
        List<File> searchList = new ArrayList<>();
        if (searchWord.length() == 0) {
            return fileList;
        }

        for (File f : fileList) {
            if (f.getName().toLowerCase().indexOf(searchWord.toLowerCase()) != -1) {
                searchList.add(f);
            }
        }

        return searchList;
    }

    /**
     * Walks the storage off the UI thread, then assigns fileList before the adapter is built, so
     * later searches filter this same list.
     */
    private void loadFiles() {
        // THREAD_POOL_EXECUTOR keeps a long walk from holding up other AsyncTasks in the serial
        // queue.
        new AsyncTask<Void, Void, List<File>>() {
            @Override
            protected List<File> doInBackground(Void... voids) {
                // getListFiles reads type and the extension arrays on this background thread;
                // onCreate sets them before loadFiles starts.
                return getListFiles(root);
            }

            @Override
            protected void onPostExecute(List<File> files) {
                fileList = files;
                // A search typed while the walk ran is applied to the list it found.
                fileGalleryListAdapter = new FileGalleryListAdapter(mContext, getSearchFiles(txtDocumentGallerySearch.getText().toString()));
                listDocumentGallery.setAdapter(fileGalleryListAdapter);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //method to get the files in a directory
    private List<File> getListFiles(File parentDir) {

        // Recursively collects the files under parentDir whose extension is in the array for type,
        // returned as one flat list.
        List<File> inFiles = new ArrayList<>();
        File[] fileListIn = parentDir.listFiles();
        // listFiles gives null for a folder that can't be read or isn't a directory; such a folder
        // adds nothing instead of stopping the walk.
        if (fileListIn == null) {
            return inFiles;
        } else {
            for (File file : fileListIn) {
                if (file.isDirectory()) {
                    inFiles.addAll(getListFiles(file));
                } else {
                    // Files with no dot anywhere in their path are skipped, so the substring below
                    // always has a valid start.
                    if (file.getAbsolutePath().lastIndexOf(".") == -1) {
                        continue;
                    }

                    Log.d("@DocDebug", "File :" + file.getAbsolutePath());
                    // The extension runs from the last dot in the whole path, dot included and
                    // case kept: "/Music/Song.MP3" gives ".MP3", which matches only if the array
                    // holds that exact string, and "/a.b/readme" gives ".b/readme", which matches
                    // nothing.
                    String fileType = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("."));
                    Log.d("@DocDebug", "Ext :" + fileType);
                    if (type.equals("doc")) {
                        if (Arrays.asList(docTypes).contains(fileType)) {
                            inFiles.add(file);
                        }
                    } else if (type.equals("video")) {
                        if (Arrays.asList(videoTypes).contains(fileType)) {
                            inFiles.add(file);
                        }
                    } else if (type.equals("audio")) {
                        if (Arrays.asList(audioTypes).contains(fileType)) {
                            inFiles.add(file);
                        }
                    }

                }
            }
        }

        // Each level sorts its own list; a parent adds its children's sorted lists and sorts
        // again, so the final list is ordered by file name across all folders.
        if (inFiles.size() > 1) {
            Collections.sort(inFiles, new Comparator<File>() {
                @Override
                public int compare(final File object1, final File object2) {
                    return object1.getName().compareToIgnoreCase(object2.getName());
                }
            });
        }
        return inFiles;
    }

    /**
     * Confirms sending one file: SEND adds it to any files already selected and sends them all
     * together, while CANCEL removes it from the selection if it is there.
     */
    public void postDocumentFile(File file) {
        try {
            new AlertDialog.Builder(mContext)
                    .setMessage("Send \"" + file.getName() + "\" to " + pageTitle + " ?")
                    .setPositiveButton("SEND", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!selectedFiles.contains(file)) {
                                selectedFiles.add(file);
                            }
                            sendResponse();
                        }
                    })
                    .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (selectedFiles.contains(file)) {
                                selectedFiles.remove(file);
                            }
                            dialog.dismiss();
                        }
                    })
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Toggles a file's selection and then sets the action bar: with one or more picks it shows "N
     * selected" and the send button and hides search, but keeps the search text, so a filtered
     * list stays filtered; with none it restores the title and search icon and clears the search
     * text.
     */
    public void addOrRemoveSelectDocumentFile(File file) {
        if (selectedFiles.contains(file)) {
            selectedFiles.remove(file);
        } else {
            selectedFiles.add(file);
        }

        if (selectedFiles.size() > 0) {
            txtActionBarGalleryTitle.setText(selectedFiles.size() + " selected");
            txtActionBarGalleryTitle.setVisibility(View.VISIBLE);
            btnSendFiles.setVisibility(View.VISIBLE);
            txtDocumentGallerySearch.setVisibility(View.GONE);
            btnCloseDocumentGallerySearch.setVisibility(View.GONE);
            btnSearchDocumentGallery.setVisibility(View.GONE);
        } else {
            updateTitle();
            txtActionBarGalleryTitle.setVisibility(View.VISIBLE);
            txtDocumentGallerySearch.setText("");
            btnSendFiles.setVisibility(View.GONE);
            txtDocumentGallerySearch.setVisibility(View.GONE);
            btnCloseDocumentGallerySearch.setVisibility(View.GONE);
            btnSearchDocumentGallery.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the live list; onBackPressed replaces it with a new one, so a reference taken
     * earlier stops tracking the selection.
     */
    public List<File> getSelectedFiles() {
        return selectedFiles;
    }

    /**
     * For any type other than the three handled, the title is left as it was.
     */
    private void updateTitle() {
        if (type.equals("doc")) {
            txtActionBarGalleryTitle.setText("Documents");
        } else if (type.equals("video")) {
            txtActionBarGalleryTitle.setText("Videos");
        } else if (type.equals("audio")) {
            txtActionBarGalleryTitle.setText("Audios");
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back first clears a selection, then closes an open search, and only then leaves the
        // activity.
        if (selectedFiles.size() > 0) {
            selectedFiles = new ArrayList<>();
            updateTitle();
            txtActionBarGalleryTitle.setVisibility(View.VISIBLE);
            txtDocumentGallerySearch.setText("");
            btnSendFiles.setVisibility(View.GONE);
            txtDocumentGallerySearch.setVisibility(View.GONE);
            btnCloseDocumentGallerySearch.setVisibility(View.GONE);
            btnSearchDocumentGallery.setVisibility(View.VISIBLE);
        } else {
            if (txtDocumentGallerySearch.getVisibility() == View.VISIBLE) {
                txtDocumentGallerySearch.setText("");
                txtDocumentGallerySearch.setVisibility(View.GONE);
                updateTitle();
                txtActionBarGalleryTitle.setVisibility(View.VISIBLE);
            } else {
                super.onBackPressed();
            }
        }
    }
}
