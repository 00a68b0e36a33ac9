/*
 * Shows the device's launchable apps, plus entries for the phone and system UI packages, as a
 * checkable list, and stores the checked package names in the default shared preferences under the
 * key passed as the intent's EXTRA_TITLE. onCreate attaches the adapter and calls loadApps, which
 * fills three parallel lists, feeds the package names to the adapter and then checks the rows
 * saved earlier. Row taps and the select-all menu item change the checks and clear selectionSaved;
 * without the pro flag they are limited or refused with a dialog. onPause writes the selection and
 * finishes, so leaving the screen in any way both saves it and closes it.
 */
package com.talvovex.bxlauncher;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExcludeAppsList extends ListActivity implements MenuItem.OnMenuItemClickListener {

    Context context;

    public static final String PACKAGE_NAME = ExcludeAppsList.class.getPackage().getName();
    public static final String PRO_PACKAGE_NAME = PACKAGE_NAME + ".pro";
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    int listMode;
    String title;
    /**
     * True while the stored preference matches the list's checks: restoreSelection and
     * saveSelection set it, and every toggle clears it so that the next saveSelection writes
     * again.
     */
    private boolean selectionSaved;
    private PackageManager packageManager;
    private ExcludeAppsAdapter appAdapter;
    private ArrayList<ComponentName> componentNames = null;
    /**
     * packageNames, appLabels and appIcons are parallel lists indexed by list position; getView
     * reads all three by position, so they must keep the same length and order as the adapter's
     * items.
     */
    private ArrayList<String> packageNames = null;
    private ArrayList<String> appLabels = null;
    private ArrayList<Drawable> appIcons = null;

    Boolean showAll = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content is set, so this has to come before
        // setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);


        setTitle(getString(R.string.app_select));

        setContentView(R.layout.exclude_list);



        getActionBar().setDisplayHomeAsUpEnabled(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();


        // Used as the preference key for this list, letting each caller keep its own separate
        // selection.
        title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        listMode = 2;


        packageManager = getPackageManager();

        appAdapter = new ExcludeAppsAdapter(this, R.layout.exclude_list_item);
        appAdapter.setNotifyOnChange(true);
        // The adapter is attached before loadApps runs, because restoreSelection reads the rows
        // back through getListAdapter.
        setListAdapter(appAdapter);
        loadApps();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here and then finishing means that pressing home, opening the store or navigating
        // up all persist the checks and end this screen.
        saveSelection();
        finish();
    }



    /**
     * Pro status is the boolean preference "100", which counts as false when it is absent.
     */
    public Boolean isProUnlocked() {
        return prefs.getBoolean("100", false);
    }

    private void saveSelection() {
        if (!selectionSaved) {

            // Checked package names are stored as one "|"-separated string under the title key
            StringBuilder buf = new StringBuilder("");
            // Each row's item is its package name, so checked rows at positions 0 and 3 holding
            // "com.android.systemui" and "com.x" give "com.android.systemui|com.x"; with nothing
            // checked an empty string is stored.
            int cnt = getListView().getCount();
            for (int i = 0; i < cnt; i++) {
                if (getListView().isItemChecked(i)) {
                    String sel = ((String) getListView().getItemAtPosition(i));

                    if (buf.length() > 0) buf.append("|");
                    buf.append(sel);
                }
            }
            // commit writes synchronously, so the value is stored before onPause goes on to
            // finish.
            prefsEditor.putString(title, buf.toString()).commit();
            selectionSaved = true;
        }
    }

    private void restoreSelection() {

        List<String> selected = new ArrayList<String>();
        // With nothing stored, the default "none" splits into the single item "none", and a stored
        // empty string splits into "", so neither checks any row.
        String sel = prefs.getString(title, "none");
        String[] slist = sel.split("\\|");
        for (String item:slist) {
            selected.add(item);
            Log.i("restore pkg", item);
        }

        ListAdapter adapter = getListAdapter();
        int cnt = adapter.getCount();
        for (int i = 0; i < cnt; i++) {
            // The adapter's items are package strings, so contains compares them directly with the
            // saved names.
            if (selected.contains(adapter.getItem(i))) {
                getListView().setItemChecked(i, true);
            }
        }
        // The checks now mirror the stored value, so onPause skips the write unless the user
        // toggles something.
        selectionSaved = true;
    }

    public boolean onCreateOptionsMenu(Menu menu) {

        // The only menu item, id 0, which onMenuItemClick turns into a select-all or deselect-all
        // toggle.
        MenuItem item = menu.add(0, 0, 0, getString(R.string.apps_all));
        item.setOnMenuItemClickListener(this);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }


    public boolean onMenuItemClick(MenuItem item) {

        switch (item.getItemId()) {
        case 0:
            // With no rows checked every row is selected; with one or more checked all are
            // cleared. Both paths need pro and otherwise show the dialog.
            showAll = getListView().getCheckedItemCount() == 0 ? true : false;
            if (showAll) selectAll();
            else deselectAll();
            return true;
        }
        return false;
    }

    private void deselectAll() {
        if (!isProUnlocked()) showProDialog();
        else {
            for (int i = 0; i < getListView().getCount(); i++) {
                getListView().setItemChecked(i, false);
            }

            selectionSaved = false;
        }
    }
    private void selectAll() {
        if (!isProUnlocked()) showProDialog();
        else {
            for (int i = 0; i < getListView().getCount(); i++) {
                getListView().setItemChecked(i, true);
            }
            selectionSaved = false;
        }
    }



    private void showProDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.pro_info));
        builder.setMessage(getString(R.string.pro_max));
        builder.setPositiveButton(getString(R.string.pro_buy), new BuyProClickListener());
        builder.setNegativeButton(android.R.string.ok, new DismissClickListener());
        builder.create().show();
    }




    /**
     * Tries the store app's market URI first and, if no activity handles it, opens the same
     * listing as a web URL instead.
     */
    final class BuyProClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            try{
            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.talvovex.remap.pro")));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                                         Uri.parse("http://play.google.com/store/apps/details?id=com.talvovex.remap.pro")));
            }

            dialog.dismiss();
        }
    }

    final class DismissClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }


    private void loadApps() {

        appLabels = new ArrayList<String>();
        packageNames = new ArrayList<String>();
        appIcons = new ArrayList<Drawable>();

        try {

            // MAIN plus LAUNCHER matches activities with a launcher entry, so a package with two
            // such activities is listed twice.
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);


            final List<ResolveInfo> apps = packageManager.queryIntentActivities(
                    mainIntent, 0);
            // Sorted by the label each entry shows, before the fixed entries are put at the top.
            Collections.sort(apps,
                             new ResolveInfo.DisplayNameComparator(packageManager));

            // loadApps is called from onCreate on the UI thread, so runOnUiThread runs this block
            // at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (ResolveInfo info : apps) {
                        appLabels.add(info.loadLabel(packageManager).toString());
                        packageNames.add(info.activityInfo.packageName);
                        appIcons.add(info.loadIcon(packageManager));
                    }

                    try {
                    final String PHONE_PACKAGE = "com.android.phone";

                    // If the phone package is missing, the lookup throws before any add, so the
                    // three lists stay aligned and the entry is simply left out.
                    String label = packageManager.getApplicationLabel(packageManager.getApplicationInfo(PHONE_PACKAGE, PackageManager.GET_META_DATA)).toString();
                    Drawable icon = packageManager.getApplicationIcon(PHONE_PACKAGE);
                    // Inserted at index 0; the system UI entry below is also inserted at 0, so the
                    // final order is system UI, phone, then the sorted apps.
                    appIcons.add(0, icon);
                    appLabels.add(0, label);
                    packageNames.add(0, PHONE_PACKAGE);
                    } catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }

                    try {
                    final String SYSTEM_UI_PACKAGE = "com.android.systemui";


                    Drawable icon = packageManager.getApplicationIcon(SYSTEM_UI_PACKAGE);
                    appIcons.add(0, icon);
                    // A fixed label is shown instead of the package's own label.
                    appLabels.add(0, "Android");
                    packageNames.add(0, SYSTEM_UI_PACKAGE);
                    } catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }

                    appAdapter.clear();
                    // The adapter holds only package names; the label and icon for a row come from
                    // the parallel lists at the same position.
                    appAdapter.addAll(packageNames);
                    // Called after the rows exist, because checking a row needs its position.
                    restoreSelection();
                }
            });

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),
                           "Android crashed, too many apps installed?",
                           Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }



    /**
     * Navigating up finishes the screen; the resulting onPause saves the selection.
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        boolean result = super.onMenuItemSelected(featureId, item);
        switch(item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        }
        return result;

    }

    private class ExcludeAppsAdapter extends ArrayAdapter<String> {

        private final LayoutInflater inflater;


        public ExcludeAppsAdapter(Context context, int resource) {
            super(context, resource);
            inflater = LayoutInflater.from(context);

            // Stores the adapter's context in the activity field that the long-click toast uses.
            ExcludeAppsList.this.context = context;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View v;
            final String appPkg = getItem(position);

            if (convertView == null) {
                v = inflater.inflate(R.layout.exclude_list_item, parent, false);
            } else {
                v = convertView;
            }

            // Kept final so the click listener can read this row's checked state.
            final View row = v;

            ImageView imageView = (ImageView) v.findViewById(R.id.icon);
            TextView textView = (TextView) v.findViewById(R.id.title);


            imageView.setImageDrawable(appIcons.get(position));
            textView.setText(appLabels.get(position).toString());
            v.setTag(packageNames.get(position).toString());
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // Without pro, checking more items than the limit opens the pro dialog
                    if (!Boolean.valueOf(((Checkable) row).isChecked())) {
                        // Without pro a new check is allowed only while the checked-position set
                        // holds at most one entry: with 0 or 1 checked the tap goes through, and
                        // with 2 checked it opens the dialog, so at most two rows end up checked.
                        if (isProUnlocked() || getListView().getCheckedItemPositions().size() <= 1) {
                            getListView().setItemChecked(position, !((Checkable) row).isChecked());
                        } else {
                            showProDialog();
                        }
                    } else getListView().setItemChecked(position, !((Checkable) row).isChecked());
                    // Set even when the dialog was shown, which only causes an unchanged selection
                    // to be written again.
                    selectionSaved = false;
                }
            });

            // A long press shows the row's package name.
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Toast.makeText(context, packageNames.get(position).toString(), Toast.LENGTH_SHORT).show();
                    return true;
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
            // The row position serves as the item id.
            return position;
        }
    }

}
