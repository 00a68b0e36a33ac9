/*
 * Builds the help and tips preference screen from the tips XML and wires click handlers that open
 * support pages, an email composer, a translate app, a tutorial video screen or the button-control
 * settings. The purchase-help entry is removed once the shared flag at key "100" is set and gets a
 * help link otherwise. Three image buttons share the app's store link through shareTo, which tries
 * the installed app first and falls back to a web share page. While resumed, the activity listens
 * for preference changes and keeps list summaries current through refreshSummaries and
 * updateSummary. sendLogs mails the contents of a private crash-trace file and deletes it.
 */
package com.talvovex.bxlauncher;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.talvovex.bxlauncher.customclass.CustomCategory;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class SettingsTips extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final int sdkInt = Build.VERSION.SDK_INT;
    public static final String packageName = SettingsTips.class.getPackage().getName();
    public static final String proPackageName = packageName + ".pro";

    SharedPreferences prefs;

    SharedPreferences.Editor editor;

    private Context context;
    private Menu menu;

    Handler handler = new Handler();

    NotificationManager notificationManager;
    String ownPackage = SettingsTips.class.getPackage().getName();

    boolean fromTutorial = false;

    String promoId = "alphaPromo15";

    @Override
    public boolean onCreateOptionsMenu(final Menu m) {
        super.onCreateOptionsMenu(m);
        menu = m;

        // Adds one Help item with id 0 that opens the changelog. The listener returns false, so
        // the click still reaches onOptionsItemSelected, where it falls through to the default
        // branch.
        menu.add(0, 0, 0, "Help").setIcon(android.R.drawable.ic_menu_help).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getItemId()==0)
                {
                    ChangelogHelper chelper = new ChangelogHelper(SettingsTips.this);
                    chelper.showChangelog(true);
                }

                return false;
            }
        }).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow enabled in onCreate closes this screen instead of navigating to a
            // parent activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Activity and preferences stuff
        context = this;
        // The preference XML must be loaded before any findPreference call below. setContentView
        // then supplies the layout whose views setupSocialButtons looks up at the end of onCreate.
        addPreferencesFromResource(R.xml.tips);
        setContentView(R.layout.preferences_layout);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        fromTutorial = getIntent().getBooleanExtra("fromTut", false);

        // Before Lollipop the action bar gets the main colour and an invisible icon; on later
        // versions the theme's bar is kept.
        if(sdkInt < Build.VERSION_CODES.LOLLIPOP) {
            getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));
            getActionBar().setIcon(android.R.color.transparent);
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Each block below checks for null because a key may be missing from the loaded XML; a
        // missing preference simply gets no handler.
        Preference testPref = getPreferenceManager().findPreference("prefTest");
        if (testPref != null) {
            testPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // The handler looks the preference up again by key instead of using its
                    // argument, and sends that preference's summary text.
                    translateText(findPreference("prefTest").getSummary().toString(),"de","en");
                    return true;
                }
            });
        }

        Preference supportPref = getPreferenceManager().findPreference("prefSupport");
        if (supportPref != null) {
            supportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // Tries the app deep link first. If no activity handles it, startActivity
                    // throws and the web address of the same group opens instead.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://group/000000000000000")));
                    } catch (Exception ex) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/groups/000000000000000/")));
                    }
                    return true;
                }
            });
        }

        Preference supportNewsPref = getPreferenceManager().findPreference("prefSupportNews");
        if (supportNewsPref != null) {
            supportNewsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/0000000000000000")));
                    } catch (Exception ex) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExamplePage-0000000000000000/")));
                    }
                    return true;
                }
            });
        }

        Preference supportTranslatePref = getPreferenceManager().findPreference("prefSupportTranslate");
        if (supportTranslatePref != null) {
            supportTranslatePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // The message/rfc822 type and the prefilled address, subject and body point
                    // the chooser at email apps, and the user picks which one sends.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_EMAIL,new String[] { "feedback@mail.example" });
                    String message = "Which language would you like to translate?\n\n" +
                            "Spanish\n" +
                            "Southkorean\n" +
                            "Swedish\n\n" +
                            "Other languages are closed currently.";
                    intent.putExtra(Intent.EXTRA_TEXT,message);
                    intent.putExtra(Intent.EXTRA_SUBJECT,"bxLauncher translation team");
                    intent.setType("message/rfc822");
                    startActivity(Intent.createChooser(intent, "Please select your email app:"));
                    return true;
                }
            });
        }

        Preference checkPref = getPreferenceManager().findPreference("prefSeeBix");
        if (checkPref != null) {
            // The summary joins two string resources with one space between them.
            String sum = (getString(R.string.pref_faq_see_sum) + " " + getString(R.string.pref_unlock));
            checkPref.setSummary(sum);
            checkPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(context, SettingsButtonControl.class);
                    startActivity(intent);
                    return true;
                }
            });
        }

        checkPref = getPreferenceManager().findPreference("prefSendLogs");
        if (checkPref != null) {
            checkPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    sendLogs();
                    return true;
                }
            });
        }

        // For purchasers the purchase-help entry is removed from the faq category; both lookups
        // are null-checked because the category or the entry may be absent.
        if(isPurchased())
        {
            CustomCategory cc = (CustomCategory) findPreference("faq");
            if(cc!=null)
                if(findPreference("prefPurchase")!=null)
                    cc.removePreference(findPreference("prefPurchase"));
        }
        else
        {
            Preference prefPurchase = getPreferenceManager().findPreference("prefPurchase");
            if (prefPurchase != null) {
                // Non-purchasers get a summary built from three strings and a link to the store's
                // help page. Any exception while opening that link is swallowed.
                String sum = getString(R.string.pref_faq_purch_sum) + " " + getString(R.string.pref_faq_purch_play) + " " + getString(R.string.pref_faq_purch_help);
                prefPurchase.setSummary(sum);
                prefPurchase.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.google.com/googleplay/answer/1050566")));
                        } catch (Exception e) {}
                        return true;
                    }
                });
            }
        }

        Preference tutSetup = getPreferenceManager().findPreference("prefTutSetup");
        if (tutSetup != null) {
            String sum = getString(R.string.pref_tut_setup_but) + "\n\n" + getString(R.string.pref_tut_setup_vid);
            tutSetup.setSummary(sum);
            tutSetup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(context, PermissionApp.class);
                    // PermissionApp receives the raw video resource id and an empty title as
                    // extras.
                    intent.putExtra("videoID",R.raw.setup);
                    intent.putExtra("titleText","");
                    startActivity(intent);
                    return true;
                }
            });
        }

        setupSocialButtons();

    }

    /**
     * Sends the text to the translate app through an explicit component, with the device's default
     * language as the target. If that app is not installed, startActivity throws
     * ActivityNotFoundException and a short toast is shown instead.
     */
    private void translateText(String text, String from, String to)
    {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.putExtra("from", "en");
            String lan = Locale.getDefault().getLanguage();
            intent.putExtra("to", lan); // preselects the device language in the translate screen
            intent.setComponent(new ComponentName(
                    "com.google.android.apps.translate",
                    "com.google.android.apps.translate.TranslateActivity"));
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(getApplication(), "Sorry, No Google Translation Installed",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads stack.trace from app-private storage line by line into one string with three line
     * breaks appended. A missing or unreadable file leaves the text empty. Empty text sends
     * nothing and shows a toast; otherwise the report goes out with the API level and the agent
     * version in its header.
     */
    public void sendLogs()
    {
        String outValue = "";
        try {
            FileInputStream fis = openFileInput("stack.trace");
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            String logText = "";
            String line = null;
            while ((line = reader.readLine()) != null) {
                logText += line + "\n";
            }
            reader.close();
            outValue = logText;
            outValue += "\n\n\n";
        } catch (IOException e) {
        }

        // Version name of the assistant agent package for the report header; it stays empty when
        // that package is not installed.
        String bixbyVersion = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo("com.samsung.android.bixby.agent", 0);
            bixbyVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        if(!outValue.equals(""))
        {
            // The file is deleted before the send is tried, so the trace is gone even if the
            // chooser fails or is cancelled.
            deleteFile("stack.trace");

            try
            {
                Intent intent = new Intent(Intent.ACTION_SEND);
                String body = "Android API " + String.valueOf(Build.VERSION.SDK_INT) + ", Bixbi " + bixbyVersion
                        + "\n\n"
                        + outValue
                        + "\n";
                intent.putExtra(Intent.EXTRA_EMAIL,new String[] { "feedback@mail.example" });
                intent.putExtra(Intent.EXTRA_TEXT,body);
                intent.putExtra(Intent.EXTRA_SUBJECT,"bxLauncher - Log report");
                intent.setType("message/rfc822");
                startActivity(Intent.createChooser(intent, "bxLauncher Log \n" +
                        "Please mail log report:"));
            }catch (Exception e)
            {
            }
        }else
        {
            Toast.makeText(getApplication(), "No log files found!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The first two buttons always get listeners. When com.whatsapp is not installed the view wl
     * is hidden and the third button gets no listener.
     */
    public void setupSocialButtons()
    {
        ImageView facebookButton = (ImageView) findViewById(R.id.f);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTo("com.facebook.katana",0);
            }
        });

        ImageView twitterButton = (ImageView) findViewById(R.id.t);
        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTo("com.twitter.android",1);
            }
        });

        ImageView whatsappButton = (ImageView) findViewById(R.id.w);
        if(!isPackageInstalled("com.whatsapp")) {
            findViewById(R.id.wl).setVisibility(View.GONE);
        }else {
            whatsappButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareTo("com.whatsapp", 3);
                }
            });
        }
    }

    /**
     * Uses the package's launch intent only to check that the app is installed and launchable,
     * then sends a plain-text share aimed at that package. If the check fails or startActivity
     * throws, nope stays true and n picks a web share page. For example,
     * shareTo("com.twitter.android", 1) with the app missing gets a null intent, keeps nope true,
     * and opens the tweet page. Only 0, 1 and 2 have a page, so the 3 passed by the third button
     * opens nothing.
     */
    public void shareTo(String packageName, int n)
    {
        boolean nope = true;
        try {
            PackageManager pm = getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(packageName);
            if(intent!=null) {
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "bxLauncher - Bixbi action launcher");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=com.talvovex.bxlauncher");
                shareIntent.setPackage(packageName);
                startActivity(shareIntent);
                nope = false;
            }
        } catch (Exception e) {
        }

        // Fall back to the web share page when the app could not be used
        if(nope) {
            if (n == 0)
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sharer/sharer.php?u=http://play.google.com/store/apps/details?id=com.talvovex.bxlauncher")));
            else if (n == 1)
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?url=http://play.google.com/store/apps/details?id=com.talvovex.bxlauncher")));
            else if (n == 2)
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/share?url=http://play.google.com/store/apps/details?id=com.talvovex.bxlauncher")));
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, and that maps to false.
     */
    private boolean isPackageInstalled(String packagename) {
        try {
            getPackageManager().getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means change callbacks arrive only while
        // the screen is in front. The loop then refreshes every top-level entry so values changed
        // while away are shown.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) {
            Preference preference = getPreferenceScreen().getPreference(i);
            refreshSummaries(preference);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    public Boolean isPurchased()
    {
        return prefs.getBoolean("100", false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Recurses through categories so nested preferences at any depth are reached, and hands each
     * leaf to updateSummary.
     */
    private void refreshSummaries(Preference preference)
    {
        if (preference instanceof PreferenceCategory)
        {
            PreferenceCategory category = (PreferenceCategory)preference;

            for (int i = 0; i < category.getPreferenceCount(); ++i)
            {
                refreshSummaries(category.getPreference(i));
            }
        }
        else
        {
            updateSummary(preference);
        }
    }

    private void updateSummary(Preference preference)
    {
        // Only ListPreference summaries change; any other type, and null, is left alone.
        if (preference instanceof ListPreference)
        {
            ListPreference listPreference = (ListPreference)preference;
            CharSequence entry = listPreference.getEntry();
            // An unset value reads as "1". For example, a key "x" holding "h_11" shows the label
            // of the package stored under "x_pkg"; any other value shows the list's current entry.
            String lastselected = prefs.getString(preference.getKey(),"1");
            // "h_11" means a custom app was picked; show its label instead of the entry
            if(lastselected.equals("h_11"))
            {
                String key = preference.getKey()+"_pkg";
                String appPackage = prefs.getString(key,"");
                listPreference.setSummary(getAppLabel(appPackage));
            }else
            {
                listPreference.setSummary(entry);
            }
        }
    }

    /**
     * Returns an empty string when the package manager has no app by that name, so the summary
     * becomes blank instead of failing.
     */
    public String getAppLabel(String packageName)
    {
        String appName = "";
        final PackageManager pm = getPackageManager();

        try {
            final ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            appName = pm.getApplicationLabel(ai).toString();
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return appName;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A key with no matching preference gives null, which updateSummary ignores.
        Preference pref = findPreference(key);
        updateSummary(pref);
    }
}
