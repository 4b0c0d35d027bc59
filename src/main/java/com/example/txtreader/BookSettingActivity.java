/*
 * Shows a reader-settings screen with three on/off image toggles, each stored in the private
 * "reader_settings" SharedPreferences. onCreate picks a day or night theme, inflates the layout
 * and opens the preferences, then initViews reads each stored value to choose the starting icon.
 * onClick later flips a value and its icon together. The preferences must be opened before
 * initViews runs, because initViews reads them.
 */
package com.example.txtreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.example.txtreader.ui.ActivityHelper;
import com.example.txtreader.util.NightModeUtil;

public class BookSettingActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private ImageView pageAnimSwitch;
    private ImageView dayNightSwitch;
    private ImageView pageWaySwitch;

    private boolean nightMode;

    private SharedPreferences prefs;

    /**
     * Defaults differ by key: both boolean toggles count as on when unset, while page_way counts
     * as 0, so a fresh install shows the bm icon for the first two and the bl icon for the third.
     */
    private void initViews(){
        toolbar = (Toolbar) this.findViewById(R.id.c7);
        this.setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        pageAnimSwitch = (ImageView) findViewById(R.id.cr);

        if(prefs.getBoolean("page_anim_switch",true)){
            pageAnimSwitch.setImageResource(R.drawable.bm);
        }else{
            pageAnimSwitch.setImageResource(R.drawable.bl);
        }

        dayNightSwitch = (ImageView) findViewById(R.id.cs);

        if(prefs.getBoolean("auto_day_night_switch",true)){
            dayNightSwitch.setImageResource(R.drawable.bm);
        }else{
            dayNightSwitch.setImageResource(R.drawable.bl);
        }

        pageWaySwitch = (ImageView) findViewById(R.id.ct);

        // page_way is stored as an int rather than a boolean; only the value 1 selects the bm
        // icon.
        if(prefs.getInt("page_way",0) == 1){
            pageWaySwitch.setImageResource(R.drawable.bm);
        }else{
            pageWaySwitch.setImageResource(R.drawable.bl);
        }
    }

    private void bindListeners(){
        toolbar.setNavigationOnClickListener(new FinishClickListener(this));
    }

    /**
     * 处理界面点击事件，切换各开关
     *
     * @param v 点击的view
     */
    public void onClick(View v) {
        // Each case reads the current value, shows the icon for the new value, then stores the new
        // value. For example, page_way 0 shows bm and stores 1, and page_way 1 shows bl and stores
        // 0.
        switch (v.getId()) {
            case R.id.cr:
                boolean pageAnimSwitch = prefs.getBoolean("page_anim_switch",true);
                this.pageAnimSwitch.setImageResource(pageAnimSwitch?R.drawable.bl:R.drawable.bm);
                // commit() writes synchronously, so the new value is on disk before the next click
                // reads it back.
                prefs.edit().putBoolean("page_anim_switch",!pageAnimSwitch).commit();
                break;
            case R.id.cs:
                boolean autoDayNightSwitch = prefs.getBoolean("auto_day_night_switch",true);
                dayNightSwitch.setImageResource(autoDayNightSwitch?R.drawable.bl:R.drawable.bm);
                prefs.edit().putBoolean("auto_day_night_switch",!autoDayNightSwitch).commit();
                break;
            case R.id.ct:
                int pageWay = prefs.getInt("page_way",0);
                pageWaySwitch.setImageResource(pageWay==1?R.drawable.bl:R.drawable.bm);
                prefs.edit().putInt("page_way",pageWay== 0?1:0).commit();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so that the inflated views pick it up.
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

        this.setContentView(R.layout.z);
        // Opened before initViews, which reads all three keys from it.
        prefs = this.getSharedPreferences("reader_settings",Context.MODE_PRIVATE);
        initViews();
        bindListeners();
    }
}
