/*
 * Builds a browsable tree of books not yet marked opened, taken from a database, with one top node
 * per storage root and nested folder nodes below it. onCreate themes the screen, shows a loading
 * dialog and starts a worker thread. loadBooks queries the database, builds the tree into bookList
 * and posts FileListLoadRunnable to the UI thread. Browsing keeps pathStack, a list of child
 * positions from bookList downward, and navigateBack rebuilds the current folder by walking those
 * positions again from the top. A multi-select mode feeds the select-all, batch clear and batch
 * rebuild actions, each guarded by a confirmation dialog.
 */
package com.example.txtreader;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.example.txtreader.model.AllBookListColumns;
import com.example.txtreader.model.BookDetail;
import com.example.txtreader.model.BookRecord;
import com.example.txtreader.model.DatabaseHelper;
import com.example.txtreader.ui.ActivityHelper;
import com.example.txtreader.ui.FileListAdapter;
import com.example.txtreader.ui.ItemClickListener;
import com.example.txtreader.ui.LoadingDialog;
import com.example.txtreader.util.Logger;
import com.example.txtreader.util.NightModeUtil;

public class FileSelectActivity extends AppCompatActivity implements
        View.OnClickListener {

    /**
     * Holds Integer positions, one per folder level entered, each indexing the list at that depth
     * starting from bookList; an empty stack means the top level is shown.
     */
    List pathStack;
    FileListAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Top-level list with one BookDetail per storage root; its chapters mix BookRecord files and
     * nested BookDetail folders.
     */
    List bookList;
    /**
     * Title restored on the toolbar when navigateBack empties pathStack.
     */
    String rootTitle;
    Context context;
    View emptyView;
    LinearLayout bottomBar;
    private TextView selectAllText;
    private Toolbar toolbar;

    private ContentResolver resolver;

    private boolean nightMode;

    /**
     * 合并同名目录，并递归处理子目录
     */
    private void mergeFolders(List bookList) {

        // Scans from the end toward the front; each folder at i absorbs the chapters of every
        // earlier folder with an equal summary, and those earlier entries are removed. Example:
        // summaries [a, b, a] at i=2 merge index 0 into the last node, leaving [b, a]. The i--
        // keeps i on that same node, which has shifted down by one.
        for (int i = bookList.size() - 1; i > 0; i--) {
            Object parentItem = bookList.get(i);
            for (int j = i - 1; j >= 0; j--) {
                if (parentItem instanceof BookDetail
                        && bookList.get(j) instanceof BookDetail) {
                    BookDetail parent = (BookDetail) parentItem;
                    BookDetail prevSibling = (BookDetail) bookList.get(j);
                    // The later node survives, and the chapters of the removed duplicate are
                    // appended after its own.
                    if (parent.summary.equals(prevSibling.summary)) {
                        parent.chapters.addAll(prevSibling.chapters);
                        bookList.remove(j);
                        i--;
                    }
                }
            }
            // Recursion happens after this level's merges, so children gathered from several
            // duplicates are merged as well.
            if (parentItem instanceof BookDetail) {
                mergeFolders(((BookDetail) parentItem).chapters);
            }
        }

    }

    private void initViews() {
        // Shown before any views or data exist, and touching outside it does not close it.
        loadingDialog = new LoadingDialog(this,R.style.fr);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
        toolbar = (Toolbar) this.findViewById(R.id.c7);
        this.setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        recyclerView = (RecyclerView) this.findViewById(R.id.c9);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new FileSelectAnimFinishListener(this));
        selectAllText = (TextView) this.findViewById(R.id.ca);
        TextView clearCache = (TextView) this.findViewById(R.id.cb);
        TextView rebuildCache = (TextView) this.findViewById(R.id.cc);
        bottomBar = (LinearLayout) this.findViewById(R.id.c_);
        emptyView = this.findViewById(R.id.c8);
        selectAllText.setOnClickListener(this);
        clearCache.setOnClickListener(this);
        rebuildCache.setOnClickListener(this);

    }

    /**
     * Reports RESULT_OK with an empty Intent that carries no extras.
     */
    private void finishWithResult() {
        Intent result = new Intent();
        this.setResult(RESULT_OK, result);
        finish();
    }

    /**
     * 隐藏底部按钮
     */
    final void hideBottomBar() {
        // The visibility check stops a second hide from replaying the slide-down. The bar slides
        // down by its own height over 500 ms, while GONE is applied as soon as the animation
        // starts.
        if (bottomBar.getVisibility() == View.VISIBLE) {
            TranslateAnimation mHiddenAction = new TranslateAnimation(
                    0.0f, 0.0f, 0.0f, bottomBar.getHeight());
            mHiddenAction.setDuration(500);
            bottomBar.startAnimation(mHiddenAction);
            bottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * 显示底部按钮
     */
    final void showBottomBar() {
        // Slides the bar up from its own height over 500 ms; no visibility change is made here.
        TranslateAnimation mHiddenAction = new TranslateAnimation(
                0.0f, 0.0f, bottomBar.getHeight(), 0.0f);
        mHiddenAction.setDuration(500);
        mHiddenAction.setAnimationListener(new FileSelectAnimationListener(this));
        bottomBar.startAnimation(mHiddenAction);
    }

    /**
     * 返回上一级或者退出界面
     */
    final void navigateBack() {
        // 退出多选状态
        if (adapter.getMode() == 1) {
            // Mode 1 is multi-select. The first back press only leaves that mode and redraws the
            // rows, keeping the current folder.
            adapter.setMode(0);
            adapter.notifyDataSetChanged();
            if (bottomBar.getVisibility() == View.VISIBLE)
                hideBottomBar();
        } else {
            // 根目录，退出
            if (pathStack.size() == 0) {
                // The result is set before finishing. The call goes to super.onBackPressed because
                // calling onBackPressed would re-enter this override.
                finishWithResult();
                super.onBackPressed();
                return;
            }
            // 有上级目录，重置tilebar,更新适配器
            pathStack.remove(pathStack.size() - 1);
            // Only positions are stored, so the folder is found again from the root. For example,
            // pathStack [2, 0] resolves to bookList.get(2).chapters.get(0).chapters, and the title
            // becomes that last node's summary.
            List pathList = bookList;

            String currentDir = "";
            // Back at the root, the title FileListLoadRunnable gave it is shown again.
            if (pathStack.size() == 0) {
                currentDir = rootTitle;
            } else {
                for (int i = 0; i < pathStack.size(); i++) {
                    int position = (Integer) pathStack.get(i);
                    // A position that lands on a BookRecord is skipped, so pathList stays at that
                    // level.
                    if (pathList.get(position) instanceof BookDetail) {
                        BookDetail book = (BookDetail) pathList.get(position);
                        pathList = book.chapters;
                        if (i == pathStack.size() - 1) {
                            currentDir = book.summary;
                        }
                    }
                }
            }
            adapter.setItems(pathList);
            adapter.notifyDataSetChanged();
            getSupportActionBar().setTitle(currentDir);
        }
        // Runs after both branches, so the empty view is checked again even when only multi-select
        // was left.
        if (adapter.getItemCount() == 0) {
            if (emptyView.getVisibility() == View.GONE)
                emptyView.setVisibility(View.VISIBLE);
        } else {
            if (emptyView.getVisibility() == View.VISIBLE)
                emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * 从数据库读取未打开的书籍，按存储根目录和目录层级组织成树
     */
    final void loadBooks() {
        // Database and content-provider work is done here, and the finished tree is handed to the
        // UI thread through runOnUiThread at the end.
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db
                .rawQuery("select distinct sd_root FROM allBookList", null);
        // Paths of books already placed, shared across every root and folder. A book is matched
        // again each time an ancestor prefix is re-queried, and this list keeps those repeats out.
        List idList = new ArrayList();
        FileNameComparator fileNameComparator = new FileNameComparator(FileSelectActivity.this);
        while (cursor != null && cursor.moveToNext()) {
            BookDetail book = new BookDetail();
            List tmpList = new ArrayList();
            String root = cursor.getString(0);
            // Lists each distinct parent_path, in sorted order, that still has unopened books
            // under this root.
            Cursor folderCursor = db
                    .rawQuery(
                            "select distinct parent_path FROM allBookList WHERE  sd_root = ?"
                                    + " AND if_opened != 1  ORDER BY parent_path",
                            new String[]{String.valueOf(root)});
            while (folderCursor != null && folderCursor.moveToNext()) {
                // Only used by the empty-path branch; the nested branch builds its own nodes per
                // path segment.
                BookDetail parentBook = new BookDetail();
                parentBook.title = root;
                parentBook.chapters = new ArrayList();
                String parentPath = folderCursor.getString(0);
                if (!TextUtils.isEmpty(parentPath)) {
                    // One node is made per segment, and each node holds the books whose
                    // parent_path equals the prefix ending at that segment. For example, "a/b"
                    // gives node "a", which queries "a", and node "b", which queries "a/b".
                    String[] childrenPaths = parentPath.split("/");
                    BookDetail[] childrenBooks = new BookDetail[childrenPaths.length];
                    for (int i = 0; i < childrenPaths.length; i++) {
                        String path = childrenPaths[i];
                        BookDetail childrenBook = new BookDetail();
                        childrenBook.title = root;
                        childrenBook.summary = path;
                        childrenBook.chapters = new ArrayList();
                        StringBuilder builder = new StringBuilder();
                        // Rebuilds the prefix up to segment i; for i=1 of "a/b" the result is
                        // "a/b".
                        for (int j = 0; j < i; j++) {
                            builder.append(childrenPaths[j] + "/");
                        }
                        builder.append(path);

                        Cursor bookCursor = resolver.query(
                                AllBookListColumns.CONTENT_URI,
                                new String[]{"book_path",
                                        "book_name",
                                        "book_length",
                                        "book_name_firstletter"},
                                "if_opened != ? AND parent_path = ? AND sd_root = ? ",
                                new String[]{"1", builder.toString(),
                                        root}, "book_name");
                        while (bookCursor != null
                                && bookCursor.moveToNext()) {
                            String bookPath = bookCursor.getString(0);
                            // For "a" and "a/b" both present, the prefix "a" is queried twice. The
                            // second node "a" gets no books here and is later merged by
                            // mergeFolders.
                            if (!idList.contains(bookPath)) {
                                BookRecord bookRecord = new BookRecord();

                                bookRecord.setBookPath(bookPath);

                                bookRecord.setBookName(bookCursor.getString(1));

                                bookRecord.setLength(bookCursor.getLong(2));
                                childrenBook.chapters.add(bookRecord);
                                idList.add(bookPath);
                            }
                        }
                        // Files are sorted before the next segment's node is appended, so the child
                        // folder ends up after them until the sort below resorts the top node.
                        Collections.sort(childrenBook.chapters, fileNameComparator);
                        if (bookCursor != null)
                            bookCursor.close();
                        childrenBooks[i] = childrenBook;
                    }
                    // Links each segment node under the one before it, so only the head node is
                    // added to tmpList and it carries the whole chain.
                    for (int i = 0; i < childrenBooks.length - 1; i++) {
                        childrenBooks[i].chapters.add(childrenBooks[i + 1]);
                    }
                    Collections.sort(childrenBooks[0].chapters, fileNameComparator);
                    tmpList.add(childrenBooks[0]);
                } else {
                    // Books with an empty parent_path go straight into tmpList as BookRecords
                    // rather than inside a folder node, and idList is not checked or updated for
                    // them.
                    parentBook.summary = root;
                    Cursor bookCursor = resolver.query(
                            AllBookListColumns.CONTENT_URI,
                            new String[]{"book_path",
                                    "book_name",
                                    "book_length",
                                    "book_name_firstletter"},
                            "if_opened != ? AND parent_path = ? AND sd_root = ?",
                            new String[]{"1", parentPath, root},
                            "book_name");
                    while (bookCursor != null && bookCursor.moveToNext()) {
                        BookRecord bookRecord = new BookRecord();

                        bookRecord.setBookPath(bookCursor.getString(0));

                        bookRecord.setBookName(bookCursor.getString(1));

                        bookRecord.setLength(bookCursor.getLong(2));
                        parentBook.chapters.add(bookRecord);
                    }
                    tmpList.addAll(parentBook.chapters);
                    if (bookCursor != null)
                        bookCursor.close();
                }
            }
            book.summary = root;
            book.title = root;
            // Sorting first and then merging collapses the same-named top folders that different
            // parent_path rows produced into one node each.
            Collections.sort(tmpList, fileNameComparator);
            mergeFolders(tmpList);
            // bookList gains one entry per storage root with unopened books; it is read from the UI
            // thread only after the runnable posted below runs.
            book.chapters = new ArrayList(tmpList);
            // A root without any unopened books is left out of bookList.
            if (tmpList.size() > 0) bookList.add(book);
            if (folderCursor != null)
                folderCursor.close();
        }
        if (cursor != null)
            cursor.close();
        db.close();
        Logger.debug("FileSelectActivity", "end typing");
        // runOnUiThread runs the runnable at once on the UI thread, or queues it when called from
        // another thread.
        runOnUiThread(new FileListLoadRunnable(this));
    }

    final ItemClickListener dataListener = new FileItemClickListener(this);


    @Override
    public void onBackPressed() {
        // The back key goes through navigateBack, which leaves multi-select or moves up one folder
        // before it ever finishes the activity.
        navigateBack();
    }

    /**
     * 处理界面点击事件：全选及两个批量操作按钮
     *
     * @param v 点击的view
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ca:
                TextView clickedView = (TextView) v;
                String text = clickedView.getText().toString();
                // The label itself holds the toggle state: when it shows string w, every item is
                // selected and the label changes; otherwise the selection is cleared and w is
                // shown again.
                if (TextUtils.equals(text, getString(R.string.w))) {
                    adapter.selectAll();
                    clickedView.setText(R.string.a_);
                } else {
                    adapter.clearSelection();
                    clickedView.setText(R.string.w);
                }
                break;
            case R.id.cb:
                // With nothing selected, a toast is shown and the method returns before any dialog
                // is built.
                if (adapter.getSelected().size() == 0) {
                    Toast.makeText(this, R.string.ae, Toast.LENGTH_LONG).show();
                    return;
                }
                // The dialog theme follows nightMode as fixed in onCreate, and the message is
                // formatted with the selected count.
                new AlertDialog.Builder(this, // 提示框
                        !nightMode ? android.R.style.Theme_Holo_Light_Dialog_NoActionBar :
                                android.R.style.Theme_Holo_Dialog_NoActionBar)
                        .setMessage(String.format(
                                FileSelectActivity.this
                                        .getString(R.string.aw),
                                adapter.getSelected().size()))
                        .setPositiveButton(R.string.av,
                                new BatchClearConfirmListener(this))
                        .setNegativeButton(android.R.string.cancel, null).show();
                break;
            case R.id.cc:
                // Same guard as the clear action: no dialog is shown for an empty selection.
                if (adapter.getSelected().size() == 0) {
                    Toast.makeText(this, R.string.ae, Toast.LENGTH_LONG).show();
                    return;
                }
                new AlertDialog.Builder(this, // 提示框
                        !nightMode ? android.R.style.Theme_Holo_Light_Dialog_NoActionBar :
                                android.R.style.Theme_Holo_Dialog_NoActionBar)
                        .setMessage(String.format(
                                FileSelectActivity.this
                                        .getString(R.string.b8),
                                adapter.getSelected().size()))
                        .setPositiveButton(R.string.b7,
                                new BatchRebuildConfirmListener(this))
                        .setNegativeButton(android.R.string.cancel, null).show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView, as in the settings screen.
        if (NightModeUtil.isNightMode(this)) {
            this.setTheme(R.style.dr);
            ActivityHelper.setStatusBarColor(this,
                    ContextCompat.getColor(this, R.color.au));
            nightMode = true;
        } else {
            this.setTheme(R.style.dq);
            ActivityHelper.setStatusBarColor(this,
                    ContextCompat.getColor(this, R.color.w));
            nightMode = false;
        }

        // pathStack exists before any navigation. loadBooks reads context, and its fields are all
        // set before the worker thread starts.
        pathStack = new ArrayList();
        context = this;
        this.setContentView(R.layout.a0);
        initViews();
        // Placed after initViews because the toolbar is only looked up there.
        toolbar.setNavigationOnClickListener(new FileSelectClickListener(this));
        resolver = getContentResolver();
        // Created empty here and filled by loadBooks before the UI-thread runnable is posted.
        bookList = new ArrayList();
        Logger.debug("FileSelectActivity", "start typing");
        new Thread(new FileSelectRunnable(this)).start();
    }

    /**
     * Assigned and shown in initViews while the list loads.
     */
    LoadingDialog loadingDialog;
}
