package com.example.txtreader.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin of names, the clean-up of a book line before layout, and the clipboard.
 */
public class PinyinUtil {

    /**
     * Lower-case pinyin without tones, one syllable per Chinese character (its first reading);
     * other characters are kept and lower-cased. For example "三国 A" gives "sanguo a".
     */
    public static String toPinyin(String s) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        try {
            return PinyinHelper.toHanyuPinyinString(s, format, "").toLowerCase();
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // Only thrown for a tone mark without "ü", which the format above never asks for.
            return s.toLowerCase();
        }
    }

    /**
     * Drops the blanks a line starts with (spaces, tabs, ideographic and no-break spaces, a byte
     * order mark), so the reader can put its own indent in front. Only the start is touched:
     * BookPageFactory.movePageUp counts the removed start back in as
     * line.replace(trimLeadingBlanks(line), ""), and buildLines measures the unshown rest of a
     * paragraph from its end, line break included.
     */
    public static String trimLeadingBlanks(String line) {
        int start = 0;
        while (start < line.length() && isBlank(line.charAt(start))) {
            start++;
        }
        return line.substring(start);
    }

    private static boolean isBlank(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c) || c == '\uFEFF';
    }

    public static void copyToClipboard(String s, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", s));
    }
}
