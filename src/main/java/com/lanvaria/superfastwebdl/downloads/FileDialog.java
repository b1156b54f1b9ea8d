/*
 * Browses the file system below a root folder and returns the chosen path to the caller as the
 * activity result. onCreate reads the extras, wires up the list and the Select and New folder
 * buttons, then calls show(root). Every later navigation calls show again, which replaces current
 * and refills the shared names list that the adapter draws. Row marking, clicks, Select and New
 * folder all resolve names against current, so current must be set before the list is redrawn.
 * choose ends the activity.
 */
package com.lanvaria.superfastwebdl.downloads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvaria.superfastwebdl.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Folder (or file) chooser. It starts in START_PATH and shows the folders under the current one;
 * a tap goes into a folder, the ".." row goes up again but never above START_PATH. "New folder"
 * makes a folder in the current one. With CAN_SELECT_DIR true, "Select" chooses the current
 * folder; otherwise files are listed too and a tap on a file chooses it. The choice returns
 * result 12 with RESULT_PATH (its full path) and selectedFile (its name). The row of the folder
 * given as selected_dir (or named selected_file_name) is marked.
 */
public class FileDialog extends Activity {
    /**
     * Callers such as Fragment_Play_List put these same key strings into the intent literally.
     */
    public static final String START_PATH = "START_PATH";
    public static final String CAN_SELECT_DIR = "CAN_SELECT_DIR";
    public static final String RESULT_PATH = "RESULT_PATH";
    /**
     * The label of the parent-folder row. A click also uses it to tell the up row from a real
     * child.
     */
    private static final String UP = "..";

    /**
     * Limits navigation: show leaves out the up row when current equals root, so the list never
     * climbs above it.
     */
    private File root;
    private File current;
    private boolean canSelectDir;
    private String selectedDir;
    private String selectedName;
    private final List<String> names = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private TextView txt_path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_file_dialog);
        String start = getIntent().getStringExtra(START_PATH);
        // Without START_PATH the browser starts at "/", where no up row is shown.
        root = new File(start == null ? "/" : start);
        canSelectDir = getIntent().getBooleanExtra(CAN_SELECT_DIR, false);
        // When both extras are given, selected_dir wins in isMarked and selected_file_name is
        // ignored.
        selectedDir = getIntent().getStringExtra("selected_dir");
        selectedName = getIntent().getStringExtra("selected_file_name");
        txt_path = (TextView) findViewById(R.id.path);

        // The adapter is backed by names itself, so show only changes that list and calls
        // notifyDataSetChanged.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // Rows are recycled, so the background is set on both branches; otherwise a marked
                // colour would carry over to reused rows.
                row.setBackgroundColor(isMarked(names.get(position)) ? Color.parseColor("#BBDEFB") : Color.TRANSPARENT);
                return row;
            }
        };
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = names.get(position);
                // The up row only appears below root, so it maps to a parent folder that is still
                // inside root.
                File file = name.equals(UP) ? current.getParentFile() : new File(current, name);
                // Anything that is not a directory is returned as the choice. Files are only
                // listed when CAN_SELECT_DIR is false.
                if (file.isDirectory()) {
                    show(file);
                } else {
                    choose(file);
                }
            }
        });

        View btn_select = findViewById(R.id.btn_select);
        // With CAN_SELECT_DIR false the Select button is hidden, so the only way to choose is to
        // tap a file.
        btn_select.setVisibility(canSelectDir ? View.VISIBLE : View.GONE);
        btn_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose(current);
            }
        });
        findViewById(R.id.btn_new_folder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new_folder_dialog();
            }
        });
        // This call must come after the adapter and txt_path exist, because show updates both.
        show(root);
    }

    /**
     * With selected_dir, absolute paths are compared, so only the row in the folder that holds it
     * is marked. Otherwise the bare name is matched in any folder, so selected_file_name "a.mp3"
     * marks every "a.mp3" row the user visits.
     */
    private boolean isMarked(String name) {
        File file = new File(current, name);
        if (selectedDir != null) {
            return file.getAbsolutePath().equals(new File(selectedDir).getAbsolutePath());
        }
        return name.equals(selectedName);
    }

    /**
     * Lists the folders (and, when files are chosen, the files) of a folder, sorted by name.
     */
    private void show(File folder) {
        current = folder;
        txt_path.setText(folder.getAbsolutePath());
        names.clear();
        // Comparing absolute forms keeps the up row hidden at root even when START_PATH was
        // relative.
        if (!folder.getAbsoluteFile().equals(root.getAbsoluteFile())) {
            names.add(UP);
        }
        List<String> folders = new ArrayList<String>();
        List<String> files = new ArrayList<String>();
        // listFiles gives null for an unreadable folder; the list then shows only the up row, if
        // any.
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    folders.add(child.getName());
                } else if (!canSelectDir) {
                    files.add(child.getName());
                }
            }
        }
        // Folders come before files, and each group is sorted without regard to case. For example,
        // folders "music" and "Apps" with files "Zed.mp3" and "a.mp3" list as "..", "Apps",
        // "music", "a.mp3", "Zed.mp3".
        String[] sorted = folders.toArray(new String[0]);
        Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
        names.addAll(Arrays.asList(sorted));
        sorted = files.toArray(new String[0]);
        Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
        names.addAll(Arrays.asList(sorted));
        adapter.notifyDataSetChanged();
    }

    private void choose(File file) {
        Intent intent = new Intent();
        intent.putExtra(RESULT_PATH, file.getAbsolutePath());
        intent.putExtra("selectedFile", file.getName());
        // The result code is 12 rather than RESULT_OK, and callers test for 12. Leaving with back
        // sets no result, so no path comes back.
        setResult(12, intent);
        finish();
        // Called after finish so that the slide applies to the closing transition.
        overridePendingTransition(R.anim.slide_right, R.anim.slide_right_out);
    }

    /**
     * Asks for a name and makes that folder in the current one; a blank name is refused.
     */
    void new_folder_dialog() {
        View promptsView = LayoutInflater.from(this).inflate(R.layout.layout_prompt, null);
        final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
        new AlertDialog.Builder(this)
                .setView(promptsView)
                .setTitle("Folder Name")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The name is trimmed, so a name of only spaces counts as blank.
                        String name = userInput.getText().toString().trim();
                        if (name.equalsIgnoreCase("")) {
                            new AlertDialog.Builder(FileDialog.this)
                                    .setMessage("Please add folder name")
                                    .setPositiveButton("Ok", null).show();
                        } else {
                            // mkdirs also creates parent folders, so "a/b" makes a and then b
                            // inside it. show(current) refreshes the list so the new folder
                            // appears.
                            new File(current, name).mkdirs();
                            show(current);
                        }
                    }
                })
                .setNegativeButton("Cancel", null).show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same slide as choose, so both ways of leaving look alike.
        overridePendingTransition(R.anim.slide_right, R.anim.slide_right_out);
    }
}
