/*
 * Main screen of a txt reader: it shows recently read books from a content provider, a collapsing
 * app bar with a user-chosen cover picture, a draggable search box and a navigation drawer.
 * onCreate applies the theme and requests storage permission; once permission is held it starts
 * background tasks, and the scanning helpers here (scanFile, saveBook, removeMissingBooks) walk
 * storage roots and keep the all-books table in step with the files. findViews must run before
 * bindListeners and setupToolbar, which fills the recent list through loadBookList. The cover is
 * loaded once in onWindowFocusChanged after the app bar has a height, and the search text and
 * cover path persist in the "main_top_pref" preferences between launches.
 */
package com.example.txtreader;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.txtreader.model.AllBookListColumns;
import com.example.txtreader.model.BookListColumns;
import com.example.txtreader.model.BookRecord;
import com.example.txtreader.ui.ActivityHelper;
import com.example.txtreader.ui.LoadingDialog;
import com.example.txtreader.util.FirstLetterUtil;
import com.example.txtreader.util.Logger;
import com.example.txtreader.util.NightModeUtil;
import com.example.txtreader.util.PermissionUtils;
import com.example.txtreader.util.ScreenUtils;
import com.example.txtreader.util.StorageUtil;
import com.example.txtreader.util.UriUtil;

import java.io.File;
import java.io.FileFilter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity implements AppBarLayout.OnOffsetChangedListener,
        ViewTreeObserver.OnGlobalLayoutListener, View.OnFocusChangeListener, View.OnClickListener, View.OnTouchListener {

    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    ImageView coverImage;   // 封面图
    private EditText searchEdit;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ImageButton menuButton;     // 顶部的侧滑菜单按钮

    private TextView cancelButton;  // cancel搜索用的按钮
    RecyclerView recyclerView;
    private int screenWidth;
    /**
     * Index into bookList that onActivityResult overwrites when the reading activity (request code
     * 2) returns updated book info.
     */
    private int selectedPosition;

    /**
     * True only on the launch where the "if_first_time_open" preference was still unset; then
     * scanFile inserts books without a duplicate lookup and the hourly change check does not run.
     */
    private boolean firstTimeOpen = false;

    /**
     * Set after the first onWindowFocusChanged, so the cover is loaded there only once and the
     * short-picture toast in loadCoverPicture can appear only for later loads.
     */
    private boolean initialized;
    /**
     * Touch coordinates for dragging searchEdit; the last pair is refreshed on every move so each
     * move applies only the delta since the previous event.
     */
    private float touchStartX;
    private float touchStartY;
    private float touchLastX;
    private float touchLastY;
    Bitmap coverBitmap;
    SharedPreferences prefs;
    private FloatingActionButton fab;
    Context context;
    private String versionName;
    /**
     * Request codes checked in onRequestPermissionsResult: 100 leads to the initial load task, 101
     * to an import scan with a loading dialog.
     */
    private final int storagePermissionRequest = 100;
    private boolean hasStoragePermission = false;
    private final int importPermissionRequest = 101;
    Boolean nightMode;
    Vibrator vibrator;
    /**
     * Raw list of BookRecord entries ordered by last read time, cleared and refilled in place by
     * loadBookList.
     */
    List bookList;
    ContentResolver contentResolver;
    MainListAdapter adapter;
    String coverPicturePath;
    /**
     * Set on first open once storage permission is held, just before MainInitTask starts.
     */
    boolean showGuide = false;

    /**
     * 把找到的书加到书籍表中
     *
     * @param file     该书的File
     * @param sdcardDir 该书的sdcard路径
     */
    private void saveBook(File file, String sdcardDir) {
        String fName = file.getName();
        // Drops the last four characters, the ".txt" extension that scanFile requires before
        // calling here, so "novel.txt" is stored as "novel".
        String fileName = fName.substring(0, fName.length() - 4);
        BookRecord book = new BookRecord(fileName, file.getAbsolutePath(), file.length(), null, null);
        book.setSdRoot(sdcardDir);
        // Stores the parent folder relative to the storage root: with root "/storage/emulated/0"
        // and parent "/storage/emulated/0/Books/Sci", replace leaves "/Books/Sci" and replaceFirst
        // strips the leading slash to give "Books/Sci".
        book.setParentPath(file.getParent().replace(sdcardDir, "").replaceFirst("/", ""));
        book.setFirstLetter(FirstLetterUtil.getFirstLetters(fileName).toUpperCase());
        ContentValues values = new ContentValues();
        values.put("book_path", book.getBookPath());
        values.put("book_name", book.getBookName());
        values.put("book_length", book.getLength());
        values.put("book_name_firstletter", book.getFirstLetter());
        values.put("last_modify_time", file.lastModified());
        values.put("parent_path", book.getParentPath());
        values.put("sd_root", book.getSdRoot());
        // A null Uri from insert means the provider added no row; either way the outcome is only
        // logged and nothing is thrown.
        if (contentResolver.insert(AllBookListColumns.CONTENT_URI, values) == null) {
            Logger.debug("MainActivity", "add " + file.getPath() + " to allBookList error");
        } else {  // 把找到的txt文件添加到书籍表里
            Logger.debug("MainActivity", "add " + file.getPath() + " to " + "allBookList" + " sdroot = "
                    + book.getSdRoot() + "  parent_path = " + (book.getParentPath() == null ? "" : book.getParentPath()));
        }
    }

    /**
     * 递归扫描目录下的txt文件并导入数据库
     */
    final void scanFile(File dir, final String sdcardDir, final FileFilter fileFilter) {
        if (dir != null) {
            if (dir.isFile()) {
                // Only non-empty files ending in .txt, in any letter case, are saved;
                // extensionless names that the filter lets through stop here.
                if (!dir.getName().toLowerCase().endsWith(".txt")
                        || dir.length() == 0) return;
                // On the first launch each file is inserted directly, skipping the per-path query
                // below.
                if (firstTimeOpen) {
                    saveBook(dir, sdcardDir);
                } else {
                    //粗略过滤库里原先已有的
                    Cursor cursor = contentResolver.query(AllBookListColumns.CONTENT_URI, null,
                            "book_path = ? ", new String[]{dir.getPath()}, null);
                    // A null cursor and an empty result both count as not yet stored, so the file
                    // is inserted.
                    if (cursor == null || !cursor.moveToNext()) {// 搜索到的文件在数据库中不存在
                        saveBook(dir, sdcardDir);
                    }
                    if (cursor != null) cursor.close();
                }
            } else if (dir.isDirectory()) { // 如果是文件夹，判断一波。循环调用扫描文件
                // listFiles applies the filter from createFileFilter, pruning ignored folders
                // before recursion; a null result for an unreadable folder, or an empty folder,
                // ends this branch.
                File[] subFiles = dir.listFiles(fileFilter);
                if (subFiles == null || subFiles.length == 0) return;
                for (File f : subFiles) scanFile(f, sdcardDir, fileFilter);
            }
        }
    }

    /**
     * 将数据库存在但是外面不存在的文件删除
     */
    final void removeMissingBooks() {
        // Only book_path is fetched; each row whose file no longer exists on disk is deleted by
        // path while the cursor is still being read.
        Cursor cursor = contentResolver.query(AllBookListColumns.CONTENT_URI, new String[]{"book_path"}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String bookPath = cursor.getString(0);
                if (!new File(bookPath).exists()) {
                    if (contentResolver.delete(AllBookListColumns.CONTENT_URI,
                            "book_path = ? ", new String[]{bookPath}) != -1) {
                        Logger.debug("MainActivity", "delete inexistent book " + bookPath);
                    }
                }
            }
            cursor.close();
        }
    }

    /**
     * 开始搜索txt文件导入数据库
     */
    final void startScan() {
        // When external storage is unavailable a toast is posted through runOnUiThread, so it can
        // be shown even from a worker thread, and the activity is finished.
        if (!StorageUtil.isStorageAvailable()) {  // if externalStorage is not access
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, R.string.by, Toast.LENGTH_SHORT).show();
                }
            });
            finish();
        }
        String[] sdcardPaths = StorageUtil.getStoragePaths(context);
        Logger.info("MainActivity", System.currentTimeMillis() + " start finding txt files");
        final FileFilter fileFilter = createFileFilter();
        // 异步搜索该手机上txt文件
        for (final String sdcardPath : sdcardPaths) {
            final File rootDir = new File(sdcardPath);
            if (rootDir.isDirectory()) {
                new Thread(new ScanDirectoryTask(this, rootDir, fileFilter, sdcardPath)).start();
            }
        }
    }

    /**
     * Builds the filter passed to listFiles during scanning; both ignore lists are read from
     * string-array resources once here and captured by the anonymous filter.
     */
    private FileFilter createFileFilter() {
        // 需要忽略的文件夹名单
        final String[] ignoreDirNames = context.getResources().getStringArray(R.array.c);
        // 需要忽略的文件夹前后缀
        final String[] ignoreDirPrefixOrSuffix = context.getResources().getStringArray(R.array.b);
        final Pattern illegalPattern = Pattern.compile("[^\\u4e00-\\u9fa5]+"); // 非法文件名的正则表达式（非汉字）
        return new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Names are lowercased first, so the ignore lists only match through lowercase
                // entries.
                String dirName = file.getName().toLowerCase();
                if (file.isDirectory()) {
                    // Arrays.binarySearch gives correct results only on a sorted array, so the
                    // ignore-name resource must be in sorted order; a negative result means the
                    // folder is not listed.
                    if ((ignoreDirNames == null || Arrays.binarySearch(ignoreDirNames, dirName) < 0)) {
                        boolean if_contain = false;
                        if (ignoreDirPrefixOrSuffix != null) {
                            // The loop stops at the first entry that matches as a prefix or as a
                            // suffix, leaving if_contain true.
                            for (String prefix : ignoreDirPrefixOrSuffix) {
                                // The suffix check drops the first character of each entry.
                                if (if_contain = (dirName.startsWith(prefix)
                                        || dirName.endsWith(prefix.substring(1))))  // 如果文件夹名字包含打头或打尾的字符串
                                    break;
                            }
                        }
                        if (if_contain) return false;   // 抛弃
                        return true;
                    }
                } else if (file.length() > 0 && (dirName.endsWith(".txt")
                        || (!illegalPattern.matcher(dirName).find() && !dirName.contains(".")))) {
                    //file.length()>0 and  (is valid txt file or file by no suffix needs valid.only accept pure chinese file)
                    return true;
                }
                // Rejected here: listed folders, and files that are empty, carry another
                // extension, or have a dotless name with any character outside the range, so "小说"
                // passes and "readme" does not.
                return false;
            }
        };
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);    // get the toolbar as appbar
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");

        // Needs recyclerView from findViews and contentResolver from onCreate, so setupToolbar
        // must run after both.
        setupRecyclerView();

        // Restores the search text saved by onDestroy under "main_top_text"; null means nothing
        // has been saved yet.
        String searchStr = prefs.getString("main_top_text", null);
        if (searchStr != null) searchEdit.setText(searchStr);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {// if 4.4 not fitWindow
            findViewById(R.id.ce).setFitsSystemWindows(false);
        }
    }


    /**
     * The activity itself handles clicks for the cover, fab, cancel and menu buttons, focus and
     * touch on the search box, drawer layout changes and app bar offsets; onClick dispatches on
     * the view id.
     */
    private void bindListeners() {
        coverImage.setOnClickListener(this);
        searchEdit.setOnFocusChangeListener(this);
        searchEdit.setOnTouchListener(this);
        fab.setOnClickListener(this);
        drawerLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        cancelButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        appBarLayout.addOnOffsetChangedListener(this);
        // The same drawer item gets one of two titles depending on nightMode.
        if (nightMode) {
            navigationView.getMenu().findItem(R.id.el).setTitle(R.string.au);
        } else {
            navigationView.getMenu().findItem(R.id.el).setTitle(R.string.bl);
        }
        navigationView.setNavigationItemSelectedListener(new MainMenuItemListener(this));
        recyclerView.addOnItemTouchListener(new RecentBookHolderCallback(this, recyclerView));

    }

    private void findViews() {
        toolbar = (Toolbar) findViewById(R.id.c7);
        coverImage = (ImageView) findViewById(R.id.cf);
        menuButton = (ImageButton) toolbar.findViewById(R.id.ci);
        recyclerView = (RecyclerView) findViewById(R.id.dc);
        navigationView = (NavigationView) findViewById(R.id.ck);
        // The fab's bottom margin is raised by the navigation bar height.
        fab = (FloatingActionButton) findViewById(R.id.cj);
        ((ViewGroup.MarginLayoutParams) fab.getLayoutParams()).bottomMargin += ScreenUtils.getNavigationBarHeight(this);

        View headerView = LayoutInflater.from(this).inflate(R.layout.ak, null);
        // The drawer is three fifths of the screen width and its header keeps a 912:570 ratio, so
        // a 1080 px screen gives a 648 x 405 header.
        int menuWidth = (int) (screenWidth * 3.0f / 5);
        headerView.setLayoutParams(new FrameLayout.LayoutParams(menuWidth, (int) (menuWidth * 570.0f / 912)));
        TextView textView = (TextView) headerView.findViewById(R.id.dn);
        textView.setText(String.format(getResources().getString(R.string.cg), versionName));
        if (nightMode) {
            // In night mode the cover is darkened by multiplying it with gray.
            coverImage.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        }

        navigationView.getLayoutParams().width = menuWidth;
        navigationView.addHeaderView(headerView);

        searchEdit = (EditText) findViewById(R.id.cg);
        cancelButton = (TextView) findViewById(R.id.ch);
        appBarLayout = (AppBarLayout) findViewById(R.id.ac);
        drawerLayout = (DrawerLayout) findViewById(R.id.cd);
    }

    /**
     * Reloads the list and builds a new adapter on every call; onActivityResult calls it after
     * books change, so the adapter is replaced rather than updated.
     */
    private void setupRecyclerView() {
        loadBookList();
        recyclerView.setItemAnimator(new MainAnimFinishListener(this));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter = new MainListAdapter(this));
    }

    /**
     * Fills bookList from the recently read table, newest read first; rows whose file is gone are
     * deleted from that table instead of being listed.
     */
    final void loadBookList() {
        if (bookList == null) {
            bookList = new ArrayList();
        } else {
            bookList.clear();
        }
        Cursor cursor = contentResolver.query(BookListColumns.CONTENT_URI,
                new String[]{"book_name", "book_path", "book_progress", "book_summary", "current_chapter_title"},
                null, null, "last_read_time desc");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String bookPath = cursor.getString(1);
                if (new File(bookPath).exists()) {
                    BookRecord book = new BookRecord();
                    book.setBookPath(bookPath);
                    book.setBookName(cursor.getString(0));
                    double read_progress = cursor.getDouble(2);
                    // Rounds progress to two decimals with exact ties going down: 0.125 becomes
                    // 0.12, while 0.126 becomes 0.13.
                    book.setProgress(new BigDecimal(read_progress).setScale(2, RoundingMode.HALF_DOWN).doubleValue());
                    // A null summary is stored as an empty string.
                    book.setSummaryText(cursor.getString(3) == null ? "" : cursor.getString(3));
                    book.setCurrentChapterTitle(cursor.getString(4));
                    bookList.add(book);
                } else { // this book is not exist
                    contentResolver.delete(BookListColumns.CONTENT_URI, "book_path = ?",
                            new String[]{bookPath});
                }
            }
            cursor.close();
        }
    }

    /**
     * Decodes the cover at half width and height, falls back to the bundled picture when decoding
     * yields null, then crops or scales it to the app bar's width-to-height ratio; appBarLayout
     * must already be laid out, which is why the first call comes from onWindowFocusChanged.
     */
    final void loadCoverPicture() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        if (coverPicturePath == null) {   // get default picture
            coverBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bt, options);
        } else {                    // get local cover picture
            coverBitmap = BitmapFactory.decodeFile(coverPicturePath, options);
        }
        if (coverBitmap == null) {  // local picture is gone or unreadable, use default picture
            coverBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bt, options);
        }
        int appbarheight = appBarLayout.getHeight();
        // Short picture: crop a centered strip matching the screen ratio, then scale by app bar
        // height over picture height; with app bar 600, screen 1080 and a 400x300 picture the
        // scale is 2, the strip width 1080/600*300 = 540 exceeds 400, so the full width is kept
        // and the result is 800x600.
        if (coverBitmap.getHeight() < appbarheight) { // picture is not enough height
            // The toast warns only for pictures under a third of the app bar height, and never on
            // the first load.
            if (initialized && coverBitmap.getHeight() < appbarheight / 3) {
                Toast.makeText(this, R.string.c2, Toast.LENGTH_SHORT).show();
            }
            float widthScale = appbarheight * 1.0f / coverBitmap.getHeight();//scale coverbitmap zoom in or out
            Matrix matrix = new Matrix();
            matrix.setScale(widthScale, widthScale);
            int width_after_scale = (int) (screenWidth * 1.0f / appbarheight * coverBitmap.getHeight());
            int startWidth;
            if (width_after_scale > coverBitmap.getWidth()) {// too narrow to fit screen ,show all
                startWidth = 0;
                width_after_scale = coverBitmap.getWidth();
            } else {
                startWidth = (coverBitmap.getWidth() - width_after_scale) / 2;
            }
            Bitmap bitmapBackup = Bitmap.createBitmap(coverBitmap, startWidth, 0, width_after_scale,
                    coverBitmap.getHeight(), matrix, true);
            coverBitmap = Bitmap.createBitmap(bitmapBackup);
            bitmapBackup.recycle();
            coverImage.setImageBitmap(coverBitmap);
        } else if (coverBitmap.getHeight() * 1.0f / coverBitmap.getWidth()
                < appbarheight * 1.0f / screenWidth) {//too wide
            // Tall enough but wider than the app bar ratio: only a centered crop, no scaling; a
            // 2000x800 picture with app bar 600 and screen 1080 has 800/2000 = 0.4 below 600/1080
            // ≈ 0.56, so it is cut to width 1080/600*800 = 1440 starting at (2000-1440)/2 = 280.
            int width_after_cut = (int) (screenWidth * 1.0f / appbarheight * coverBitmap.getHeight());
            int startWidth;
            if (width_after_cut > coverBitmap.getWidth()) {// too narrow to fit screen ,show all
                startWidth = 0;
                width_after_cut = coverBitmap.getWidth();
            } else { // get the center of picture
                startWidth = (coverBitmap.getWidth() - width_after_cut) / 2;
            }
            Bitmap bitmapBackup = Bitmap.createBitmap(coverBitmap, startWidth, 0, width_after_cut,
                    coverBitmap.getHeight());
            coverBitmap = Bitmap.createBitmap(bitmapBackup);
            bitmapBackup.recycle();
            coverImage.setImageBitmap(coverBitmap);
        } else {
            // Pictures tall enough and no wider than the app bar ratio are shown as decoded.
            coverImage.setImageBitmap(coverBitmap);
        }
    }

    final void showImportDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.aw, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        final RadioGroup rg = (RadioGroup) dialogView.findViewById(R.id.e7);
        // A stored import_mode of 0 selects the first radio button; any other value selects the
        // second.
        rg.check(prefs.getInt("import_mode", 0) == 0 ? R.id.e8 : R.id.e9);
        // Both dialog buttons share one listener that receives the dialog and radio group; the
        // dismiss listener also gets the group.
        View.OnClickListener dialogListener = new MainDialogClickListener(this, dialog, rg);
        dialog.setOnDismissListener(new ImportDialogDismissListener(this, rg));
        dialogView.findViewById(R.id.ea).setOnClickListener(dialogListener);
        dialogView.findViewById(R.id.e_).setOnClickListener(dialogListener);
        dialog.show();
    }

    @Override
    public void onOffsetChanged(AppBarLayout layout, int i) {
        // The offset is zero when expanded and grows negative as the bar collapses; with a 600 px
        // bar the limit is -300, so an offset of -301 hides the cancel button and clears search
        // focus.
        if (i < -appBarLayout.getHeight() / 2) {// hide cancel button
            if (cancelButton.getVisibility() == View.VISIBLE) {
                cancelButton.setVisibility(View.GONE);
                searchEdit.clearFocus();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 rebuilds the list only when the result carries "searchtxt_notify_update" as
        // true.
        if (requestCode == 1 && data != null) {
            if (data.getBooleanExtra("searchtxt_notify_update", false)) {// book list changed
                setupRecyclerView();
                adapter.notifyDataSetChanged();
            }
        } else if (requestCode == 2) {
            // If the reading screen changed night mode the activity is recreated to apply the
            // other theme, and the saved "recreate" flag keeps onCreate from starting its
            // background tasks again.
            if (nightMode != NightModeUtil.isNightMode(this)) {// start reading activity exchange night mode
                recreate();
            }
            if (data != null) {// reading activity returned the updated book info
                BookRecord book = (BookRecord) data.getSerializableExtra("txt_info");
                // Overwrites the entry at selectedPosition with the returned record and refreshes
                // the adapter.
                bookList.set(selectedPosition, book);
                adapter.notifyDataSetChanged();
            }
        } else if (requestCode == 3 && data != null) {
            Uri uri = data.getData();
            // Request 3 returns a picked image whose path becomes the cover; the old bitmap is
            // recycled before the new one is decoded.
            coverPicturePath = UriUtil.getPath(this, uri);
            if (coverBitmap != null && !coverBitmap.isRecycled()) coverBitmap.recycle();
            loadCoverPicture();
        } else if (requestCode == 4 && data != null) {
            // Request 4 rebuilds the list whenever result data is present.
            setupRecyclerView();
            adapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cf: // click coverImage
                // Offers to pick a new cover picture or clear it; the dialog theme follows
                // nightMode.
                new AlertDialog.Builder(this, nightMode ? android.R.style.Theme_Holo_Dialog_NoActionBar
                        : android.R.style.Theme_Holo_Light_Dialog_NoActionBar)
                        .setTitle(R.string.af)
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(R.string.ag, new PickImageListener(this))
                        .setNeutralButton(R.string.c4, new ClearImageListener(this)).show();
                break;
            case R.id.ch:// click cancelbutton
                searchEdit.clearFocus();   // no more focus for searchEdit
                cancelButton.setVisibility(View.GONE);
                break;
            case R.id.ci:// click menubutton to show navigation
                if (!drawerLayout.isDrawerOpen(navigationView)) {
                    drawerLayout.openDrawer(navigationView);
                }
                break;
            case R.id.cj:// click fab to import book
                // Without permission it requests storage access under code 101, whose grant starts
                // a scan with a loading dialog rather than opening the import dialog.
                if (hasStoragePermission) {
                    showImportDialog();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        PermissionUtils.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, R.string.bt, importPermissionRequest);
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set from the "recreate" flag written in onSaveInstanceState, so a recreated instance
        // skips the background tasks below.
        boolean fromRecreated = false;
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            fromRecreated = savedInstanceState.getBoolean("recreate");
        }

        nightMode = NightModeUtil.isNightMode(this);// get if in night mode
        if (nightMode) {
            // The theme is set before setContentView so the layout inflates with it.
            setTheme(R.style.dr);
        } else {
            setTheme(R.style.dq);
        }

        setContentView(R.layout.a1);//set view for mainactivity
        ActivityHelper.setStatusBarDefault(this);

        context = this;
        screenWidth = ScreenUtils.getScreenWidth(this);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        PackageManager packageManager = this.getPackageManager();
        try {
            // If the lookup fails, the version falls back to "1.0".
            versionName = packageManager.getPackageInfo(this.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "1.0";
        }

        contentResolver = this.getContentResolver();
        prefs = getSharedPreferences("main_top_pref", MODE_PRIVATE);

        // The first-open flag is cleared at once, so firstTimeOpen is true for only one launch
        // even if that launch's scan never finishes.
        if (prefs.getBoolean("if_first_time_open", true)) {
            firstTimeOpen = true;
            prefs.edit().putBoolean("if_first_time_open", false).apply();
        }
        // Below API 23 permission is granted at install time. Otherwise requestPermissions may
        // prompt, and the result comes back in onRequestPermissionsResult.
        hasStoragePermission = Build.VERSION.SDK_INT < 23 || PermissionUtils.requestPermissions(this, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                R.string.bt, storagePermissionRequest);

        // The change check needs a stored start time more than 3600000 ms old, and that time is
        // written as soon as the thread starts, not when it ends.
        if (!fromRecreated && !firstTimeOpen && hasStoragePermission
                && (System.currentTimeMillis() - prefs.getLong("bookchange_service_start_time", 0)) > 3600000) {// check book changes at most once an hour
            new Thread(new MainLoadRunnable(this)).start();
            prefs.edit().putLong("bookchange_service_start_time", System.currentTimeMillis()).apply();
        }
        // On a fresh start with permission already held MainInitTask starts here; when permission
        // is granted later, onRequestPermissionsResult starts the same task.
        if (!fromRecreated && hasStoragePermission) {
            if (firstTimeOpen) {
                showGuide = true;
            }
            new Thread(new MainInitTask(this)).start();
        }

        // findViews comes first because bindListeners and setupToolbar use the views it assigns.
        findViews();
        bindListeners();
        setupToolbar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Persists the search text and cover path, which setupToolbar and onWindowFocusChanged
        // read back on the next creation.
        prefs.edit().putString("main_top_text", searchEdit.getText().toString())
                .putString("main_top_picture_path", coverPicturePath).apply();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Gaining focus shows the cancel button; losing it hides the soft keyboard if the input
        // method is active.
        if (hasFocus) {
            if (cancelButton.getVisibility() == View.GONE) {
                cancelButton.setVisibility(View.VISIBLE);
            }
        } else {
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager.isActive()) {
                manager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onGlobalLayout() {
        // Clears search focus when the root view height minus the drawer height falls below minus
        // a third of the screen height.
        if (drawerLayout.getRootView().getHeight() - drawerLayout.getHeight() < -ScreenUtils.getScreenHeight(this) / 3) {
            searchEdit.clearFocus();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // No item is handled here; every selection goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked, which is the read permission in both requests.
        if (requestCode == storagePermissionRequest && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            hasStoragePermission = true;
            if (firstTimeOpen) {
                showGuide = true;
            }
            new Thread(new MainInitTask(this)).start();
        } else if (requestCode == importPermissionRequest && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            hasStoragePermission = true;
            // An import grant runs ScanTask on a new thread while the loading dialog is showing.
            LoadingDialog dialog = new LoadingDialog(this, R.style.fr);
            dialog.show();
            new Thread(new ScanTask(this, dialog)).start();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is reset before the refresh thread starts, so one outside open triggers one
        // refresh.
        if (prefs.getBoolean("open_book_outside", false)) { // open book by system
            prefs.edit().putBoolean("open_book_outside", false).apply();// only update once
            new Thread(new MainRefreshTask(this)).start();
            Logger.debug("MainActivity", "update books as open book outside");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to mark the next instance as recreated.
        outState.putBoolean("recreate", true);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Every touch on the search box clears its focus before the drag handling.
        searchEdit.clearFocus();
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = motionEvent.getX();
                touchStartY = motionEvent.getY();
                touchLastX = motionEvent.getX();
                touchLastY = motionEvent.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) searchEdit.getLayoutParams();
                // Moves the box by the finger's delta since the last event: last x 100 and current
                // x 130 add 30 to the left margin.
                layoutParams.leftMargin = (int) (layoutParams.leftMargin + (motionEvent.getX() - touchLastX));
                layoutParams.topMargin = (int) (layoutParams.topMargin + (motionEvent.getY() - touchLastY));
                searchEdit.setLayoutParams(layoutParams);
                touchLastX = motionEvent.getX();
                touchLastY = motionEvent.getY();
                break;
        }
        // Returning false leaves the event to the EditText's own handling.
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The body runs only on the first focus change, once views have their measured sizes.
        if (!initialized) {
            // Above API 19 the toolbar's top margin is set to the top of the visible display
            // frame.
            if (Build.VERSION.SDK_INT > 19) {
                Rect rect = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                ((FrameLayout.LayoutParams) toolbar.getLayoutParams()).topMargin = rect.top;
            }
            coverImage.setMaxWidth(screenWidth);
            coverImage.setMaxHeight(appBarLayout.getHeight());

            coverPicturePath = prefs.getString("main_top_picture_path", null);
            loadCoverPicture();
            initialized = true;
            // The hint dialog appears on each creation while "main_top_know_edit" is still false.
            if (!prefs.getBoolean("main_top_know_edit", false)) {
                new AlertDialog.Builder(this, nightMode ? android.R.style.Theme_Holo_Dialog_NoActionBar
                        : android.R.style.Theme_Holo_Light_Dialog_NoActionBar)
                        .setMessage(R.string.bg)
                        .setPositiveButton(R.string.bb, new EditHintClickListener(this))
                        .show();
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }

}
