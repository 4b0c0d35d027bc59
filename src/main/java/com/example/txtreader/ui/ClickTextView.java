package com.example.txtreader.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A clickable block of the reader settings popup (colour, background or font), its text centred.
 */
public class ClickTextView extends TextView {

    public ClickTextView(Context context) {
        super(context);
        setClickable(true);
        setGravity(Gravity.CENTER);
    }
}
