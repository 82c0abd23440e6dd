package com.RALRIRIO.readforme;

/**
 * Kinds of text Lecture reads: files found on the device, copied text, and inline wiki HTML.
 */
public enum EnumTypeExtension {
	PDF, EPUB, TXT, HTML, COPY, WIKI
}
