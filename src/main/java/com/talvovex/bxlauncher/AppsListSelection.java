/*
 * Picks the app for the "App" action. SettingsActions starts it with the trigger title in
 * Intent.EXTRA_TITLE; it lists every launcher app, sorted by label, in the same layouts as
 * MyAppsList. A tap stores the app's package under <title>ActionApp_pkg, where the gesture service
 * and the summaries read it, and closes the list.
 */
package com.talvovex.bxlauncher;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

public class AppsListSelection extends ListActivity {

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    String title;

    private PackageManager packageManager;
    private AppsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.app_select));
        setContentView(R.layout.exclude_list);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        title = getIntent().getStringExtra(Intent.EXTRA_TITLE);

        packageManager = getPackageManager();

        loadApps();
    }

    private void loadApps() {

        adapter = new AppsAdapter(this, R.layout.app_list_item);
        setListAdapter(adapter);

        // Activities that the launcher shows
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(packageManager));

        adapter.addAll(apps);
    }

    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        boolean result = super.onMenuItemSelected(featureId, item);
        switch(item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        }
        return result;
    }

    public Boolean isProUnlocked() {
        return prefs.getBoolean("100", false);
    }

    private void selectApp(String pkg) {
        // Stored under the title key; without pro the lock action gets it too, as MyAppsList does for shortcuts
        prefsEditor.putString( title + "ActionApp_pkg", pkg );
        if (!isProUnlocked()) {
            prefsEditor.putString( title + "LockActionApp_pkg", pkg );
        }
        prefsEditor.commit();
        finish();
    }

    private class AppsAdapter extends ArrayAdapter<ResolveInfo> {

        private final LayoutInflater inflater;

        public AppsAdapter(Context context, int resource) {
            super(context, resource);
            inflater = LayoutInflater.from(context);
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View v;
            final ResolveInfo info = getItem(position);

            if (convertView == null) {
                v = inflater.inflate(R.layout.app_list_item, parent, false);
            } else {
                v = convertView;
            }

            ImageView imageView = (ImageView) v.findViewById(R.id.icon);
            TextView textView = (TextView) v.findViewById(R.id.title);

            imageView.setImageDrawable(info.loadIcon(packageManager));
            textView.setText(info.loadLabel(packageManager));
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    selectApp(info.activityInfo.packageName);
                }
            });

            return v;
        }
    }
}
