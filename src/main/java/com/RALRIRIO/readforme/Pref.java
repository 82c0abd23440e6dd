/*
 * Settings screen for speech. It loads the saved language, speech rate and auto-save flag from the
 * default shared preferences, fills a language spinner from the text-to-speech engine, and plays a
 * sample at each seek bar step. onCreate starts the engine and also posts a 2000 ms task, so the
 * spinner is filled by whichever of that task and onInit runs first, then filled again by the
 * other. Save writes the three values as strings under the same keys that onCreate reads, then
 * restarts Lecture with the extras this screen received. back restarts Lecture without saving.
 * Wiki also reads and writes the key languageSpoken2.
 */
package com.RALRIRIO.readforme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class Pref extends Activity implements TextToSpeech.OnInitListener, DialogInterface.OnClickListener {

	Spinner spLanguage;
	private TextToSpeech agent;// Text To Speech
	
	private String language;
	public static GoogleAnalytics analytics;
	public static Tracker tracker;
	private CheckBox chkAutoSave;
	/**
	 * speechRate is the seek bar position from 0 to 20, which is ten times the engine rate. It
	 * starts at 10 and is then replaced by the saved value.
	 */
	private int speechRate = 10, index_Tab_Text;
	private ArrayAdapter<String> adapter;
	private boolean isAutoSave, isDev;
	/**
	 * extension, textToRead, isDev and index_Tab_Text come from the launching intent and are only
	 * handed back, unchanged, to Lecture by back and Save.
	 */
	private EnumTypeExtension extension;
	private String  textToRead;
	/**
	 * reading holds the Init dialog until the 2000 ms task dismisses it.
	 */
	private ProgressDialog reading;


	@Override
	  public void onCreate(Bundle savedInstanceState) {

		/* -------------- Setup Google Analytics ---------*/

		  super.onCreate(savedInstanceState);
		  setContentView(R.layout.activity_pref);
		  adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);

		  // analytics and tracker are static, so each onCreate replaces them. Hits are dispatched
		  // every 1800 seconds.
		  analytics = GoogleAnalytics.getInstance(this);
		  analytics.setLocalDispatchPeriod(1800);

		  tracker = analytics.newTracker(getString(R.string.ga_trackingId));
		  tracker.enableExceptionReporting(true);
		  tracker.enableAdvertisingIdCollection(true);
		  tracker.enableAutoActivityTracking(true);
		  //----------------------------------------------------------//

		  
			language                     = getDefaults("languageSpoken2", null, Pref.this);
		    // The rate is stored as a string, so it is parsed back here. The default 10 gives an
		    // engine rate of 1.0.
		    speechRate                   = Integer.parseInt(getDefaults("speechRate2", "10", Pref.this));
		    // The default "true" leaves the box checked until the user saves otherwise.
		    isAutoSave			         = Boolean.valueOf(getDefaults("autoSavePref2", "true", Pref.this));

	    	/*----------------- Intent from Previous Activity  ---------------------*/
		    extension              		     = EnumTypeExtension.valueOf(getIntent().getExtras().getString("extension"));
		    textToRead                     = getIntent().getExtras().getString("textToRead");
		    isDev                          = getIntent().getExtras().getBoolean("isDev");
			index_Tab_Text                 = getIntent().getExtras().getInt("index_Tab_Text");

		    /*-----------------------------------------------------------------------*/
	    
		  TextView tvAcapela=findViewById(R.id.tvAcapela);
		  TextView tvIVONA=findViewById(R.id.tvIVONA);
		  SeekBar sbVitesse = findViewById(R.id.sbVitesse);
		  chkAutoSave               = findViewById(R.id.chkAutoSave);
		  chkAutoSave.setChecked(isAutoSave);

		  spLanguage                       = findViewById(R.id.spLanguage);
		  spLanguage.setAdapter(adapter);
		  		  
		  // The engine binds asynchronously, so the language list is filled by the delayed task
		  // below and again by onInit.
		  agent = new TextToSpeech(this, this);


		  // A maximum of 20 with a divisor of 10 gives rates from 0.1 to 2.0. For example,
		  // position 15 sets a rate of 1.5.
		  sbVitesse.setMax(20);
	      sbVitesse.setProgress(speechRate);
		  sbVitesse.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// This field is written on the UI thread and read by the sample thread below and
				// by Save.
				speechRate = progress;
				
				// Speak a short sample with the selected language and rate
				new Thread(new Runnable() {

				
			          @Override
			          public void run() {

			        		// Nothing is spoken before the spinner has items, because the language
			        		// match needs a selected item.
			        		if(spLanguage.getAdapter().getCount() > 0){
							    Set<Locale> availableLanguages = agent.getAvailableLanguages();

							    for(Locale l : availableLanguages) {

				    				// The selected name is compared with each engine locale's
				    				// display language. Several locales can match, and the last
				    				// one set stays in effect.
				    				if(spLanguage.getSelectedItem().toString().equals(l.getDisplayLanguage())){
										try{agent.setLanguage(l);

										}catch(Exception E){}
									}
								}
							
									// Position 0 skips setSpeechRate, so the engine keeps its
									// previous rate, while Save still stores 0.
									if(speechRate != 0){agent.setSpeechRate((float)speechRate/10);}
									
									HashMap<String, String> params = new HashMap<String, String>();
									params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "stringId");
									// QUEUE_FLUSH drops any sample still queued, so dragging the
									// bar quickly plays only the latest one.
									agent.speak("1 2 3 4", TextToSpeech.QUEUE_FLUSH, params);

			        	
			        }}}).start();
				
			}
		});
		  

		   // The dialog stays up until the delayed task runs, even if onInit has already filled
		   // the list.
		   reading          = ProgressDialog.show(Pref.this,"","Init...");
			
		    Handler handler = new Handler();
		    // The list is filled after a fixed 2000 ms delay, and by onInit once the engine has bound.
		    // If the engine query throws, the catch branch of SetItemToSpLanguage fills it instead.
		    handler.postDelayed(new Runnable() {
			  public void run() {
				  SetItemToSpLanguage();
				  
						try{
							if(reading != null && reading.isShowing()){reading.dismiss();}
						}catch(Exception E){}

			  }
			}, 2000);
		    
		
		// Both labels are HTML anchors, and LinkMovementMethod makes them open their store pages
		// when tapped.
		tvIVONA.setText(Html.fromHtml("<a href='https://play.google.com/store/apps/details?id=com.ivona.tts'>• IVONA</a>"));
        tvIVONA.setMovementMethod(LinkMovementMethod.getInstance());

 		tvAcapela.setText(Html.fromHtml("<a href='https://play.google.com/store/apps/details?id=com.acapelagroup.android.tts'>• ACAPELA</a>"));
        tvAcapela.setMovementMethod(LinkMovementMethod.getInstance());

		    
	
	}
	


	@Override
    public void onStop() {

    	    super.onStop();
 
    }

    @Override
    public void onStart() {
    	  super.onStart();

    }

    @Override
    public void onDestroy() {
    	  super.onDestroy();
    	  // Releases the engine that onCreate bound.
    	  agent.shutdown();
    }

	/**
	 * The two flags clear the existing task before Lecture starts, so this screen does not stay
	 * behind it.
	 */
	public void back(View v){
		Intent intent = new Intent(Pref.this, Lecture.class);
		intent.putExtra("textToRead",                 textToRead);
		intent.putExtra("isDev",                 isDev);
		intent.putExtra("index_Tab_Text",                 index_Tab_Text);
		intent.putExtra("extension",extension.toString());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);

	}
	
	public void Save(View v){
		
		// An empty list has no selected item to save, so in that case the button does nothing.
		if(spLanguage.getAdapter().getCount() > 0){
		 setDefaults("languageSpoken2", spLanguage.getSelectedItem().toString(), Pref.this);
		  // All three values are stored as strings, to match the parsing in onCreate.
		  setDefaults("speechRate2", String.valueOf(speechRate), Pref.this);
		  setDefaults("autoSavePref2", String.valueOf(chkAutoSave.isChecked()), Pref.this);

		  Intent intent = new Intent(Pref.this, Lecture.class);
			intent.putExtra("textToRead",                 textToRead);
		    intent.putExtra("isDev",                 isDev);
			intent.putExtra("index_Tab_Text",                 index_Tab_Text);
		  intent.putExtra("extension",extension.toString());
	      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	      startActivity(intent);
	}}

	  @Override
	  public void onInit(int status) {
		  // This runs whatever the status is.
		  SetItemToSpLanguage();
	  }
	  
	  /**
	   * The adapter is cleared first because this runs twice, once from the delayed task and once
	   * from onInit, and would otherwise list each language twice.
	   */
	  private void SetItemToSpLanguage(){
		  
		  try{
			  adapter.clear();
			    Set<Locale> availableLanguages = agent.getAvailableLanguages();
			    ArrayList<String> languageNames = new ArrayList<String>();

			    for(Locale l : availableLanguages) {
			        // A language offered for several regions appears once.
			        if(!languageNames.contains(l.getDisplayLanguage()))
			        	languageNames.add(l.getDisplayLanguage());
			    }
			    
			    // Names are sorted by their display language in the default locale, so the spinner
			    // is alphabetical for the user.
			    Collections.sort(languageNames);
			    
			    for(String c : languageNames){
			    	try{
			    		adapter.add(c);

			    	}catch(Exception er){}

			    }

			    adapter.notifyDataSetChanged(); 

			    // getPosition returns -1 when the saved name is not in this engine's list.
			    if(language != null){
			    spLanguage.setSelection(adapter.getPosition(language));
			    }
			    else{
			    	String deviceLanguage;

			    	// getLocales exists from API 24 onward; older versions read the locale field.
			    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			    	{deviceLanguage = getApplicationContext().getResources().getConfiguration().getLocales(). get(0).getDisplayLanguage();}
			    	else
			    	{deviceLanguage = getApplicationContext().getResources().getConfiguration().locale.getDisplayLanguage();}

			    	
			    	spLanguage.setSelection(adapter.getPosition(deviceLanguage));
			    }
			  }
		  catch(Exception e){
			   // Fallback when the engine query throws. It lists the display languages of locales
			   // reported as LANG_COUNTRY_AVAILABLE, each once, and skips locales that have no country.
			   Locale[] languages = Locale.getAvailableLocales();
			    adapter.clear();
			for (int i=0; i<languages.length; i++)
			 {
				 try{
					 if(!languages[i].getDisplayCountry().equals("")){
						 if(agent.isLanguageAvailable(languages[i]) == TextToSpeech.LANG_COUNTRY_AVAILABLE && adapter.getPosition(languages[i].getDisplayLanguage()) < 0){
								adapter.add(languages[i].getDisplayLanguage()); 
						 }

					 }}catch(Exception err){}
			 }
			 adapter.notifyDataSetChanged();
			 spLanguage.setSelection(adapter.getPosition(language));
			
		  } 
	  }
	  
	  /**
	   * Every setting is kept as a string in the app's default preferences, and commit writes
	   * synchronously before returning.
	   */
	  public static void setDefaults(String key, String value, Context context) {

	      SharedPreferences prefs = PreferenceManager
	          .getDefaultSharedPreferences(context);
	      SharedPreferences.Editor editor = prefs.edit();
	      editor.putString(key, value);
	      editor.commit();
	   }

	   /**
	    * Returns defaultValue when the key was never written.
	    */
	   public static String getDefaults(String key, String defaultValue, Context context) {

	     SharedPreferences preferences = PreferenceManager
	          .getDefaultSharedPreferences(context);
	      return preferences.getString(key, defaultValue);
	   }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}



	
}
