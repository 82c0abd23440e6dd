package com.RALRIRIO.readforme;

import java.util.ArrayList;

/**
 * A text cut into screen pages of at most charactersPerPage characters. A page ends at a space,
 * never inside a tag or a link, so each page can be shown as HTML on its own.
 */
public class Livre {

	public Page[] Pages;
	public int IndexPage = 0;
	/**
	 * True while the current page is the last one.
	 */
	public boolean isEnd = false;

	public Livre(String text, int charactersPerPage) {
		ArrayList<Page> pages = new ArrayList<Page>();
		int start = 0, cut = -1, links = 0;
		boolean inTag = false;

		// The end of the text counts as one more space.
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : ' ';
			if (c == '<') {
				inTag = true;
				if (text.regionMatches(true, i, "<a ", 0, 3)) links++;
				if (text.regionMatches(true, i, "</a>", 0, 4)) links--;
			} else if (c == '>') {
				inTag = false;
			} else if (Character.isWhitespace(c) && !inTag && links <= 0) {
				// The page ends at the last space that still fits; a longer word stands alone.
				if (i - start > charactersPerPage && cut > start) {
					AddPage(pages, text.substring(start, cut));
					start = cut + 1;
				}
				cut = i;
			}
		}
		AddPage(pages, text.substring(start));

		Pages = pages.toArray(new Page[0]);
		GetCurrentPage();
	}

	private static void AddPage(ArrayList<Page> pages, String text) {
		if (!text.trim().equals(""))
			pages.add(new Page(text.trim()));
	}

	/**
	 * The page at IndexPage, as it is, or null when there is none.
	 */
	public Page GetCurrentPage() {
		if (IndexPage < 0 || IndexPage >= Pages.length)
			return null;
		isEnd = IndexPage == Pages.length - 1;
		return Pages[IndexPage];
	}

	public Page GetNextPage() {
		return GetPage(IndexPage + 1);
	}

	public Page GetPreviousPage() {
		return GetPage(IndexPage - 1);
	}

	public Page GetEndPage() {
		return GetPage(Pages.length - 1);
	}

	/**
	 * Moves to page i, which starts again at its first phrase. Out of range it stays and gives null.
	 */
	public Page GetPage(int i) {
		if (i < 0 || i >= Pages.length)
			return null;
		if (GetCurrentPage() != null)
			Pages[IndexPage].Rewind();
		IndexPage = i;
		Pages[i].Rewind();
		return GetCurrentPage();
	}
}
