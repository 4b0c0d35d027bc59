package com.example.txtreader.util;

/**
 * The letter a book is filed under on the search screen.
 */
public class FirstLetterUtil {

    /**
     * "A" to "Z" from the first character's pinyin or Latin letter, "#" for anything else
     * (digits, symbols, an empty name). For example "三国" gives "S" and "1984" gives "#".
     */
    public static String getFirstLetters(String name) {
        if (name.length() == 0) {
            return "#";
        }
        char letter = PinyinUtil.toPinyin(name.substring(0, 1)).charAt(0);
        if (letter >= 'a' && letter <= 'z') {
            return String.valueOf((char) (letter - 'a' + 'A'));
        }
        return "#";
    }
}
