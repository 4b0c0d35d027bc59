package com.example.txtreader.util;

/**
 * The reader's day colours until the user picks others: dark brown text on paper.
 */
public class DefaultColors {

    public static final int TEXT_COLOR = 0xFF3E2B1F;

    public static final int BG_COLOR = 0xFFF5ECD7;
}
