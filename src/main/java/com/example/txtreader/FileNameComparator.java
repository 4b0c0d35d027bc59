/*
 * Orders file-picker items by name using a Chinese-locale Collator: BookRecords by book name,
 * BookDetails by summary.
 */
package com.example.txtreader;

import com.example.txtreader.model.BookDetail;
import com.example.txtreader.model.BookRecord;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

class FileNameComparator implements Comparator {
   final FileSelectActivity activity;
   Collator collator;

   FileNameComparator(FileSelectActivity fileselectactivity) {
      activity = fileselectactivity;
      collator = Collator.getInstance(Locale.CHINA);
   }

   public int compare(Object first, Object second) {
      // Mixed or other types compare as 0, so a BookRecord against a BookDetail counts as equal
      // and their relative order is left to the sort.
      int i = 0;
      if (first instanceof BookRecord && second instanceof BookRecord) {
         i = collator.compare(((BookRecord) first).getBookName(), ((BookRecord) second).getBookName());
      } else if (first instanceof BookDetail && second instanceof BookDetail) {
         i = collator.compare(((BookDetail) first).summary, ((BookDetail) second).summary);
      }
      return i;
   }
}
