/*
 * Creates and migrates the app's SQLite database, which has two tables. bookList holds per-book
 * reading data such as progress, chapters and buffer bounds, and allBookList is a list of book
 * files with their storage root and parent folder. onCreate builds both tables directly in their
 * version 3 shape, while onUpgrade moves an older file forward one version at a time. Each
 * migration step runs in its own transaction, so a step that throws is logged and rolled back
 * while the later steps still run. The stored context is used only to look up storage roots during
 * the 1-to-2 step.
 */
package com.example.txtreader.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.example.txtreader.util.Logger;
import com.example.txtreader.util.StorageUtil;

import java.io.File;

public class DatabaseHelper extends SQLiteOpenHelper {
    private Context context;

	public DatabaseHelper(Context context) {
		// The database file name and schema version 3; SQLiteOpenHelper compares this number with
		// the stored version when it opens the file and calls onCreate or onUpgrade.
		super(context, "TXTReader", null, 3);
		this.context = context;
	}
  // 数据库3版本的更新，将allBookList的parent_path改为相对sd_root的父目录路径
  private void upgradeV2ToV3(SQLiteDatabase db) {
      // The cursor reads and the row updates share one transaction, so either every parent_path
      // rewrite commits or none does.
      try {
      	db.beginTransaction();
      	Cursor c = db.query("allBookList", new String[]{"sd_root", "book_path"}, null, null, null, null, null);
      	int count = 0;
      	
      	if (null != c) {
      		
  			while (c.moveToNext()) {
  				String sd_root = c.getString(0);
	        	String path = c.getString(1);
	        	
	        	// 计算新的parent path
				File f = new File(path);
				String parentPath = f.getParent();
				// Example: book_path /storage/emulated/0/books/novels/a.txt with sd_root
				// /storage/emulated/0 gives parent /storage/emulated/0/books/novels, then
				// /books/novels once the root is removed, then books/novels once the first slash
				// is dropped.
				parentPath = parentPath.replace(sd_root, "").replaceFirst("/", "");
				
				// update
				ContentValues values = new ContentValues();
                values.put("parent_path", parentPath);
                // Rows are matched by book_path, so several rows sharing one path all receive this
                // value, and each of them adds to the logged total.
                int countAtOnce = db.update("allBookList", values, "book_path = ? ",
                        new String[]{path});
                count += countAtOnce;
			}
  			c.close();
      	}
      	Logger.info("TxtReaderContentProvider", "dBVersion2To3 \u66f4\u65b0\u6570\u636e " + count + " \u6761");
  		db.setTransactionSuccessful();
      } catch (Exception e) {
  		Logger.error("TxtReaderContentProvider", "dBVersion2To3 ERROR");
      } finally {
      	db.endTransaction();
      }
  }
	
	private void upgradeV1ToV2(SQLiteDatabase db) {
        try {
      	db.beginTransaction();
      	// Existing rows get 0 for the two columns that have a default and null for book_buf_begin.
      	db.execSQL("ALTER TABLE bookList ADD last_read_time long default 0");
      	db.execSQL("ALTER TABLE bookList ADD book_buf_begin long");
      	db.execSQL("ALTER TABLE bookList ADD book_buf_end long default 0");
      	
      	// 为 allBookList 表添加字段:parent_path和sd_root	
      	db.execSQL("ALTER TABLE allBookList  RENAME TO allBookList_temp");
      	db.execSQL("create table allBookList"
      			+ "(_id integer primary key autoincrement not null, "
      			+ "book_name text not null, "
      			+ "book_path text not null, "
      			+ "book_name_firstletter text not null, "
      			+ "book_length long, "
      			+ "if_opened int default 0, "
      			+ "last_modify_time long,"
      			+ "parent_path text,"
      			+ "sd_root text);");

      	final String TABLE_NAME_TMP = "allBookList_temp";
      	
      	String insertSql = "select book_name, book_path, book_name_firstletter, book_length, if_opened, last_modify_time from " + TABLE_NAME_TMP;
      	Cursor c = null;
      	
      	String[] sdRoots = StorageUtil.getStoragePaths(context);
      	String bookName = "";
      	String bookPath = "";
      	String firstLetter = "";
			long length = 0;
			int ifOpened = 0;
			long lastModifyTime = 0;
			String sdRoot = "";
			
			
      	c = db.rawQuery(insertSql, null);
      	
      	while(c != null && c.moveToNext()) {
      		bookName = c.getString(0);
	      	bookPath = c.getString(1);
	      	firstLetter = c.getString(2);
				length = c.getLong(3);
				ifOpened = c.getInt(4);
				lastModifyTime = c.getLong(5);
      		
				// 获取sdRoot
				sdRoot = "";
				for (String sdRoot2 : sdRoots) {
					if (bookPath.contains(sdRoot2)) {
						sdRoot = sdRoot2;
						break;
					}
				}
				// Example: path /sd/books/novels/a.txt under root /sd gives the relative path
				// books/novels/a.txt and parent_path books, which is only the first folder; the
				// 2-to-3 step that runs next rewrites it to books/novels.
				String relativePath = bookPath.replace(sdRoot, "").substring(1);
				String parentPath = "";
				if (relativePath.contains("/")) {
					parentPath = relativePath.substring(0, relativePath.indexOf("/"));
				}
				
				insertSql = "INSERT INTO allBookList (book_name, book_path, book_name_firstletter, book_length, if_opened, last_modify_time, parent_path, sd_root) values (?, ?, ?, ?, ?, ?, ?, ?);";
      		db.execSQL(insertSql, new Object[]{bookName, bookPath, firstLetter, length, ifOpened, lastModifyTime, parentPath, sdRoot});
      	}
      	if (c != null) {
      		c.close();
      	}
      	
      	// The temporary table is dropped only on the success path, inside the same transaction as
      	// the copy.
      	db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_TMP);
      	db.setTransactionSuccessful();
        } catch (Exception e) {
      	Logger.error("TxtReaderContentProvider", "\u66f4\u65b0\u6570\u636e\u5e93\u51fa\u9519");
        } finally {
      	db.endTransaction();
        }
	}
	/**
	 * Builds the version 3 schema directly, so a fresh install never runs the migration methods.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table bookList"
				+ "(_id integer primary key autoincrement not null, "
				+ "book_name text not null, " 
				+ "book_path text not null, "
				+ "book_length long, "
				+ "book_summary text, "
				+ "book_chapters text, " //章节列表
				+ "current_chapter_title text, "
				+ "book_progress double not null, "
				+ "last_read_time long default 0, "
				+ "book_buf_begin long, "
				+ "book_buf_end long );");
		
		db.execSQL("create table allBookList"
				+ "(_id integer primary key autoincrement not null, "
				+ "book_name text not null, "
				+ "book_path text not null, "
				+ "book_name_firstletter text not null, "
				+ "book_length long, "
				+ "if_opened int default 0, "
				+ "last_modify_time long,"
				+ "parent_path text,"
				+ "sd_root text);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion != newVersion) {
      	// Step i upgrades from version i to i + 1. For oldVersion 1 and newVersion 3, i takes the
      	// values 1 and then 2, so both migrations run in order; a version with no case does
      	// nothing.
      	for ( int i = oldVersion; i < newVersion; i ++ ) {
      		switch(i) {
      		case 1:
      			upgradeV1ToV2(db);
      			break;
      		case 2:
      			upgradeV2ToV3(db);
      			break;
      		}
      	}
        }
        Logger.info("TxtReaderContentProvider", " \u6570\u636e\u5e93\u7248\u672c\u4ece " + oldVersion + " \u5347\u7ea7\u5230 " + newVersion);
	}

}
