package com.RALRIRIO.readforme;

import android.text.Html;

import java.util.ArrayList;

/**
 * One screen page of a Livre. Text is the page as shown, links included; its phrases are the
 * shown text cut after each . ! ? and ;, read one after the other.
 */
public class Page {

	public String Text;
	public int NbPhrases;
	/**
	 * Set once GetNextPhrase has gone past the last phrase.
	 */
	public boolean isEnd = false;
	private String[] phrases;
	private int indexPhrase = 0;

	public Page(String text) {
		Text = text;
		ArrayList<String> list = new ArrayList<String>();
		for (String phrase : Html.fromHtml(text).toString().split("(?<=[.!?;])")) {
			if (!phrase.trim().equals(""))
				list.add(phrase.trim());
		}
		phrases = list.toArray(new String[0]);
		NbPhrases = phrases.length;
	}

	public String GetCurrentPhrase() {
		return indexPhrase < NbPhrases ? phrases[indexPhrase] : "";
	}

	/**
	 * Moves to the next phrase and returns it; past the last one it sets isEnd and returns "".
	 */
	public String GetNextPhrase() {
		if (indexPhrase + 1 < NbPhrases)
			return phrases[++indexPhrase];
		indexPhrase = NbPhrases;
		isEnd = true;
		return "";
	}

	/**
	 * Starts the page again at its first phrase.
	 */
	void Rewind() {
		indexPhrase = 0;
		isEnd = false;
	}
}
