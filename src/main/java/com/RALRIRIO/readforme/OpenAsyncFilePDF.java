package com.RALRIRIO.readforme;

import android.os.AsyncTask;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;

/**
 * Opens the PDF file at the given path in the background. Lecture polls getReader and getParser,
 * which stay null until the file is open, and isException, set when it cannot be opened.
 */
public class OpenAsyncFilePDF extends AsyncTask<String, Void, Void> {

	private volatile PdfReader reader;
	private volatile PdfReaderContentParser parser;
	private volatile boolean exception = false;

	@Override
	protected Void doInBackground(String... paths) {
		try {
			PdfReader opened = new PdfReader(paths[0]);
			parser = new PdfReaderContentParser(opened);
			reader = opened;
		} catch (Exception e) {
			exception = true;
		}
		return null;
	}

	public PdfReader getReader() {
		return reader;
	}

	public PdfReaderContentParser getParser() {
		return parser;
	}

	public boolean isException() {
		return exception;
	}
}
