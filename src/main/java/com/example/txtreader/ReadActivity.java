/*
 * Full-screen reader for a text book. It opens the book from a VIEW intent or a "txt_info" extra,
 * restores the saved position from the book-list content provider, and draws pages into a shared
 * bitmap that an ImageView shows, through the BookPageFactory built in applySettings. Touches on
 * the page layout drive several gestures: drag and tap page turns (shown as a sliding preview
 * layout), a long-press copy mode with copy, read-aloud and pinyin actions, a centre tap that
 * opens the settings popup, and a centre vertical drag that sets brightness. Volume keys also turn
 * pages, and a shake opens the popup. The popup's seek bar and plus/minus buttons edit one setting
 * at a time, chosen by the integer tag on its size button. onPause writes the reading position to
 * the provider and layout settings to preferences; onResume re-registers the battery receiver, the
 * accelerometer and a repeating screen-on timer.
 */
package com.example.txtreader;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.txtreader.model.BookListColumns;
import com.example.txtreader.model.BookPageFactory;
import com.example.txtreader.model.BookRecord;
import com.example.txtreader.ui.ActivityHelper;
import com.example.txtreader.ui.ReaderSettingsPopup;
import com.example.txtreader.util.BookDao;
import com.example.txtreader.util.BrightnessUtils;
import com.example.txtreader.util.DefaultColors;
import com.example.txtreader.util.Logger;
import com.example.txtreader.util.NightModeUtil;
import com.example.txtreader.util.PermissionUtils;
import com.example.txtreader.util.PinyinUtil;
import com.example.txtreader.util.ScreenUtils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;

/**
 * The activity is its own listener for the settings seek bar, for touches on the page layout, for
 * popup clicks, for popup dismissal and for accelerometer events, so all reader input arrives in
 * the methods below.
 */
public class ReadActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, View.OnTouchListener, View.OnClickListener, PopupWindow.OnDismissListener, SensorEventListener {

    /**
     * Request code given to PermissionUtils.checkWriteSettings and matched in onActivityResult to
     * learn whether WRITE_SETTINGS was granted.
     */
    private final int writeSettingsRequest = 1;

    /**
     * Overlay added to pageLayout while a page turn is in progress; its tag is 1 for a turn
     * forward and 2 for a turn back, and a non-null value means a preview is showing.
     */
    private LinearLayout flipLayout;
    /**
     * Copy of pageBitmap taken just before the reader moves, so the overlay shows the page being
     * left; while it is non-null the show*FlipPreview methods only move the overlay.
     */
    private Bitmap flipBitmap;
    private RecyclerView chapterList;
    private ContentResolver resolver;
    /**
     * Stays null until applySettings runs, which is why onKeyDown and onKeyUp check it before use.
     */
    BookPageFactory reader;
    TextView progressLabel;
    private int textColor;
    private int backgroundColor;
    TextToSpeech tts;
    private Timer screenOnTimer;
    Timer hideLabelTimer;
    private SensorManager sensorManager;
    private Vibrator vibrator;
    private BatteryReceiver batteryReceiver;
    /**
     * Percentage read from the provider in loadBook; used to open the book only when no buffer
     * offset was saved.
     */
    double progress=0;
    Handler  handler;
    String  typefaceName;
    private BookRecord bookInfo;
    long lastTouchTime;
    private float moveX;
    private float moveY;
    /**
     * Chapter entries, each a String[] from splitting one stored record on "%%%%%%"; filled by
     * loadChapters.
     */
    List chapters;
    Context appContext;
    /**
     * One-shot flag: the next onProgressChanged clears it and returns without acting. It is set
     * before programmatic seek bar updates, and onClick clears it at the end in case no change
     * event consumed it.
     */
    boolean suppressSeek=false;
    /**
     * Cleared in onPause; onTouch sees false and puts FLAG_KEEP_SCREEN_ON back on the first touch.
     */
    boolean active;
    ReaderSettingsPopup readerSettingsPopup;
    /**
     * Brightness level on a 0 to 255 scale (drag clamps to 0..255); the popup bar maps 0..100 to
     * 0..250.
     */
    int brightness;
    /**
     * True while brightness follows the system; in that state drag adjustment does nothing, and
     * the first manual change clears it through removeDefaultIcon.
     */
    boolean isDefaultBrightness;
    /**
     * Time and values of the last accelerometer sample that was used, kept for shake detection in
     * onSensorChanged.
     */
    private long lastSensorTime;
    private float lastAccelX;
    private float lastAccelY;
    private float lastAccelZ;
    /**
     * Brightness at ACTION_DOWN, the base that a vertical drag offsets from.
     */
    private int brightnessBackup;
    /**
     * False after a gesture that should not also turn a page (closing the chapter list, undoing a
     * preview, during the flip animation); the next release only sets it back to true.
     */
    boolean interactive =true;
    /**
     * While true, onProgressChanged ignores every seek bar change.
     */
    boolean ready =true;
    boolean night;
    boolean canWriteSettings;
    /**
     * Point and time of the last ACTION_DOWN; move distances, the tap test and the 500 ms
     * long-press test are all measured from here.
     */
    private float touchDownX;
    private float touchDownY;
    private long touchDownTime;
    private RelativeLayout pageLayout;
    private ImageView pageView;
    private Bitmap pageBitmap;
    /**
     * Decides whether the navigation bar colour is changed when the menu opens or closes, and
     * whether picking a background also recolours the page layout and status bar.
     */
    private boolean hasNavBar;
    SharedPreferences settingsPrefs;
    /**
     * Tap layout for page turns: 0 splits the screen into top and bottom halves, 1 into left and
     * right halves; the lower or right half goes forward.
     */
    private int pageWay;
    boolean ttsEnabled =true;
    private int screenHeight;
    private int screenWidth;
    private boolean pageAnimEnabled;
    private boolean isSeekBarDragged=false;
    /**
     * Latches once a centre vertical drag is seen as a brightness gesture, so later moves keep
     * adjusting brightness even if they drift sideways; cleared on release.
     */
    private boolean startSwipe=false;
    /**
     * Whether the latest pointer position lies within 3 dp of the down point on both axes, which
     * marks taps and long presses.
     */
    private boolean isTouchStartNear=false;
    /**
     * One sixth of the screen width. The centre zone spans this much either side of the horizontal
     * centre and twice this either side of the vertical centre; for a 1080×1920 screen that is
     * 180, giving x in (360, 720) and y in (600, 1320).
     */
    public static int gestureMargin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets onWindowFocusChanged place the progress label only once, after the first layout.
        firstLayout =true;
        // The theme has to be set before setContentView for the night or day style to take effect.
        if(NightModeUtil.isNightMode(this)){
            setTheme(R.style.dr);
            night=true;
        }
        else{
            setTheme(R.style.dq);
            night=false;
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Navigation is hidden only on API levels above Jelly Bean; older devices keep only the
        // fullscreen flag.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        setContentView(R.layout.a2);
        // initState must run before bindViews, because bindViews uses pageBitmap, the screen size
        // and backgroundColor that it sets.
        initState();
        bindViews();
        // Loading runs as a task; bindListeners then hooks the page touch and popup dismiss
        // handlers to the views that are already bound.
        new ReadLoadTask(this).execute();
        bindListeners();
    }

    private void bindListeners() {
        pageLayout.setOnTouchListener(this);
        readerSettingsPopup.setOnDismissListener(this);
    }

    /**
     * Builds a new BookPageFactory for the full screen size and copies the saved layout settings
     * into it, with defaults for a first run. textColor, backgroundColor and pageWay must already
     * hold values from initState.
     */
    final void applySettings() {
        reader = new BookPageFactory(this,screenWidth, screenHeight);
        // While the first-read guide is visible, key presses fall through to the system and
        // touches only dismiss the guide with a dialog.
        reader.guideVisible =settingsPrefs.getBoolean("if_first_time_read",true);
        // The default text size is 12 dp converted to pixels, so it scales with screen density.
        int textSize=settingsPrefs.getInt("reader_settings_textsize",ScreenUtils.dpToPx(this,12.0F));
        int lineSpace =settingsPrefs.getInt("reader_settings_linespace",10);
        reader.setMarginLeft(settingsPrefs.getInt("reader_settings_marginspace",20));
        reader.setCharSpacing(settingsPrefs.getInt("reader_settings_textspace",1));
        reader.paragraphSpacing =settingsPrefs.getInt("reader_settings_paragraphspace",1);
        isDefaultBrightness =settingsPrefs.getBoolean("reader_settings_brightness_follow_system",true);
        canWriteSettings = PermissionUtils.checkWriteSettings(this,writeSettingsRequest);
        typefaceName=settingsPrefs.getString("reader_settings_typeface",null);
        reader.setTextColor(textColor);
        reader.setTextSize(textSize);
        reader.setBackgroundColor(backgroundColor);
        reader.setLineGap(lineSpace);
        reader.pageWay =pageWay;
    }

    /**
     * Picks the book from the intent, then opens it either at the saved buffer offset or at the
     * saved percentage. A book with no provider row gets one created and is not opened here.
     */
    final void loadBook() {
        if(TextUtils.equals(getIntent().getAction(), Intent.ACTION_VIEW)){
            // An external VIEW intent has no stored record, so one is built from the URI path, and
            // a flag records in the main preferences that a book was opened from outside.
            bookInfo =BookDao.createRecord(getIntent().getData().getPath(),resolver);
            getSharedPreferences("main_top_pref", Context.MODE_PRIVATE).edit().putBoolean("open_book_outside",true).apply();
        }
        else
            bookInfo = (BookRecord) getIntent().getSerializableExtra("txt_info");
        // Stays null when no offset was stored, which selects opening by percentage below.
        Long currentBufPos=null;
        if(bookInfo!=null)
        {
            try {
                Cursor cursor=resolver.query(BookListColumns.CONTENT_URI,new String[]{"book_progress","book_buf_begin"},
                        " book_path =?",new String[]{bookInfo.getBookPath()},null);
                // A null cursor only leads to creating the record; the reader is not given a file
                // in this case.
                if(cursor==null)
                {
                    BookDao.createRecord(bookInfo.getBookPath(),resolver);
                }
                else {
                    if(cursor.moveToNext()) {
                        progress = cursor.getDouble(0);
                        // A null book_buf_begin column means only a percentage exists, so
                        // openFileAtProgress is used instead of openFileAtPosition.
                        currentBufPos=cursor.isNull(1)?null:cursor.getLong(1);
                    }
                    else
                        BookDao.createRecord(bookInfo.getBookPath(),resolver);
                    cursor.close();
                    if(currentBufPos==null)
                        reader.openFileAtProgress(bookInfo.getBookPath(),progress,pageBitmap,pageView);
                    else
                        reader.openFileAtPosition(bookInfo.getBookPath(),currentBufPos.longValue(),pageBitmap,pageView);
                    reader.chapterTitle =bookInfo.getCurrentChapterTitle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void bindViews( ) {
        pageView=(ImageView)findViewById(R.id.cl);
        pageView.setImageBitmap(pageBitmap);
        // The image view is forced to the full screen size so that it matches the bitmap the pages
        // are drawn into.
        pageView.getLayoutParams().height=screenHeight;
        pageView.getLayoutParams().width=screenWidth;
        pageLayout=(RelativeLayout)findViewById(R.id.cd);
        progressLabel=(TextView)findViewById(R.id.cm);
        readerSettingsPopup=new ReaderSettingsPopup(this,this,this);
        chapterList=(RecyclerView)findViewById(R.id.cn);
        pageLayout.setBackgroundColor(backgroundColor);
    }

    private void initState() {
        handler=new ReadHandler(this);
        appContext =this;
        sensorManager=(SensorManager)getSystemService(Context.SENSOR_SERVICE);
        vibrator=(Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        lastTouchTime=System.currentTimeMillis();
        active =true;
        screenWidth = ScreenUtils.getScreenWidth(this);
        screenHeight = ScreenUtils.getScreenHeight(this);
        // Kept static and public, so other code sees the value from the most recent screen.
        gestureMargin =screenWidth/6;
        resolver=this.getContentResolver();
        ready =true;
        // One full-screen ARGB_4444 bitmap holds the current page; flip previews are copies of it.
        pageBitmap=Bitmap.createBitmap(screenWidth, screenHeight,
                Bitmap.Config.ARGB_4444);
        hasNavBar= ScreenUtils.hasNavigationBar(this);
        settingsPrefs=getSharedPreferences("reader_settings",Context.MODE_PRIVATE);
        // In night mode the colours are fixed, with text at #A5A5A5 and a resource background, and
        // brightness defaults to 40. In day mode colours come from preferences and brightness
        // defaults to the current system level.
        if(night)
        {
            textColor= Color.parseColor("#A5A5A5");
            backgroundColor=ContextCompat.getColor(this,R.color.au);
            brightness=settingsPrefs.getInt("reader_settings_brightness_night",40);
        }
        else
        {
            textColor=settingsPrefs.getInt("reader_settings_textcolor", DefaultColors.TEXT_COLOR);
            backgroundColor=settingsPrefs.getInt("reader_settings_bgcolor", DefaultColors.BG_COLOR);
            brightness=settingsPrefs.getInt("reader_settings_brightness_day", BrightnessUtils.getSystemBrightness(this));
        }
        pageAnimEnabled=settingsPrefs.getBoolean("page_anim_switch",true);
        pageWay=settingsPrefs.getInt("page_way",0);
        // The engine is created up front with an init listener; stopSpeech may later discard it,
        // and read-aloud then builds a new one.
        tts=new TextToSpeech(this, new TtsInitListener(this));
    }
    /**
     * Returns the book with its progress rounded half-down to two decimals, and its chapter title, to the caller.
     */
    private void finishWithResult() {
        if(bookInfo!=null)
        {
            // Example: a progress of 12.125 becomes 12.12, because the value lies exactly on the
            // half and HALF_DOWN rounds down.
            bookInfo.setProgress(new BigDecimal(reader.getProgress()).setScale(2, RoundingMode.HALF_DOWN).doubleValue());
            bookInfo.setCurrentChapterTitle(reader.chapterTitle);
            Intent i=new Intent();
            i.putExtra("txt_info",bookInfo);
            setResult(RESULT_OK,i);
        }
        finish();
    }

    /**
     * Parses the stored chapter column for this book into chapters and wires the chapter list to
     * it. Records are separated by "~~~~~~" and fields by "%%%%%%", so "A%%%%%%1~~~~~~B%%%%%%2"
     * gives [A,1] and [B,2]; empty records are skipped.
     */
    final void loadChapters() {
        Cursor cursor = resolver.query(BookListColumns.CONTENT_URI,new String[]{
                        "book_chapters"},
                "book_path = ? ",new String[]{bookInfo.getBookPath()},null );
        // Starting from an empty buffer means a null cursor, a missing row or a null column all
        // leave chapters and reader.chapters untouched.
        String buffer = "";
        if(cursor!=null){
            if (cursor.moveToNext())  buffer=cursor.getString(0);
            cursor.close();
            if(buffer!=null &&!buffer.equals("")){
                chapters=new ArrayList();
                for(String s:buffer.split("~~~~~~"))
                {
                    if(!s.equals(""))
                        chapters.add(s.split("%%%%%%"));
                }
                chapterList.setLayoutManager(new LinearLayoutManager(this));
                chapterList.setAdapter(new ChapterListAdapter(this));
                // reader.chapters is set only when at least one record was parsed, so
                // showChapterList can test it for null to know whether any chapters exist.
                reader.chapters=chapters;
            }
        }
    }

    /**
     * Slides the chapter list in from 400 px to the left over 200 ms and closes the settings
     * popup. On first use it loads the chapters lazily, and shows a toast instead when there are
     * none.
     */
    private void showChapterList() {
        TranslateAnimation toTheRight= new TranslateAnimation(-400,0,0,0);
        toTheRight.setDuration(200);
        if(chapterList.getAdapter()==null)
        {
            loadChapters();
            // This check only means something because loadChapters leaves reader.chapters null
            // when nothing was parsed.
            if(reader.chapters==null) {
                Toast.makeText(this, R.string.bp, Toast.LENGTH_LONG).show();
            } else {
                chapterList.setLayoutManager(new LinearLayoutManager(this));
                chapterList.setAdapter(new ChapterListAdapter(this));
                chapterList.startAnimation(toTheRight);
                chapterList.setVisibility(View.VISIBLE);
                readerSettingsPopup.dismiss();
            }
        }
        else {
            chapterList.startAnimation(toTheRight);
            chapterList.setVisibility(View.VISIBLE);
            readerSettingsPopup.dismiss();
        }

    }

    @Override
    public void onBackPressed(){
        // In copy mode, back leaves copy mode and redraws the page instead of closing the reader.
        if(reader.copyMode)
        {
            reader.copyMode =false;
            reader.refreshPage();
        }
        else {
            // The result intent is set before super finishes the activity, so the caller receives
            // the updated progress.
            finishWithResult();
            super.onBackPressed();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Volume up turns back a page and volume down turns forward. Keys go to the system when the
     * reader is missing, in copy mode, showing the guide, or while speech is playing, so volume
     * then changes as usual.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(reader==null||reader.copyMode||reader.guideVisible)return super.onKeyDown(keyCode, event);
        // This if controls the whole switch, so while speaking no case is checked and the method
        // falls to super.
        if(tts==null||!tts.isSpeaking())
        switch(keyCode){
            case KeyEvent.KEYCODE_VOLUME_UP:
                Logger.debug("ReadActivity", "KEYCODE_VOLUME_UP");
                reader.prevPage();
                pageView.invalidate();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Logger.debug("ReadActivity", "KEYCODE_VOLUME_DOWN");
                reader.nextPage();
                pageView.invalidate();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consumes the release of the same keys under the same conditions as onKeyDown, so the
        // down and up events are handled as one pair.
        if(reader==null||reader.copyMode||reader.guideVisible)return super.onKeyUp(keyCode, event);
        if(tts==null||!tts.isSpeaking())
        switch(keyCode){
            case KeyEvent.KEYCODE_VOLUME_UP:
                Logger.debug("ReadActivity", "KEYCODE_VOLUME_UP");
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Logger.debug("ReadActivity", "KEYCODE_VOLUME_DOWN");
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }
    @Override
    public void onDismiss() {
        // Puts back the fullscreen flag that showStatusBar cleared when the menu opened, and on
        // API 21+ returns the navigation bar to the page background colour.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if(hasNavBar) {
            if (Build.VERSION.SDK_INT >= 21)
                getWindow().setNavigationBarColor(reader.getBackgroundColor());
        }
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        // Once WRITE_SETTINGS is granted, the pending brightness is applied and system-following is
        // turned off.
        if(requestCode==writeSettingsRequest)
        {
            // Settings.System.canWrite exists only from API 23, so on older levels the result is
            // ignored.
            if (Build.VERSION.SDK_INT >= 23) {
                if(Settings.System.canWrite(this)){
                    Logger.debug("ReadActivity","申请WRITE_SETTINGS权限成功");
                    canWriteSettings =true;
                    BrightnessUtils.setBrightness(this,brightness);
                    removeDefaultIcon();
                }else{
                    Toast.makeText(this,R.string.bv,Toast.LENGTH_LONG).show();
                    Logger.debug("ReadActivity","申请WRITE_SETTINGS权限失败");
                }
            }
        }
        super.onActivityResult(requestCode,resultCode,data);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops speech and releases the engine; stopSpeech may already have set tts to null.
        if(tts!=null)
        {
            tts.stop();
            tts.shutdown();
        }

    }

    /**
     * Applies a seek bar change to the setting chosen by the size button's tag (1 progress, 2 text
     * size, 3 line gap, 4 brightness, 5 margin, 6 character spacing, 10 paragraph spacing). It
     * shows the value in the progress label and restarts the label's hide timer.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(ready)
            return;
        if(suppressSeek){
            suppressSeek =false;
            return;
        }
        switch ((int) readerSettingsPopup.sizeButton.getTag()){
            case 1:
                reader.jumpToProgress(progress);
                if(progressLabel.getVisibility()==View.GONE)progressLabel.setVisibility(View.VISIBLE);
                progressLabel.setText(progress+" %");
                break;
            case 2:
                // Text size has a floor of 12: a bar value of 8 is pushed back to 12 on the bar
                // and applied as 12.
                if(progress<12) {
                    seekBar.setProgress(12);
                    progress=12;
                }
                if(progressLabel.getVisibility()==View.GONE)progressLabel.setVisibility(View.VISIBLE);
                progressLabel.setText(progress+"");
                reader.setTextSize(progress);
                reader.redrawPage();
            break;
            case 3:
                // The bar runs three times the line gap, so a value of 31 gives a gap of 10.
                int gab=progress/3;
                reader.setLineGap(gab);
                reader.redrawPage();
                if(progressLabel.getVisibility()==View.GONE)progressLabel.setVisibility(View.VISIBLE);
                progressLabel.setText(gab+"");
            break;
            case 4:
                if(canWriteSettings) {
                    // Maps the bar's 0..100 to 0..250, so 50 gives 125; without write permission
                    // the permission request is started instead.
                    brightness = (int)(progress*1.0f/100*250);
                    BrightnessUtils.setBrightness(this,brightness);
                    if(progressLabel.getVisibility()==View.GONE)progressLabel.setVisibility(View.VISIBLE);
                    progressLabel.setText(brightness+"");
                    removeDefaultIcon();
                }
                else PermissionUtils.checkWriteSettings(this,writeSettingsRequest);
                break;
            case 5:
                reader.setMarginLeft(progress);
                reader.redrawPage();
                if(progressLabel.getVisibility()==View.GONE)progressLabel.setVisibility(View.VISIBLE);
                progressLabel.setText(progress+"");
                break;
            case 6:
                // Integer division gives 0..5 over the bar, so 59 gives 2; the page is redrawn
                // only when the spacing actually changes.
                int charSpacing=progress/20;
                if(charSpacing!=reader.getCharSpacing()) {
                    reader.setCharSpacing(charSpacing);
                    reader.redrawPage();
                    if(progressLabel.getVisibility()==View.GONE)progressLabel.setVisibility(View.VISIBLE);
                    progressLabel.setText(charSpacing+"");
                }
                break;
            case 10:
                // Paragraph spacing steps every 25 units, 0..4 over the bar, and redraws only on a
                // change.
                int paragraphSpacing=progress/25;
                if(paragraphSpacing!=reader.paragraphSpacing) {
                    reader.paragraphSpacing = paragraphSpacing;
                    reader.redrawPage();
                    if(progressLabel.getVisibility()==View.GONE)progressLabel.setVisibility(View.VISIBLE);
                    progressLabel.setText(paragraphSpacing+"");
                }
                break;
        }
        scheduleLabelHide();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isSeekBarDragged =true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        isSeekBarDragged =false;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Speech stops when the reader leaves the foreground.
        stopSpeech();
        if(bookInfo!=null) {
            ContentValues values = new ContentValues();
            values.put("book_progress", reader.getProgress());
            values.put("book_buf_begin", reader.getPageStart());
            values.put("current_chapter_title", reader.chapterTitle);
            values.put("last_read_time", System.currentTimeMillis());
            try {
                // When no row was updated, the book is inserted and the same values are written
                // again. If an exception is thrown, only the insert is done.
                if (resolver.update(BookListColumns.CONTENT_URI, values,
                        " book_path =?", new String[]{bookInfo.getBookPath()}) <= 0)
                    //如果更新失败则插入
                {
                    BookDao.insertBook(bookInfo, resolver);
                    resolver.update(BookListColumns.CONTENT_URI, values,
                            " book_path =?", new String[]{bookInfo.getBookPath()});
                }
            } catch (Exception e) {
                BookDao.insertBook(bookInfo, resolver);
            }
        }
        SharedPreferences.Editor editor=settingsPrefs.edit();
        // Colours are saved only in day mode, so the fixed night colours never overwrite the
        // chosen day colours.
        if(!night) {
            editor.putInt("reader_settings_textcolor",reader.getTextColor());
            editor.putInt("reader_settings_bgcolor",reader.getBackgroundColor());
        }
        // Brightness is saved only when it does not follow the system, under a separate key for
        // night and for day.
        if(!isDefaultBrightness)
        {
            if(night)
                editor.putInt("reader_settings_brightness_night",brightness);
            else
                editor.putInt("reader_settings_brightness_day",brightness);
        }
        editor.putInt("reader_settings_textsize",reader.getTextSize());
        editor.putInt("reader_settings_linespace",reader.getLineGap());
        editor.putInt("reader_settings_marginspace",reader.getMarginLeft());
        editor.putInt("reader_settings_textspace",reader.getCharSpacing());
        editor.putInt("reader_settings_paragraphspace",reader.paragraphSpacing);
        editor.putString("reader_settings_typeface",typefaceName);
        editor.putBoolean("reader_settings_brightness_follow_system", isDefaultBrightness);
        editor.apply();
        if(batteryReceiver!=null) {
            unregisterReceiver(batteryReceiver);
        }
        sensorManager.unregisterListener(this);
        active =false;
        releaseScreenOn();
        // Assumes onResume created the timer; onResume makes a new one each time because a
        // cancelled Timer cannot be reused.
        screenOnTimer.cancel();
    }

    /**
     * Clears FLAG_KEEP_SCREEN_ON and FLAG_ALLOW_LOCK_WHILE_SCREEN_ON, so the screen can time out
     * normally again.
     */
    final void releaseScreenOn() {
        WindowManager.LayoutParams attr=getWindow().getAttributes();
        attr.flags&= ~  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        getWindow().setAttributes(attr);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
    }

    /**
     * Acts only while speech is playing: the engine is shut down and dropped, so the next
     * read-aloud in copy mode builds a new one.
     */
    private void stopSpeech() {
        if(tts!=null)
        {
            if(tts.isSpeaking())
            {
                tts.shutdown();
                tts.stop();
                tts =null;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        active =true;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The receiver object is created once and reused; onPause unregisters it each time.
        if(batteryReceiver ==null)
            batteryReceiver =new BatteryReceiver(this);
        registerReceiver(batteryReceiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Paired with unregisterListener in onPause, so shake detection runs only while the reader
        // is in the foreground.
        sensorManager.registerListener(this,sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_NORMAL);
        screenOnTimer=new Timer();
        // The task first runs at once and then every 4 minutes (60*1000*4 = 240000 ms).
        screenOnTimer.schedule(new ScreenOnTimeoutTask(this),0,60*1000*4);
    }

    /**
     * Routes each touch on the page. Down records the start and hit-tests copy mode controls. Move
     * drags copy handles, adjusts brightness or drives a turn preview. Up or cancel runs copy
     * actions, long press, tap and swipe completion.
     */
    @Override
    public boolean onTouch(View v, final MotionEvent event) {
        // Every touch refreshes the last-interaction time.
        lastTouchTime=System.currentTimeMillis();
        if(!active) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            active =true;
        }
        // Any touch while the chapter list is open slides it out to the left; interactive is set
        // false so this gesture's release does not also turn a page.
        if(chapterList.getVisibility()==View.VISIBLE)
        {
            TranslateAnimation toTheLeft= new TranslateAnimation(0,-400,0,0);
            toTheLeft.setDuration(200);
            chapterList.startAnimation(toTheLeft);
            chapterList.setVisibility(View.GONE);
            interactive =false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // While the guide shows, down and move are consumed, and only the release reacts.
                if (reader.guideVisible)   return true;
                brightnessBackup =brightness;
                touchDownX = event.getX();
                touchDownY = event.getY();
                moveX=event.getX();
                moveY=event.getY();
                touchDownTime=System.currentTimeMillis();
                // In copy mode the down point picks what the release or drag will act on: 3 copy,
                // 4 read aloud, 5 pinyin, 1 end handle, 0 start handle. Buttons are tested before
                // handles, so a button wins where areas overlap. A miss leaves the value from the
                // last release, which is -1.
                if(reader.copyMode)
                {
                    if(reader.copyButtonRect.contains(touchDownX,touchDownY)) {
                        Logger.debug("ReadActivity", "in copy button area");
                        reader.dragHandle =3;
                    }
                    else if(reader.readAloudButtonRect.contains(touchDownX,touchDownY)){
                        Logger.debug("ReadActivity","in read button area");
                        reader.dragHandle =4;
                    }
                    else if(reader.pinyinButtonRect!=null&&reader.pinyinButtonRect.contains(touchDownX,touchDownY)){
                        Logger.debug("ReadActivity","in pinyin button area");
                        reader. dragHandle =5;
                    }
                    else if(reader.endHandleRect.contains(touchDownX,touchDownY)){
                        Logger.debug("ReadActivity","in bottom copy drag area");
                        reader.dragHandle =1;
                    }
                    else if(reader.startHandleRect.contains(touchDownX,touchDownY)){
                        Logger.debug("ReadActivity","in top copy drag area");
                        reader.dragHandle =0;
                    }
                    return true;
                }
                // Drops any preview left over from an earlier gesture before a new one starts.
                if(flipBitmap!=null) {
                    flipBitmap =null;
                }
                if(flipLayout!=null)
                {
                    pageLayout.removeView(flipLayout);
                    flipLayout =null;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (reader.guideVisible) return true;
                // Measured before moveX and moveY are overwritten, against the down point.
                isTouchStartNear=isNearTouchDown(event);
                moveX=event.getX();
                moveY=event.getY();
                if(reader.copyMode)
                {
                    // Only handle drags follow the finger; the offset from the down point is
                    // passed with false to mark the drag as not yet finished.
                    if(reader. dragHandle ==0||reader. dragHandle ==1){
                        reader.moveCopyHandle(moveX -touchDownX,moveY -touchDownY, false);
                    }
                    return true;
                }
                // Nothing happens until the finger leaves the 3 dp square, so small jitters during
                // a tap or long press do not start a turn.
                if(interactive &&!isTouchStartNear){
                    if(flipLayout==null) {
                        // a vertical drag in the centre of the page changes the brightness
                        if (startSwipe || (startSwipe = isBrightnessChange()))
                        {
                            adjustBrightnessByDrag();
                            return true;
                        }
                        // Other drags that start in the centre zone are consumed without turning a
                        // page.
                        if (isScreenMenu()) {
                            return true;
                        }
                    }
                    handleSwipeRelease();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isTouchStartNear=isNearTouchDown(event);
                moveX=event.getX();
                moveY=event.getY();
                if(reader.guideVisible){
                        // Releasing while the guide is visible only shows the dialog, whose button
                        // listener handles the first-time state.
                        new android.support.v7.app.AlertDialog.Builder(this,night? android.R.style.Theme_Holo_Dialog_NoActionBar:android.R.style.Theme_Holo_Light_Dialog_NoActionBar)
                                .setMessage(R.string.b5)
                                .setPositiveButton(R.string.bb,new FirstTimeDialogListener(this))
                                .show();
                    return true;
                }
                // Without braces this nested if runs only when no brightness drag is latched. A
                // short horizontal flick in the centre (more than 2 dp across, under 10 dp
                // vertical) opens the chapter list.
                if(!startSwipe)
                if(!reader.copyMode&&flipLayout==null&&isMenuGesture()) {
                    showChapterList();
                    return true;
                }
                if(reader.copyMode)
                {
                    // Passing true on release ends the handle drag, using the same offset that was
                    // used during move.
                    if(reader. dragHandle ==0||reader. dragHandle ==1){
                        reader.moveCopyHandle(moveX -touchDownX, moveY -touchDownY, true);
                    }
                    else if(reader. dragHandle ==3) {
                        // Non-breaking spaces are stripped from the selected text before copying,
                        // reading or converting to pinyin.
                        final String text=reader.copiedText.toString().replace("\u00a0","");
                        PinyinUtil.copyToClipboard(text,this);
                        Logger.debug("ReadActivity",text);
                        Toast.makeText(this,R.string.ai,Toast.LENGTH_LONG).show();
                        reader.copyMode =false;
                        reader.refreshPage();
                    }
                    else if (reader.dragHandle == 4) {
                        final String text=reader.copiedText.toString().replace("\u00a0","");
                        if(ttsEnabled){
                            // After stopSpeech has dropped the engine, a new one is built with a
                            // listener that is given the text; otherwise QUEUE_FLUSH replaces
                            // anything still queued.
                            if(tts==null) tts=new TextToSpeech(this,new TtsSpeakListener(this,text));
                            else tts.speak(text,TextToSpeech.QUEUE_FLUSH,null);
                        }
                        else Toast.makeText(this,R.string.bq,Toast.LENGTH_LONG).show();
                    }
                    else if(reader.dragHandle ==5){
                        try {
                        // Shows the pinyin of the selection, space-separated, in the progress
                        // label for 5 seconds.
                        final String pinyin= PinyinHelper.toHanyuPinyinString(reader.copiedText.toString().replace("\u00a0",""), new HanyuPinyinOutputFormat(), " ");
                        if(progressLabel.getVisibility()==View.GONE)
                            progressLabel.setVisibility(View.VISIBLE);
                        progressLabel.setText(pinyin);
                        hideLabelAfter(5000L);
                        } catch (BadHanyuPinyinOutputFormatCombination e) {
                            e.printStackTrace();
                        }
                    }
                    else{
                        // Releasing away from every control leaves copy mode.
                        reader.copyMode =false;
                        reader.refreshPage();
                    }
                    reader.dragHandle =-1;
                    return true;
                }
                // A hold over 500 ms that stayed within the 3 dp square starts copy mode at the
                // release point.
                if(System.currentTimeMillis()-touchDownTime>500&&isTouchStartNear){
                    Logger.debug("ReadActivity", "long touched");
                    reader.startCopyMode(moveX, moveY);
                    return true;
                }
                else
                if(interactive){
                    // The end of a brightness drag only clears the latch, so it never turns a
                    // page.
                    if(startSwipe) {
                        startSwipe =false;
                    }
                    else {
                        // A tap in the centre opens the menu; otherwise the tapped half chooses
                        // the direction. For example, with pageWay 0 and a 1920 px screen, y =
                        // 1000 goes forward unless at the end, and y = 900 goes back.
                        if(flipLayout==null&&isTouchStartNear) {
                            // a tap in the centre opens the menu, otherwise the tapped half decides the direction
                            if (isScreenMenu())
                                showMenu();
                            else if ((pageWay == 0 && moveY >= screenHeight / 2 || pageWay == 1 && moveX >= screenWidth / 2) && !reader.isAtEnd())
                                showNextFlipPreview();
                            else if (pageWay == 0 && moveY < screenHeight / 2 || pageWay == 1 && moveX < screenWidth / 2)
                                showPrevFlipPreview();
                        }
                        // Completes any preview, whether this tap created it or an earlier drag
                        // did.
                        if(flipLayout!=null)
                            completeFlip();
                    }
                }
                else
                    interactive =true;
                isTouchStartNear =false;
                break;
        }
        // Touches not handled above return false, so the view does not treat them as consumed.
        return false;
    }

    /**
     * On the first call it copies the current page, advances the reader and lays the copy, with a
     * border drawn on it, over the page as tag 1. Later calls only move the overlay by the
     * finger's horizontal offset.
     */
    private void showNextFlipPreview() {
        if(flipBitmap==null){
            flipBitmap =Bitmap.createBitmap(pageBitmap);
            reader.nextPage();
            flipLayout=new LinearLayout(this);
            ImageView imageView = new ImageView(appContext);
            imageView.setImageBitmap(snapshotPage(flipBitmap));
            flipLayout.setOrientation(LinearLayout.HORIZONTAL);
            ViewGroup.LayoutParams param=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            flipLayout.addView(imageView, param);
            flipLayout.setTag(1);
            pageLayout.addView(flipLayout,new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // For a tap the offset is under 3 dp, so the overlay starts almost in place before
        // completeFlip animates it away.
        if(flipLayout!=null) flipLayout.setX(moveX-touchDownX);
    }
    private void showPrevFlipPreview() {
        // No preview is made when the page starts at offset 0, so a backward turn at the start of
        // the book does nothing and completeFlip is not reached.
        if(reader.getPageStart()!=0&&flipBitmap==null){
            flipBitmap =Bitmap.createBitmap(pageBitmap);
            reader.prevPage();
            flipLayout=new LinearLayout(this);
            ImageView imageView = new ImageView(appContext);
            imageView.setImageBitmap(snapshotPage(flipBitmap));
            flipLayout.setOrientation(LinearLayout.HORIZONTAL);
            ViewGroup.LayoutParams param=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            flipLayout.addView(imageView, param);
            flipLayout.setTag(2);
            pageLayout.addView(flipLayout,new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        if(flipLayout!=null)
            flipLayout.setX(moveX-touchDownX);
    }

    /**
     * Ends a turn whose preview is showing; the reader has already moved. Without animation the
     * overlay is simply removed. With animation a forward turn slides it fully left and a backward
     * turn fully right over 200 ms, and input stays blocked until the end listener runs.
     */
    private void completeFlip() {
        stopSpeech();
        if(progressLabel.getVisibility()==View.VISIBLE) {
            progressLabel.setVisibility(View.GONE);
        }
        if(!pageAnimEnabled)
            clearFlipPreview();
        else {
            TranslateAnimation flipAnimation=null;
            // tag 1: turning to the next page, tag 2: turning back
            int tag=(int)flipLayout.getTag();
            if(tag==1) {
                flipAnimation = new TranslateAnimation(0, -screenWidth, 0, 0);
                flipAnimation.setDuration(200);
            }
            else if(tag==2){
                flipAnimation=new TranslateAnimation(0,screenWidth,0,0);
                flipAnimation.setDuration(200);
            }
            if(flipAnimation!=null)  {
                interactive =false;
                flipLayout.startAnimation(flipAnimation);
                flipAnimation.setAnimationListener(new ReadAnimationEndListener(this));
            }
            else {
                int i=(int)flipLayout.getTag();
                if(i==1)
                    reader.prevPage();
                else if(i==2)
                    reader.nextPage();
                clearFlipPreview();
            }
        }
    }

    /**
     * Forgets the copied bitmap and detaches the overlay, so the next down starts without a
     * preview.
     */
    final void clearFlipPreview() {
        flipBitmap=null;
        if(flipLayout!=null) {
            pageLayout.removeView(flipLayout);
            flipLayout.removeAllViews();
            flipLayout = null;
        }
    }

    /**
     * Called on each move outside the centre gestures. With no preview, a drag of more than 1 dp
     * left starts a forward turn (unless at the end) and more than 1 dp right starts a backward
     * one. With a preview, crossing 0.3 dp to the opposite side of the down point undoes the
     * reader move and blocks the release; otherwise the overlay follows the finger.
     */
    private void handleSwipeRelease() {
        if(flipLayout==null) {
            if(moveX-touchDownX< -ScreenUtils.dpToPx(this,1.0F)&&!reader.isAtEnd())
                showNextFlipPreview();
            else if(moveX-touchDownX>ScreenUtils.dpToPx(this,1.0F))
                showPrevFlipPreview();
        }
        else {
            int tag=(int)flipLayout.getTag();
            if(tag==1) {
                if(moveX-touchDownX>ScreenUtils.dpToPx(this,0.3F)) {
                    reader.prevPage();
                    clearFlipPreview();
                    interactive =false;
                }
                else
                    showNextFlipPreview();
            }
            else if(tag==2) {
                if(moveX-touchDownX< -ScreenUtils.dpToPx(this,0.3F)) {
                    reader.nextPage();
                    clearFlipPreview();
                    interactive =false;
                }
                else
                    showPrevFlipPreview();
            }
        }
    }

    private void scheduleLabelHide() {
        // The progress label hides 3 seconds after the last setting change.
        hideLabelAfter(3000L);
    }

    private void hideLabelAfter(long delayMs) {
        // A fresh Timer is used because a cancelled one cannot schedule again; cancelling the old
        // one means only the latest request's task runs.
        if (hideLabelTimer != null) hideLabelTimer.cancel();
        hideLabelTimer = new Timer();
        hideLabelTimer.schedule(new ScreenTickTask(this),delayMs);


    }
    /**
     * Returns a copy of the page with the reader's border drawn on it, so the source bitmap stays
     * unchanged.
     */
    private Bitmap snapshotPage(Bitmap srcBitmap) {
        Bitmap output=Bitmap.createBitmap(srcBitmap);
        Canvas canvas=new Canvas(output);
        reader.drawBorder(canvas, srcBitmap.getWidth(), srcBitmap.getHeight());
        return output;
    }

    /**
     * Sets brightness to the value at touch-down plus one step per 5 px of vertical drag, clamped
     * to 0..255. For example, 100 with a 250 px downward drag gives 150. It does nothing while
     * following the system, and asks for permission if writing is not allowed.
     */
    private void adjustBrightnessByDrag(){
        if (!isDefaultBrightness) {
            if (canWriteSettings) {
                brightness = (int) (brightnessBackup+(moveY - touchDownY) / 5);
                if (brightness > 255) brightness = 255;
                else if (brightness < 0) brightness = 0;
                BrightnessUtils.setBrightness(this, brightness);
                if(progressLabel.getVisibility()==View.GONE)progressLabel.setVisibility(View.VISIBLE);
                progressLabel.setText(brightness+"");
                scheduleLabelHide();
                removeDefaultIcon();
            }
            else PermissionUtils.checkWriteSettings(this,writeSettingsRequest);
        }
    }

    /**
     * Switches off system-following once and clears the highlight on the popup's subtitle view;
     * later calls do nothing.
     */
    private void removeDefaultIcon() {
        if (isDefaultBrightness) {
            isDefaultBrightness = false;
            if (Build.VERSION.SDK_INT > 15)
                readerSettingsPopup.subtitleView.setBackground(null);
            else readerSettingsPopup.subtitleView.setBackgroundDrawable(null);
        }
    }

    private void showMenu() {
        // Only the first call while hidden shows the popup at the bottom, reveals the status bar
        // and, on API 21+, darkens the navigation bar; onDismiss reverses the bar changes.
        if(!readerSettingsPopup.isShowing())
        {
            readerSettingsPopup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            showStatusBar();
            if(hasNavBar)
                if(Build.VERSION.SDK_INT>=21)
                    getWindow().setNavigationBarColor(Color.parseColor("#2b2b2b"));
        }
    }

    /**
     * Clears FLAG_FULLSCREEN so the status bar shows while the popup is open; onDismiss sets it
     * again.
     */
    private void showStatusBar(){
        WindowManager.LayoutParams attr=getWindow().getAttributes();
        attr.flags &= ~  WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attr);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * True when the touch started in the centre zone, moved more than 2 dp sideways and less than
     * 10 dp vertically.
     */
    private boolean isMenuGesture() {
        return touchDownX > screenWidth / 2 - gestureMargin && touchDownX < screenWidth / 2 + gestureMargin && touchDownY < screenHeight / 2 +gestureMargin*2 && touchDownY > screenHeight / 2 - gestureMargin*2&&Math.abs(moveY -touchDownY)<ScreenUtils.dpToPx(this, 10f)&&Math.abs(moveX -touchDownX)>ScreenUtils.dpToPx(this,2f);
    }

    /**
     * True when the touch started in the centre zone, regardless of how it moved.
     */
    private boolean isScreenMenu() {
        return touchDownX > screenWidth / 2 - gestureMargin && touchDownX < screenWidth / 2 + gestureMargin && touchDownY < screenHeight / 2 +gestureMargin*2 && touchDownY > screenHeight / 2 - gestureMargin*2;
    }

    /**
     * True when the touch started in the centre zone, moved less than 1 dp sideways and more than
     * 0.5 dp vertically; this check runs before any turn preview can start.
     */
    private boolean isBrightnessChange() {
        return touchDownX > screenWidth / 2 - gestureMargin && touchDownX < screenWidth / 2 + gestureMargin && touchDownY < screenHeight / 2 +gestureMargin*2 && touchDownY > screenHeight / 2 - gestureMargin*2&&Math.abs(touchDownX - moveX)<ScreenUtils.dpToPx(this, 1f)&&Math.abs(moveY -touchDownY)>ScreenUtils.dpToPx(this,0.5f);
    }

    /**
     * Tests a 3 dp square around the down point on both axes, not a circle.
     */
    private boolean isNearTouchDown(MotionEvent e){
        return Math.abs(e.getX() -touchDownX)<ScreenUtils.dpToPx(this, 3f)&&Math.abs(e.getY() -touchDownY)<ScreenUtils.dpToPx(this, 3f);
    }

    /**
     * Highlights the tapped tab and clears the others, starting from child index 1 so child 0 is
     * left alone. Setting suppressSeek makes the tab's following setProgress only move the bar,
     * without applying its value to the setting.
     */
    private void highlightMenuItem(View v){
        suppressSeek =true;
        for(int i = 1; i< readerSettingsPopup.colorLayout.getChildCount(); i++){
            View tab = readerSettingsPopup.colorLayout.getChildAt(i);
            if(tab.getId()== v.getId())
            {
                tab.setBackgroundResource(R.drawable.bs);
            }
            else if(Build.VERSION.SDK_INT>=16)tab.setBackground(null);
            else tab.setBackgroundDrawable(null);
        }
    }

    @Override
    public void onClick(View view) {
        // The mode is read before the switch, so a tab click in this call changes the tag only for
        // later events.
        int mode = (int) readerSettingsPopup.sizeButton.getTag();
        switch (view.getId()){
            case R.id.cu:
                finishWithResult();
                break;
            case R.id.cv:
                // Toggles brightness between following the system and the stored manual level; the
                // manual level is applied only when writing settings is allowed.
                if(isDefaultBrightness) {
                    removeDefaultIcon();
                    if(canWriteSettings)
                        BrightnessUtils.setBrightness(this,brightness);
                }
                else {
                    isDefaultBrightness =true;
                    BrightnessUtils.useSystemBrightness(this);
                    readerSettingsPopup.subtitleView.setBackgroundResource(R.drawable.bs);
                }
                break;
            case R.id.cw:
                showChapterList();
                break;
            // Swaps day and night. Leaving night restores the saved day colours; entering night
            // uses resource colours and sets brightness to 40 (applied only in manual mode with
            // permission). The flag is flipped after the colours are chosen, and the new mode (2
            // night, 1 day) is stored with the day of the month.
            case R.id.cx: {
                int newTextColor;
                int newBgColor;
                if (night) {
                    readerSettingsPopup.backgroundButton.setText(R.string.bj);
                    newTextColor=settingsPrefs.getInt("reader_settings_textcolor", DefaultColors.TEXT_COLOR);
                    newBgColor =settingsPrefs.getInt("reader_settings_bgcolor", DefaultColors.BG_COLOR);
                }
                else {
                    readerSettingsPopup.backgroundButton.setText(R.string.c7);
                    newTextColor= ContextCompat.getColor(this,R.color.at);
                    newBgColor = ContextCompat.getColor(this,R.color.au);
                    brightness=40;
                    if(!isDefaultBrightness)
                        if(canWriteSettings)
                            BrightnessUtils.setBrightness(this,brightness);
                }
                reader.setTextColor(newTextColor);
                reader.setBackgroundColor(newBgColor);
                pageLayout.setBackgroundColor(newBgColor);
                if(Build.VERSION.SDK_INT>=21)
                    ActivityHelper.setStatusBarColor(this,newBgColor);
                reader.refreshPage();
                night = !night;
                settingsPrefs.edit().putInt("time_mode",
                        night ? 2 : 1)
                        .putInt("last_time_mode_change_date", Calendar.getInstance().get(Calendar.DATE)).apply();
                break;
            }
            // Minus button. Each case only moves the seek bar, and the resulting onProgressChanged
            // applies the value. Chapter jumps are the exception: they move the reader directly
            // and suppress the bar event.
            case R.id.cy:
                switch (mode){
                    case 1:
                        reader.prevChapter();
                        suppressSeek=true;
                        double p=reader.getProgress();
                        readerSettingsPopup.seekBar.setProgress((int)p);
                        progressLabel.setText(new BigDecimal(p).setScale(2, RoundingMode.HALF_DOWN).toString()+" %");
                        if(progressLabel.getVisibility()==View.GONE)progressLabel.setVisibility(View.VISIBLE);
                        scheduleLabelHide();
                        break;
                    case 2:
                        int textSize = reader.getTextSize();
                        // Stops at the 12 floor that onProgressChanged also applies.
                        if (textSize - 1 >= 12) {
                            textSize = textSize - 1;
                            readerSettingsPopup.seekBar.setProgress(textSize);
                        }
                        break;
                    case 3:
                        int gab = reader.getLineGap();
                        // The bar is set to three times the new gap. A gap of 10 gives 27, which
                        // onProgressChanged turns back into 9; the gap never goes below 1 this
                        // way.
                        gab -= 1;
                        if (gab > 0) {
                            gab = gab*3;
                            readerSettingsPopup.seekBar.setProgress(gab);
                        }
                        break;
                    case 4:
                        if(canWriteSettings) {
                            if (brightness > 0) {
                                // The new level is rounded onto the bar and recomputed from it, so
                                // steps can be larger than 1. For example, 125 becomes 124, the
                                // bar becomes 49, and onProgressChanged sets 122.
                                brightness -= 1;
                                readerSettingsPopup.seekBar.setProgress((int) ((float) brightness / 250 * 100));
                                removeDefaultIcon();
                            }
                        }
                        else  PermissionUtils.checkWriteSettings(this,writeSettingsRequest);
                        break;
                    case 5:
                        int margin = reader.getMarginLeft();
                        margin -= 1;
                        if(margin > 0) {
                            readerSettingsPopup.seekBar.setProgress(margin);
                        }
                        break;
                    case 6:
                        int space = reader.getCharSpacing();
                        space -= 1;
                        if(space >= 0) {
                            readerSettingsPopup.seekBar.setProgress(space*20);
                        }
                        break;
                    case 10:
                        int paragraphSpacing = reader.paragraphSpacing;
                        paragraphSpacing -= 1;
                        if(paragraphSpacing >= 0) {
                            readerSettingsPopup.seekBar.setProgress(paragraphSpacing*25);
                        }
                        break;
                }
                break;
            case R.id.d0://size add button
                switch (mode){
                    case 1:
                        reader.nextChapter();
                        double p=reader.getProgress();
                        suppressSeek=true;
                        readerSettingsPopup.seekBar.setProgress((int) p);
                        progressLabel.setText(new BigDecimal(p).setScale(2, RoundingMode.HALF_DOWN).toString()+" %");
                        if(progressLabel.getVisibility()==View.GONE)progressLabel.setVisibility(View.VISIBLE);
                        scheduleLabelHide();
                        break;
                    case 2:
                        int textSize = reader.getTextSize();
                        // Any size of 12 or more goes up by 1, with no upper limit checked here.
                        if (textSize  >= 12) {
                            textSize =  textSize+1;
                            readerSettingsPopup.seekBar.setProgress(textSize);

                        }
                        break;
                    case 3:
                        int gab = reader.getLineGap();
                        gab += 1;
                        // The gap can rise only while three times it stays under 100, so the
                        // largest is 33.
                        if ((gab )*3 < 100) {
                            gab = gab*3;
                            readerSettingsPopup.seekBar.setProgress(gab);
                        }
                        break;
                    case 4:
                        if(canWriteSettings) {
                            if (brightness < 250) {
                                brightness += 1;
                                readerSettingsPopup.seekBar.setProgress((int) ((float) brightness / 250 * 100));
                                removeDefaultIcon();
                            }
                        }
                        else  PermissionUtils.checkWriteSettings(this,writeSettingsRequest);
                        break;
                    case 5:
                        int margin = reader.getMarginLeft();
                        margin += 1;
                        if(margin < 100) {
                            readerSettingsPopup.seekBar.setProgress(margin);
                        }
                        break;
                    case 6:
                        int space = reader.getCharSpacing();
                        space += 1;
                        // Character spacing tops out at 5 (bar 100), and paragraph spacing below
                        // at 4 (bar 100).
                        if(space <= 5) {
                            readerSettingsPopup.seekBar.setProgress(space*20);
                        }
                        break;
                    case 10:
                        int paragraphSpacing = reader.paragraphSpacing;
                        paragraphSpacing += 1;
                        if((paragraphSpacing)<=4) {
                            readerSettingsPopup.seekBar.setProgress(paragraphSpacing*25);
                        }
                        break;
                }
                break;
            case R.id.d2:
                highlightMenuItem(view);
                // Each tab maps the current value onto the bar's scale and records its mode in the
                // size button's tag, which onProgressChanged and the plus/minus buttons read.
                readerSettingsPopup.seekBar.setProgress((int) reader.getProgress());
                readerSettingsPopup.sizeButton.setTag(1);
                break;
            case R.id.d3:
                highlightMenuItem(view);
                readerSettingsPopup.sizeButton.setTag(2);
                readerSettingsPopup.seekBar.setProgress(reader.getTextSize());
                break;
            case R.id.d4:
                highlightMenuItem(view);
                readerSettingsPopup.seekBar.setProgress((int)((float) brightness / 250 * 100));
                readerSettingsPopup.sizeButton.setTag(4);
                break;
            case R.id.d5:
                highlightMenuItem(view);
                readerSettingsPopup.seekBar.setProgress(reader.getLineGap()*3);
                readerSettingsPopup.sizeButton.setTag(3);
                break;
            case R.id.d6:
                highlightMenuItem(view);
                readerSettingsPopup.seekBar.setProgress(reader.getMarginLeft());
                readerSettingsPopup.sizeButton.setTag(5);
                break;
            case R.id.d7:
                highlightMenuItem(view);
                readerSettingsPopup.seekBar.setProgress(reader.getCharSpacing()*20);
                readerSettingsPopup.sizeButton.setTag(6);
                break;
            case R.id.d8:
                highlightMenuItem(view);
                readerSettingsPopup.seekBar.setProgress(reader.paragraphSpacing*25);
                readerSettingsPopup.sizeButton.setTag(10);
                break;
            case R.id.d9:
                // Highlights the text-colour tab, marks the palette as 7 and fills the list with
                // colour blocks.
                readerSettingsPopup.boldButton.setBackgroundResource(R.drawable.bs);
                if(Build.VERSION.SDK_INT>=16) {
                    readerSettingsPopup.italicButton.setBackground(null);
                    readerSettingsPopup.colorButton.setBackground(null);
                }
                else {
                    readerSettingsPopup.italicButton.setBackgroundDrawable(null);
                    readerSettingsPopup.colorButton.setBackgroundDrawable(null);
                }
                readerSettingsPopup.listContainer.setTag(7);
                readerSettingsPopup.populateColorBlocks();
                break;
            case R.id.d_:
                // Highlights the background tab, marks the palette as 9 and fills the list with
                // background blocks.
                readerSettingsPopup.italicButton.setBackgroundResource(R.drawable.bs);
                if(Build.VERSION.SDK_INT>=16) {
                    readerSettingsPopup.boldButton.setBackground(null);
                    readerSettingsPopup.colorButton.setBackground(null);
                }
                else {
                    readerSettingsPopup.boldButton.setBackgroundDrawable(null);
                    readerSettingsPopup.colorButton.setBackgroundDrawable(null);
                }
                readerSettingsPopup.listContainer.setTag(9);
                readerSettingsPopup.populateBackgroundBlocks();
                break;
            case R.id.da:
                // Highlights the font tab, marks the palette as 8 and fills the list with fonts.
                readerSettingsPopup.colorButton.setBackgroundResource(R.drawable.bs);
                if(Build.VERSION.SDK_INT>=16) {
                    readerSettingsPopup.boldButton.setBackground(null);
                    readerSettingsPopup.italicButton.setBackground(null);
                }
                else {
                    readerSettingsPopup.boldButton.setBackgroundDrawable(null);
                    readerSettingsPopup.italicButton.setBackgroundDrawable(null);
                }
                readerSettingsPopup.listContainer.setTag(8);
                readerSettingsPopup.populateFontList();
                break;
            default:
                // The list container's tag records which palette is open. 7 was set by the
                // bold-button case (text colours, array a) and applies the text colour; 9 was set
                // by the italic-button case (background colours, array d) and applies the background.
                int palette=(int)readerSettingsPopup.listContainer.getTag();
                if(palette==7)
                    {reader.setTextColor(((ColorDrawable)view.getBackground()).getColor());
                        reader.refreshPage();}
                else if(palette==9)
                {
                    reader.setBackgroundColor(((ColorDrawable)view.getBackground()).getColor());
                    reader.refreshPage();
                    // The page layout and status bar follow the chosen background only when there
                    // is no navigation bar.
                    if(!hasNavBar)
                    {
                        pageLayout.setBackgroundColor(((ColorDrawable)view.getBackground()).getColor());
                        if(Build.VERSION.SDK_INT>=21)
                            ActivityHelper.setStatusBarColor(this,((ColorDrawable)view.getBackground()).getColor());
                    }
                }
                else if(palette==8){
                    // A font entry's tag gives the name saved in onPause, and its own typeface is
                    // applied to the reader; the chapter list is refreshed too.
                    typefaceName=(String)view.getTag();
                    reader.setTypeface(((TextView)view).getTypeface());
                    if(chapterList.getAdapter()!=null) {
                        chapterList.getAdapter().notifyDataSetChanged();
                    }
                    reader.redrawPage();
                }
                break;
        }
        // a setProgress that left the bar unchanged fired no change, so the swallow is dropped here
        suppressSeek =false;
    }

    private boolean firstLayout;
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Places the progress label once: 3/4 of the screen height up from the bottom in
        // landscape, and half in portrait (960 px for a 1920 px screen).
        if(firstLayout) {
            if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
            {
                ((RelativeLayout.LayoutParams)progressLabel.getLayoutParams()).bottomMargin=(int)((float)screenHeight*3/4);
            }
            else {
                ((RelativeLayout.LayoutParams)progressLabel.getLayoutParams()).bottomMargin=(int)((float)screenHeight*2/4);
            }
            firstLayout=false;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Detects a shake from accelerometer samples taken at least 50 ms apart. It scales the change
     * in acceleration by the elapsed time; at 2000 or more it vibrates for 100 ms and opens the
     * settings popup if it is hidden. For example, a change of magnitude 12 over 60 ms gives
     * 12/60*10000 = 2000.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType()==Sensor.TYPE_ACCELEROMETER)
        {
            long currentTimeMillis=System.currentTimeMillis();
            long touchInterval=currentTimeMillis-lastSensorTime;
            // The first sample compares against time 0, so the interval is huge and the computed
            // speed stays tiny.
            if(touchInterval>=50) {
                lastSensorTime=currentTimeMillis;
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                float deltaX=x -lastAccelX;
                float deltaY=y -lastAccelY;
                float deltaZ=z -lastAccelZ;
                lastAccelX=x;
                lastAccelY=y;
                lastAccelZ=z;
                // a shake opens the settings menu
                double speed=Math.sqrt(deltaX*deltaX+deltaY*deltaY+deltaZ*deltaZ)/touchInterval*10000;
                if(speed>=2000) {
                    if(!readerSettingsPopup.isShowing()) {
                        vibrator.vibrate(100);
                        readerSettingsPopup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                        showStatusBar();
                    }
                }
            }
        }
    }
}
