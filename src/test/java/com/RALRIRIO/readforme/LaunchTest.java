/*
 * Checks that the package's launch intent names Main, then starts Main through that same intent
 * and confirms its file list starts empty while the search, wiki and copied-text buttons and the
 * list are on screen.
 */
package com.RALRIRIO.readforme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensMainWithItsListAndButtons() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the intent's component rather than a direct reference to Main, so
        // the test follows whatever the launcher entry names; asSubclass throws if that class is
        // not an Activity.
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        assertEquals(Main.class, screen);

        Activity main = Robolectric.buildActivity(screen, launch).setup().get();
        ListView list = main.findViewById(R.id.listFiles);
        assertEquals(0, list.getCount());
        for (int id : new int[] {R.id.btnSearch, R.id.btnWiki, R.id.btnCopiedText, R.id.listFiles}) {
            assertTrue(main.findViewById(id).isShown());
        }
    }
}
