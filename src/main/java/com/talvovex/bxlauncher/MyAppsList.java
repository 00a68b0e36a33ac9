/*
 * Lists the activities that answer ACTION_CREATE_SHORTCUT, sorted by label, and lets the user pick
 * one to build a shortcut. A tap starts the chosen activity for result with request code 1. An OK
 * result carries the shortcut's name and intent, which are stored as a string and a URI in the
 * default preferences under keys prefixed with the EXTRA_TITLE value, and then the screen
 * finishes. Without the pro flag the same shortcut is also stored under the lock-action keys.
 */
package com.talvovex.bxlauncher;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyAppsList extends ListActivity implements MenuItem.OnMenuItemClickListener {

    public static final String PACKAGE_NAME = MyAppsList.class.getPackage().getName();
    public static final String PRO_PACKAGE_NAME = PACKAGE_NAME + ".pro";
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    int listMode = 0;
    String title;

    private PackageManager packageManager;
    private AppsAdapter adapter;
    int visibility = 0;
    private ArrayList<String> packageNames = null;
    private ArrayList<String> appLabels = null;
    private ArrayList<Drawable> appIcons = null;

    String defaultValue = "none";
    ArrayList<String> selectedNames = null;
    List<ComponentName> componentNames = null;

    /**
     * Static, so it is shared by all instances; each tap overwrites it through createIntent with
     * the activity last chosen.
     */
    static ActivityInfo selectedActivityInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);


        setContentView(R.layout.exclude_list);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        // Prefix for the preference keys written in onActivityResult.
        title = getIntent().getStringExtra(Intent.EXTRA_TITLE);


        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        visibility = View.GONE;


        listMode = 0;


        packageManager = getPackageManager();

        loadShortcutTargets();

    }

    @Override
    public void onPause() {
        super.onPause();
    }


    private void loadShortcutTargets() {

        appLabels = new ArrayList<String>();
        packageNames = new ArrayList<String>();
        appIcons = new ArrayList<Drawable>();

        // The adapter is created and attached here, before the rows are added.
        adapter = new AppsAdapter(this, R.layout.app_list_item);
        adapter.setNotifyOnChange(true);
        setListAdapter(adapter);

        // Activities that can create shortcuts
        Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);

        // ACTION_CREATE_SHORTCUT resolves to the activities that can build a shortcut for another
        // app.
        final List<ResolveInfo> activities = packageManager.queryIntentActivities(
                intent, 0);
        Collections.sort(activities,
                         new ResolveInfo.DisplayNameComparator(packageManager));

        // Called from onCreate on the UI thread, so this block runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (ResolveInfo info : activities) {
                    appLabels.add(info.loadLabel(packageManager).toString());
                    packageNames.add(info.activityInfo.packageName);
                    appIcons.add(info.loadIcon(packageManager));
                }

                adapter.clear();
                // The adapter holds the ResolveInfo objects themselves, and the label, package and
                // icon lists are filled from the same sorted list, so position i matches across
                // all four.
                adapter.addAll(activities);

            }
        });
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



    public boolean onMenuItemClick(MenuItem item) {
        return true;
    }


    /**
     * Builds an explicit intent with the given action that targets the chosen activity's package
     * and class name, and records that activity in selectedActivityInfo.
     */
    private static Intent createIntent(ResolveInfo info, String action) {
        Intent i = new Intent(action);

        selectedActivityInfo =info.activityInfo;

        i.setClassName(selectedActivityInfo.packageName, selectedActivityInfo.name);

        return i;
    }


    public Boolean isProUnlocked() {
        return prefs.getBoolean("100", false);
    }


    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled result, or one with null data, stores nothing and leaves the list open.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
            case 1:
                if (data!=null) {
                    // The shortcut activity returns the intent to launch inside the
                    // EXTRA_SHORTCUT_INTENT extra of its result.
                    Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                    if (intent != null) {
                        // toUri(0) turns the intent into a string that can be stored in
                        // preferences and turned back with Intent.parseUri.
                        String uri = intent.toUri(0);
                        if (uri != null) {

                            // Store the chosen shortcut under the title key; without pro the lock action gets it too
                            String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
                            // With a title of "Btn1" the keys become "Btn1ActionShortcut_name" and
                            // "Btn1ActionShortcut_uri".
                            prefsEditor.putString( title + "ActionShortcut_name", name );
                            prefsEditor.putString( title + "ActionShortcut_uri", uri );
                            if (!isProUnlocked()) {
                                prefsEditor.putString( title + "LockActionShortcut_name", name );
                                prefsEditor.putString( title + "LockActionShortcut_uri", uri );
                            }
                            // All keys are committed together before the screen closes and returns
                            // to its caller.
                            prefsEditor.commit();
                            finish();
                        } else Toast.makeText(this, "Shortcut not found!", Toast.LENGTH_SHORT).show();
                    } else Toast.makeText(this, "Shortcut could not be added!", Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                // Other request codes are passed on to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }


    private class AppsAdapter extends ArrayAdapter<ResolveInfo> {

        Context context;

        private final LayoutInflater inflater;

        public AppsAdapter(Context context, int resource) {
            super(context, resource);
            inflater = LayoutInflater.from(context);
            this.context = context;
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


            // The label, icon and package are read by position from the parallel lists filled in
            // loadShortcutTargets.
            imageView.setImageDrawable(appIcons.get(position));
            textView.setText(appLabels.get(position).toString());
            v.setTag(packageNames.get(position).toString());
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // A tap starts the chosen shortcut activity; its result comes back to
                    // onActivityResult with request code 1.
                    Intent i2 =
                    createIntent(info, Intent.ACTION_CREATE_SHORTCUT);
                    startActivityForResult(i2, 1);

                }
            });

            return v;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }



}
