/*
 * Lists books from the all-books content provider that are not marked as opened, grouped under
 * letter headers. A side letter index scrolls the list, and a bottom bar offers select-all, delete
 * and move. onCreate picks the night or day theme and builds the views, and a loader thread is
 * started. loadBookList builds listItems and letterSections, then posts SearchLoadRunnable to the
 * UI thread. Touches on the index scroll the RecyclerView to the matching header and show a letter
 * overlay, and scheduleHide posts the hide runnable after a delay. Leaving returns, in the result
 * intent, whether the adapter changed.
 */
package com.example.txtreader;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.example.txtreader.model.AllBookListColumns;
import com.example.txtreader.model.BookRecord;
import com.example.txtreader.ui.ActivityHelper;
import com.example.txtreader.ui.FileListAdapter;
import com.example.txtreader.ui.LoadingDialog;
import com.example.txtreader.util.Logger;
import com.example.txtreader.util.NightModeUtil;
import com.example.txtreader.util.PinyinUtil;
import com.example.txtreader.util.StorageUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SearchTxtActivity extends AppCompatActivity implements OnClickListener, OnTouchListener {
    private Toolbar toolbar;
    /**
     * Letter index column; its rows are TextViews whose text is a header string in listItems.
     */
    ListView listView;
    /**
     * Main list of headers and books that the letter index scrolls.
     */
    RecyclerView recyclerView;
    /**
     * Large letter shown while a finger presses or moves on the index.
     */
    TextView letterOverlay;
    private LinearLayoutManager layoutManager;
    private ContentResolver resolver;
    /**
     * Mixed list of String headers and BookRecord rows built by loadBookList; header positions are
     * found with indexOf.
     */
    List listItems;
    /**
     * One map per non-empty header, with the header under key "letter"; removeLetter deletes
     * entries by building an equal map.
     */
    List letterSections;
    FileListAdapter adapter;
    /**
     * Created lazily by scheduleHide and then reused, so removeCallbacks can cancel its pending
     * post.
     */
    Runnable hideOverlayRunnable;
    /**
     * HideIndexHandler, created in onCreate; scheduleHide posts to it.
     */
    Handler hideHandler;
    private boolean nightMode;
    LoadingDialog loadingDialog;
    LinearLayout bottomBar;
    private TextView selectAllButton;
    private TextView deleteButton;
    private TextView moveButton;

    /**
     * Restarts the hide countdown so that only the latest delay counts. For example, touches at 0
     * ms and 1500 ms with a 2000 ms delay fire the runnable once, at 3500 ms.
     */
    void scheduleHide(long delay) {
        if (hideOverlayRunnable == null) {
            hideOverlayRunnable = new HandlerPostRunnable(this);
        } else {
            hideHandler.removeCallbacks(hideOverlayRunnable);
        }
        hideHandler.postDelayed(hideOverlayRunnable, delay);
    }

    /**
     * Removes the section whose map equals {"letter": letter}; HashMap equality compares contents,
     * so a fresh map matches. Null or empty letters are ignored. The index adapter is cast to
     * SimpleAdapter before it is notified.
     */
    void removeLetter(String letter) {
        if (!TextUtils.isEmpty(letter)) {
            Map map = new HashMap();
            map.put("letter", letter);
            letterSections.remove(map);
            ((SimpleAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Must run after initViews, which looks up every view used here.
     */
    private void setListeners() {
        listView.setOnTouchListener(this);
        toolbar.setNavigationOnClickListener(new SearchOpenListener(this));
        recyclerView.addOnScrollListener(new ScrollIndicatorListener(this));
        selectAllButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        moveButton.setOnClickListener(this);
    }

    /**
     * Shows a loading dialog that a touch outside cannot dismiss, binds the toolbar and lists,
     * starts a new thread running SearchRefreshRunnable, then finds the bottom bar and its
     * buttons.
     */
    private void initViews() {
        loadingDialog = new LoadingDialog(this, R.style.fr);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
        toolbar = (Toolbar) findViewById(R.id.c7);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        listView = (ListView) findViewById(R.id.e5);
        recyclerView = (RecyclerView) findViewById(R.id.e4);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new SearchAnimFinishListener(this));
        letterOverlay = (TextView) findViewById(R.id.e6);
        new Thread(new SearchRefreshRunnable(this)).start();
        bottomBar = (LinearLayout) findViewById(R.id.c_);
        selectAllButton = (TextView) findViewById(R.id.ca);
        deleteButton = (TextView) findViewById(R.id.cb);
        moveButton = (TextView) findViewById(R.id.cc);
    }

    /**
     * Builds listItems as a flat mixed list: String headers each followed by the BookRecords
     * under them. Afterwards, headers with no books are removed and letterSections holds one map
     * per remaining header.
     */
    final void loadBookList() {
        listItems = new ArrayList();
        List<BookRecord> books = new ArrayList();
        // When storage is unavailable it shows a toast on the UI thread, because this runs on a
        // worker thread, and finishes without querying.
        if (!StorageUtil.isStorageAvailable()) {
            runOnUiThread(new EmptyToastTask(this));
            finish();
            return;
        }
        // Selects books whose if_opened is not "1", sorted by book_name_firstletter; the five
        // columns are read by index 0 to 4 in this order.
        Cursor cursor = resolver.query(AllBookListColumns.CONTENT_URI, new String[]{"book_path",
                "book_name", "book_length", "book_name_firstletter",
                "last_modify_time"}, "if_opened != ? ", new String[]{"1"}, "book_name_firstletter");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                BookRecord bookRecord = new BookRecord();
                bookRecord.setBookPath(cursor.getString(0));
                bookRecord.setBookName(cursor.getString(1));
                bookRecord.setLength(cursor.getLong(2));
                // A book modified within the last 24 hours (86400000 ms) goes under 最近 ("recent")
                // instead of its first letter; for example, a book changed 3 hours ago is grouped
                // under 最近.
                if (System.currentTimeMillis() - cursor.getLong(4) < 86400000) {
                    bookRecord.setSdRoot("最近");
                } else {
                    bookRecord.setSdRoot(cursor.getString(3));
                }
                // parentPath holds the modification time, formatted with the date pattern from
                // R.string.at.
                bookRecord.setParentPath(new SimpleDateFormat(getString(R.string.at), Locale.getDefault()).format
                        (cursor.getLong(4)));
                books.add(bookRecord);
            }
            cursor.close();
            Logger.info("SearchTxtActivity", System.currentTimeMillis() + " finish finding txt files and stat " +
                    "rank by letter");
            // Codes 64 to 91 give 28 headers: 64 becomes 最近, 65 to 90 become "A" to "Z", and 91
            // becomes "#". For example, i=66 adds "B".
            for (int i = 64; i <= 91; i++) {
                if (i == 64) {
                    listItems.add("最近");
                } else if (i == 91) {
                    listItems.add("#");
                } else {
                    listItems.add(String.valueOf((char) i));
                }
            }
            for (BookRecord book : books) {
                // If sdRoot is not one of the 28 headers, pos is -1 and the book is added at index
                // 0.
                int pos = listItems.indexOf(book.getSdRoot());
                // Recent books walk forward from 最近 and are inserted before the next header, or
                // before the first book whose pinyin initial is greater than or equal to theirs.
                // For example, recent books with initials B and D plus a new C give B, C, D.
                if (TextUtils.equals(book.getSdRoot(), "最近")) {
                    for (int index = pos + 1; index < listItems.size(); index += 1) {
                        if (listItems.get(index) instanceof String) {
                            listItems.add(index, book);
                            break;
                        }
                        BookRecord record = (BookRecord) listItems.get(index);
                        if (PinyinUtil.toPinyin(record.getBookName()).charAt(0) > PinyinUtil.toPinyin(book
                                .getBookName()).charAt(0)) {
                            listItems.add(index, book);
                            break;
                        }
                        if (PinyinUtil.toPinyin(record.getBookName()).charAt(0) == PinyinUtil.toPinyin(book
                                .getBookName()).charAt(0)) {
                            listItems.add(index, book);
                            break;
                        }
                    }
                } else listItems.add(pos + 1, book);
            }
            // Strips empty headers. A header followed directly by another header, or a header in
            // last place, is queued for removal, and a header followed by a book gets a
            // letterSections entry.
            letterSections = new ArrayList();
            List<String> removeList = new ArrayList();
            int x = 0;
            while (x < listItems.size()) {
                if (x != listItems.size() - 1) {
                    if (listItems.get(x) instanceof String) {
                        if (listItems.get(x + 1) instanceof String) {
                            removeList.add((String) listItems.get(x));
                        } else {
                            Map map = new HashMap();
                            map.put("letter", listItems.get(x));
                            letterSections.add(map);
                        }
                    }
                    x += 1;
                } else if (listItems.get(x) instanceof String) {
                    removeList.add((String) listItems.get(x));
                    break;
                } else break;
            }
            // removeAll matches by equals, so every queued header string goes and no BookRecord is
            // touched.
            listItems.removeAll(removeList);
            Logger.info("SearchTxtActivity", System.currentTimeMillis() + " finish rank");
            // Posted only when the cursor was non-null; a null cursor leaves listItems empty and
            // posts nothing.
            runOnUiThread(new SearchLoadRunnable(this));
        }
    }

    /**
     * Slides the bar down by its own height over 500 ms, then hides it. It does nothing if the bar
     * is not VISIBLE.
     */
    final void hideBottomBar() {
        if (bottomBar.getVisibility() == View.VISIBLE) {
            TranslateAnimation animation = new TranslateAnimation(0,
                    0, 0, 0, 0, 0, 0, bottomBar.getHeight());
            animation.setDuration(500);
            bottomBar.startAnimation(animation);
            bottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * Slides the bar up from one bar height below its place over 500 ms. Unlike hideBottomBar, it
     * has no visibility check and doesn't set visibility itself; ShowViewAnimationListener
     * receives the animation's events.
     */
    final void showBottomBar() {
        TranslateAnimation animation = new TranslateAnimation(0,
                0, 0, 0, 0, bottomBar.getHeight(), 0, 0);
        animation.setDuration(500);
        animation.setAnimationListener(new ShowViewAnimationListener(this));
        bottomBar.startAnimation(animation);
    }

    /**
     * Returns RESULT_OK with "searchtxt_notify_update" set to the adapter's hasChanged() value.
     */
    final void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("searchtxt_notify_update", adapter.hasChanged());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed runs.
        finishWithResult();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // The select-all button toggles by comparing its label with R.string.w. Delete and move
        // need at least one selected item: with none they show a long toast, otherwise they ask
        // for confirmation with the selected count in the message.
        switch (view.getId()) {
            case R.id.ca:
                CharSequence text = ((TextView) view).getText();
                if (TextUtils.equals(text.toString(), getString(R.string.w))) {
                    adapter.selectAll();
                    ((TextView) view).setText(R.string.a_);
                } else {
                    adapter.clearSelection();
                    ((TextView) view).setText(R.string.w);
                }
                break;
            case R.id.cb:
                if (adapter.getSelected().size() == 0) {
                    Toast.makeText(this, R.string.ae, Toast.LENGTH_LONG).show();
                } else {
                    // The dialog theme follows nightMode; the positive button deletes through
                    // DeleteConfirmListener, and cancel only closes the dialog.
                    new AlertDialog.Builder(this, !nightMode ? android.R.style.Theme_Holo_Light_Dialog_NoActionBar :
                            android.R.style.Theme_Holo_Dialog_NoActionBar).setMessage(String.format(getString(R.string.aw),
                            adapter.getSelected().size())).setPositiveButton(R
                            .string.av, new DeleteConfirmListener(this)).setNegativeButton(android.R.string.cancel, null).show();
                }
                break;
            case R.id.cc:
                if (adapter.getSelected().size() == 0) {
                    Toast.makeText(this, R.string.ae, Toast.LENGTH_LONG).show();
                } else {
                    // The move confirmation's positive button is handled by ClearConfirmListener.
                    new AlertDialog.Builder(this, !nightMode ? android.R.style.Theme_Holo_Light_Dialog_NoActionBar :
                            android.R.style.Theme_Holo_Dialog_NoActionBar).setMessage(String.format(getString(R.string.b8),
                            adapter.getSelected().size())).setPositiveButton(R
                            .string.b7, new ClearConfirmListener(this)).setNegativeButton(android.R.string.cancel, null).show();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated views use it; nightMode also
        // picks the dialog themes in onClick.
        if (NightModeUtil.isNightMode(this)) {
            setTheme(R.style.dr);
            ActivityHelper.setStatusBarColor(this, ContextCompat.getColor(this, R.color.au));
            nightMode = true;
        } else {
            setTheme(R.style.dq);
            ActivityHelper.setStatusBarColor(this, ContextCompat.getColor(this, R.color.w));
            nightMode = false;
        }
        // Created before initViews and setListeners; scheduleHide posts to it.
        hideHandler = new HideIndexHandler(this);
        setContentView(R.layout.a3);
        // resolver must be set before loadBookList runs its query.
        resolver = getContentResolver();
        initViews();
        setListeners();
    }

    /**
     * Touches on the index list are always consumed and restart the 2-second hide timer; touches
     * on any other view return false.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (view != listView) {
            return false;
        }
        scheduleHide(2000);
        float y = event.getY();
        // Finds the child whose vertical span contains the touch Y. Children are cast to TextView,
        // and their text is a header in listItems.
        for (int i = 0; i < listView.getCount(); i += 1) {
            // getChildAt returns null past the last child, which the null check skips.
            TextView child = (TextView) listView.getChildAt(i);
            if (child != null && child.getY() <= y && y <= child.getY() + child.getHeight()) {
                int pos = listItems.indexOf(child.getText().toString());
                // Jumps at once, putting the header at the top, when it lies below the first
                // visible item; scrolls smoothly when it is at or above it.
                if (pos > layoutManager.findFirstVisibleItemPosition()) {
                    layoutManager.scrollToPositionWithOffset(pos, 0);
                } else {
                    recyclerView.smoothScrollToPosition(pos);
                }
                // DOWN and MOVE show the overlay. Any other action hides it.
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    letterOverlay.setVisibility(View.VISIBLE);
                    letterOverlay.setText(child.getText().toString());
                } else letterOverlay.setVisibility(View.GONE);
            }
        }
        return true;
    }
}
