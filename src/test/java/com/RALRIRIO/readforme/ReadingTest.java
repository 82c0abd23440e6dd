/*
 * Drives the Lecture reading screen and the Pref settings screen under Robolectric, as a user
 * would, through the statically imported Host helpers that open a Lecture, collect what it has
 * spoken and wait on conditions. Each test writes a source: a TXT in ISO-8859-15, HTML, a PDF
 * built with iText, an EPUB zipped by hand, or copied text. It then compares the spoken phrases,
 * the page field and the shown text against values worked out from a page size fixed at 60
 * characters. Bookmark rows are read straight from the readforme.db BOOKMARK table to check saving
 * and resuming.
 */
package com.RALRIRIO.readforme;

import static com.RALRIRIO.readforme.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The reading jobs of Lecture and its settings screen, run the way a user runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Engine.class)
public class ReadingTest {

    /**
     * Cut at spaces within 60 characters, this text makes three screen pages: "Première …
     * Troisième" (23+1+20+1+9 = 54, and " phrase" would reach 61), "phrase là? … Sixième" (exactly
     * 60) and "et dernière phrase.".
     */
    private static final String SIX_PHRASES = "Première phrase à lire. Deuxième phrase ici!\nTroisième phrase là? "
            + "Quatrième phrase, déjà; cinquième phrase. Sixième et dernière phrase.";

    private Lecture lecture;

    /**
     * Runs before every test, so page cuts, phrase lists and page counts do not depend on
     * measuring the screen; firstStartMeasuresAPageBeforeReading clears the value to force that
     * measurement.
     */
    @Before
    public void calibrated() {
        grantPermissions();
        setPref("nbr_de_caractere_par_page", "60");
    }

    @After
    public void closeLecture() {
        // lecture stays null when a test fails before opening one, so there is nothing to close.
        if (lecture != null) close(lecture);
    }

    /**
     * Writes the text in the given charset into the app's files directory; TXT tests use
     * ISO-8859-15, so the accented phrases only match if the file is decoded in that charset.
     */
    static File file(String name, String text, String charset) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes(Charset.forName(charset)));
        return file;
    }

    /** Four source pages: page 1 fills two screen pages, page 2 is blank. */
    static File pdf() throws Exception {
        File pdf = new File(RuntimeEnvironment.getApplication().getFilesDir(), "book.pdf");
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(pdf));
        document.open();
        // At 60 characters this paragraph cuts after "Three": 31+1+20+1+5 = 58, and " is" would
        // make 61, so source page 1 fills two screen pages.
        document.add(new Paragraph("One first sentence of page one. Two more words here. Three is the last of page one."));
        document.newPage();
        // Without this, iText's newPage skips a page with no content; marking it non-empty emits a
        // blank page 2, giving four pages.
        writer.setPageEmpty(false);
        document.newPage();
        document.add(new Paragraph("Page three speaks."));
        document.newPage();
        document.add(new Paragraph("Page four ends."));
        document.close();
        return pdf;
    }

    private String shown() {
        return ((TextView) lecture.findViewById(R.id.textView1)).getText().toString();
    }

    private String pageField() {
        return ((TextView) lecture.findViewById(R.id.etPageNumber)).getText().toString();
    }

    private void click(int id) {
        lecture.findViewById(id).performClick();
    }

    /**
     * Returns only once the new Lecture has spoken something, so each test starts with reading
     * under way.
     */
    private Lecture open(String textToRead, EnumTypeExtension extension) {
        lecture = lecture(textToRead, extension);
        until(() -> !spoken(lecture).isEmpty());
        return lecture;
    }

    @Test
    public void txtIsReadPhraseByPhraseAndPageByPage() throws Exception {
        open(file("été.txt", SIX_PHRASES, "ISO-8859-15").getPath(), EnumTypeExtension.TXT);
        assertEquals("1", pageField());
        // The total counts screen pages here, three for SIX_PHRASES at 60 characters.
        assertEquals("/ 3", ((TextView) lecture.findViewById(R.id.tvNbPage)).getText().toString());
        assertTrue(shown(), shown().startsWith("Première phrase à lire."));

        // Phrases are spoken per screen page, so a phrase crossing a cut comes out in two parts
        // ("troisième", "phrase là?"); in the expected lists only the first phrase of each screen
        // page keeps its capital.
        assertEquals(Arrays.asList("Première phrase à lire.", "deuxième phrase ici!", "troisième", "phrase là?",
                "quatrième phrase, déjà;", "cinquième phrase.", "sixième", "et dernière phrase."), readToEnd(lecture));
        // After the last phrase the pause button is hidden.
        assertEquals(View.INVISIBLE, lecture.findViewById(R.id.imgbtnpause).getVisibility());
    }

    @Test
    public void htmlIsReadAsItsTextAndKeepsWikiLinks() throws Exception {
        // 400 characters hold the whole extracted text on one screen page, so the span check at
        // the end sees every link.
        setPref("nbr_de_caractere_par_page", "400");
        File html = file("Paris.html", "<head><title>Paris</title></head><body><div>Menu</div>"
                + "<p>Paris is the capital of <a href=\"/wiki/France\" title=\"France\">France</a>.</p>"
                + "<ul><li>The Louvre is a museum[1].</li><li>See <a href=\"https://example.org/x\">a site</a>.</li></ul>"
                + "<p>The end.</p><div>Footer</div></body>", "UTF-8");
        open(html.getPath(), EnumTypeExtension.HTML);

        // The title and the Menu and Footer divs are not spoken, the [1] note leaves a space
        // before the period, and both links are read as their text.
        assertEquals(Arrays.asList("Paris is the capital of France.", "the louvre is a museum .", "see a site.", "the end."),
                readToEnd(lecture));
        lecture.back(null);
        Spanned text = (Spanned) ((TextView) lecture.findViewById(R.id.textView1)).getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Only the /wiki/ link stays clickable; the external link is kept as plain text.
        assertEquals(1, links.length);
        assertEquals("France", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
    }

    @Test
    public void pdfIsReadSourcePageBySourcePageAndBackReturnsToThePreviousOne() throws Exception {
        open(pdf().getPath(), EnumTypeExtension.PDF);
        // For a PDF the total counts source pages, four, although page 1 spans two screen pages
        // and page 2 is blank.
        assertEquals("/ 4", ((TextView) lecture.findViewById(R.id.tvNbPage)).getText().toString());
        // The blank page 2 gives no phrase.
        assertEquals(Arrays.asList("One first sentence of page one.", "two more words here.", "three",
                "is the last of page one.", "Page three speaks.", "Page four ends."), readToEnd(lecture));

        // At the end the document starts again on its first page, silent.
        until(() -> pageField().equals("1"));
        assertTrue(shown().startsWith("One first sentence"));
        // Play after the end speaks again from the start, making the seventh spoken phrase.
        click(R.id.imgbtnplay);
        until(() -> spoken(lecture).size() == 7);
        // Two forward steps from the first screen page reach source page 3.
        lecture.avance(new View(lecture));
        lecture.avance(new View(lecture));
        until(() -> pageField().equals("3"));
        assertEquals("Page three speaks.", shown());
        // Back from page 3 passes over the blank page 2 to the last screen page of page 1; the
        // field still reads 1 because both screen pages belong to source page 1.
        lecture.back(null);
        until(() -> shown().equals("is the last of page one."));
        assertEquals("1", pageField());
        // After a jump to page 4 by number, back lands on page 3.
        typePage("4");
        lecture.back(null);
        until(() -> shown().equals("Page three speaks."));
    }

    /** A book of three chapters and one of ten, each read in its spine's order, the reverse of its files'. */
    @Test
    public void epubIsReadChapterByChapterInReadingOrder() throws Exception {
        // 'c' builds a book of chapters a to c, 'j' one of ten, a to j.
        for (char last : new char[] {'c', 'j'}) {
            File epub = new File(RuntimeEnvironment.getApplication().getFilesDir(), last + ".epub");
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub))) {
                // The mimetype entry comes first and container.xml points the reader to
                // content.opf.
                put(zip, "mimetype", "application/epub+zip");
                put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
                        + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile "
                        + "full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
                String manifest = "", spine = "";
                for (char id = 'a'; id <= last; id++) {
                    manifest += "<item id=\"" + id + "\" href=\"" + id + ".xhtml\" media-type=\"application/xhtml+xml\"/>";
                    // Each chapter opens with an h1 "Title" that the expected phrases show is not
                    // spoken.
                    put(zip, "OEBPS/" + id + ".xhtml", "<html><body><h1>Title</h1><p>Chapter " + id + " speaks.</p></body></html>");
                    // Each itemref is prepended, so for 'c' the spine lists c, b, a while files
                    // and manifest run a, b, c; spine order therefore speaks the chapters
                    // backwards.
                    spine = "<itemref idref=\"" + id + "\"/>" + spine;
                }
                put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" "
                        + "version=\"2.0\" unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                        + "<dc:title>Book</dc:title><dc:identifier id=\"id\">book</dc:identifier></metadata><manifest>"
                        + manifest + "</manifest><spine>" + spine + "</spine></package>");
            }
            open(epub.getPath(), EnumTypeExtension.EPUB);
            // One page per chapter: 'c' - 'a' + 1 = 3, 'j' - 'a' + 1 = 10.
            assertEquals("/ " + (last - 'a' + 1), ((TextView) lecture.findViewById(R.id.tvNbPage)).getText().toString());
            List<String> inSpineOrder = new ArrayList<>();
            for (char id = last; id >= 'a'; id--) inSpineOrder.add("Chapter " + id + " speaks.");
            assertEquals(inSpineOrder, readToEnd(lecture));
            // Closed inside the loop so the second book opens in a new Lecture.
            close(lecture);
        }
    }

    /**
     * Writes one UTF-8 entry with ZipOutputStream's default DEFLATED method, the mimetype entry
     * included.
     */
    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes("UTF-8"));
        zip.closeEntry();
    }

    @Test
    public void copiedTextIsReadWithoutSaving() {
        open("Copied in 1914 to read.\nSecond phrase.", EnumTypeExtension.COPY);
        // Copied text has no file to bookmark, so save is disabled.
        assertFalse(lecture.findViewById(R.id.iBsave).isEnabled());
        assertEquals(Arrays.asList("Copied in 1914 to read.", "second phrase."), readToEnd(lecture));
    }

    @Test
    public void inlineWikiHtmlIsReadAsItsText() {
        open("<div>Top</div><p>Inline <b>wiki</b> text.</p><p>Last [2] words.</p>", EnumTypeExtension.WIKI);
        // Only paragraph text is spoken: the Top div is left out and the [2] note is gone from
        // "last words.".
        assertEquals(Arrays.asList("Inline wiki text.", "last words."), readToEnd(lecture));
        // Once reading has ended and step() has run thirteen times, play speaks the first phrase
        // again as the third entry.
        for (int i = 0; i < 13; i++) step();
        click(R.id.imgbtnplay);
        until(() -> spoken(lecture).size() == 3);
        assertEquals("Inline wiki text.", spoken(lecture).get(2));
    }

    /**
     * Sends a down and an up touch 100 ms apart at y=50; right to left (300 to 50) moves forward a
     * page, left to right moves back.
     */
    private void swipe(float from, float to) {
        View text = lecture.findViewById(R.id.textView1);
        long now = SystemClock.uptimeMillis();
        text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 50, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, to, 50, 0));
    }

    private void typePage(String number) {
        TextView field = lecture.findViewById(R.id.etPageNumber);
        field.setText(number);
        // The search editor action is what the keyboard's search key sends; the tests rely on it
        // to jump to the typed page.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void controlsMoveThroughThePages() {
        open(SIX_PHRASES, EnumTypeExtension.COPY);
        View play = lecture.findViewById(R.id.imgbtnplay), pause = lecture.findViewById(R.id.imgbtnpause);
        // Reading has begun, so pause is showing.
        assertEquals(View.VISIBLE, pause.getVisibility());

        // Pausing shows play and leaves a single space as the last thing said.
        click(R.id.imgbtnpause);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(" ", lastSaid(lecture));
        click(R.id.imgbtnplay);
        // Play resumes at the start of the page, so the second spoken phrase is the first phrase
        // again.
        until(() -> spoken(lecture).size() == 2);
        assertEquals("Première phrase à lire.", spoken(lecture).get(1));
        assertEquals(View.VISIBLE, pause.getVisibility());

        // A manual step forward moves to page 2 and leaves reading paused, with play visible.
        lecture.avance(new View(lecture));
        assertEquals("2", pageField());
        assertEquals(View.VISIBLE, play.getVisibility());
        // A right-to-left swipe goes forward to page 3; a left-to-right swipe and then back()
        // return to page 1.
        swipe(300, 50);
        assertEquals("3", pageField());
        swipe(50, 300);
        lecture.back(new View(lecture));
        assertEquals("1", pageField());
        lecture.back(new View(lecture));
        step();

        // Typing 3 jumps to the last page, which starts with "et dernière", and speaks it.
        typePage("3");
        assertTrue(shown().startsWith("et dernière"));
        until(() -> spoken(lecture).size() == 3);
        assertEquals("et dernière phrase.", spoken(lecture).get(2));
        // A forward step on the last page, and the numbers 0, 4 (past three pages) and empty, all
        // leave the last page shown.
        lecture.avance(new View(lecture));
        step();
        for (String outOfRange : new String[] {"0", "4", ""}) {
            typePage(outOfRange);
            assertTrue(shown().startsWith("et dernière"));
        }

        // stop() rewinds to page 1, leaves a space as the last thing said and shows play.
        lecture.stop(new View(lecture));
        assertEquals("1", pageField());
        assertTrue(shown().startsWith("Première"));
        assertEquals(" ", lastSaid(lecture));
        assertEquals(View.VISIBLE, play.getVisibility());
    }

    /**
     * Opens the app's database directly and returns each BOOKMARK row as fullPath, indexPage and
     * PageEnCours strings.
     */
    private String[][] bookmarks() {
        return new Bdd(RuntimeEnvironment.getApplication(), "readforme.db", null, 1)
                .Select("fullPath,indexPage,PageEnCours", "BOOKMARK", "", "", "");
    }

    @Test
    public void saveButtonKeepsThePositionAndReopeningResumesThere() throws Exception {
        // With auto-save off, only the save button writes the bookmark.
        setPref("autoSavePref2", "false");
        String path = file("l'ami.txt", SIX_PHRASES, "ISO-8859-15").getPath();
        open(path, EnumTypeExtension.TXT);
        lecture.avance(new View(lecture));
        lecture.avance(new View(lecture));
        click(R.id.iBsave);
        until(() -> bookmarks().length == 1);
        // indexPage holds 2 for the third screen page, the one reached by two forward steps.
        assertArrayEquals(new String[] {path, "2", "1"}, bookmarks()[0]);
        close(lecture);

        open(path, EnumTypeExtension.TXT);
        // Reopening resumes on page 3, and that page's phrase is the first thing spoken.
        assertEquals("3", pageField());
        assertEquals("et dernière phrase.", spoken(lecture).get(0));
    }

    @Test
    public void autoSaveKeepsTheSourcePage() throws Exception {
        String path = pdf().getPath();
        open(path, EnumTypeExtension.PDF);
        typePage("3");
        // No click saves here; the bookmark with PageEnCours 3 comes from the jump alone.
        until(() -> bookmarks().length == 1 && bookmarks()[0][2].equals("3"));
        close(lecture);

        open(path, EnumTypeExtension.PDF);
        // Reopening resumes on source page 3 and speaks it first.
        assertEquals("3", pageField());
        assertEquals("Page three speaks.", spoken(lecture).get(0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void firstStartMeasuresAPageBeforeReading() {
        // With no page size stored, Lecture measures one; native graphics mode gives text real
        // widths to measure.
        setPref("nbr_de_caractere_par_page", null);
        open("Measured text.", EnumTypeExtension.COPY);
        // The measured count is read back from the same preference; the test requires it positive
        // and a multiple of 32.
        int measured = Integer.parseInt(Lecture.getDefaults("nbr_de_caractere_par_page", "0", lecture));
        assertTrue(measured > 0 && measured % 32 == 0);
        assertEquals("Measured text.", shown());
    }

    @Test
    public void settingsAreSavedAndAppliedToTheSameDocument() throws Exception {
        // German is preset so the spinner can be seen to start on it.
        setPref("languageSpoken2", "German");
        String path = file("doc.txt", SIX_PHRASES, "ISO-8859-15").getPath();
        open(path, EnumTypeExtension.TXT);
        lecture.select_language(new View(lecture));
        Pref pref = start(Pref.class, nextStarted());
        // A save this early starts no activity.
        pref.Save(null);
        assertNull(nextStarted());

        for (int i = 0; i < 8; i++) step();
        engineReady(pref);
        Spinner languages = pref.findViewById(R.id.spLanguage);
        // Three languages are offered; the saved value below shows that index 1 is French.
        assertEquals(3, languages.getCount());
        assertEquals("German", languages.getSelectedItem());
        languages.setSelection(1);
        ((SeekBar) pref.findViewById(R.id.sbVitesse)).setProgress(15);
        // The test waits for Pref to have said "1 2 3 4" after the language and rate changes.
        until(() -> "1 2 3 4".equals(lastSaid(pref)));
        ((CheckBox) pref.findViewById(R.id.chkAutoSave)).setChecked(false);
        pref.Save(null);
        assertEquals("French", Lecture.getDefaults("languageSpoken2", null, pref));
        // The rate is saved as the seek bar's progress, 15.
        assertEquals("15", Lecture.getDefaults("speechRate2", null, pref));
        assertEquals("false", Lecture.getDefaults("autoSavePref2", null, pref));

        // After saving, Pref starts Lecture again with the same path and the extension's name.
        Intent back = nextStarted();
        assertEquals(path, back.getStringExtra("textToRead"));
        assertEquals("TXT", back.getStringExtra("extension"));
        close(lecture);
        lecture = engineReady(start(Lecture.class, back));
        until(() -> !spoken(lecture).isEmpty());
        // The reopened Lecture applies French as Locale.FRANCE, and rate 15 appears as 150 in the
        // engine's mParams bundle, ten times the progress.
        assertEquals(Locale.FRANCE, shadowOf(engine(lecture)).getCurrentLanguage());
        assertEquals(150, ((Bundle) field(engine(lecture), "mParams")).getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        // Save is enabled again because the document is a file.
        assertTrue(lecture.findViewById(R.id.iBsave).isEnabled());

        // The menu key opens Pref too; its back returns to the same document without changing the
        // saved language.
        lecture.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        start(Pref.class, nextStarted()).back(null);
        assertEquals(path, nextStarted().getStringExtra("textToRead"));
        assertEquals("French", Lecture.getDefaults("languageSpoken2", null, pref));
    }

    @Test
    public void aFileThatCannotBeOpenedShowsTheErrorAndReturnsToMain() throws Exception {
        File corruptPdf = file("corrupt.pdf", "not a pdf", "UTF-8"), corruptEpub = file("corrupt.epub", "not an epub", "UTF-8");
        // Missing and corrupt files of each type; every case must toast "An error occurred" and
        // start Main.
        Object[][] cases = {{"/missing/file.pdf", EnumTypeExtension.PDF}, {corruptPdf.getPath(), EnumTypeExtension.PDF},
                {corruptEpub.getPath(), EnumTypeExtension.EPUB}, {"/missing/file.txt", EnumTypeExtension.TXT},
                {"/missing/file.html", EnumTypeExtension.HTML}};
        for (Object[] which : cases) {
            // Reset so the wait below sees only this case's toast.
            ShadowToast.reset();
            lecture = lecture((String) which[0], (EnumTypeExtension) which[1]);
            until(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
            assertEquals(Main.class.getName(), nextStarted().getComponent().getClassName());
            close(lecture);
        }
    }

    @Test
    public void homeAndBackReturnToMainAndPowerEndsTheProcess() {
        open("Some text.", EnumTypeExtension.COPY);
        // The home button and the back key both start Main.
        lecture.back_to_main(null);
        assertEquals(Main.class.getName(), nextStarted().getComponent().getClassName());
        lecture.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(Main.class.getName(), nextStarted().getComponent().getClassName());
        // Destroying Lecture shuts its speech engine down.
        lecture.onDestroy();
        assertTrue(shadowOf(engine(lecture)).isShutdown());
        // power_off kills the app's own process.
        lecture.power_off(null);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
