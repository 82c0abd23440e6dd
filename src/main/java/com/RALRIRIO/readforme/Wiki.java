/*
 * Looks up a subject on Wikipedia in a chosen spoken language and hands the page to Lecture for
 * reading. The spinner is filled from the text-to-speech engine, as on the settings screen, and
 * shares its saved languageSpoken2 key. SearchWiki turns the selected language name into a
 * language code, loads the article in a WebView and starts a 10 second timer. When the page
 * finishes, injected JavaScript passes its HTML to WikiInterface, which calls WikiReady. WikiReady
 * saves the HTML to a private file and opens Lecture on it, unless the timer fired first and set
 * timeout.
 */
package com.RALRIRIO.readforme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

public class Wiki extends Activity implements TextToSpeech.OnInitListener, WikiListener {
	/*---------------Variables--------------------*/
	private WebView browser;
	/**
	 * reading holds the Init dialog first and then the Searching dialog. Whether it is still
	 * showing tells the timer and WikiReady which of them ran first.
	 */
	private ProgressDialog reading;
	Spinner spLanguage;
	private Context context;
	private String language;
	/**
	 * JSHtml is created anew for each search, and WikiReady reads its html field.
	 */
	WikiInterface JSHtml;
	private ArrayAdapter<String> adapter;
	private String txt_Error;
	public static GoogleAnalytics analytics;
	public static Tracker tracker;
	/**
	 * The 10 second timer sets this when it fires first, and WikiReady then drops the page. Each
	 * search resets it.
	 */
	boolean timeout                    = false;
	private TextToSpeech agent;// Text To Speech
	/**
	 * Holds the raw input at first. After SearchWiki it holds the capitalized title with
	 * underscores, which WikiReady uses as the file name.
	 */
	String search;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wiki);
		adapter         = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);	

		browser        = findViewById(R.id.webView);
		agent          = new TextToSpeech(this, this);
		context        = this;
		txt_Error      = getString(R.string.txt_Error);
		Wiki.analytics = GoogleAnalytics.getInstance(this);
		
		analytics.setLocalDispatchPeriod(1800);

		Wiki.tracker = analytics.newTracker(getString(R.string.ga_trackingId));
		tracker.enableExceptionReporting(true);
		tracker.enableAdvertisingIdCollection(true);
		tracker.enableAutoActivityTracking(true);
						
		language = getDefaults("languageSpoken2", null, Wiki.this);

		spLanguage                         = findViewById(R.id.spLanguage);
		  spLanguage.setAdapter(adapter);

		// The 2000 ms task dismisses this after filling the list, whether or not onInit has
		// already filled it.
		reading          = ProgressDialog.show(Wiki.this,"","Init...");
		
	    Handler handler = new Handler();
	    handler.postDelayed(new Runnable() {
		  public void run() {
			  SetItemToSpLanguage();
			  
					try{
						if(reading != null && reading.isShowing()){reading.dismiss();}
					}catch(Exception E){}

		  }
		}, 2000);
}
	@Override
	public void onInit(int status) {
		// The engine may bind after the delayed fill, so the list is filled again once it has.
		SetItemToSpLanguage();
	}
	
	/**
	 * Fills the spinner with sorted engine language names and selects the saved name or the device
	 * language. If the engine query throws, it lists the languages that it has for a country instead.
	 */
	private void SetItemToSpLanguage() {

		try {
			adapter.clear();
			Set<Locale> availableLanguages = agent.getAvailableLanguages();
			ArrayList<String> languageNames = new ArrayList<String>();

			for (Locale l : availableLanguages) {
				if (!languageNames.contains(l.getDisplayLanguage()))
					languageNames.add(l.getDisplayLanguage());
			}

			Collections.sort(languageNames);

			for (String c : languageNames) {
				try {
					adapter.add(c);

				} catch (Exception er) {
				}
			}

			adapter.notifyDataSetChanged();
			if (language != null) {
				// getPosition returns -1 when the saved name is not in this engine's list.
				spLanguage.setSelection(adapter.getPosition(language));
			} else {
				Locale locale;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					locale = context.getResources().getConfiguration().getLocales().get(0);
				} else {
					locale = context.getResources().getConfiguration().locale;
				}

				String deviceLanguage = locale.getDisplayLanguage();
				spLanguage.setSelection(adapter.getPosition(deviceLanguage));
			}
		} catch (Exception e) {
			Locale[] languages = Locale.getAvailableLocales();
			adapter.clear();
			for (int i = 0; i < languages.length; i++) {
				try {
					if (!(languages[i].getDisplayCountry().equals(""))) {
						if (agent.isLanguageAvailable(languages[i]) == TextToSpeech.LANG_COUNTRY_AVAILABLE && adapter.getPosition(languages[i].getDisplayLanguage()) < 0) {
							adapter.add(languages[i].getDisplayLanguage());
						}

					}
				} catch (Exception err) {
				}
			}
			adapter.notifyDataSetChanged();
			spLanguage.setSelection(adapter.getPosition(language));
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
	  @Override
	    public void onDestroy() {
	   	    super.onDestroy();
	   	    agent.shutdown();
	}

	public void SearchWiki(View v){
		    EditText sujet = findViewById(R.id.editTextWiki);
		    search         = sujet.getText().toString();
			// Empty input, or no language to search in, does nothing.
			if (!search.equals("") && spLanguage.getSelectedItem() != null){
				// The chosen language is saved before loading, so the settings screen and the next
				// visit start with it.
				setDefaults("languageSpoken2", spLanguage.getSelectedItem().toString(), Wiki.this);
				// JavaScript must be enabled for the call injected in onPageFinished to reach the
				// HTMLOUT object.
				browser.getSettings().setJavaScriptEnabled(true);
			    JSHtml = new WikiInterface();
			    JSHtml.addListener(Wiki.this);
			    // Each search registers a new WikiInterface under the same name, HTMLOUT.
			    browser.addJavascriptInterface(JSHtml, "HTMLOUT");
				browser.setWebViewClient(new WebViewClient() {
					
					public void onPageFinished(WebView view, String url) {
						// Hand the loaded page's HTML back to WikiInterface
						browser.loadUrl("javascript:window.HTMLOUT.processHTML" +
								"('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
					}
				});

		    
		    // iso stays empty if no available locale has the selected display language.
		    String iso = "";
		    Locale[] languages = Locale.getAvailableLocales();
		    for (int i=0; i<languages.length; i++)
		    {
		    	if(spLanguage.getSelectedItem().toString().equals(languages[i].getDisplayLanguage())){
		    		// The locale's language code, so fr_FR gives fr. The last matching locale wins.
		    		iso = languages[i].getLanguage();
		    	}
		    }
			// The language code is also stored under the key iso in the default preferences.
			setDefaults("iso", iso, Wiki.this);
			// search is non-empty here, so taking its first character cannot fail. For example,
			// "eiffel tower" becomes "Eiffel tower" and then "Eiffel_tower".
			search = search.substring(0, 1).toUpperCase() + search.substring(1);  
			search = search.trim().replaceAll("[ ]", "_");
			// The language code becomes the subdomain and the encoded title becomes the article path.
			browser.loadUrl("https://"+iso+".wikipedia.org/wiki/"+Uri.encode(search));
			// Cleared before the timer starts, so a page from this search is accepted until ten
			// seconds pass.
			timeout = false;
			reading = ProgressDialog.show(Wiki.this,"",getString(R.string.txt_Searching));
				
		    Handler handler = new Handler();
		    handler.postDelayed(new Runnable() {
			  public void run() {
				  
					try{
						// A dialog that is still showing means WikiReady has not dismissed it, so
						// the page is treated as not arrived.
						if(reading != null && reading.isShowing()){
							reading.dismiss();
							MakeToast(txt_Error);
							timeout = true;
						}}catch(Exception E){}

			  }
			}, 10000);
		    
			}
	}
	
	public void MakeToast(String text){
		Toast.makeText(Wiki.this, text, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void WikiReady() {
		// WikiReady is called through the JavaScript bridge rather than on the UI thread, which is
		// why the failure toast below goes through runOnUiThread.
		if(!timeout){
			
			try{
				if(reading != null && reading.isShowing()){reading.dismiss();}
			}catch(Exception E){}
			
		// An empty capture leaves the dialog dismissed and this screen open.
		if (!JSHtml.html.equals("")){
		    // With the title Eiffel_tower the file is Eiffel_tower.html in the app's files
		    // directory, and MODE_PRIVATE replaces any earlier file with that name.
		    String filename = search + ".html";
		    File file       = new File(context.getFilesDir(), filename);
		   
		    // openFileOutput writes into getFilesDir, so the path sent below is this file. A
		    // failed write shows the error and Lecture does not start.
		    try (FileOutputStream outputStream = openFileOutput(filename, MODE_PRIVATE)) {
		        // getBytes encodes with the platform default charset.
		        outputStream.write(JSHtml.html.getBytes());
		    } catch (Exception e) {
		        e.printStackTrace();
		        runOnUiThread(new Runnable() {
		            public void run() {
		                MakeToast(txt_Error);
		            }
		        });
		        return;
		    }
			Intent intent = new Intent(Wiki.this, Lecture.class);
			intent.putExtra("textToRead",                 file.getAbsolutePath());
			// Lecture gets the file path as textToRead, HTML as the extension, and position 0.
			intent.putExtra("isDev",                 false);
			intent.putExtra("index_Tab_Text",                 0);
			intent.putExtra("extension",EnumTypeExtension.HTML.toString());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
	}
	}
	
	/**
	 * Does nothing. The back key is handled in onKeyDown, which returns true for it.
	 */
	@Override
	public void onBackPressed() {
	}

	/*----Check if user pressed a key ------*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		

			// Back goes to Main through a fresh task instead of just finishing. Menu is consumed
			// with no action, and other keys keep their default handling.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
			back_to_main(null);						
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

		return true;
	}
	
	public void back_to_main(View v){
		Intent intent = new Intent(this, Main.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);finish();

	}
	/**
	 * Like the copy in Pref, this stores strings only, and commit writes before returning.
	 */
	public static void setDefaults(String key, String value, Context context) {

	      SharedPreferences prefs = PreferenceManager
	          .getDefaultSharedPreferences(context);
	      SharedPreferences.Editor editor = prefs.edit();
	      editor.putString(key, value);
	      editor.commit();
	   }

	   public static String getDefaults(String key, String defaultValue, Context context) {

	     SharedPreferences preferences = PreferenceManager
	          .getDefaultSharedPreferences(context);
	      return preferences.getString(key, defaultValue);
	   }
}
