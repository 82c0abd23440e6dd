/*
 * Reads a document aloud with the platform text-to-speech engine while showing it one screen page
 * at a time. The text comes from a PDF (parsed page by page with iText), an EPUB (chapter by
 * chapter), a plain-text or HTML file, or text passed inline in the intent (COPY and WIKI). Livre
 * splits it into screen pages using a characters-per-page count that is calibrated once by filling
 * the text view with underscores. After onCreate, a 250 ms timer drives the work: first
 * calibration, then initDocument (repeated while an async PDF or EPUB open is pending), then
 * moving on when a source page is done. Speech runs phrase by phrase, each completed utterance
 * starting the next phrase, page or source page, and the position is kept as a bookmark in the
 * BOOKMARK table.
 */
package com.RALRIRIO.readforme;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.SimpleTextExtractionStrategy;
import com.itextpdf.text.pdf.parser.TextExtractionStrategy;
import com.omt.epubreader.domain.Book;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * Besides speech init, the class takes dialog clicks through an empty handler and implements
 * WikiListener, through which the WikiInterface registered in makeLinkClickable reaches WikiReady.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class Lecture extends Activity implements TextToSpeech.OnInitListener,DialogInterface.OnClickListener, WikiListener
{
    private TextView texte_v;
    private PdfReaderContentParser parser;
    private PdfReader reader;
    private WebView browser;
    private Bdd db;
    private TextToSpeech agent;
    /**
     * Request code of the voice-data check started in onCreate; onActivityResult matches it to
     * find that check's result.
     */
    private static int MY_DATA_CHECK_CODE = 1234;
    private String language, message_error_occured_init_TTS,txt_Reading,txt_Error,message_saving_bookmark;
    /**
     * Speech rate in tenths: the stored 10 becomes a rate of 1.0 in Speak, and 15 would become
     * 1.5.
     */
    private int speechRate = 10;
    private Book book;
    private EnumTypeExtension extension;
    /**
     * pref_checked stays false while a saved bookmark still has to be applied, and the timer sets
     * it true after the first load. repondue is set true in both branches at the end of onCreate
     * and gates the timer's loading step. While isOnCreate is true the timer calls initDocument on
     * each tick. WaitForOpen records that an async PDF or EPUB open was already started.
     */
    private boolean pref_checked = false,isAutoSave,repondue=false,erreur_afficher=false,isDev,isOnCreate=true,WaitForOpen=false;
    private String textToRead = "",fullPath = "";
    private TextView tv_Reading;
    private TelephonyManager mTM;
    /**
     * indexPage is the zero-based screen page within the current text. nbr_de_caractere_par_page
     * is the calibrated page size handed to Livre.
     */
    private int indexPage =0,nbr_de_caractere_par_page=0;
    private ProgressDialog reading;
    String url;
    private Context context;
    private OpenAsyncFileEPUB OAF_EPUB=null;
    private OpenAsyncFilePDF OAF_PDF =null;
    private Activity contextApp;
    private ImageButton btnSave;
    private boolean IsInited = false;
    /**
     * One-based number of the next PDF page or EPUB chapter to parse. Every parse method
     * increments it, so once a page is shown it points one past that page.
     */
    private int PageEnCours = 1;
    private Livre livre;

    private int NumberOfPages = 0;

    /**
     * Set by the utterance listener when the last phrase of the last screen page has been spoken
     * and nothing follows. The timer consumes it to load the next source page or to restart.
     */
    private boolean finish_speacking = false;
    private Timer timer_check_page;

    /**
     * Set by a left swipe so that avance treats the call like a button press: the play button
     * comes back and speech is not restarted.
     */
    boolean actionHumaine=false;


    /**
     * Minimum horizontal travel, in the pixel units MotionEvent.getX reports, for a touch on the
     * text to count as a swipe.
     */
    static final int MIN_DISTANCE = 150;
    private float x1,x2;


    /********************************Analytics****************************************/
    public static Tracker tracker;
    /**
     * Static, so every new instance of this activity replaces the tracker and analytics instance
     * set up in onCreate.
     */
    public static GoogleAnalytics analytics;
    /*********************************************************************************/
    /*************************MARSHMALLOW****************************/
    private static final int MY_PERMISSIONS_REQUEST_INTERNET = 615;
    private static final int MY_PERMISSIONS_ACCESS_NETWORK_STATE = 110;
    private static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE=108;
    private static final int MY_PERMISSIONS_READ_EXTERNAL_STORAGE=333;
    private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE=785;
    /****************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The bookmark database is opened first because isPrefForFile queries it near the end of
        // onCreate.
        db = new Bdd(this, "readforme.db",null,1);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page);
        context=this;
        browser = findViewById(R.id.webView);
        analytics = GoogleAnalytics.getInstance(this);
        // Stored hits are dispatched every 1800 seconds, that is, every half hour.
        analytics.setLocalDispatchPeriod(1800);

        tracker = analytics.newTracker(getString(R.string.ga_trackingId));
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);

        getWindow().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The rotation sensor is ignored, and the stored characters-per-page count was measured
        // for a single screen height.
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        texte_v = findViewById(R.id.textView1);
        texte_v.setSingleLine(false);
        texte_v.setText("");
        // A count stored by an earlier run skips calibration. The default "0" leaves IsInited
        // false, so the timer calibrates.
        nbr_de_caractere_par_page = Integer.parseInt(getDefaults("nbr_de_caractere_par_page","0",this));
        if (nbr_de_caractere_par_page != 0)
            IsInited = true;

        // This listener ends calibration. The timer adds 32 underscores per tick, and once the
        // wrapped lines exceed 70% of the display height, the count reached is stored and IsInited
        // stops the filling. Example: a 2000 px display gives a 1400 px limit, which 50 px lines
        // pass at the 29th line.
        texte_v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
           @Override
           public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
               // Layouts with all-zero bounds come before the view is placed and are skipped.
               if (left != 0 || top != 0 || right != 0 || bottom != 0) {
                   /****************** Zone de recuperation des données ******************/
                   Display display = getWindowManager().getDefaultDisplay();
                   Point size = new Point();
                   display.getSize(size);
                   int height = size.y;
                   /***********************************************************************/
                   int maxHeight = (int)(0.7f * height);

                   // The height of the wrapped text is estimated as the line count times the line
                   // height.
                   int currentHeight = texte_v.getLineCount() * texte_v.getLineHeight();

                   if (currentHeight > maxHeight){
                       IsInited = true;
                       setDefaults("nbr_de_caractere_par_page", String.valueOf(nbr_de_caractere_par_page), context);
                   }
               }
           }
       });

        init_message();
        // A null language leaves the engine language unchanged in Speak. The rate defaults to 10
        // (1.0) and auto-save to true.
        language = getDefaults("languageSpoken2", null, this);
        speechRate = Integer.parseInt(getDefaults("speechRate2","10",this)) ;
        isAutoSave = Boolean.valueOf(getDefaults("autoSavePref2","true",this));
        etPageNumber = findViewById(R.id.etPageNumber);
        tvNumberOfPage = findViewById(R.id.tvNbPage);
        btnSave = findViewById(R.id.iBsave);
        // With auto-save on, avance and play save on every call, so the manual save button is
        // disabled.
        btnSave.setEnabled(!isAutoSave);
        tv_Reading = findViewById(R.id.reading);

        // The extension extra chooses the source. COPY and WIKI carry the text itself, and the
        // other types carry a file path. valueOf throws if the name matches no constant.
        extension = EnumTypeExtension.valueOf(getIntent().getExtras().getString("extension"));

        if (extension == EnumTypeExtension.COPY || extension == EnumTypeExtension.WIKI)
        {
            findViewById(R.id.iBsave).setEnabled(false);
            textToRead = getIntent().getExtras().getString("textToRead").replaceAll("[\n]"," ");
        }
        else
            fullPath = getIntent().getExtras().getString("textToRead");


        isDev = getIntent().getExtras().getBoolean("isDev");

        btn_play = findViewById(R.id.imgbtnplay);
        btn_pause = findViewById(R.id.imgbtnpause);

        // A tap clears the page field so a new number can be typed.
        etPageNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etPageNumber.setText("");
            }
        });


        // Making the view focusable on touch and returning false lets the normal tap handling
        // still focus the field and open the keyboard.
        etPageNumber.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                /*Permet de donner la main au clavier comme apres un click*/
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                etPageNumber.setText("");
                return false;
            }
        });

        // The search action jumps to the typed page. Reading is paused first, and the old page
        // number is kept to restore on bad input. For PDF and EPUB the typed number becomes the
        // source page parsed next. For the other types it sets the screen page directly,
        // zero-based, so typing 3 gives IndexPage 2.
        etPageNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean handled = false;

                if (i == EditorInfo.IME_ACTION_SEARCH) {

                    if (!textView.getText().toString().equals("")){


                        if (!isPause)
                            pause(null); /*Met en pause la lecture le temps de faire la recherche*/

                        int memPageEnCours = PageEnCours;
                        PageEnCours = Integer.parseInt(textView.getText().toString());


                        // The accepted range is 1 to NumberOfPages; with 12 pages, typing 0 or 13
                        // restores the previous value.
                        if (PageEnCours > 0 && PageEnCours <= NumberOfPages) {

                            if (extension == EnumTypeExtension.PDF)
                            {
                                try {
                                    textToRead = parsePdf().replaceAll("[\n]", " ");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            if (extension == EnumTypeExtension.EPUB) {
                                try {
                                    textToRead = parseEPUB().replaceAll("[\n]", " ");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            if (extension == EnumTypeExtension.TXT || extension == EnumTypeExtension.HTML || extension == EnumTypeExtension.COPY|| extension == EnumTypeExtension.WIKI) {
                                livre.IndexPage = PageEnCours - 1;
                                setTextViewHTML(texte_v, livre.GetCurrentPage().Text);
                            }
                        }
                        else{
                            PageEnCours = memPageEnCours;
                            // PageEnCours-1 is shown because, for PDF and EPUB, PageEnCours points
                            // one past the page on screen.
                            textView.setText(Integer.toString(PageEnCours-1));
                        }


                        // The keyboard is hidden, and speech restarts from the new position 250 ms
                        // later.
                        InputMethodManager imm =(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(etPageNumber.getWindowToken(), 0);

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Speak();
                            }
                        }, 250);

                        handled = true;
                    }
                    else{
                        // Empty input just closes the keyboard and refills the field with the
                        // current page number.
                        InputMethodManager imm =(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(etPageNumber.getWindowToken(), 0);

                        etPageNumber.setText(Integer.toString(PageEnCours-1));
                        textView.setText(Integer.toString(PageEnCours-1));
                    }
                }

                return handled;
            }
        });



        if (extension != EnumTypeExtension.HTML)
        {
            // Horizontal swipes on the text turn pages: ACTION_DOWN stores the start x and
            // ACTION_UP compares against it. Example: down at x 500, up at x 300 gives deltaX
            // -200, past 150 and leftward, so avance runs. Returning true consumes every touch on
            // the text.
            texte_v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    switch(event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            x1 = event.getX();
                            break;

                        case MotionEvent.ACTION_UP:
                            x2 = event.getX();
                            float deltaX = x2 - x1;

                            if (Math.abs(deltaX) > MIN_DISTANCE)
                            {
                                if (x2 > x1)
                                    back(null);
                                else{
                                    // A left swipe sets both flags, so avance shows the play
                                    // button and schedules no speech.
                                    actionHumaine = true;
                                    isSwipe = true;
                                    avance(null);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });
        }


        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The engine calls onInit on this activity. The voice-data check runs alongside it, and
        // its answer arrives in onActivityResult.
        agent = new TextToSpeech(this, this);
        startActivityForResult(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), MY_DATA_CHECK_CODE);


        // For a file source with a bookmark, pref_checked false makes initDocument and init_Pages
        // restore the saved position. Inline COPY and WIKI text always starts at the beginning.
        if(isPrefForFile(fullPath) && extension != EnumTypeExtension.COPY && extension != EnumTypeExtension.WIKI)
        {
            pref_checked = false;
            repondue = true;
        }
        else{
            pref_checked = true;
            repondue = true;
        }


        // The timer starts last, so every field is set before its first tick 250 ms later.
        CheckPermission();
        StartTimer();
    }

    /**
     * All four permissions are requested together under code 1 whenever any of them is missing,
     * and onRequestPermissionsResult closes the activity on a denial.
     */
    private void CheckPermission()
    {
        int PERMISSION_ALL = 1;
        String[] PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };

        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL );
        }
    }

    /**
     * Returns true below API 23, and also when the context or the permission list is null.
     * Otherwise it returns false at the first permission not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    /*Callback de demande des permissions*/
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first result is inspected. An empty result array, as for an interrupted
        // request, also closes the activity.
        if(grantResults.length <= 0 ||  grantResults[0] != PackageManager.PERMISSION_GRANTED)
            finish();
    }


    /**
     * Values are stored as strings in the default shared preferences, and callers parse numbers
     * and booleans themselves. commit writes synchronously.
     */
    public static void setDefaults(String key, String value, Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String getDefaults(String key,String defaultValue, Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(key, defaultValue);
    }

    /**
     * Loads the source and starts reading, called by the timer while isOnCreate is set. Each
     * branch either shows the bookmarked screen page and clears isPause before Speak 250 ms later,
     * or calls Speak directly.
     */
    private void initDocument()
    {
        // get_pref can change extension, indexPage and PageEnCours, so a bookmark's stored
        // extension decides which branch below runs.
        if(!pref_checked){
            if (isPrefForFile(fullPath))
                get_pref();
        }


        if (extension == EnumTypeExtension.EPUB)
        {
            // isOnCreate is set back to true so the timer calls again on the next tick. The first
            // call starts the async open and sets WaitForOpen, and later calls poll getBook until
            // a book or an exception appears. Clearing isOnCreate then ends the polling.
            isOnCreate=true;

            if (!WaitForOpen) {
                OAF_EPUB = new OpenAsyncFileEPUB();
                OAF_EPUB.execute(fullPath);

                Handler handler = new Handler();
                // Watchdog: if the task has not finished 40 s after it started, it is cancelled
                // and the user is returned to Main with an error. Once the book has loaded,
                // OAF_EPUB is null and this does nothing.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (OAF_EPUB != null) {
                            if (OAF_EPUB.getStatus() != AsyncTask.Status.FINISHED) {
                                // cancel is repeated until isCancelled reports true.
                                do {
                                    OAF_EPUB.cancel(true);
                                } while (!OAF_EPUB.isCancelled());

                                OAF_EPUB = null;
                                MakeToast(txt_Error);
                                back_action();
                            }
                        }
                    }
                }, 40000);

                WaitForOpen = true;
            }

            if (OAF_EPUB != null) {
                book = OAF_EPUB.getBook();
                if (OAF_EPUB.isException()) {
                    isOnCreate = false;
                    WaitForOpen = false;
                    do {
                        OAF_EPUB.cancel(true);
                    } while (!OAF_EPUB.isCancelled());

                    OAF_EPUB = null;
                    MakeToast(txt_Error);
                    back_action();
                }
            }


            // With the book loaded, the chapter at PageEnCours is parsed: 1, or the bookmarked
            // chapter after get_pref.
            if (book != null) {

                isOnCreate = false;
                WaitForOpen = false;
                OAF_EPUB = null;

                try {
                    textToRead = parseEPUB().replaceAll("[\n]", " ");
                } catch (FileNotFoundException e1) {
                    MakeToast(txt_Error);
                }

                if (isPrefForFile(fullPath) && !pref_checked) {
                    setTextViewHTML(texte_v, livre.GetPage(indexPage).Text);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            isPause = false;
                            Speak();
                        }
                    }, 250);
                }
                else
                    Speak();
            }
        }

        // COPY has no file to open. Pages are built straight from the inline text, and the field
        // shows the one-based screen page.
        if (extension == EnumTypeExtension.COPY ) {
            init_Pages(textToRead);
            if (livre.Pages.length > 0) {
                etPageNumber.setText( Integer.toString(livre.IndexPage+1) );
                tvNumberOfPage.setText("/ " + Integer.toString(livre.Pages.length));
                NumberOfPages = livre.Pages.length;
                PageEnCours = livre.IndexPage + 1;
            }

            if (isPrefForFile(fullPath) && !pref_checked) {

                // A saved index one past the last page is moved onto the last page. With 5 pages
                // (0 to 4), a saved 5 becomes 4.
                if (indexPage == livre.Pages.length)
                    indexPage--;

                setTextViewHTML(texte_v, livre.GetPage(indexPage).Text);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        isPause = false;
                        Speak();
                    }
                }, 250);
            }
            else
                Speak();
        }


        // PDF is polled the same way as EPUB, through OAF_PDF.
        if (extension == EnumTypeExtension.PDF)
        {
            isOnCreate=true;

            if (!WaitForOpen) {
                OAF_PDF = new OpenAsyncFilePDF();
                OAF_PDF.execute(fullPath);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (OAF_PDF != null) {
                            if (OAF_PDF.getStatus() != AsyncTask.Status.FINISHED) {
                                OAF_PDF.cancel(true);
                                do {
                                    OAF_PDF.cancel(true);
                                } while (!OAF_PDF.isCancelled());

                                OAF_PDF = null;
                                MakeToast(txt_Error);
                                back_action();
                            }
                        }
                    }
                }, 40000);

                WaitForOpen = true;
            }

            if (OAF_PDF!= null) {
                parser = OAF_PDF.getParser();
                reader = OAF_PDF.getReader();
                if (OAF_PDF.isException()) {
                    WaitForOpen = false;
                    isOnCreate = false;
                    do {
                        OAF_PDF.cancel(true);
                    } while (!OAF_PDF.isCancelled());

                    OAF_PDF = null;
                    MakeToast(txt_Error);
                    back_action();
                }
            }


            // Parsing needs both the content parser and the reader, and both come from the
            // finished task.
            if (parser != null && reader != null) {
                WaitForOpen = false;
                isOnCreate = false;
                OAF_PDF = null;
                try {
                    textToRead = parsePdf().replaceAll("[\n]", " ");
                } catch (Exception e1) {
                    MakeToast(txt_Error);
                }

                if (isPrefForFile(fullPath) && !pref_checked) {

                    if (indexPage == livre.Pages.length)
                        indexPage--;


                    setTextViewHTML(texte_v, livre.GetPage(indexPage).Text);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isPause = false;
                            Speak();
                        }
                    }, 250);
                } else
                    Speak();
            }
        }


        // parseTxt builds the pages itself. A read failure returns to Main and leaves the method
        // before anything is spoken.
        if (extension == EnumTypeExtension.TXT){


            try {
                textToRead = parseTxt(fullPath).replaceAll("[\n]", " ");
            } catch (Exception e1) {MakeToast(txt_Error); back_action(); return; }


            if ( isPrefForFile(fullPath) && !pref_checked )
            {
                if (indexPage == livre.Pages.length)
                    indexPage--;

                setTextViewHTML(texte_v, livre.GetPage(indexPage).Text);

                if (extension == EnumTypeExtension.COPY || extension == EnumTypeExtension.TXT || extension == EnumTypeExtension.HTML || extension == EnumTypeExtension.WIKI)
                   etPageNumber.setText(Integer.toString(livre.IndexPage+1));

                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        isPause=false;
                        Speak();
                    }
                }, 250);

            }

            else
                Speak();
        }

        if (extension == EnumTypeExtension.HTML)
        {


            try {
                // parseTxt already paginates the extracted text but returns the raw HTML, which is
                // extracted again so textToRead holds plain text.
                textToRead = ExtractTextFromHTML(parseTxt(fullPath));
            } catch (Exception e1) {
                MakeToast(txt_Error);
                back_action();
                return;
            }

            if ( isPrefForFile(fullPath) && !pref_checked )
            {
                if (indexPage == livre.Pages.length)
                    indexPage--;

                // When GetPage gives null for the saved index, reading starts from the first
                // screen page instead.
                Page page = livre.GetPage(indexPage);
                if (page == null)
                {
                    indexPage = 0;
                    page = livre.GetPage(indexPage);
                }
                setTextViewHTML(texte_v, page.Text);

                if (extension == EnumTypeExtension.COPY || extension == EnumTypeExtension.TXT || extension == EnumTypeExtension.HTML || extension == EnumTypeExtension.WIKI)
                    etPageNumber.setText(Integer.toString(livre.IndexPage+1));

                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        isPause=false;
                        Speak();
                    }
                }, 250);

            }

            else
                Speak();

        }

        // For WIKI, textToRead holds the HTML passed in the intent, and parseWIKI extracts and
        // paginates it.
        if (extension ==  EnumTypeExtension.WIKI)
        {
            try {
                textToRead = parseWIKI(textToRead);
            } catch (Exception e1) {
                MakeToast(txt_Error);
            }

            if ( isPrefForFile(fullPath) && !pref_checked )
            {
                if (indexPage == livre.Pages.length)
                    indexPage--;

                setTextViewHTML(texte_v, livre.GetPage(indexPage).Text);

                if (extension == EnumTypeExtension.COPY || extension == EnumTypeExtension.TXT || extension == EnumTypeExtension.HTML || extension == EnumTypeExtension.WIKI)
                    etPageNumber.setText(Integer.toString(livre.IndexPage+1));

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            isPause=false;
                            Speak();
                        }
                    }, 250);

            }

            else
                Speak();
        }
    }



    /**
     * Builds a new Livre for the text, so the screen-page position starts over on every call
     * unless a bookmark is being applied.
     */
    private void init_Pages(String text)
    {
        // The reading label set during loading is hidden as soon as any text arrives, including on
        // the early return below.
        tv_Reading.setVisibility(View.INVISIBLE);

        // Past the last PDF page or EPUB chapter the text is empty: the pages shown are kept, so
        // that stop can restart from the beginning.
        if (text.trim().equals("") && livre != null)
            return;

        livre = new Livre(text,nbr_de_caractere_par_page);



        if ( isPrefForFile(fullPath) && !pref_checked ) {
            // Only indexPage is re-read here, so a repeated call never moves the source page or
            // the extension.
            get_pref_indexPage(); //Index Page seulement sur cette methode appellée plusieurs

            if (indexPage == livre.Pages.length)
                indexPage--;

            setTextViewHTML(texte_v, livre.GetPage(indexPage).Text);

            if (extension == EnumTypeExtension.COPY || extension == EnumTypeExtension.TXT || extension == EnumTypeExtension.HTML || extension == EnumTypeExtension.WIKI)
                etPageNumber.setText(Integer.toString(livre.IndexPage+1));
        }
        else
            setTextViewHTML(texte_v, livre.GetCurrentPage().Text);

    }


    private String parseEPUB() throws FileNotFoundException{
        String text_extracted = "";
        // precedente_page is set to two before the chapter about to be parsed.
        precedente_page=PageEnCours-2;
        NumberOfPages = book.getChaptersData().size();

        tvNumberOfPage.setText("/ "+Integer.toString(NumberOfPages));

        if (NumberOfPages != 0){

            boolean stop=false;
            // Empty chapters are skipped. Example: PageEnCours 3, chapter 3 (elementAt 2) empty,
            // chapter 4 with text, so the field shows 4 and PageEnCours ends at 5. Past the last
            // chapter the loop stops with "", which init_Pages ignores, keeping the current pages.
            while(text_extracted.trim().equals("") && !stop){
                if ( PageEnCours-1 < NumberOfPages ) {
                    String element = book.getChaptersData().elementAt(PageEnCours - 1).toString();

                    // En dashes are removed and ellipses are reduced to a single period before
                    // paging.
                    text_extracted = ExtractTextFromHTML(element).replace("\n", " ").replace(" –","").replace(" – ","").replace("– ","").replace("–","").replace("...", ".").replace(". . .", ".");

                    etPageNumber.setText(Integer.toString(PageEnCours));
                    PageEnCours++;
                }
                else
                    stop = true;
            }

            init_Pages(text_extracted);
        }
        else{
            // erreur_afficher makes the error toast and return to Main happen only once for a book
            // with no chapters.
            if (!erreur_afficher) {
                MakeToast(txt_Error);
                erreur_afficher = true;
                back_action();
            }
        }
        return text_extracted;
    }

    private String ExtractTextFromHTML(String HTML){
        String text_extracted="";
        // Brace link markers become anchors, after runs of {{ and }} are collapsed, and &lt; and
        // &gt; are unescaped. The marker characters § ¬ ¯ ¤ are removed from the input so they can
        // serve as separators below. List items become paragraphs, and the text is split at each
        // <p>.
        String[] paragraphs = HTML.replace("{{","{").replace("{{","{").replace("{{","{").replace("{","<a ").replace("}}","}").replace("}}","}").replace("}}","}").replace("}","</a>").replace("&lt;","<").replace("&gt;",">").replace("§","").replace("¬","").replace("¯","").replace("¤","").replace("<ul>","").replace("<li>","<p>").replace("</ul>","").replace("</li>","</p>").replace("<p>","¤").split("[¤]");

        // The piece before the first <p> is never read.
        for (int i=1;i < paragraphs.length ; i++ ){

            // Each paragraph is cut at its </p>, with anchor starts marked ¯ and anchor ends
            // marked ¬.
            String txtlien = paragraphs[i].replace("</p>","¤").split("[¤]")[0].replace("<a ","¯").replace("</a>","¬");

            String[] tabLien = txtlien.split("[¯]");

            // lien[0] is everything between "<a " and "</a>", attributes included. If it has ; . !
            // or ? followed by more characters, the split yields several pieces and the anchor is
            // restored as a real tag, which the tag stripping below removes, keeping its text.
            // Other anchors stay marked, escape the stripping and come back as links at the end.
            // Example: href="/wiki/Foo">Foo stays a link, while href="a.b">Foo becomes the plain
            // word Foo.
            if (tabLien.length > 1){
                for (int t =1;t < tabLien.length ; t++){

                    String [] lien = tabLien[t].split("[¬]");
                    String [] verif = (lien[0].replaceAll("[;]",";§").replaceAll("[.]",".§").replaceAll("[!]","!§").replaceAll("[?]","?§")).split("[§]");
                    if (verif.length > 1)
                        txtlien = txtlien.replace("¯" + lien[0] + "¬", "<a " + lien[0] + "</a>");

                }
            }

            // Blank paragraphs are dropped. Each kept paragraph gets a leading space, loses its
            // tags, and has &nbsp; turned into a space.
            if ( !txtlien.equals(" ") && !txtlien.equals("")) {
                text_extracted += " " + txtlien.replaceAll("<[^>]*>", "").replace("&nbsp;", " ");
            }
        }


        // Bracketed text is removed. The pieces alternate outside and inside, starting outside, so
        // "a [1] b" splits into "a ", "1", " b" and keeps the first and third. This runs only when
        // a bracket exists.
        String[] tab = text_extracted.replace("[","¤").replace("]","¤").split("[¤]");

        if (tab.length > 1){
            text_extracted = "";
            boolean entreCrocher = false;

            for (int t=0;t<tab.length;t++)
            {
                if (!entreCrocher)
                {
                    entreCrocher = true;
                    text_extracted += " " + tab[t];
                }else
                    entreCrocher = false;
            }
        }


        // The markers turn back into tags, so surviving anchors reach setTextViewHTML as links.
        return text_extracted.replace("¯","<a ").replace("¬","</a>");
    }

    private String parseWIKI(String html) throws Exception
    {
        String text = ExtractTextFromHTML(html);
        init_Pages(text);
        NumberOfPages = livre.Pages.length;
        tvNumberOfPage.setText("/ "+Integer.toString(NumberOfPages));
        // As in parseTxt, the field shows PageEnCours and then it is incremented, leaving
        // share_pref's PageEnCours-1 on the page shown.
        etPageNumber.setText(Integer.toString(PageEnCours));
        PageEnCours++;

        return text;
    }

    private String parseTxt(String txt_path) throws Exception
    {
        FileInputStream objFile = new FileInputStream(txt_path);
        InputStreamReader objReader;
        // TXT files are decoded as ISO-8859-15 and HTML files as UTF-8. readLine drops line
        // terminators, so lines are rejoined with \n, and \r\n endings become \n.
        if (extension == EnumTypeExtension.TXT)
            objReader = new InputStreamReader(objFile,"ISO-8859-15");
        else
            objReader = new InputStreamReader(objFile,"UTF-8");
        BufferedReader objBufferReader = new BufferedReader(objReader);
        StringBuilder objBuffer = new StringBuilder();
        String strLine;
        while ((strLine = objBufferReader.readLine()) != null)
        {
            objBuffer.append(strLine);
            objBuffer.append("\n");
        }

        // Pagination happens here as a side effect. The returned string is the raw file text, not
        // the paginated text.
        if (extension == EnumTypeExtension.HTML)
            init_Pages(ExtractTextFromHTML(objBuffer.toString()));
        else
            init_Pages(objBuffer.toString());

        NumberOfPages = livre.Pages.length;
        tvNumberOfPage.setText("/ "+Integer.toString(NumberOfPages));
        etPageNumber.setText(Integer.toString(PageEnCours));
        PageEnCours++;
        objFile.close();

        return objBuffer.toString();
    }

    /**
     * iText numbers pages from 1. Empty pages are skipped as in parseEPUB. precedente_page becomes
     * the page before the first one tried, and back uses it as the previous source page.
     */
    private String parsePdf() throws Exception
    {
        precedente_page=PageEnCours-1;
        String text_extracted = "";
        boolean stop = false;

        while (text_extracted.trim().equals("") && !stop)
        {
            NumberOfPages = reader.getNumberOfPages();
            tvNumberOfPage.setText("/ "+Integer.toString(NumberOfPages));

            if (PageEnCours <= NumberOfPages)
            {
                TextExtractionStrategy strategy = parser.processContent(PageEnCours, new SimpleTextExtractionStrategy());
                text_extracted = strategy.getResultantText();
                etPageNumber.setText(Integer.toString(PageEnCours));
                PageEnCours++;
            }
            else
                stop = true;
        }

        init_Pages(text_extracted);

        return text_extracted;
    }


    @Override
    public void onStart(){
        super.onStart();


    }

    @Override
    public void onStop(){
        super.onStop();

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The timer is cancelled so ticks stop touching views, and the speech engine is shut down
        // to release it.
        timer_check_page.cancel();
        agent.shutdown();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == MY_DATA_CHECK_CODE)
        {
            // When the voice-data check does not pass, the engine's install screen is opened.
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
            {

            }
            else
            {
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onInit(int status) {

        // The completion listener is registered even when initialisation reports an error.
        if (status == TextToSpeech.ERROR) {
            Toast.makeText(this, message_error_occured_init_TTS, Toast.LENGTH_LONG).show();
        }

        // Every utterance uses the id "stringId", so this fires after each phrase and chains the
        // reading. The callback is moved to the UI thread because it changes views and Livre.
        agent.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener()
        {
            @Override
            public void onUtteranceCompleted(final String s)
            {
                Lecture.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // avance, pause and back set isPause before stop_agent speaks its blank,
                        // so that blank's completion does not continue the reading.
                        if (!isPause)
                        {
                            Page currentPage = livre.GetCurrentPage();
                            // Another screen page, or an unread PDF or EPUB page, is left to read.
                            boolean hasNextPage = !livre.isEnd || (PageEnCours <= NumberOfPages && (extension == EnumTypeExtension.PDF || extension == EnumTypeExtension.EPUB));
                            // While the screen page has unread phrases, the next one is spoken in
                            // lower case, flushing the queue.
                            if (currentPage != null && currentPage.NbPhrases > 0 && !currentPage.isEnd)
                            {
                                String phrase = currentPage.GetNextPhrase();

                                if (!phrase.equals(""))
                                {
                                    HashMap<String, String> params = new HashMap<>();
                                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "stringId");
                                    agent.speak(phrase.toLowerCase(), TextToSpeech.QUEUE_FLUSH, params);
                                }
                                else
                                {
                                    // An empty phrase is skipped by speaking the one after it.
                                    if (!currentPage.isEnd) {
                                        String phrase2 = currentPage.GetNextPhrase();
                                        HashMap<String, String> params = new HashMap<>();
                                        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "stringId");
                                        agent.speak(phrase2.toLowerCase(), TextToSpeech.QUEUE_FLUSH, params);

                                    }else{

                                        // At the end of a page, avance runs with isSwipe false so
                                        // that it restarts speech itself. If nothing follows,
                                        // finish_speacking hands the end over to the timer.
                                        if (hasNextPage){

                                            isSwipe =false;
                                            avance(null);

                                        }else {
                                            finish_speacking = true;
                                            btn_play.setVisibility(View.VISIBLE);
                                            btn_pause.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                }
                            }
                            else
                            {
                                if (hasNextPage)
                                {
                                    isSwipe=false;
                                    avance(null);
                                }else{
                                    finish_speacking = true;
                                    btn_play.setVisibility(View.VISIBLE);
                                    btn_pause.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    }

                });
            }
        });
    }


    private void init_message(){
        message_error_occured_init_TTS = getString(R.string.message_error_occured_init_TTS);
        txt_Reading = getString(R.string.txt_Reading);
        txt_Error = getString(R.string.txt_Error);
        message_saving_bookmark = getString(R.string.message_saving_bookmark);
    }

    /**
     * Starts speech on the current phrase after applying the language and rate. The stored
     * language is compared with each available locale's display name; when several locales share a
     * name (such as English for two regions), the last match set stays. setLanguage failures are
     * ignored.
     */
    private void Speak()
    {

        if (language != null) {
            Set<Locale> availableLanguages = agent.getAvailableLanguages();
            Iterator<Locale> it = availableLanguages.iterator();

            while (it.hasNext()) {
                Locale l = it.next();
                if (language.equals(l.getDisplayLanguage())) {
                    try {
                        agent.setLanguage(l);
                    } catch (Exception e) {
                    }
                }
            }
        }

        // speechRate is in tenths: 10 gives 1.0 and 15 gives 1.5.
        agent.setSpeechRate((float) (speechRate / 10.0));

        play(null);
    }



    /**
     * isBackPage is set by back. timerStarted records whether the page timer is running, so play
     * restarts it only after pause.
     */
    boolean isBackPage=false;
    boolean timerStarted=false;
    private int precedente_page = 1;
    private boolean isSwipe=false;
    private String new_text="";
    /**
     * Moves forward one screen page, or, for PDF and EPUB past the last screen page, to the next
     * source page. A null view means the call came from the utterance listener or a swipe.
     */
    public void avance(View v){

        // The bookmark is saved before moving, and only for file sources.
        if (isAutoSave && extension != EnumTypeExtension.COPY && extension != EnumTypeExtension.WIKI)
            save(null);

        if (livre != null)
        {
            // A button press or swipe stops automatic reading by showing the play button. Speech
            // restarts only for calls with a null view that are not swipes.
            if (v != null || actionHumaine)
            {
                actionHumaine = false;
                btn_play.setVisibility(View.VISIBLE);
                btn_pause.setVisibility(View.INVISIBLE);
            }

            if (livre.Pages.length > 0)
            {
                if (!livre.isEnd)
                {
                    // isPause is set before stop_agent so the flushed utterance's completion
                    // callback does nothing.
                    isPause = true;
                    stop_agent();
                    setTextViewHTML(texte_v, livre.GetNextPage().Text);

                    if (extension == EnumTypeExtension.TXT || extension == EnumTypeExtension.HTML || extension == EnumTypeExtension.COPY || extension == EnumTypeExtension.WIKI)
                        etPageNumber.setText(Integer.toString(livre.IndexPage+1));

                    if (v == null && !isSwipe){
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                isPause = false;
                                Speak();
                            }
                        }, 250);
                    }
                }
                else
                {
                    // Only PDF and EPUB have a next source page to parse.
                    if (PageEnCours <= NumberOfPages && (extension == EnumTypeExtension.PDF || extension == EnumTypeExtension.EPUB))
                    {
                        isPause = true;
                        stop_agent();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                textToRead = "";

                                if (extension == EnumTypeExtension.EPUB) {
                                    try {
                                        textToRead = parseEPUB();
                                    } catch (FileNotFoundException e) {
                                        MakeToast(txt_Error);
                                    }
                                }

                                if (extension == EnumTypeExtension.PDF) {
                                    try {
                                        textToRead = parsePdf();
                                    } catch (Exception e) {
                                        MakeToast(txt_Error);
                                    }
                                }

                                // After the next source page is parsed, speech resumes only if
                                // reading was running (play button hidden) and the move was not a
                                // swipe.
                                if (!textToRead.trim().equals(""))
                                {
                                    if (btn_play.getVisibility() == View.INVISIBLE && !isSwipe) {
                                        isPause = false;
                                        Speak();
                                    }
                                }
                            }
                        }, 250);
                    }
                }
            }
        }
    }



    public void select_language(View v){

        // Opens the Pref screen with the same kinds of extras this activity reads in onCreate: the
        // inline text or the path, isDev, and the extension name. Reading is stopped first.
        if (livre != null) {
            stop_agent();
            isPause=true;
            Intent intent = new Intent(Lecture.this, Pref.class);



            if (extension == EnumTypeExtension.COPY || extension == EnumTypeExtension.WIKI)
                intent.putExtra("textToRead",textToRead);
            else
                intent.putExtra("textToRead",fullPath);


            intent.putExtra("isDev", isDev);
            intent.putExtra("extension", extension.toString());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

    }

    private boolean isPrefForFile(String path){

        // A quote in the path is doubled so it stays inside the SQL string literal; l'ami becomes
        // l''ami.
        String[][] requete  = db.Select("id","BOOKMARK","fullPath='"+ path.replaceAll("[']","''") +"'","","");

        return (requete.length > 0);
    }

    private void get_pref(){
        // The columns are read in the order selected, extension, indexPage, PageEnCours, from the
        // first matching row.
        String[][] result  = db.Select("extension,indexPage,PageEnCours","BOOKMARK","fullPath='"+ fullPath.replaceAll("[']","''") +"'","","");

        if (result.length > 0){
            extension = EnumTypeExtension.valueOf(result[0][0]);
            indexPage = Integer.parseInt(result[0][1]);
            PageEnCours = Integer.parseInt(result[0][2]);
        }
    }


    private void get_pref_indexPage(){
        String[][] result  = db.Select("indexPage","BOOKMARK","fullPath='"+ fullPath.replaceAll("[']","''") +"'","","");

        if (result.length > 0){
            indexPage = Integer.parseInt(result[0][0]);
        }
    }


    private void share_pref(){

        String[][] requete  = db.Select("id","BOOKMARK","fullPath='"+ fullPath.replaceAll("[']","''") +"'","","");

        // The page before PageEnCours is stored because PageEnCours points one past the page
        // shown. With PDF page 7 on screen, PageEnCours is 8 and 7 is saved, so on restore
        // get_pref sets 7 and parsePdf reads page 7 again.
        int page = PageEnCours-1;

        indexPage=livre.IndexPage;

        if (requete.length > 0){
            // An existing row gets the local time of this reading, the screen page index and the
            // source page. Otherwise a new row is inserted with the extension and the path.
            db.Update("BOOKMARK","derniere_lecture = (datetime('now','localtime'))","id="+requete[0][0]);
            db.Update("BOOKMARK","indexPage="+indexPage,"id="+requete[0][0]);
            db.Update("BOOKMARK","PageEnCours="+page,"id="+requete[0][0]);
        }else{
            db.Insert("BOOKMARK","extension,fullPath,indexPage,PageEnCours", "'"+extension.toString()+"','"+ fullPath.replaceAll("[']","''") + "'," + indexPage + "," + page);
        }
    }

    private void back_action(){

        // Reading stops, and NEW_TASK with CLEAR_TASK starts Main as the root of a fresh task.
        stop_agent();
        isPause=true;

        Intent intent = new Intent(this, Main.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void back_to_main(View v)
    {
        back_action();

    }

    /**
     * The bookmark is written one second later on the main thread. The progress dialog appears
     * only for a button press and is dismissed after the write.
     */
    public void save(View v){

        if (livre != null) {
            if (v != null) {
                reading = ProgressDialog.show(this, "", message_saving_bookmark);
            }

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    share_pref();
                    if (reading != null && reading.isShowing()) {
                        reading.dismiss();
                    }
                }
            }, 1000);
        }
    }

    public void power_off(View v){
        stop_agent();
        isPause=true;

        // The process is killed at once, so no lifecycle callbacks such as onDestroy run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }


    public void btnWikiClick(View v){

        // Reading is paused before the Wiki screen opens in a new task.
        pause(null);
        Intent intentMessage = new Intent(this,Wiki.class);intentMessage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intentMessage);
    }

    /**
     * Shows the previous screen page. At the first screen page, PDF steps back one source page and
     * shows its last screen page. The other formats restart from the beginning through stop.
     */
    public void back(View v){

        if (livre != null) {

            btn_play.setVisibility(View.VISIBLE);
            btn_pause.setVisibility(View.INVISIBLE);

            if (livre.Pages.length > 0) {

                Page previousPage = livre.GetPreviousPage();

                // Within the current text, this steps back one screen page and waits for play.
                if (previousPage != null) {
                    stop_agent();
                    isPause = true;
                    setTextViewHTML(texte_v, previousPage.Text);

                    if (extension == EnumTypeExtension.TXT || extension == EnumTypeExtension.HTML || extension == EnumTypeExtension.COPY || extension == EnumTypeExtension.WIKI)
                        etPageNumber.setText(Integer.toString(livre.IndexPage+1));
                }
                else {
                    if (extension == EnumTypeExtension.PDF) {
                        // PageEnCours names the page after the one shown, so it is past the total
                        // on the last page.
                        if (PageEnCours - 1 <= NumberOfPages) {
                            boolean stoped = false;
                            isBackPage = true;
                            // Example: with PDF page 5 on screen, PageEnCours is 6 and
                            // precedente_page is 4. PageEnCours becomes 4, parsePdf reads page 4
                            // and sets precedente_page to 3, and that page's last screen page is
                            // shown.
                            PageEnCours = precedente_page;

                            // Stepping back before page 1 restarts the document through stop.
                            if (extension == EnumTypeExtension.PDF && PageEnCours < 1) {
                                PageEnCours = 1;
                                stoped = true;
                                stop(null);
                            }

                            if (extension == EnumTypeExtension.EPUB && PageEnCours < 0) {
                                PageEnCours = 0;
                                stoped = true;
                                stop(null);
                            }

                            if (PageEnCours >= 0 && !stoped) {

                                isPause = true;
                                stop_agent();
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        textToRead = "";

                                        if (extension == EnumTypeExtension.EPUB) {
                                            try {
                                                textToRead = parseEPUB();
                                            } catch (FileNotFoundException e) {
                                                MakeToast(txt_Error);
                                            }
                                        }

                                        if (extension == EnumTypeExtension.PDF) {
                                            try {
                                                textToRead = parsePdf();
                                            } catch (Exception e) {
                                                MakeToast(txt_Error);
                                            }
                                        }

                                        if (!textToRead.trim().equals("")) {
                                            // GetEndPage is null-checked before its text is shown.
                                            if (livre.GetEndPage() != null) {
                                                setTextViewHTML(texte_v, livre.GetEndPage().Text);
                                            }
                                        }
                                    }
                                }, 250);
                            }
                        }
                    } else
                        stop(null);
                }

            }
        }
    }

    public void MakeToast(String text){
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
    EditText etPageNumber;
    TextView tvNumberOfPage;
    /**
     * Picks one entry of a semicolon-separated list at random; "a;b;c" gives a, b or c with equal
     * chance.
     */
    private String getRandomMessage(String myMessagesCSV)
    {
        Random rand = new Random();

        return myMessagesCSV.split(";")[rand.nextInt(myMessagesCSV.split(";").length)];
    }

    ImageButton btn_play;
    ImageButton btn_pause;

    /**
     * Returns to the start of the source: the first PDF page or EPUB chapter is parsed again, or
     * the file is read again for TXT and HTML. It then waits for play.
     */
    public void stop(View v)
    {

        if (livre != null) {
            btn_play.setVisibility(View.VISIBLE);
            btn_pause.setVisibility(View.INVISIBLE);

            if (livre.Pages.length > 0) {
                isPause = true;
                stop_agent();
                // PageEnCours is set to 1 before parsing, so parsing starts at the first page. For
                // TXT and HTML, parseTxt shows 1 and leaves it at 2.
                PageEnCours = 1;

                if (extension == EnumTypeExtension.EPUB) {
                    try {
                        textToRead = parseEPUB();
                    } catch (FileNotFoundException e) {
                        MakeToast(txt_Error);
                    }
                }
                if (extension == EnumTypeExtension.PDF) {
                    try {
                        textToRead = parsePdf();
                    } catch (Exception e) {
                        MakeToast(txt_Error);
                    }
                }
                if (extension == EnumTypeExtension.TXT) {
                    try {
                        textToRead = parseTxt(fullPath);
                    } catch (Exception e) {
                        MakeToast(txt_Error);
                    }
                }
                if (extension == EnumTypeExtension.HTML) {
                    try {
                        textToRead = ExtractTextFromHTML(parseTxt(fullPath));
                    } catch (Exception e) {
                        MakeToast(txt_Error);
                    }
                }
                if (extension == EnumTypeExtension.WIKI || extension == EnumTypeExtension.COPY) {
                    try {
                        // Inline text is kept as it was extracted, so its pages are built again.
                        init_Pages(textToRead);
                        etPageNumber.setText(Integer.toString(PageEnCours));
                    } catch (Exception e) {
                        MakeToast(txt_Error);
                    }
                }
            }
        }
    }

    /**
     * Creates a new Timer on every call, first running 250 ms after the call and then every 250
     * ms. Each tick moves its work to the UI thread, since the work touches views.
     */
    public void StartTimer()
    {

        timer_check_page = new Timer();

        timer_check_page.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {

                        /**Init**/
                        if(!IsInited){
                            // While calibrating, each tick adds 32 to the count and 32 underscores
                            // to the text; after 30 ticks the count is 960. The layout listener
                            // ends this once the text is too tall.
                            tv_Reading.setText("Init ...");
                            nbr_de_caractere_par_page += 32;
                            texte_v.setText(texte_v.getText()+"________________________________");
                        }
                        else{
                         /**Fin init**/

                            if (repondue ) {

                                /**Init Current Page**/
                                if (isOnCreate)
                                {
                                    // This branch runs once after calibration, and again on each
                                    // tick while initDocument keeps isOnCreate set during an async
                                    // open.
                                    isOnCreate = false;
                                    tv_Reading.setText(txt_Reading);
                                    initDocument();
                                }else{
                                /**Fin Init**/

                                    etPageNumber.setVisibility(View.VISIBLE);
                                    tvNumberOfPage.setVisibility(View.VISIBLE);
                                    // After the first load, pref_checked is true, so later
                                    // init_Pages calls no longer apply the bookmark.
                                    pref_checked = true;


                                    // The end is reached when the last screen page is finished and
                                    // the utterance listener has flagged that speech is done.
                                    if (livre != null && livre.isEnd && livre.GetCurrentPage().isEnd && finish_speacking)
                                    {
                                        finish_speacking = false;


                                        // PDF and EPUB parse the next source page: an empty
                                        // result, past the end, restarts the document after 3 s,
                                        // and otherwise speech resumes. TXT and HTML parse nothing
                                        // here, so textToRead stays empty and they restart after 3
                                        // s too, like COPY and WIKI.
                                        if (extension != EnumTypeExtension.COPY && extension != EnumTypeExtension.WIKI) {
                                            textToRead = "";
                                            try {
                                                if (extension == EnumTypeExtension.PDF) {
                                                    textToRead = parsePdf();

                                                }
                                                if (extension == EnumTypeExtension.EPUB) {
                                                    textToRead = parseEPUB();
                                                }

                                                if (textToRead.equals("")) {

                                                    Handler handler = new Handler();
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            stop(null);
                                                        }
                                                    }, 3000);
                                                } else {
                                                    Handler handler = new Handler();
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Speak();
                                                        }
                                                    }, 250);
                                                }
                                            } catch (Exception e) {
                                                MakeToast(txt_Error);
                                            }
                                        }else {
                                            Handler handler = new Handler();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    stop(null);
                                                }
                                            }, 3000);
                                        }

                                    }
                                }
                            }
                        }//Fin du else IsInited -x32
                        // A garbage collection is requested on every tick, as a hint the runtime
                        // may ignore.
                        System.gc();
                    }
                });
            }
        }, 250, 250);

        timerStarted = true;
    }



    /**
     * Speaks the current phrase of the current screen page and swaps in the pause button, saving
     * the bookmark first for file sources.
     */
    public void play(View v)
    {
        if(isAutoSave && extension != EnumTypeExtension.COPY && extension != EnumTypeExtension.WIKI)
        {
            save(null);
        }

        if (livre != null) {

            // pause cancels the timer, and a cancelled Timer cannot schedule again, so StartTimer
            // builds a new one.
            if(!timerStarted)
                StartTimer();
            new Thread() {
                @Override
                public void run() {
                    // Nothing is spoken when the page has no phrases or is already finished. The
                    // speak call runs on a separate thread.
                    if (livre.GetCurrentPage().NbPhrases > 0 && !livre.GetCurrentPage().isEnd) {
                        isPause = false;
                        HashMap<String, String> params = new HashMap<>();
                        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "stringId");
                        String text = livre.GetCurrentPage().GetCurrentPhrase();

                        // The number read from the page field is the one the standalone-number
                        // removal below matches.
                        String numPage = etPageNumber.getText().toString();
                        // The text in the page field is removed from the phrase where it stands
                        // alone (for example "12" when the field shows 12, but not in 2012), and
                        // dashes become spaces.
                        text = text.replaceAll("\\b" + Pattern.quote(numPage) + "\\b", "").replaceAll("[-]", " ").replaceAll("[–]", " ");

                        agent.speak(text, TextToSpeech.QUEUE_FLUSH, params); /*QUEUE_FLUSH : vide la liste et ecrase, sinon ajoute a la liste*/
                    }
                }
            }.start();

            btn_play.setVisibility(View.INVISIBLE);
            btn_pause.setVisibility(View.VISIBLE);
        }
    }

    public void pause(View v){

        if (livre != null) {
            timerStarted=false;
            // Pausing cancels the timer, so calibration and end-of-document checks wait until
            // play.
            timer_check_page.cancel();

            btn_play.setVisibility(View.VISIBLE);
            btn_pause.setVisibility(View.INVISIBLE);

            isPause = true;
            stop_agent();
        }
    }


    /**
     * When true, the utterance listener stops chaining phrases, and avance does not resume speech
     * on its own.
     */
    private boolean isPause = false;



    private void stop_agent()
    {
        // Speaking a single space with QUEUE_FLUSH discards any queued or ongoing speech. The
        // utterance still uses the shared id, so callers set isPause first.
        HashMap<String, String> params = new HashMap<>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "stringId");
        agent.speak(" ", TextToSpeech.QUEUE_FLUSH, params);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    @Override
    public void onBackPressed(){}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = true;

        // Back returns to Main and the menu key opens the preferences. Both report the key as
        // handled.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            back_to_main(null);
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            select_language(null);
        }else {
            handled =  super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * Replaced for every wrapped link. The click handler and WikiReady both use whichever instance
     * is current.
     */
    WikiInterface JSHtml;

    /**
     * Replaces a URLSpan with a ClickableSpan that opens the linked Wikipedia article in the
     * hidden WebView and captures its HTML for reading.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        JSHtml = new WikiInterface();
        JSHtml.addListener(Lecture.this);

        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);

        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view)
            {
                url = span.getURL();

                // The host is built from the stored iso code; "fr" gives fr.wikipedia.org.
                String iso = getDefaults("iso","",context);
                String wikiHost = iso+".wikipedia.org";

                if (url == null || !url.startsWith("/") || !wikiHost.equalsIgnoreCase(Uri.parse("https://"+wikiHost+url).getHost()))
                {
                    MakeToast(txt_Error);
                    return;
                }

                // JavaScript is enabled so that, once the page finishes, the script can pass the
                // content of the html element, wrapped in <head>, to the interface registered as
                // HTMLOUT.
                browser.getSettings().setJavaScriptEnabled(true);
                browser.addJavascriptInterface(JSHtml, "HTMLOUT");
                browser.setWebViewClient( new WebViewClient()
                {
                    @Override
                    public void onPageFinished(WebView view, String url)
                    {
                        browser.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                    }
                });

                browser.loadUrl("https://"+wikiHost+url);


                // Reading is paused and timeout cleared while the article loads.
                pause(null);
                timeout = false;

                reading = ProgressDialog.show(context, "", getString(R.string.txt_Searching));
                Handler handler = new Handler();
                // If the dialog is still showing after 10 s, an error is shown and timeout is set,
                // so a WikiReady arriving later is ignored.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (reading != null && reading.isShowing()) {
                                reading.dismiss();

                                MakeToast(txt_Error);
                                timeout = true;
                            }
                        }
                        catch (Exception e){ /*Dismiss error*/

                        }
                    }
                }, 10000);
            }
        };

        // The clickable span takes the same range and flags, and the URLSpan is removed so that
        // only the new handler reacts.
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }
    boolean timeout = false;

    /**
     * Saves the captured article and reopens this activity on it as an HTML file. The file name is
     * the last URL segment, decoded: "/wiki/Foo%20Bar" gives "Foo Bar.html".
     */
    @Override
    public void WikiReady(){
        if (!timeout)
        {
            if (!JSHtml.html.equals(""))
            {
                String[] tab = url.split("[/]");
                String filename = tab[tab.length - 1];

                try {
                    filename = URLDecoder.decode(filename,"UTF-8");
                }catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                filename = filename + ".html";
                File file = new File(context.getFilesDir(), filename);

                // openFileOutput writes into getFilesDir(), the same directory as file, so the
                // path passed on matches the written file. A failed write shows the error instead.
                try (FileOutputStream outputStream = openFileOutput( filename , Context.MODE_PRIVATE)) {
                    outputStream.write(JSHtml.html.getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reading.dismiss();
                            MakeToast(txt_Error);
                        }
                    });
                    return;
                }



                // The new instance reads the saved file as HTML. CLEAR_TASK together with finish
                // ends this instance.
                Intent intent = new Intent(context, Lecture.class);
                intent.putExtra("textToRead", file.getAbsolutePath());
                intent.putExtra("isDev", false);
                intent.putExtra("index_Tab_Text", 0);

                intent.putExtra("extension", EnumTypeExtension.HTML.toString());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                finish();
            }
        }
    }



    /**
     * Converts the HTML to styled text, routes each link through makeLinkClickable, and shows the
     * result.
     */
    protected void setTextViewHTML(TextView text, String html)
    {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        // LinkMovementMethod lets taps reach the clickable spans.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        text.setText(strBuilder);
    }


}
