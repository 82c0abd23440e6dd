/*
 * Pairs an int icon with a text string for one row.
 */
package com.RALRIRIO.readforme;

public class RowFile {
	
	public int icon;
	public String texte;
	
	public RowFile(){}
	
	public RowFile(int icon, String texte){
		super();
		this.icon=icon;
		this.texte=texte;
	}
}
