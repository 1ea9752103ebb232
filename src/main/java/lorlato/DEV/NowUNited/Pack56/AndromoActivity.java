package lorlato.DEV.NowUNited.Pack56;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * The base of the app's screens: sets the screen's content and title, and shows Up when the screen's
 * parent, the launcher's list, is reachable.
 */
public abstract class AndromoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    // Ads are loaded after a delay by the ad service
    public void onDelayedAdLoad() {
    }

    // Colours taken from the toolbar's image
    protected void onToolbarSwatchReady(int color1, int color2) {
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDemoItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ActivityHelper {

        // The parent is reachable when the screen is one of those its parent lists; the theme family takes no part.
        public boolean isParentReachable(Activity activity, String themeFamily) {
            return activity instanceof AndromoActivity
                    && Arrays.asList(((AndromoActivity) activity).getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }
}
