/*
 * Shows the screens named in the activity_000_classes string array as a list, each with the label
 * the package manager has for it, and starts the screen tapped. Labels and class names share one
 * order, so a tapped position indexes classNames directly.
 */
package lorlato.DEV.NowUNited.Pack56;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's screens by their labels and opens the one tapped.
 */
public class MainActivity extends ListActivity {

    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        classNames = getResources().getStringArray(R.array.activity_000_classes);
        CharSequence[] labels = new CharSequence[classNames.length];
        PackageManager packageManager = getPackageManager();
        for (int i = 0; i < classNames.length; i++) {
            try {
                labels[i] = packageManager.getActivityInfo(new ComponentName(this, classNames[i]), 0).loadLabel(packageManager);
            } catch (PackageManager.NameNotFoundException e) {
                // A class the package manager doesn't know is listed by its class name, and
                // tapping it still tries to start it.
                labels[i] = classNames[i];
            }
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, classNames[position]));
    }
}
