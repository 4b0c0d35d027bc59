package com.example.txtreader;

import com.example.txtreader.model.BookDetail;
import com.example.txtreader.model.BookRecord;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Sorts books by path and folders by summary using Chinese collation.
 */
class FileNameComparator implements Comparator {
   final FileSelectActivity activity;
   Collator collator;

   FileNameComparator(FileSelectActivity fileselectactivity) {
      super();
      activity = fileselectactivity;
      collator = Collator.getInstance(Locale.CHINA);
   }

   public int compare(Object obj, Object obj1) {
      int i = 0;
      if (obj instanceof BookRecord && obj1 instanceof BookRecord) {
         i = collator.compare(((BookRecord) obj).getBookName(), ((BookRecord) obj1).getBookName());
      } else if (obj instanceof BookDetail && obj1 instanceof BookDetail) {
         i = collator.compare(((BookDetail) obj).summary, ((BookDetail) obj1).summary);
      }
      // Mixed or unknown types compare equal, 0.
      return i;
   }
}
