/*
 * Robolectric tests that drive the finding screens end to end. Files are written under the
 * emulated external storage, searched through SearchEngine into Main's list, and opened. Copied
 * text and Wikipedia articles are also sent to Lecture. What each reading screen speaks is read
 * back from the Host.Engine shadow. Each Lecture started through reads is recorded, so
 * closeLectures can cancel its timer thread after the test. calibrated fixes the page size at 200
 * characters and grants the permissions before any screen is created.
 */
package com.RALRIRIO.readforme;

import static com.RALRIRIO.readforme.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Finding documents, copied text and Wikipedia, from Main, SearchEngine and Wiki. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Engine.class)
public class FindingTest {

    private final List<Lecture> lectures = new ArrayList<>();

    @Before
    public void calibrated() {
        grantPermissions();
        setPref("nbr_de_caractere_par_page", "200");
    }

    @After
    public void closeLectures() {
        for (Lecture lecture : lectures) close(lecture);
    }

    /**
     * setup runs the whole create-to-visible sequence; with no extras the list stays empty.
     */
    private static Main main() {
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /** Starts the reading screen the intent names and waits until it speaks. */
    private Lecture reads(Intent intent) {
        Lecture lecture = engineReady(start(Lecture.class, intent));
        lectures.add(lecture);
        // until allows 120 steps of 260 ms, about 31 seconds, for a first non-blank utterance, and
        // fails the test otherwise.
        until(() -> !spoken(lecture).isEmpty());
        return lecture;
    }

    private static File place(String path, String text) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("ISO-8859-15"));
        return file;
    }

    /**
     * extension is the spinner position: 0 gives PDF and 2 gives TXT, as aListedFileOpensInLecture
     * checks.
     */
    private static ListView search(String name, int extension) {
        main().Search(null);
        Intent intent = nextStarted();
        assertFalse(intent.getBooleanExtra("isDev", true));
        SearchEngine form = start(SearchEngine.class, intent);
        RadioButton internal = form.findViewById(R.id.rBInternal);
        assertTrue(internal.isChecked());
        assertFalse(internal.isEnabled() || form.findViewById(R.id.rBExternal).isEnabled());
        ((EditText) form.findViewById(R.id.editTextFilename)).setText(name);
        ((Spinner) form.findViewById(R.id.spinnerExtension)).setSelection(extension);
        form.Search(null);
        // The form's answer is a new Main started with the search extras, whose list is returned.
        return start(Main.class, nextStarted()).findViewById(R.id.listFiles);
    }

    private static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // getCreatedFromResId gives the drawable's resource id, so a row reads as icon id, a
        // space, then the absolute path.
        int icon = shadowOf(((ImageView) row.findViewById(R.id.imgIcon)).getDrawable()).getCreatedFromResId();
        return icon + " " + ((TextView) row.findViewById(R.id.txtTitle)).getText();
    }

    @Test
    public void searchListsTheMatchingFilesOfTheChosenType() throws Exception {
        // For "report" with PDF, report.txt fails the suffix and notes.pdf fails the name. docs
        // sorts before report.pdf, so the nested file is row 0.
        File report = place("report.pdf", "x"), annual = place("docs/old/Annual_REPORT.PDF", "x");
        File notes = place("notes.pdf", "x");
        place("report.txt", "x");

        ListView list = search("report", 0);
        assertEquals(2, list.getCount());
        assertEquals(R.drawable.icon_pdf + " " + annual.getPath(), row(list, 0));
        assertEquals(R.drawable.icon_pdf + " " + report.getPath(), row(list, 1));

        // An empty name matches every PDF: docs/old/Annual_REPORT.PDF, notes.pdf, report.pdf, so
        // notes.pdf is row 1.
        list = search("", 0);
        assertEquals(3, list.getCount());
        assertEquals(R.drawable.icon_pdf + " " + notes.getPath(), row(list, 1));

        ShadowToast.reset();
        assertEquals(0, search("nothing", 1).getCount());
        assertEquals("No file found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aListedFileOpensInLecture() throws Exception {
        place("books/story.txt", "A story to read aloud.");
        Files.copy(ReadingTest.pdf().toPath(), new File(Environment.getExternalStorageDirectory(), "book.pdf").toPath());
        String[][] cases = {{"story", "2", "TXT", "A story to read aloud."}, {"book", "0", "PDF", "One first sentence of page one."}};
        for (String[] found : cases) {
            ListView list = search(found[0], Integer.parseInt(found[1]));
            // The click runs Main's listener, which starts Lecture with the path and the enum name
            // as extension. The first utterance is then the file's first phrase.
            assertTrue(list.performItemClick(null, 0, 0));
            Intent intent = nextStarted();
            assertEquals(found[2], intent.getStringExtra("extension"));
            assertEquals(found[3], spoken(reads(intent)).get(0));
        }
    }

    @Test
    public void copiedTextIsReadAndAnEmptyClipboardIsRefused() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        Main main = main();
        // With nothing copied, no screen starts and a toast explains why.
        main.ReadCopiedText(null);
        assertNull(nextStarted());
        assertEquals("The clipboard holds no text", ShadowToast.getTextOfLatestToast());

        clipboard.setPrimaryClip(ClipData.newPlainText("copied", "Words copied elsewhere."));
        main.ReadCopiedText(null);
        Intent intent = nextStarted();
        assertEquals("COPY", intent.getStringExtra("extension"));
        assertEquals("Words copied elsewhere.", spoken(reads(intent)).get(0));
    }

    @Test
    public void theReadingScreenChecksTheVoiceDataAndOffersToInstallIt() {
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("copied", "Words copied elsewhere."));
        main().ReadCopiedText(null);
        ShadowActivity lecture = shadowOf(reads(nextStarted()));
        // Lecture started the voice-data check for a result with request code 1234. receiveResult
        // feeds it each outcome: a failure starts the install action, a pass starts nothing.
        IntentForResult check = lecture.getNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
        assertEquals(1234, check.requestCode);
        lecture.receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, nextStarted().getAction());
        lecture.receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        assertNull(nextStarted());
    }

    /**
     * Stands in for the page loading. onPageFinished must make the screen load a javascript: URL
     * calling HTMLOUT.processHTML, then the given HTML is handed to that interface as the page
     * script would.
     */
    private static void answer(WebView browser, String html) {
        ShadowWebView web = shadowOf(browser);
        web.getWebViewClient().onPageFinished(browser, web.getLastLoadedUrl());
        assertTrue(web.getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.processHTML"));
        ((WikiInterface) web.getJavascriptInterface("HTMLOUT")).processHTML(html);
    }

    /** The engine binds only after the screen's own two-second wait; it may not list its languages. */
    private static Wiki wiki(Intent intent, boolean lists) {
        Wiki wiki = start(Wiki.class, intent);
        ((Engine) Shadow.extract(engine(wiki))).lists = lists;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return engineReady(wiki);
    }

    private static void searchWiki(Wiki wiki, String subject) {
        ((EditText) wiki.findViewById(R.id.editTextWiki)).setText(subject);
        wiki.SearchWiki(null);
    }

    @Test
    public void wikipediaSearchLoadsTheArticleAndReadsIt() throws Exception {
        main().btnWikiClick(null);
        Wiki wiki = wiki(nextStarted(), true);
        Spinner languages = wiki.findViewById(R.id.spLanguage);
        // The Engine's three languages fill the spinner. Position 1 is the one that leads to
        // fr.wikipedia.org below.
        assertEquals(3, languages.getCount());
        languages.setSelection(1);
        WebView browser = wiki.findViewById(R.id.webView);
        searchWiki(wiki, "");
        assertNull(shadowOf(browser).getLastLoadedUrl());

        // The subject's first letter is capitalised and spaces become underscores: "tour eiffel"
        // gives Tour_eiffel.
        searchWiki(wiki, "tour eiffel");
        assertEquals("https://fr.wikipedia.org/wiki/Tour_eiffel", shadowOf(browser).getLastLoadedUrl());
        answer(browser, "<head></head><body><p>La tour Eiffel est à Paris.</p></body>");
        Intent intent = nextStarted();
        // The answered HTML is saved in the files directory as the article name plus .html, and
        // that path goes to Lecture typed HTML.
        File saved = new File(wiki.getFilesDir(), "Tour_eiffel.html");
        assertEquals(saved.getPath(), intent.getStringExtra("textToRead"));
        assertEquals("HTML", intent.getStringExtra("extension"));
        assertEquals("La tour Eiffel est à Paris.", spoken(reads(intent)).get(0));
        // The chosen language is kept under languageSpoken2, which is why the next Wiki screen
        // preselects French though its engine lists nothing.
        assertEquals("French", Wiki.getDefaults("languageSpoken2", null, wiki));

        // An engine that does not list its languages is asked for each one.
        lectures.get(0).btnWikiClick(null);
        wiki = wiki(nextStarted(), false);
        assertEquals("French", ((Spinner) wiki.findViewById(R.id.spLanguage)).getSelectedItem());
        browser = wiki.findViewById(R.id.webView);
        searchWiki(wiki, "tour eiffel");
        assertEquals("https://fr.wikipedia.org/wiki/Tour_eiffel", shadowOf(browser).getLastLoadedUrl());
        // After ten seconds with no answer the screen shows the error, and a late answer starts no
        // reading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
        answer(browser, "<p>Too late.</p>");
        assertNull(nextStarted());

        ShadowToast.reset();
        // A subject with a slash loads, but its answer ends in the error toast with no reading
        // started.
        searchWiki(wiki, "AC/DC");
        answer(browser, "<p>Rock.</p>");
        assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void aWikiLinkInTheTextLoadsThatArticleOnTheSameWiki() throws Exception {
        // With iso set to fr, a /wiki/ link resolves on fr.wikipedia.org.
        setPref("iso", "fr");
        File page = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Paris.html");
        Files.write(page.toPath(), ("<p>Voir <a href=\"/wiki/Champ_de_Mars_%C3%A9t%C3%A9\">le champ</a> et "
                + "<a href=\"http://ailleurs\">ailleurs</a> <a href=\"/wiki/AC%2FDC\">AC</a>.</p>").getBytes("UTF-8"));
        Lecture lecture = reads(lectureIntent(page.getPath(), EnumTypeExtension.HTML));
        TextView text = lecture.findViewById(R.id.textView1);
        // The spans come in text order: the champ link, the external link, then the AC/DC link.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        WebView browser = lecture.findViewById(R.id.webView);

        // A link outside /wiki/ gives the error toast and loads nothing.
        links[1].onClick(text);
        assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(browser).getLastLoadedUrl());
        ShadowToast.reset();
        // The %2F in the AC/DC link makes it fail like the AC/DC search.
        links[2].onClick(text);
        answer(browser, "<p>Rock.</p>");
        assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        links[0].onClick(text);
        // The URL keeps the link's percent-encoding, while the saved file below uses the decoded
        // title, Champ_de_Mars_été.html.
        assertEquals("https://fr.wikipedia.org/wiki/Champ_de_Mars_%C3%A9t%C3%A9", shadowOf(browser).getLastLoadedUrl());
        assertEquals(View.VISIBLE, lecture.findViewById(R.id.imgbtnplay).getVisibility());
        answer(browser, "<p>Le champ de Mars est un jardin.</p>");
        Intent intent = nextStarted();
        assertEquals(new File(lecture.getFilesDir(), "Champ_de_Mars_été.html").getPath(), intent.getStringExtra("textToRead"));
        assertEquals("Le champ de Mars est un jardin.", spoken(reads(intent)).get(0));
    }

    @Test
    public void backFromSearchAndWikiReturnsToMain() {
        Intent search = new Intent(RuntimeEnvironment.getApplication(), SearchEngine.class).putExtra("isDev", false);
        start(SearchEngine.class, search).back_to_main(null);
        assertEquals(Main.class.getName(), nextStarted().getComponent().getClassName());
        Wiki wiki = start(Wiki.class, new Intent(RuntimeEnvironment.getApplication(), Wiki.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Back on the search form and on Wiki both start Main.
        searchWiki(wiki, "Paris"); // no language to search in, as the engine never binds
        assertNull(shadowOf((WebView) wiki.findViewById(R.id.webView)).getLastLoadedUrl());
        wiki.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(Main.class.getName(), nextStarted().getComponent().getClassName());
    }
}
