/*
 * A full-width popup of reader settings, built from one inflated layout whose views are exposed as
 * public fields. The constructor wires one caller-supplied click listener to each button and an
 * optional listener to the seek bar, then fills the shared listContainer with color swatches.
 * listContainer shows one set of blocks at a time: populateColorBlocks, populateBackgroundBlocks
 * and populateFontList each clear it and refill it with colorNames swatches, backgroundColors
 * swatches or font samples. Font blocks carry their file path as a tag, while the system-font
 * block and the color blocks carry none.
 */
package com.example.txtreader.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.txtreader.R;
import com.example.txtreader.util.ScreenUtils;
import com.example.txtreader.util.StorageUtil;

import java.io.File;

public class ReaderSettingsPopup extends PopupWindow {
    
	/**
	 * Kept so that blocks created later by the populate methods get the same listener; when it is
	 * null, those blocks get no listener.
	 */
	private View.OnClickListener clickListener;
	private final Context context;
	public final SeekBar seekBar;
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView sizeButton;
    public final TextView spacingButton;
    public final TextView colorButton;
    public final TextView fontButton;
    public final TextView backgroundButton;
    public final TextView alignButton;
    public final LinearLayout colorLayout;
    public final TextView boldButton;
    public final TextView italicButton;
    public final LinearLayout listContainer;
    /**
     * Each string goes through Color.parseColor, so it must be in a form that method accepts, such
     * as #RRGGBB, or the populate method throws.
     */
    private final String[] colorNames;
    private final String[] backgroundColors;

    public ReaderSettingsPopup(Context context, View.OnClickListener clickListener,
    						SeekBar.OnSeekBarChangeListener seekBarChangeListener) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.a6, null);

        this.context = context;
        seekBar = (SeekBar) contentView.findViewById(R.id.cz);
        // The bar's progress runs from 0 to 100.
        seekBar.setMax(100);
        titleView = (TextView) contentView.findViewById(R.id.cw);
        subtitleView = (TextView) contentView.findViewById(R.id.cv);
        sizeButton = (TextView) contentView.findViewById(R.id.cy);
        sizeButton.setTag(1);
        spacingButton = (TextView) contentView.findViewById(R.id.d0);
        colorButton = (TextView) contentView.findViewById(R.id.da);
        fontButton = (TextView) contentView.findViewById(R.id.cu);
        backgroundButton = (TextView) contentView.findViewById(R.id.cx);
        alignButton = (TextView) contentView.findViewById(R.id.d8);
        colorLayout = (LinearLayout) contentView.findViewById(R.id.d1);
        boldButton= (TextView) contentView.findViewById(R.id.d9);
        italicButton = (TextView) contentView.findViewById(R.id.d_);
        listContainer = (LinearLayout) contentView.findViewById(R.id.db);
        listContainer.setTag(7);
        
        colorNames = context.getResources().getStringArray(R.array.a);
        backgroundColors = context.getResources().getStringArray(R.array.d);
        
        // A null listener leaves the bar without a listener, though it still moves.
        if (null != seekBarChangeListener) {
        	seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        }
        
        if (null != clickListener) {
    		this.clickListener = clickListener;
    		titleView.setOnClickListener(clickListener);
    		subtitleView.setOnClickListener(clickListener);
    		sizeButton.setOnClickListener(clickListener);
    		spacingButton.setOnClickListener(clickListener);
    		boldButton.setOnClickListener(clickListener);
    		italicButton.setOnClickListener(clickListener);
    		colorButton.setOnClickListener(clickListener);
    		fontButton.setOnClickListener(clickListener);
    		backgroundButton.setOnClickListener(clickListener);
    		alignButton.setOnClickListener(clickListener);
    		
    		// The index starts at 1, so the first child of colorLayout gets no listener.
    		for (int i = 1; i < colorLayout.getChildCount(); i ++) {
    			colorLayout.getChildAt(i).setOnClickListener(clickListener);
    		}
    	}
    	// Runs after clickListener is stored, so the first swatches already receive it.
    	populateColorBlocks();
    	
        setContentView(contentView);

        setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        setFocusable(true);

        // A translucent black background with alpha 0xb0; together with setOutsideTouchable, a
        // touch outside the popup dismisses it.
        setBackgroundDrawable(new ColorDrawable(0xb0000000));
        setOutsideTouchable(true);
    }

    public void populateColorBlocks() {
        // Clears whatever set of blocks was shown before.
        listContainer.removeAllViews();
        listContainer.setGravity(Gravity.CENTER);
        for (String color : colorNames) {
            TextView block = new ClickTextView(context);
            block.setBackgroundColor(Color.parseColor(color));
            // Each swatch is a 28 dp square with 5 dp on each side, so one swatch takes 38 dp of
            // row width.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenUtils.dpToPx(context, 28), ScreenUtils.dpToPx(context, 28));
            params.rightMargin = ScreenUtils.dpToPx(context, 5);
            params.leftMargin = ScreenUtils.dpToPx(context, 5);
            if(null != clickListener) {
                block.setOnClickListener(clickListener);
            }
            listContainer.addView(block, params);
        }
    }

    public void populateBackgroundBlocks() {
        listContainer.removeAllViews();
        listContainer.setGravity(Gravity.CENTER);
        for (String color : backgroundColors) {
            TextView block = new ClickTextView(context);
            block.setBackgroundColor(Color.parseColor(color));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenUtils.dpToPx(context, 28), ScreenUtils.dpToPx(context, 28));
            // The margins are 8 dp here rather than 5, so each background block takes 44 dp of row
            // width.
            params.rightMargin = ScreenUtils.dpToPx(context, 8);
            params.leftMargin = ScreenUtils.dpToPx(context, 8);
            if(null != clickListener) {
            	block.setOnClickListener(clickListener);
            }
            listContainer.addView(block, params);
        }
    }

    public void populateFontList() {
        listContainer.removeAllViews();
        listContainer.setGravity(Gravity.START);
        String sdRoot = StorageUtil.getSdRootPath();
        File fontDir = new File(sdRoot + "/txtReader/fonts");
        // Goes on only if the folder exists or can be created; otherwise the container stays empty
        // after the clear above.
        if (fontDir.exists() || fontDir.mkdirs()) {
            if (fontDir.isDirectory()) {
                File[] fontFiles = fontDir.listFiles();
                // listFiles returns null when the directory cannot be read; the help text shows then.
                if (fontFiles != null && fontFiles.length > 0) {
                	// The count includes files that are not .ttf: with six files the row is
                	// centered, and with seven or more it starts at the leading edge.
                	if (fontFiles.length < 7) {
                		listContainer.setGravity(Gravity.CENTER);
                	}
                	
                	// The first block is the system-font entry; unlike the file blocks below, it
                	// gets no tag.
                	TextView systemFontBlock = new ClickTextView(context);
                    systemFontBlock.setTextColor(Color.WHITE);
                    systemFontBlock.setText(R.string.cf);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ScreenUtils.dpToPx(context, 28));
                    params.rightMargin = ScreenUtils.dpToPx(context, 8);
                    params.leftMargin = ScreenUtils.dpToPx(context, 8);
                    
                    if (null != clickListener) {
                    	systemFontBlock.setOnClickListener(clickListener);
                    }
                    listContainer.addView(systemFontBlock, params);
                    
                    
                    for (File fontFile : fontFiles) {
                        // Lowercasing makes the check case-insensitive, so both a.ttf and A.TTF
                        // load, while other extensions are skipped.
                        if (fontFile.getAbsolutePath().toLowerCase().endsWith(".ttf")) {
                        	
                            TextView block = new ClickTextView(context);
                            block.setTextColor(Color.WHITE);
                            // Each block shows the same sample string in its own font file, so the
                            // fonts can be compared by eye.
                            block.setTypeface(Typeface.createFromFile(fontFile));
                            block.setText(R.string.cf);
                            // The absolute path set as the tag is the only value, besides the
                            // typeface, that sets one font block apart from another.
                            block.setTag(fontFile.getAbsolutePath());
                            if (null != clickListener) {
                            	block.setOnClickListener(clickListener);
                            }
                            
                            listContainer.addView(block, params);
                        }
                    }
                } else {
                	
                	// A single centered help text replaces the list; it is formatted with the
                	// folder path and rendered as HTML.
                	listContainer.setGravity(Gravity.CENTER);
                	TextView fontDesc = new ClickTextView(context);
                    fontDesc.setTextColor(Color.WHITE);
                    fontDesc.setText(Html.fromHtml(String.format(context.getResources().getString(R.string.bu), "/txtReader/fonts")));
                    
                    // The same folder under the sd root.
                    File fontDirTmp = new File(sdRoot + "/txtReader/fonts");
                    // Creates the folder again if it no longer exists by this point.
                    if (!fontDirTmp.exists()) {
                    	fontDirTmp.mkdirs();
                    }
                    
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.rightMargin = ScreenUtils.dpToPx(context, 8);
                    params.leftMargin = ScreenUtils.dpToPx(context, 8);
                    if (null != clickListener) {
                    	fontDesc.setOnClickListener(clickListener);
                    }
                    listContainer.addView(fontDesc, params);
                }
            }
        }
    }
}
