/*
 * Checks that the launcher list has one row per entry of the class-name array and that clicking
 * row i starts the activity named at position i. It also checks that the home button on one screen
 * goes back to the launcher with CLEAR_TOP and finishes that screen.
 */
package lorlato.DEV.NowUNited.Pack56;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsTheScreensOpensEachAndUpReturnsToTheList() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(classes.length, list.getAdapter().getCount());
        // Row 1 must show that screen's activity title string, not its class name.
        assertEquals(launcher.getString(R.string.Website763159_activity_title), list.getAdapter().getItem(1).toString());

        for (int i = 0; i < classes.length; i++) {
            // getNextStartedActivity removes the intent it returns, so each click's intent is read
            // right after that click and compared by position.
            shadowOf(list).performItemClick(i);
            Intent opened = shadowOf(launcher).getNextStartedActivity();
            assertEquals(classes[i], opened.getComponent().getClassName());
        }

        Website772099 screen = Robolectric.buildActivity(Website772099.class).setup().get();
        assertTrue((screen.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Clicking android.R.id.home stands in for the action bar's Up button, which is enabled by
        // the display option checked just above.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
