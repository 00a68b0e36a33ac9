/*
 * Runs a full-screen first-run tutorial. An intro animation reveals a welcome panel. The first
 * press of the next button swaps that panel for cards that lead the user to grant usage access and
 * an accessibility service. A later press, once LauncherUtils reports the gesture service started,
 * writes completion flags to default shared preferences and closes the activity. Switch listeners
 * open system settings screens and start a 60 s timer that polls LauncherUtils every 200 ms and
 * relaunches this activity when the permission appears or time runs out, so onResume can re-sync
 * the views. The firstStep flag and nextButton's enabled state decide what a press does, and
 * animation chains re-enable the button only when they end.
 */
package com.talvovex.bxlauncher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovex.bxlauncher.activitytest.LauncherUtils;

public class Tutorial extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * card1 toggles switch1, card2 toggles switch2 and card3 opens PermissionApp; card4 has no
     * listener here and is only animated.
     */
    CardView card1, card2, card3, card4;
    LinearLayout permissionLayout;
    RelativeLayout welcomeLayout;
    Button nextButton;
    Switch switch1, switch2;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * shortSide holds the smaller of the display width and height, and longSide the larger,
     * whatever the orientation.
     */
    int shortSide;
    int longSide;

    TextView hintText;
    Context context;

    ImageView imageView = null;
    TextView textView1 = null;
    TextView textView2 = null;
    TextView eulaText = null;

    /**
     * Created with the activity, so its runnables run on the main thread; used to delay the intro
     * animation.
     */
    final Handler handler = new Handler();

    /**
     * The 100 here is replaced in onCreate by 250 dp in pixels, e.g. 750 px at density 3.0.
     */
    int slideDistance = 100;

    Boolean startFlag = true;
    /**
     * True until the first accepted press of nextButton; after that a press means "finish" and the
     * button label changes in refreshViews.
     */
    boolean firstStep = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.tut_1);
        imageView = findViewById(R.id.imageView2);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        prefs.registerOnSharedPreferenceChangeListener(this);
        context = this;

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        shortSide = size.x;
        longSide = size.y;

        // In landscape the sides swap, e.g. 2220x1080 gives shortSide 1080 and longSide 2220.
        if (size.x > size.y) {
            shortSide = size.y;
            longSide = size.x;
        }

        slideDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics());


        permissionLayout = findViewById(R.id.permission);
        hintText = findViewById(R.id.hint);
        // A 5 ms animation acts as an almost instant starting position: the hint is lifted by half
        // of slideDistance, e.g. 375 px, and the first next press later brings it to -5 dp.
        hintText.animate().translationY(-slideDistance / 2).setDuration(5).setInterpolator(new OvershootInterpolator(0.8f));

        switch1 = findViewById(R.id.switch1);
        switch2 = findViewById(R.id.switch2);
        card1 = findViewById(R.id.card1);
        card2 = findViewById(R.id.card2);
        card3 = findViewById(R.id.card3);
        card4 = findViewById(R.id.card4);

        // Toggling the switch runs its change listener exactly as a tap on the switch would.
        card1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch1.setChecked(!switch1.isChecked());
            }
        });

        card3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens PermissionApp with the raw setup video's resource id and an empty title.
                Intent intent = new Intent(context, PermissionApp.class);
                intent.putExtra("videoID", R.raw.setup);
                intent.putExtra("titleText", "");
                startActivity(intent);
            }
        });

        switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the change to checked does anything, and nothing opens if usage stats are
                // already readable. Usage access settings open with request 1400, and
                // accessibility settings open on top of them with request 101.
                if (isChecked) {
                    if (!LauncherUtils.hasRecentUsageStats(context)) {
                        openUsageAccessSettings();
                        usageAccessTimer.start();
                        Intent actionIntent = new Intent("com.samsung.accessibility.installed_service");
                        // resolveActivity returns null when no installed activity handles the
                        // device-specific action, and then the standard accessibility settings
                        // screen is used.
                        if (actionIntent.resolveActivity(getPackageManager()) == null) {
                            actionIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        }
                        startActivityForResult(actionIntent, 101);
                        Toast.makeText(context, getString(R.string.app_select) + "\n\n" + getString(R.string.pref_access_bix), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        card2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch2.setChecked(!switch2.isChecked());
            }
        });

        switch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Settings open only while the gesture service is not yet started, so checking
                    // the switch after it is granted does nothing.
                    if (!LauncherUtils.isGestureServiceStarted(context)) {
                        Intent actionIntent = new Intent("com.samsung.accessibility.installed_service");
                        if (actionIntent.resolveActivity(getPackageManager()) == null) {
                            actionIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        }
                        // Request code 1500 lets onActivityResult cancel accessibilityTimer when
                        // the user comes back.
                        startActivityForResult(actionIntent, 1500);
                        accessibilityTimer.start();
                        Toast.makeText(context, getString(R.string.app_select) + "\n\n" + getString(R.string.pref_access_bix), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        firstStep = true;
        // Pushing each card right by shortSide + 50 px places it just off-screen in either
        // orientation; the first next press slides the cards back to 0.
        card1.animate().translationX(shortSide + 50).setDuration(5).setInterpolator(new OvershootInterpolator(0.8f));
        card2.animate().translationX(shortSide + 50).setDuration(5).setInterpolator(new OvershootInterpolator(0.8f));
        card3.animate().translationX(shortSide + 50).setDuration(5).setInterpolator(new OvershootInterpolator(0.8f));
        card4.animate().translationX(shortSide + 50).setDuration(5).setInterpolator(new OvershootInterpolator(0.8f));

        welcomeLayout = findViewById(R.id.welcome);
        textView1 = findViewById(R.id.textView1);
        // Sizes in dip ignore the user's font scale, unlike sp, so the large titles keep their
        // layout.
        textView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 45);

        TextView bixby = findViewById(R.id.textView3);
        bixby.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 45);
        textView2 = findViewById(R.id.textView2);
        textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        eulaText = findViewById(R.id.eula);
        // Hidden both by alpha and by visibility; playIntroAnimation sets it VISIBLE and fades it
        // in near the end of the intro.
        eulaText.animate().alpha(0).setDuration(5);
        eulaText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        eulaText.setVisibility(View.INVISIBLE);
        eulaText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEula();
            }
        });

        String eulaHint = getString(R.string.eula_hint);
        // Turns the string's markers into underline tags, e.g. "see +u terms -u here" becomes "see
        // <u>terms</u> here", before the HTML is parsed.
        eulaHint = eulaHint.replace("+u ", "<u>");
        eulaHint = eulaHint.replace(" -u", "</u>");
        eulaText.setText((Html.fromHtml(eulaHint, Html.FROM_HTML_MODE_LEGACY)));

        PackageInfo pi = getAppInfo();
        // Marks this build as seen, e.g. versionCode 42 writes the key "log_42" as true.
        prefsEditor.putBoolean("log_" + pi.versionCode, true);
        prefsEditor.apply();

        // The text and image start transparent, shrunk and offset; playIntroAnimation animates
        // them back to normal.
        textView2.animate().alpha(0).scaleY(0.75f).scaleX(0.75f).translationX(-slideDistance / 2).setDuration(5);
        imageView.animate().alpha(0).scaleY(0.7f).scaleX(0.7f).translationY(-slideDistance).setDuration(5);

        nextButton = findViewById(R.id.next);
        nextButton.animate().alpha(0).setDuration(5);
        // The framework calls a touch listener only while the view is enabled, so disabling the
        // button blocks presses during animations.
        nextButton.setEnabled(false);
        // A touch listener rather than a click listener: DOWN only darkens the button, UP does the
        // step, and returning true consumes every event.
        nextButton.setOnTouchListener(new View.OnTouchListener() {
            long touchTime = 0;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // If isBixbyAgentBuild210 is false, no tutorial step runs and a dialog offers
                    // a market page instead; otherwise the gesture service state decides between
                    // stepping forward and finishing.
                    if (LauncherUtils.isBixbyAgentBuild210(context)) {
                        if (!LauncherUtils.isGestureServiceStarted(context)) {
                            // First accepted press: the eula fades, the button drops 75 dp, the
                            // welcome panel slides left and fades, the hint drops in, then the
                            // cards slide in 300 ms apart.
                            if (firstStep) { // did not click on first slide yet
                                nextButton.setEnabled(false);
                                firstStep = false;
                                int slide = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics());

                                // ViewPropertyAnimator keeps its start delay between animations on
                                // the same view, so each chain sets it again, here to 0.
                                eulaText.animate().setStartDelay(0).alpha(0).setDuration(250).setInterpolator(new DecelerateInterpolator());
                                nextButton.animate().setStartDelay(0).translationY(slide).setDuration(450).setInterpolator(new OvershootInterpolator(0.85f)).withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        eulaText.setVisibility(View.INVISIBLE);
                                        welcomeLayout.animate().translationX(-slideDistance).alpha(0).setDuration(350).setInterpolator(new AccelerateInterpolator()).withEndAction(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The hint settles 5 dp above its layout position.
                                                int hintLift = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                                                hintText.animate().setStartDelay(150).translationY(-hintLift).alpha(1).setDuration(550).setInterpolator(new OvershootInterpolator(0.8f)).withEndAction(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        card1.animate().setStartDelay(0).translationX(0).alpha(1).setDuration(650).setInterpolator(new OvershootInterpolator(0.8f));
                                                        card2.animate().setStartDelay(300).translationX(0).alpha(1).setDuration(650).setInterpolator(new OvershootInterpolator(0.8f));
                                                        card3.animate().setStartDelay(600).translationX(0).alpha(1).setDuration(650).setInterpolator(new OvershootInterpolator(0.8f));
                                                        // card4 starts 900 ms after card1 and runs for 650
                                                        // ms, so the button is enabled about 1550 ms after
                                                        // the cards begin.
                                                        card4.animate().setStartDelay(900).translationX(0).alpha(1).setDuration(650).setInterpolator(new OvershootInterpolator(0.8f)).withEndAction(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                nextButton.setEnabled(true);
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                            }

                            // did attempt to finish but did not pass
                            else {
                                int slide = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
                                // While neither service runs, card2 shakes to point to the missing
                                // step, the button disabled until it ends.
                                if (!LauncherUtils.isGestureServiceStarted(context) && !LauncherUtils.isActionServiceRunning(context)) {
                                    nextButton.setEnabled(false);
                                    // CycleInterpolator(2) follows a sine wave that ends at 0, so
                                    // the card swings around -2 dp twice and comes back to where
                                    // it began.
                                    card2.animate().setStartDelay(0).translationX(-slide).setInterpolator(new CycleInterpolator(2)).setDuration(300).withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            nextButton.setEnabled(true);
                                        }
                                    });
                                }
                            }

                        } else {
                            nextButton.setEnabled(false);

                            if (LauncherUtils.isGestureServiceStarted(context)) { // set service state
                                prefsEditor.putBoolean("prefRemapBixby", true);
                            }

                            // commit writes synchronously, so the flags are stored before finish
                            // closes the activity.
                            prefsEditor.putBoolean("tut_4", true);
                            prefsEditor.putBoolean("prefCompatTest", true);
                            prefsEditor.commit();

                            finish();
                        }
                    } else {
                        // The URI holds this package name and goes to showDialogThenStart together
                        // with the two message strings.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.talvovex.bxlauncher"));
                        LauncherUtils.showDialogThenStart(context, Tutorial.this.getResources().getString(R.string.pref_important), Tutorial.this.getResources().getString(R.string.pref_wrong_version), intent);
                    }

                    // Runs after every UP, so the label follows the new firstStep value and the
                    // unpressed color comes back.
                    refreshViews();
                    updateButtonColor(ACTION_UP);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    updateButtonColor(ACTION_DOWN);
                }

                return true;
            }
        });

        final Runnable r = new Runnable() {
            public void run() {
                playIntroAnimation();
            }
        };
        // The intro starts 500 ms after onCreate returns.
        handler.postDelayed(r, 500);
    }

    public void restartActivity() {
        Intent intent = new Intent(context, Tutorial.class);
        // SINGLE_TOP with CLEAR_TOP brings the running instance back to the top of its task
        // instead of stacking a new copy, so the user returns here from settings and onResume
        // re-checks the permissions.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * 60000 ms with 200 ms ticks gives at most 300 checks; cancelling inside onTick stops the rest
     * once access shows up.
     */
    CountDownTimer usageAccessTimer = new CountDownTimer(60000, 200) {
        @Override
        public void onTick(long millisUntilFinished) {
            if (LauncherUtils.hasRecentUsageStats(context)) {
                restartActivity();
                usageAccessTimer.cancel();
            }
        }

        @Override
        public void onFinish() {
            // When the minute runs out the activity comes back anyway, whether or not access was
            // granted.
            restartActivity();
        }
    };

    CountDownTimer accessibilityTimer = new CountDownTimer(60000, 200) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Either service running counts as granted for this timer.
            if (LauncherUtils.isGestureServiceStarted(context) || LauncherUtils.isActionServiceRunning(context)) {
                restartActivity();
                accessibilityTimer.cancel();
            }
        }

        @Override
        public void onFinish() {
            restartActivity();
        }
    };

    void openUsageAccessSettings() {
        try {
            // Request 1400 lets onActivityResult cancel usageAccessTimer on return.
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            startActivityForResult(intent, 1400);
        } catch (ActivityNotFoundException e) {
            // If no activity handles the standard action, the settings app's usage access screen
            // is named directly; it starts with NEW_TASK and without a result, so only the timer
            // brings the user back.
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$UsageAccessSettingsActivity"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, "Please give bxLauncher access to app data in system settings!", Toast.LENGTH_LONG).show();
                e2.printStackTrace();
            }
        }
    }

    /**
     * Local codes for updateButtonColor: only ACTION_DOWN selects the pressed color, and any other
     * value gives the normal color.
     */
    static final int ACTION_DOWN = 0;
    static final int ACTION_UP = 1;

    /**
     * Returns null when the package lookup throws NameNotFoundException.
     */
    private PackageInfo getAppInfo() {
        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return pi;
    }

    /**
     * EulaHelper is built on this activity and does the showing.
     */
    public void showEula() {
        EulaHelper helper = new EulaHelper(this);
        helper.showEula();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request codes 1400 and 1500 cancel a timer; request 101 from switch1 leaves
        // usageAccessTimer running.
        if (requestCode == 1400) {
            usageAccessTimer.cancel();
        } else if (requestCode == 1500) {
            accessibilityTimer.cancel();
        }
    }

    public void playIntroAnimation() {
        // The image fades in over 250 ms, bounces down slideDistance / 6 (e.g. 125 px) over 2050
        // ms, waits 300 ms, returns to 0 while growing to 1.1, then the subtitle slides and scales
        // in.
        if (imageView != null && textView2 != null) { // prevents crashes
            imageView.animate().alpha(1).setDuration(250).setInterpolator(new DecelerateInterpolator()).withEndAction(new Runnable() {
                @Override
                public void run() {
                    imageView.animate().translationY(slideDistance / 6).setDuration(2050).setInterpolator(new BounceInterpolator()).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            imageView.animate().setStartDelay(300).translationY(0).translationY(0).scaleX(1.1f).scaleY(1.1f).setDuration(350).setInterpolator(new OvershootInterpolator()).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    textView2.animate().setStartDelay(300).alpha(1).translationX(0).setDuration(650).setInterpolator(new OvershootInterpolator()).withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            textView2.animate().setStartDelay(150).scaleX(1).scaleY(1).setDuration(450).setInterpolator(new OvershootInterpolator()).withEndAction(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The button fades in after 600 ms and the eula
                                                    // after 900 ms; the button is enabled only once the
                                                    // eula fade ends.
                                                    eulaText.setVisibility(View.VISIBLE);
                                                    nextButton.animate().setStartDelay(600).alpha(1).setDuration(450).setInterpolator(new DecelerateInterpolator());
                                                    eulaText.animate().setStartDelay(900).alpha(1).setDuration(350).setInterpolator(new DecelerateInterpolator()).withEndAction(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            nextButton.setEnabled(true);
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    public GradientDrawable createRoundedDrawable(int backgroundColor) {
        // 14 dp in pixels, e.g. 42 px at density 3.0, used for all four corners.
        int shapeCorner = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        // The array holds an x and a y radius for each of the four corners, so it needs eight
        // values.
        gd.setCornerRadii(new float[]{shapeCorner, shapeCorner, shapeCorner, shapeCorner, shapeCorner, shapeCorner, shapeCorner, shapeCorner});
        gd.setColor(backgroundColor);
        return gd;
    }

    public void updateButtonColor(int action) {
        if (action == ACTION_DOWN) {
            // Each call builds a new drawable, so the pressed and normal looks never share state.
            nextButton.setBackground(createRoundedDrawable(getColor(R.color.colMain_1)));
        } else {
            nextButton.setBackground(createRoundedDrawable(getColor(R.color.colMain)));
        }
    }

    public void refreshViews() {
        // The label follows firstStep: continue before the first accepted press, done afterwards.
        if (firstStep) {
            nextButton.setText(R.string.tut_continue);
        } else {
            nextButton.setText(R.string.pref_tut_done);
        }

        // Unchecks a switch whose permission is missing; because of the else-if, switch2 is
        // checked only once usage stats are readable. Unchecking does nothing more, since the
        // switch listeners act only on true.
        if (!LauncherUtils.hasRecentUsageStats(context))
            switch1.setChecked(false);
        else if (!LauncherUtils.isGestureServiceStarted(context) && !LauncherUtils.isActionServiceRunning(context))
            switch2.setChecked(false);
    }

    public void onResume() {
        super.onResume();
        // Registers again on each resume; the callback at the bottom does nothing, so the views
        // are re-synced by the calls below instead.
        prefs.registerOnSharedPreferenceChangeListener(this);
        refreshViews();
        updateButtonColor(ACTION_UP);

        context = this;

        // encourage to press next
        if (nextButton.isEnabled() && LauncherUtils.isGestureServiceStarted(context)) {
            int slide = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
            nextButton.animate().setStartDelay(1000).xBy(-slide).setInterpolator(new CycleInterpolator(2)).setDuration(300);
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // System.gc only asks the VM to collect garbage; the VM may ignore the request.
        System.gc();
    }

    /**
     * Needed by the listener interface; a preference change causes no action here.
     */
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    }
}
