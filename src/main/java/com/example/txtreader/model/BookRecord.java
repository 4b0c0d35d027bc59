/*
 * A serializable value holder for one book. The five-argument constructor sets the file identity:
 * name, path, length, parent path and storage root. The reading state is filled in afterwards
 * through setters: progress, summary, chapter text, current chapter title, first letter and
 * buffered text. No method checks or derives anything, so every getter returns the field exactly
 * as last set, and a field that was never set stays null or zero.
 */
package com.example.txtreader.model;

import java.io.Serializable;

public class BookRecord implements Serializable {
	
	/**
	 * Stored as given, since no setter limits its range.
	 */
	private double progress;
	private String summaryText;
	private String chapterText;
	private String currentChapterTitle; // 当前章节
	private String firstLetter;
	private String bufferText;
	private String bookName;
	private String bookPath;
	private long length;
	private String parentPath;
	/**
	 * Storage root that holds the book, one of the paths from StorageUtil.
	 */
	private String sdRoot;

	/**
	 * Leaves every field null or zero, so callers must fill the record through the setters.
	 */
	public BookRecord() {

	}

	/**
	 * Sets only the identity fields; the reading-state fields stay null and progress stays 0 until
	 * their setters run.
	 */
	public BookRecord(String bookName, String bookPath, long length,
			String parentPath, String sdRoot) {
		this.bookName = bookName;
		this.bookPath = bookPath;
		this.length = length;
		this.parentPath = parentPath;
		this.sdRoot = sdRoot;
	}
	
	public String getBookName() {
		return bookName;
	}

	public void setProgress(double progress) {
		this.progress = progress;
	}

	
	public void setLength(long length) {
		this.length = length;
	}

	
	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getBookPath() {
		return bookPath;
	}

	public void setBookPath(String bookPath) {
		this.bookPath = bookPath;
	}

	public long getLength() {
		return length;
	}

	public void setParentPath(String parentPath) {
		this.parentPath = parentPath;
	}

	public String getParentPath() {
		return parentPath;
	}

	public void setSdRoot(String sdRoot) {
		this.sdRoot = sdRoot;
	}

	public String getSdRoot() {
		return sdRoot;
	}

	public void setSummaryText(String summaryText) {
		this.summaryText = summaryText;
	}

	public double getProgress() {
		return progress;
	}

	public void setChapterText(String chapterText) {
		this.chapterText = chapterText;
	}

	public String getSummaryText() {
		return summaryText;
	}

	public void setCurrentChapterTitle(String currentChapterTitle) {
		this.currentChapterTitle = currentChapterTitle;
	}

	public String getChapterText() {
		return chapterText;
	}

	public void setFirstLetter(String firstLetter) {
		this.firstLetter = firstLetter;
	}

	public String getCurrentChapterTitle() {
		return currentChapterTitle;
	}

	public void setBufferText(String bufferText) {
		this.bufferText = bufferText;
	}

	public String getFirstLetter() {
		return firstLetter;
	}

	public String getBufferText() {
		return bufferText;
	}

}
