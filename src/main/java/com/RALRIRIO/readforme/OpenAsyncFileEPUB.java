package com.RALRIRIO.readforme;

import android.os.AsyncTask;

import com.omt.epubreader.domain.Book;

/**
 * Reads the EPUB file at the given path in the background. Lecture polls getBook, which stays null
 * until the book is read, and isException, set when it cannot be read.
 */
public class OpenAsyncFileEPUB extends AsyncTask<String, Void, Void> {

	private volatile Book book;
	private volatile boolean exception = false;

	@Override
	protected Void doInBackground(String... paths) {
		try {
			book = new Book(paths[0]);
		} catch (Exception e) {
			exception = true;
		}
		return null;
	}

	public Book getBook() {
		return book;
	}

	public boolean isException() {
		return exception;
	}
}
