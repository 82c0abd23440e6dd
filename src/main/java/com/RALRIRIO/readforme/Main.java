/*
 * Shows the files that match a search request and starts the other screens. On create, a search
 * request in the intent extras (name, storage flag, extension) makes ListFiles walk the chosen
 * storage for matching paths. The matches are shown as a list, and a tap starts Lecture with the
 * tapped path. The button handlers start SearchEngine, Wiki, or Lecture with the clipboard's first
 * item passed as the text itself, typed COPY.
 */
package com.RALRIRIO.readforme;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Launcher screen. It lists the files found by a search sent from SearchEngine, opens one in
 * Lecture, and starts the search, Wikipedia and the reading of copied text.
 */
public class Main extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Only a search from SearchEngine carries extras; a plain start shows an empty list.
		Bundle extras = getIntent().getExtras();
		// The extension extra must be the name of an EnumTypeExtension constant, such as PDF, or
		// valueOf throws.
		if (extras != null && extras.containsKey("extension"))
			ListFiles(extras.getString("filename"), extras.getBoolean("isInternal"), EnumTypeExtension.valueOf(extras.getString("extension")));
	}

	/**
	 * Lists the files of the chosen storage, in every folder, whose name contains filename (case
	 * ignored) and ends with the extension.
	 */
	private void ListFiles(String filename, boolean isInternal, final EnumTypeExtension extension) {
		// With isInternal false and no removable storage found, get returns null, nothing is
		// searched and the no-file toast shows.
		File storage = ExternalStorage.getAllStorageLocations().get(isInternal ? ExternalStorage.SD_CARD : ExternalStorage.EXTERNAL_SD_CARD);
		final ArrayList<RowFile> rows = new ArrayList<RowFile>();
		// Name and suffix are both lowercased, so the search "report" with PDF matches
		// Annual_REPORT.PDF.
		if (storage != null)
			FindFiles(storage, filename.toLowerCase(), "." + extension.toString().toLowerCase(), Icon(extension), rows);

		if (rows.isEmpty())
			MakeToast(getString(R.string.txt_NoFile));

		ListView list = findViewById(R.id.listFiles);
		// Rows are recycled, so icon and title are both set on every call.
		list.setAdapter(new ArrayAdapter<RowFile>(this, R.layout.row_file, rows) {
			@Override
			public View getView(int position, View row, ViewGroup parent) {
				if (row == null)
					row = getLayoutInflater().inflate(R.layout.row_file, parent, false);
				((ImageView) row.findViewById(R.id.imgIcon)).setImageResource(getItem(position).icon);
				((TextView) row.findViewById(R.id.txtTitle)).setText(getItem(position).texte);
				return row;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				OpenLecture(rows.get(position).texte, extension);
			}
		});
	}

	/**
	 * Depth-first walk over entries sorted by path. A subfolder's matches land where that folder
	 * sorts, so docs/old/a.pdf comes before report.pdf. A null from listFiles ends that branch.
	 */
	private void FindFiles(File folder, String filename, String end, int icon, ArrayList<RowFile> rows) {
		File[] files = folder.listFiles();
		if (files == null)
			return;
		Arrays.sort(files);
		for (File file : files) {
			String name = file.getName().toLowerCase();
			if (file.isDirectory())
				FindFiles(file, filename, end, icon, rows);
			else if (name.contains(filename) && name.endsWith(end))
				rows.add(new RowFile(icon, file.getAbsolutePath()));
		}
	}

	private static int Icon(EnumTypeExtension extension) {
		switch (extension) {
			case PDF:  return R.drawable.icon_pdf;
			case EPUB: return R.drawable.icon_epub;
			case TXT:  return R.drawable.icon_txt;
			// HTML, COPY and WIKI all share the HTML icon.
			default:   return R.drawable.icon_html;
		}
	}

	private void OpenLecture(String textToRead, EnumTypeExtension extension) {
		Intent intent = new Intent(Main.this, Lecture.class);
		intent.putExtra("textToRead", textToRead);
		intent.putExtra("isDev", false);
		intent.putExtra("index_Tab_Text", 0);
		intent.putExtra("extension", extension.toString());
		// CLEAR_TASK with NEW_TASK removes every screen of the task before Lecture starts, so Back
		// from the reading screen does not come back here.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	public void Search(View v) {
		Intent intent = new Intent(Main.this, SearchEngine.class);
		intent.putExtra("isDev", false);
		startActivity(intent);
	}

	public void btnWikiClick(View v) {
		startActivity(new Intent(Main.this, Wiki.class));
	}

	public void ReadCopiedText(View v) {
		ClipData clip = ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).getPrimaryClip();
		// coerceToText turns a non-text item into text. No clip, or a clip with no items, gives
		// null, which is refused below like blank text.
		CharSequence text = (clip == null || clip.getItemCount() == 0) ? null : clip.getItemAt(0).coerceToText(this);

		if (text == null || text.toString().trim().equals(""))
			MakeToast(getString(R.string.txt_NoCopiedText));
		else
			OpenLecture(text.toString(), EnumTypeExtension.COPY);
	}

	public void MakeToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
}
