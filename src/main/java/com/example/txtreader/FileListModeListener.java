/*
 * Shows the file picker's bottom bar when the adapter enters mode 1 and hides it for any other
 * mode.
 */
package com.example.txtreader;

class FileListModeListener implements com.example.txtreader.ui.ModeChangeListener {
   final FileListLoadRunnable owner;

   FileListModeListener(FileListLoadRunnable filelistloadrunnable) {
      owner = filelistloadrunnable;
   }

   public void onModeChanged(int i) {
      if (i == 1) {
         owner.activity.showBottomBar();
         return;
      }
      owner.activity.hideBottomBar();
   }
}
