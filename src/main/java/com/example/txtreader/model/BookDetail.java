/*
 * Serializable holder for a book title, an untyped chapter list and a summary.
 */
package com.example.txtreader.model;

import java.io.Serializable;
import java.util.List;

public class BookDetail implements Serializable {

	public String title;
	public List chapters;
	public String summary = "";
	
	
}
