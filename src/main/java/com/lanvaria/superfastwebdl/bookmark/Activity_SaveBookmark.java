/*
 * Lets the user save the page the browser is showing as a bookmark. onCreate fills in the icon,
 * link and editable title from Fragment_Browser's static getters. Tapping the folder row opens
 * Activity_AddBookmark for a result, and onActivityResult writes the returned folder name into the
 * folder label. Tapping save reads that label and the title, gives a new BookmarkItem to the
 * BookmarkManager singleton, and closes the screen.
 */
package com.lanvaria.superfastwebdl.bookmark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvaria.superfastwebdl.R;
import com.lanvaria.superfastwebdl.browser.Fragment_Browser;
import com.lanvaria.superfastwebdl.database.Utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class Activity_SaveBookmark extends Activity implements View.OnClickListener {
    TextView txt_book_link, txt_bookmark_folder;
    EditText edt_book_title;
    ImageView img_book_icon, m_save, img_save, img_main;
    RelativeLayout rl_bookmarksaveto;
    private BookmarkManager mBookmarkManager;
    private List<BookmarkItem> mBookmarkList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_add_bookmark1);
        m_save = (ImageView) findViewById(R.id.save);
        edt_book_title = (EditText) findViewById(R.id.edt_book_title);
        img_book_icon = (ImageView) findViewById(R.id.img_book_icon);
        txt_book_link = (TextView) findViewById(R.id.txt_book_link);
        txt_bookmark_folder = (TextView) findViewById(R.id.tv_SaveBookmark);
        rl_bookmarksaveto = (RelativeLayout) findViewById(R.id.rl_bookmarksaveto);
        // The favicon goes through Utils.padFavicon before it is displayed.
        Bitmap bit = Utils.padFavicon(Fragment_Browser.getFavIcon());
        img_book_icon.setImageBitmap(bit);
        txt_book_link.setText(Fragment_Browser.getUrl());
        edt_book_title.setText(Fragment_Browser.getTitle());

        m_save.setOnClickListener(this);
        rl_bookmarksaveto.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This runs after super.onBackPressed has finished the activity, so the slide-right
        // animation applies to this exit.
        overridePendingTransition(R.anim.slide_right, R.anim.slide_right_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 10 counts as a folder choice, and its extras must then hold the name
        // under "folder". Any other code leaves the label unchanged.
        if (resultCode == 10) {
            txt_bookmark_folder.setText(data.getExtras().getString("folder"));
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save:
                // A title that is empty or only whitespace is rejected with a dialog and the
                // screen stays open. A non-blank title is stored as typed, spaces included.
                if (!edt_book_title.getText().toString().trim().equalsIgnoreCase("")) {
                    BookmarkItem bookmark = new BookmarkItem(Fragment_Browser.getUrl(), edt_book_title.getText().toString());
                    // The folder is whatever the label shows at this moment: the last name
                    // returned through onActivityResult, or the label's initial text.
                    bookmark.setFolder(txt_bookmark_folder.getText().toString());
                    mBookmarkManager = BookmarkManager.getInstance(this);

                    mBookmarkList = mBookmarkManager.getBookmarks(true);
                    if (mBookmarkManager.addBookmark(bookmark)) {
                        mBookmarkList.add(bookmark);
                        Collections.sort(mBookmarkList, new SortIgnoreCase());
                    }
                    // The screen closes whether or not addBookmark reported success.
                    finish();

                } else {
                    new AlertDialog.Builder(this)
                            .setMessage("Please add bookmark name")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
                break;
            case R.id.rl_bookmarksaveto:
                Intent i = new Intent(this, Activity_AddBookmark.class);
                // This uses request code 10. The reply is handled in onActivityResult by its
                // result code.
                startActivityForResult(i, 10);
                overridePendingTransition(R.anim.slide_left, R.anim.slide_left_out);
                break;
        }

    }

    /**
     * Orders bookmarks by title with case folded in the default locale. For example, "apple" sorts
     * before "Banana" because "apple" compares below "banana".
     */
    public class SortIgnoreCase implements Comparator<BookmarkItem> {
        public int compare(BookmarkItem o1, BookmarkItem o2) {
            return o1.getTitle().toLowerCase(Locale.getDefault()).compareTo(o2.getTitle().toLowerCase(Locale.getDefault()));
        }
    }
}
