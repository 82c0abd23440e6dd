/*
 * Checks the pieces Lecture reads with: Livre cutting text into pages of at most a given number of
 * characters, Page splitting its visible text into phrases, Bdd running SQL on the BOOKMARK table,
 * and Lecture's private ExtractTextFromHTML, called through reflection. The tests run under
 * Robolectric because Bdd needs the application context and the extraction needs a Lecture
 * instance.
 */
package com.RALRIRIO.readforme;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/** The rules the reading jobs rest on: cutting pages and phrases, bookmarks, HTML extraction. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void pagesEndAtASpaceAndNeverInsideALink() {
        // At 12 characters "aaaa bbbb" (9) fits and " cccc" would make 14, so the page ends at the
        // space; the link stays whole on one page although its markup is far longer than 12.
        Livre livre = new Livre("aaaa bbbb cccc <a href=\"/wiki/X\">dddd eeee</a> ffff", 12);
        String[] texts = new String[livre.Pages.length];
        for (int i = 0; i < texts.length; i++) texts[i] = livre.Pages[i].Text;
        assertArrayEquals(new String[] {"aaaa bbbb", "cccc", "<a href=\"/wiki/X\">dddd eeee</a>", "ffff"}, texts);

        // Whitespace-only text gives no pages and no current page, and isEnd stays false.
        Livre empty = new Livre(" ", 12);
        assertEquals(0, empty.Pages.length);
        assertNull(empty.GetCurrentPage());
        assertFalse(empty.isEnd);
    }

    @Test
    public void livreMovesWithinItsPagesAndRewindsThePageItReaches() {
        // At 5 characters each sentence, such as "One.", is its own page.
        Livre livre = new Livre("One. Two. Three. Four.", 5);
        assertEquals(4, livre.Pages.length);
        assertNull(livre.GetPreviousPage());
        assertEquals(0, livre.IndexPage);

        Page first = livre.GetCurrentPage();
        // Asking past page one's single phrase marks it ended; going back to it rewinds it to its
        // first phrase and clears isEnd.
        first.GetNextPhrase();
        assertTrue(first.isEnd);
        assertEquals("Two.", livre.GetNextPage().Text);
        assertEquals("One.", livre.GetPreviousPage().GetCurrentPhrase());
        assertFalse(first.isEnd);

        // An index past the last page returns null and leaves IndexPage at 0.
        assertNull(livre.GetPage(4));
        assertEquals(0, livre.IndexPage);
        // GetEndPage jumps to the last page and sets the book's isEnd, after which there is no
        // next page.
        assertEquals("Four.", livre.GetEndPage().Text);
        assertTrue(livre.isEnd);
        assertNull(livre.GetNextPage());

        // Setting IndexPage directly and reading the current page clears isEnd.
        livre.IndexPage = 1;
        assertEquals("Two.", livre.GetCurrentPage().Text);
        assertFalse(livre.isEnd);
    }

    @Test
    public void aPageReadsItsShownTextPhraseByPhrase() {
        // Markup is stripped first, so "<b>one</b>" is read as "one"; ., !, ? and ; each end a
        // phrase, and the trailing "last" counts too, giving 5.
        Page page = new Page("First <b>one</b>. Second! Third? Fourth; last");
        assertEquals(5, page.NbPhrases);
        assertEquals("First one.", page.GetCurrentPhrase());
        assertEquals("Second!", page.GetNextPhrase());
        assertEquals("Third?", page.GetNextPhrase());
        assertEquals("Fourth;", page.GetNextPhrase());
        // Reaching the last phrase does not end the page; only asking past it returns an empty
        // string and sets isEnd.
        assertEquals("last", page.GetNextPhrase());
        assertFalse(page.isEnd);
        assertEquals("", page.GetNextPhrase());
        assertTrue(page.isEnd);
    }

    @Test
    public void bookmarksAreSelectedUpdatedAndInserted() {
        Bdd db = new Bdd(RuntimeEnvironment.getApplication(), "readforme.db", null, 1);
        assertEquals(0, db.Select("id", "BOOKMARK", "fullPath='/a'", "", "").length);

        // Values are raw SQL literals, so the apostrophe in l'ami is doubled here and comes back
        // single in the stored path.
        db.Insert("BOOKMARK", "extension,fullPath,indexPage,PageEnCours", "'TXT','/l''ami.txt',2,1");
        db.Insert("BOOKMARK", "extension,fullPath,indexPage,PageEnCours", "'PDF','/b.pdf',0,3");
        String[][] rows = db.Select("id,extension,fullPath,indexPage,PageEnCours", "BOOKMARK", "", "", "");
        // ids run from 1 in insertion order.
        assertArrayEquals(new String[] {"1", "TXT", "/l'ami.txt", "2", "1"}, rows[0]);
        assertEquals(2, rows.length);

        db.Update("BOOKMARK", "indexPage=5", "id=2");
        // The set clause goes in as SQL, so SQLite's datetime fills derniere_lecture.
        db.Update("BOOKMARK", "derniere_lecture = (datetime('now','localtime'))", "id=2");
        rows = db.Select("indexPage,derniere_lecture", "BOOKMARK", "fullPath='/b.pdf'", "", "");
        assertEquals("5", rows[0][0]);
        assertNotNull(rows[0][1]);
        // Only row 2 changed; row 1 keeps indexPage 2.
        assertEquals("2", db.Select("indexPage", "BOOKMARK", "fullPath='/l''ami.txt'", "", "")[0][0]);
    }

    private static String extract(String html) throws Exception {
        // The activity is built but not created, which is enough to call the private method.
        Lecture lecture = Robolectric.buildActivity(Lecture.class).get();
        Method extract = Lecture.class.getDeclaredMethod("ExtractTextFromHTML", String.class);
        extract.setAccessible(true);
        return (String) extract.invoke(lecture, html);
    }

    @Test
    public void htmlExtractionKeepsParagraphsListsAndSimpleLinks() throws Exception {
        // Only paragraph and list-item text is kept, each preceded by a space; &nbsp; becomes a
        // plain space and the empty paragraph adds nothing visible.
        assertEquals(" Intro text. One. Two.", extract("<div>Menu</div><p>Intro&nbsp;text.</p><p> </p>"
                + "<ul><li>One.</li><li>Two.</li></ul>"));
        // The [12] marker becomes a space, leaving two spaces between "note" and "here".
        assertEquals("  A note  here.", extract("<p>A note[12] here.</p>"));
        // A /wiki/ link is kept as markup, while any other link is reduced to its text.
        assertEquals(" See <a href=\"/wiki/X\">X</a> and this.", extract("<p>See <a href=\"/wiki/X\">X</a> and <a href=\"a.b\">this</a>.</p>"));
        // The {{x>link}} form is rewritten into an anchor tag, "<a x>link</a>".
        assertEquals(" See <a x>link</a>", extract("<p>See {{x>link}}</p>"));
    }
}
