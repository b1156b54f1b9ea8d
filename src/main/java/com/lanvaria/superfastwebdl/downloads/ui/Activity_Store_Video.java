/*
 * Collects a file name and a target folder, then either starts DownloaderService for a new URL or,
 * when a file_id is passed, moves or renames an existing file through App.updateFile on a
 * background task and rewrites the matching playlist entries. onCreate reads the intent extras and
 * picks the mode. A non-empty file_name extra sets from_media and switches the labels to update
 * wording. Folders are chosen in FileDialog (result code 12), which also updates the stored
 * selected directory. An Activity_Dialog hint is started with request 100 on open and request 20
 * on save, and results 13/14 record whether to show it again. The caller gets result 18
 * (is_downloaded) or 19 (file_edited).
 */
package com.lanvaria.superfastwebdl.downloads.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvaria.superfastwebdl.R;
import com.lanvaria.superfastwebdl.browser.Fragment_Browser;
import com.lanvaria.superfastwebdl.database.PreferenceManager;
import com.lanvaria.superfastwebdl.database.Utils;
import com.lanvaria.superfastwebdl.downloader.App;
import com.lanvaria.superfastwebdl.downloader.DownloaderService;
import com.lanvaria.superfastwebdl.downloads.FileDialog;
import com.lanvaria.superfastwebdl.downloads.providers.DownloadManager;
import com.lanvaria.superfastwebdl.playlist.PlayListItem;
import com.lanvaria.superfastwebdl.playlist.PlayListManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen for saving a new download to a chosen folder, or for renaming and moving
 * an existing file.
 */
public class Activity_Store_Video extends Activity implements View.OnClickListener {
    private ImageView m_save;
    private EditText edt_video_title;
    /**
     * Source URL with double quotes stripped. When it is empty, no title or extension is taken
     * from a URL.
     */
    private String url = "";
    private String n_url;
    /**
     * Appended unchanged to the typed title to form file_name. It comes from the "file_extension"
     * extra, but onCreate replaces it with the URL's extension when a URL is given.
     */
    private String extension = "";
    private String file_name = "";
    private String file_type = "";
    /**
     * Name of the existing file. Code compares and passes it as old_name + extension, so it is
     * combined with extension to name the file on disk.
     */
    private String old_name = "";
    private String oldPath = "";
    private TextView txt_video_folder, txt_header, tv_Saveto, txt_lable;
    private FrameLayout rl_videosaveto;
    /**
     * Target folder for the save. It stays empty until FileDialog returns a path or the save click
     * resolves a default.
     */
    private String filePath = "";
    private PreferenceManager mPref;
    private DownloadManager mDownloadManager;
    /**
     * Placed inside a regex character class in filter, so '/', ',' and '.' are removed from typed
     * text.
     */
    private String blockCharacterSet = "//,.";
    /**
     * -1 selects the new-download path on save. Any other value selects the move/rename path.
     */
    private Long file_id = -1l;
    /**
     * True when a file_name extra was given. It suppresses both hint dialogs.
     */
    private boolean from_media = false;
    /**
     * Every character of blockCharacterSet is taken out of an insertion, so typing "." or "/"
     * inserts nothing and pasting "a/b." inserts "ab". Deletions pass "" as source and are kept.
     */
    private InputFilter filter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            if (source != null) {
                // Example: pasting "my.clip,v2" with the class "[//,.]" keeps "myclipv2".
                String kept = source.subSequence(start, end).toString().replaceAll("[" + blockCharacterSet + "]", "");
                // Returning null tells the EditText to accept the source unchanged. The filtered
                // text is returned only when at least one character was removed, for example "ab"
                // stays length 2 and yields null.
                return kept.length() == end - start ? null : kept;
            }
            return null;
        }
    };

    /**
     * Reset to true on each save. It becomes false only when an existing file is saved without a
     * newly picked folder, and it is passed to App.updateFile.
     */
    boolean isFoldeChange = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_add_video);
        try {
            // This provider DownloadManager is used only by startDownload.
            mDownloadManager = new DownloadManager(
                    Activity_Store_Video.this.getContentResolver(),
                    Activity_Store_Video.this.getPackageName()
            );


            mPref = PreferenceManager.getInstance();

            Utils.getFile(this, "LibraryScreen");

            if (getIntent().getExtras().getString("url") != null) {
                url = getIntent().getExtras().getString("url").toString().replace("\"", "");
                // The MIME type guessed from the URL sets file_type. "video/..." gives "video",
                // and application/pdf or application/msword gives "document". Any other type
                // leaves "", which is passed to the service as is.
                String contentType = Fragment_Browser.getMimeType(url);

                if (contentType.startsWith("video/")) {
                    file_type = "video";
                } else if (contentType.equalsIgnoreCase("application/pdf") || contentType.equalsIgnoreCase("application/msword")) {
                    file_type = "document";
                }
            }

            // Presence of this extra marks the screen as editing an existing file.
            if (getIntent().getExtras().getString("file_name") != null) {
                old_name = getIntent().getExtras().getString("file_name");
                file_name = old_name;
            }

            if (getIntent().getExtras().getString("file_extension") != null) {
                extension = getIntent().getExtras().getString("file_extension");
            }

            if (getIntent().getExtras().getString("file_path") != null) {
                oldPath = getIntent().getExtras().getString("file_path");
            }


            // Bundle.getInt returns 0 when the key is absent, so file_id equals -1 only when the
            // caller explicitly passes -1.
            file_id = Long.valueOf(getIntent().getExtras().getInt("file_id"));

            m_save = (ImageView) findViewById(R.id.save);
            edt_video_title = (EditText) findViewById(R.id.edt_book_title);
            // The filter keeps dots and separators out of the typed title. The only dot in the
            // final name comes from extension.
            edt_video_title.setFilters(new InputFilter[]{filter});
            txt_video_folder = (TextView) findViewById(R.id.tv_savevideo);
            txt_header = (TextView) findViewById(R.id.main);
            txt_lable = (TextView) findViewById(R.id.txt_lable);
            tv_Saveto = (TextView) findViewById(R.id.tv_Saveto);
            rl_videosaveto = (FrameLayout) findViewById(R.id.rl_videosaveto);

            // Switches the header and labels to update wording and prefills the current name.
            if (!file_name.equalsIgnoreCase("")) {
                from_media = true;
                edt_video_title.setText(file_name);
                txt_header.setText("Update Video");
                txt_lable.setText("Change file : ");
                tv_Saveto.setText("Move To : ");
            }

            // The opening hint uses request 100. Its title is passed as "", so Activity_Dialog
            // hides the title view. The 13/14 reply is stored as ASVDialog in the else branch of
            // onActivityResult.
            if (mPref.getASVDialog() == false && from_media == false) {
                Intent i = new Intent(Activity_Store_Video.this, Activity_Dialog.class);
                i.putExtra("title", "");
                i.putExtra("message", getResources().getString(R.string.asv_dialog_msg));
                i.putExtra("str_btn1", getResources().getString(R.string.asv_dialog_btn1));
                i.putExtra("str_btn2", getResources().getString(R.string.asv_dialog_btn2));
                startActivityForResult(i, 100);
            }

            // In either version mode the folder label is derived the same way. With no oldPath it
            // shows the last segment of the selected directory, for example "/sd/Movies" gives
            // "Movies". If no directory is stored, it shows LibraryScreen and stores that folder
            // so a later save falls back to it.
            if (mPref.isProVersion()) {
                if (oldPath.equalsIgnoreCase("")) {
                    if (!mPref.getSelectedDirectory().equalsIgnoreCase(""))
                    {
                        String s[] = mPref.getSelectedDirectory().split("/");
                        txt_video_folder.setText(s[s.length - 1]);
                    } else {
                        txt_video_folder.setText("LibraryScreen");
                        mPref.setSelectedDirectory(Utils.getFile(Activity_Store_Video.this, "LibraryScreen").toString());
                    }
                } else {
                    String s[] = oldPath.split("/");
                    String str_folder = s[s.length - 2];

                    txt_video_folder.setText(str_folder);
                }
            } else {

                if (oldPath.equalsIgnoreCase("")) {
                    if (!mPref.getSelectedDirectory().equalsIgnoreCase("")) {
                        String s[] = mPref.getSelectedDirectory().split("/");
                        String str_folder = s[s.length - 1];
                        txt_video_folder.setText(str_folder);
                    } else {
                        txt_video_folder.setText("LibraryScreen");
                        mPref.setSelectedDirectory(Utils.getFile(Activity_Store_Video.this, "LibraryScreen").toString());
                    }

                } else {
                    String s[] = oldPath.split("/");
                    String str_folder = s[s.length - 2];

                    txt_video_folder.setText(str_folder);
                }
            }

            // Runs after the from_media block, so a URL's file name and extension override any
            // prefilled name and the file_extension extra.
            if (!url.equalsIgnoreCase("")) {
                edt_video_title.setText(Utils.get_fileName(url));
                extension = Utils.get_fileExtension(url);
            }

            m_save.setOnClickListener(this);
            rl_videosaveto.setOnClickListener(this);
        } catch (Exception e) {
            // Any failure during setup, for example a missing extras bundle, closes the screen.
            e.printStackTrace();
            finish();
        }
    }


    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        // Result 18 with is_downloaded false returns the URL so the caller knows nothing was saved
        // for it.
        i.putExtra("is_downloaded", false);
        i.putExtra("url", url);
        setResult(18, i);
        super.onBackPressed();
        // Called after super.onBackPressed has finished the activity, so the slide-right animation
        // is used for the exit.
        overridePendingTransition(R.anim.slide_right, R.anim.slide_right_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Checked on the result code alone. FileDialog replies with 12, and its RESULT_PATH is
        // both kept for this save and stored as the selected directory for later screens.
        if (resultCode == 12) {
            filePath = data.getStringExtra("RESULT_PATH");
            mPref = PreferenceManager.getInstance();
            mPref.setSelectedDirectory(filePath);
            txt_video_folder.setText(data.getExtras().getString("selectedFile"));
        }


        // Request 20 comes from the save click after filePath was resolved. Code 13 or 14 records
        // the save hint preference. Any other code, such as Back's 0, leaves the preference
        // unchanged, but the download still starts.
        if (requestCode == 20) {
            System.out.println("ASV_SAVEBTN_DIALOG");
            if (resultCode == 13) {
                mPref.setASVSDialog(true);
            }
            if (resultCode == 14) {
                mPref.setASVSDialog(false);
            }

            // An empty filePath falls back to the LibraryScreen folder.
            if (filePath.equalsIgnoreCase("")) {
                File f = Utils.getFile(this, "LibraryScreen");
                filePath = f.toString();

                startDownloadService(url, filePath, file_name, file_type);
            } else {
                startDownloadService(url, filePath, file_name, file_type);
            }


            Intent i = new Intent();
            i.putExtra("is_downloaded", true);
            i.putExtra("url", "");
            setResult(18, i);
            finish();
        } else {
            // Covers the opening hint (request 100) and the folder picker. The picker's code 12
            // matches neither branch, so only the hint changes ASVDialog.
            if (resultCode == 13) {
                mPref.setASVDialog(true);
            }
            if (resultCode == 14) {
                mPref.setASVDialog(false);
            }
        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save:
                isFoldeChange = true;
                // Only the emptiness check uses the trimmed text. file_name is the raw title
                // joined directly to extension, so any separator must already be part of
                // extension.
                if (!edt_video_title.getText().toString().trim().equalsIgnoreCase("")) {
                    file_name = edt_video_title.getText().toString() + extension;


                    if (filePath.equalsIgnoreCase("")) {
                        if (file_id != -1) {
                            isFoldeChange = false;
                            filePath = oldPath;
                            String s[] = filePath.split("/");
                            filePath = filePath.replace(s[s.length - 1], "").replace("file://", "");
                        } else if (!mPref.getSelectedDirectory().equalsIgnoreCase("")) {
                            filePath = mPref.getSelectedDirectory();
                        } else {
                            if (mPref.isProVersion()) {
                                File f = Utils.getFile(this, "LibraryScreen");
                                filePath = f.toString();
                            } else {
                                File f = Utils.getFile(this, "LibraryScreen");
                                filePath = f.toString();
                            }

                        }

                    } else {
                        // A picked folder gets a trailing slash. The extra "/" added below still
                        // gives a valid File, since java.io.File collapses repeated separators.
                        filePath = filePath + "/";
                    }


                    File file = new File(filePath + "/" + file_name);

                    // An existing target is never overwritten. The dialog only dismisses, so the
                    // user can change the name and save again.
                    if (file.exists()) {
                        new AlertDialog.Builder(Activity_Store_Video.this).setMessage("File already exists")
                                .setPositiveButton("Ok",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }
                                ).show();
                    } else {
                        if (file_id != -1) {
                            // The progress dialog and playlist update run on the UI thread. Only
                            // App.updateFile runs on the background thread, so the playlist is
                            // rewritten after the file operation returns.
                            new AsyncTask<Void, Void, Void>() {
                                ProgressDialog progress;

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    progress = ProgressDialog.show(Activity_Store_Video.this, "", "Moving file please wait...");
                                }

                                @Override
                                protected Void doInBackground(Void... params) {
                                    // Arguments are the new name, target folder, old name with
                                    // extension, old full path, the folder-change flag and the
                                    // record id.
                                    App.updateFile(file_name, filePath, old_name+ extension, oldPath, isFoldeChange, file_id);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    progress.dismiss();
                                    // Loads the playlist, edits matching entries in memory and
                                    // writes the whole list back with overwritePlaylist.
                                    PlayListManager mPlaylistManager = PlayListManager.getInstance(Activity_Store_Video.this);
                                    //get play list
                                    List<PlayListItem> mPlayList = new ArrayList<PlayListItem>();
                                    mPlayList = mPlaylistManager.getPlaylist(false);

                                    // Titles are compared case-insensitively to the old file name.
                                    // Every match takes the new name.
                                    if (!file_name.equalsIgnoreCase(old_name + extension)) {
                                        for (int i = 0; i < mPlayList.size(); i++) {
                                            if (mPlayList.get(i).getTitle().equalsIgnoreCase(old_name + extension)) {
                                                mPlayList.get(i).setTitle(file_name);
                                            }
                                        }
                                    }


                                    if (!filePath.equalsIgnoreCase(oldPath)) {
                                        for (int i = 0; i < mPlayList.size(); i++) {
                                            if (mPlayList.get(i).getUrl().equalsIgnoreCase(oldPath) || mPlayList.get(i).getUrl().equalsIgnoreCase(oldPath.replace("file://", ""))) {
                                                mPlayList.get(i).setUrl(filePath + "/" + file_name);
                                            }
                                        }
                                    }


                                    mPlaylistManager.overwritePlaylist(mPlayList);

                                    mPlaylistManager.getPlaylist(false);


                                    Intent i = new Intent();
                                    i.putExtra("file_edited", true);
                                    // Result 19 with file_edited tells the caller the existing
                                    // file changed.
                                    setResult(19, i);

                                    finish();
                                }
                            }.execute();

                        } else {
                            // For a new download, the save hint shows only while ASVSDialog is
                            // false and the screen was not opened with a file name.
                            if (mPref.getASVSDialog() == false && from_media == false) {
                                Intent i = new Intent(Activity_Store_Video.this, Activity_Dialog.class);
                                i.putExtra("title", "");
                                i.putExtra("message", getResources().getString(R.string.asv_dialog_msg_savebtn));
                                i.putExtra("str_btn1", getResources().getString(R.string.asv_dialog_btn1));
                                i.putExtra("str_btn2", getResources().getString(R.string.asv_dialog_btn2));
                                // Request 20 defers the download and the result to
                                // onActivityResult, after the hint is answered.
                                startActivityForResult(i, 20);

                            } else {
                                if (filePath.equalsIgnoreCase("")) {
                                    File f = Utils.getFile(this, "LibraryScreen");
                                    filePath = f.toString();

                                    startDownloadService(url, filePath, file_name, file_type);
                                } else {
                                    startDownloadService(url, filePath, file_name, file_type);
                                }


                                Intent i = new Intent();
                                i.putExtra("is_downloaded", true);
                                i.putExtra("url", "");
                                // Result 18 with is_downloaded true and an empty url tells the
                                // caller the download was handed to the service.
                                setResult(18, i);
                                finish();


                            }
                        }
                    }
                } else {
                    // Shown when the title is empty or only whitespace. Nothing is saved and the
                    // screen stays open.
                    new AlertDialog.Builder(this).setMessage("Please add file name")
                            .setPositiveButton("Ok",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }
                            ).show();

                }

                break;


            case R.id.rl_videosaveto:
                Intent intent = new Intent(Activity_Store_Video.this, FileDialog.class);
                intent.putExtra("from_media", from_media);
                if (mPref.isProVersion()) {
                    if (!oldPath.equalsIgnoreCase("")) {
                        String s[] = oldPath.split("/");
                        StringBuilder builder = new StringBuilder();
                        StringBuilder oath_Path = new StringBuilder();
                        int index = 0;
                        for (String sds : s) {
                            if (index == 0) {
                                builder.append(sds.toString());
                            } else {
                                builder.append("/" + sds.toString());
                            }
                            if (index != s.length - 1) {
                                if (index != s.length - 2) {
                                    oath_Path.append(sds.toString() + "/");
                                }
                            }

                            index++;
                        }
                        intent.putExtra("START_PATH", oath_Path.toString().replace("file://", ""));
                    } else {
                        if (!mPref.getSelectedDirectory().equalsIgnoreCase("")) {
                            intent.putExtra("selected_dir", mPref.getSelectedDirectory());
                            intent.putExtra("START_PATH", Utils.getFile(this, "").toString());
                        } else {
                            intent.putExtra("START_PATH", Utils.getFile(this, "").toString());
                        }
                    }
                } else {
                    if (!oldPath.equalsIgnoreCase("")) {
                        String s[] = oldPath.split("/");
                        StringBuilder builder = new StringBuilder();
                        StringBuilder oath_Path = new StringBuilder();
                        int index = 0;
                        for (String sds : s) {
                            if (index == 0) {
                                builder.append(sds.toString());
                            } else {
                                builder.append("/" + sds.toString());
                            }
                            if (index != s.length - 1) {
                                if (index != s.length - 2) {
                                    oath_Path.append(sds.toString() + "/");
                                }
                            }

                            index++;
                        }
                        intent.putExtra("START_PATH", oath_Path.toString().replace("file://", ""));
                    } else {
                        if (!mPref.getSelectedDirectory().equalsIgnoreCase("")) {
                            intent.putExtra("selected_dir", mPref.getSelectedDirectory());
                            intent.putExtra("START_PATH", Utils.getFile(this, "").toString());
                        } else {
                            intent.putExtra("START_PATH", Utils.getFile(this, "").toString());
                        }
                    }

                }

                // Lets FileDialog return a folder, and passes the URL and the current folder
                // label. The reply arrives with result code 12.
                intent.putExtra("CAN_SELECT_DIR", true);
                intent.putExtra("url", url);
                intent.putExtra("selected_file_name", txt_video_folder.getText().toString());
                // Request 12 is not matched in onActivityResult. The picker is recognised by its
                // result code instead.
                startActivityForResult(intent, 12);
                overridePendingTransition(R.anim.slide_left, R.anim.slide_left_out);

                break;
        }
    }

    /**
     * Hands URL, name, folder and type to DownloaderService as extras. The download itself runs in
     * that service, not here.
     */
    private void startDownloadService(String url, String file_path,
                                      String file_name, String file_Type) {
        Log.e("File Path", file_path);
        Intent intent = new Intent();
        intent.setClass(Activity_Store_Video.this, DownloaderService.class);
        intent.putExtra("url", url);
        intent.putExtra("file_name", file_name);
        intent.putExtra("file_path", file_path);
        intent.putExtra("file_type", file_Type);
        startService(intent);
    }

    private void startDownload(String url, String folder, String file_name) {
        // Any "https:" is rewritten to "http:" before parsing. The file is saved under folder in
        // the app's external files directory, and the title is set only for a non-empty name.
        Uri srcUri = Uri.parse(url
                .replace("https:", "http:"));
        DownloadManager.Request request = new DownloadManager.Request(
                srcUri);
        request.setDestinationInExternalFilesDir(Activity_Store_Video.this,
                folder, file_name);
        if (!file_name.equalsIgnoreCase("")) {
            request.setTitle(file_name);
        }
        mDownloadManager.enqueue(request);
    }


}
