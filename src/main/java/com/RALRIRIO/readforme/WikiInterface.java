package com.RALRIRIO.readforme;

import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Bridge object for page script. It keeps the last HTML and notifies listeners.
 */
class WikiInterface {

    public String html = "";
    private List<WikiListener> listeners = new ArrayList<WikiListener>();

 @JavascriptInterface
 public void processHTML(String html){
        this.html = html;
        WikiReady();  
 }
    
    public void addListener(WikiListener toAdd) {
        listeners.add(toAdd);
    }

    // Call this method whenever you want to notify
    //the event is complete.
     public void WikiReady() {
        for (WikiListener hl : listeners)
            hl.WikiReady();
    } 
}
