package com.RALRIRIO.readforme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part around the app's screens: the speech engine, the clock and the main looper.
 */
class Host {

    /**
     * The speech engine: once bound it has three languages, which Robolectric's own shadow does
     * not, and it keeps what it is given to say; the test tells when an utterance is done.
     */
    @Implements(TextToSpeech.class)
    public static class Engine extends ShadowTextToSpeech {
        static final List<Locale> LANGUAGES = Arrays.asList(Locale.FRANCE, Locale.UK, Locale.GERMANY);
        final List<String> said = new ArrayList<>();
        boolean bound;
        /** Whether it gives its whole list when asked; some engines do not. */
        boolean lists = true;

        @Implementation
        protected Set<Locale> getAvailableLanguages() {
            return bound && lists ? new LinkedHashSet<>(LANGUAGES) : null;
        }

        @Implementation
        @Override
        protected int isLanguageAvailable(Locale locale) {
            return bound && LANGUAGES.contains(locale) ? TextToSpeech.LANG_COUNTRY_AVAILABLE : TextToSpeech.LANG_NOT_SUPPORTED;
        }

        @Implementation
        @Override
        protected synchronized int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
            said.add(text.toString());
            return TextToSpeech.SUCCESS;
        }
    }

    static void setPref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    /** The user allows what the reading screen asks for. */
    static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Lets the app's 250 ms timer tick once, then runs what it and the handlers posted. */
    static void step() {
        try {
            Thread.sleep(260);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(260));
    }

    static void until(BooleanSupplier condition) {
        for (int i = 0; i < 120 && !condition.getAsBoolean(); i++) step();
        assertTrue(condition.getAsBoolean());
    }

    static Intent lectureIntent(String textToRead, EnumTypeExtension extension) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Lecture.class);
        intent.putExtra("textToRead", textToRead);
        intent.putExtra("extension", extension.toString());
        intent.putExtra("isDev", false);
        intent.putExtra("index_Tab_Text", 0);
        return intent;
    }

    static Lecture lecture(String textToRead, EnumTypeExtension extension) {
        return engineReady(start(Lecture.class, lectureIntent(textToRead, extension)));
    }

    /** The engine has bound and calls the screen's onInit. */
    static <T extends Activity> T engineReady(T screen) {
        ((Engine) Shadow.extract(engine(screen))).bound = true;
        shadowOf(engine(screen)).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return screen;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static TextToSpeech engine(Activity screen) {
        return field(screen, "agent");
    }

    /** What the engine was given to say, the blank flushes left out. */
    static List<String> spoken(Activity screen) {
        Engine engine = Shadow.extract(engine(screen));
        List<String> said = new ArrayList<>();
        synchronized (engine) {
            for (String text : engine.said) {
                if (!text.trim().isEmpty()) said.add(text);
            }
        }
        return said;
    }

    /** The last thing the engine was given to say, a blank flush included. */
    static String lastSaid(Activity screen) {
        Engine engine = Shadow.extract(engine(screen));
        synchronized (engine) {
            return engine.said.isEmpty() ? null : engine.said.get(engine.said.size() - 1);
        }
    }

    /** The engine reports the utterance spoken. */
    static void utteranceDone(Activity screen) {
        shadowOf(engine(screen)).getUtteranceProgressListener().onDone("stringId");
    }

    /** Lets the engine finish each utterance until the reading stops with the play button shown. */
    static List<String> readToEnd(Activity screen) {
        View play = screen.findViewById(R.id.imgbtnplay);
        while (play.getVisibility() != View.VISIBLE) {
            int said = spoken(screen).size();
            utteranceDone(screen);
            until(() -> spoken(screen).size() > said || play.getVisibility() == View.VISIBLE);
        }
        return spoken(screen);
    }

    /** Stops the reading screen's own timer thread, which would outlive the test. */
    static void close(Lecture lecture) {
        ((java.util.Timer) field(lecture, "timer_check_page")).cancel();
    }

    /**
     * Starts the screen the intent names, as the system does; takes the reading screen's voice-data
     * check as soon as it is created, before its timer can start anything else.
     */
    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> created = Robolectric.buildActivity(screen, intent).create();
        if (created.get() instanceof Lecture) assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, nextStarted().getAction());
        return created.start().postCreate(null).resume().visible().get();
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
