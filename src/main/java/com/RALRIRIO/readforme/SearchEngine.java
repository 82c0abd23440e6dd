/*
 * Search form. On Search, it sends the typed file name, the internal radio button's checked state
 * and the upper-cased spinner extension to Main as extras, then closes itself. The internal and
 * external radio buttons stay disabled unless ExternalStorage reports both an SD_CARD and an
 * EXTERNAL_SD_CARD location. back_to_main returns to Main with no extras. onCreate also sets up
 * the static Google Analytics tracker the same way the other screens do.
 */
package com.RALRIRIO.readforme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.Map;

public class SearchEngine extends Activity {

	private boolean isDev;
	public static GoogleAnalytics analytics;
	public static Tracker tracker;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		isDev                          = getIntent().getExtras().getBoolean("isDev");

		/* -------------- Setup Google Analytics ---------*/
		analytics = GoogleAnalytics.getInstance(this);
		analytics.setLocalDispatchPeriod(1800);

		tracker = analytics.newTracker(getString(R.string.ga_trackingId));

		tracker.enableExceptionReporting(true);
		tracker.enableAdvertisingIdCollection(true);
		tracker.enableAutoActivityTracking(true);
		//----------------------------------------------------------//
		Map<String, File> externalLocations = ExternalStorage.getAllStorageLocations();
		File sdCard = externalLocations.get(ExternalStorage.SD_CARD);
		File externalSdCard = externalLocations.get(ExternalStorage.EXTERNAL_SD_CARD);

		// Both buttons are disabled first, so if either location is missing the storage choice
		// stays off.
		findViewById(R.id.rBExternal).setEnabled(false);
		findViewById(R.id.rBInternal).setEnabled(false);
		if (sdCard != null && externalSdCard != null) {
		findViewById(R.id.rBExternal).setEnabled(true);
		findViewById(R.id.rBInternal).setEnabled(true);

		}


	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {

		super.onStop();

	}

	public void back_to_main(View v){
		Intent intent = new Intent(SearchEngine.this, Main.class);
		// The flags clear the current task, so Main starts fresh and this screen does not stay on
		// the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
	
	public void Search(View v){
		
		String filename                    =  ((TextView)findViewById(R.id.editTextFilename)).getText().toString();
		boolean isInternal                 =  ((RadioButton)findViewById(R.id.rBInternal)).isChecked();
		// The extension is upper-cased, so a spinner entry "txt" is sent as "TXT".
		String extension                   =  ((Spinner) findViewById(R.id.spinnerExtension)).getSelectedItem().toString().toUpperCase();
		
		Intent intent = new Intent(SearchEngine.this, Main.class);
		// Main receives exactly these three extras.
		intent.putExtra("filename",           filename);
		intent.putExtra("isInternal",         isInternal);
		intent.putExtra("extension",          extension);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
}
