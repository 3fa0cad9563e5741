/*
 * Shows a three-slide tutorial in a ViewPager that moves forward by itself every five seconds and,
 * once the last slide is reached, shows a start button and finishes on its own after another five
 * seconds. One Handler runs both the advance and finish runnables; page scrolling, onResume and
 * the language dialog post them, and onPause removes both. If the user has not yet picked a
 * language, a selection dialog runs first, auto-advance starts only once it closes, and the
 * automatic finish is skipped. Finishing by button or timer marks the tutorial as shown, logs the
 * event and opens Submissions in a fresh task.
 */
package com.pelsalia.kaavefali.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelsalia.kaavefali.KaaveAnalytics;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.utils.ActivityUtils;
import com.tapjoy.Tapjoy;

import im.delight.android.languages.CustomLanguage;

public class Tutorial extends Activity {
    private ViewPager jazzyPager;
    private ImageButton startButton;

    /**
     * Value recorded through setTutorialDisplayed when the tutorial is finished.
     */
    public enum TutorialVersion {
        VER_ONE
    }

    public void onCreate(Bundle savedInstanceState) {
        // Layout direction is set before super.onCreate so views created during setup use it.
        ActivityUtils.setLayoutDirection(this);
        super.onCreate(savedInstanceState);
        Context ctx = KaaveFaliApplication.getAppContextWrapper();
        this.setTitle(ctx.getString(R.string.tutorial_title));
        if (getResources().getBoolean(R.bool.portrait_only))
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.tutorial);
        setFinishOnTouchOutside(false);
        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        jazzyPager = (ViewPager) findViewById(R.id.jazzy_pager);
        jazzyPager.setAdapter(new TutorialPagerAdapter());

        jazzyPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // onPageScrolled fires repeatedly while a page moves and position is the leftmost
                // visible page, so this matches only when the last slide is fully shown; every
                // call reposts the finish, restarting its five-second countdown.
                if (jazzyPager.getAdapter() != null && position == jazzyPager.getAdapter().getCount()-1){
                    startButton.setVisibility(View.VISIBLE);
                    timerSwitchHandler.removeCallbacks(timerFinishRunnable);
                    timerSwitchHandler.postDelayed(timerFinishRunnable, 5000);
                }

                // Any scroll restarts the five-second auto-advance delay, but only once a language
                // has been picked.
                if (app.getUserPickedLanguage()) {
                    timerSwitchHandler.removeCallbacks(timerSwitchRunnable);
                    timerSwitchHandler.postDelayed(timerSwitchRunnable, 5000);
                }
            }

            @Override
            public void onPageSelected(int i) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // The scroll listener reads startButton only later, when a scroll happens, so assigning it
        // after the listener is attached still works.
        startButton = (ImageButton) findViewById(R.id.start);
        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The pending automatic finish is cancelled so the next screen is not launched a
                // second time.
                timerSwitchHandler.removeCallbacks(timerFinishRunnable);
                app.setTutorialDisplayed(TutorialVersion.VER_ONE);
                Bundle params = new Bundle();
                params.putBoolean("auto", false);
                KaaveAnalytics.getInstance(app).logEvent("tutorial_complete", params);
                Intent intent = new Intent(Tutorial.this, Submissions.class);
                // CLEAR_TASK with NEW_TASK removes this activity along with the rest of the task,
                // so no finish call is made.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        if (!app.getUserPickedLanguage()) {
            LanguageSelectorDialog languageSelector = new LanguageSelectorDialog(this);
            languageSelector.setTitleText(getString(R.string.selected_language_title));
            languageSelector.setLanguageSelectionListener(new LanguageSelectorDialog.OnLanguageSelectionListener() {
                @Override
                public void onClick(Boolean picked) {
                    // After a pick, packs are reloaded, the help timestamp cleared and the
                    // activity restarted from its own intent so attachBaseContext runs again for
                    // the new instance.
                    if (picked) {
                        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                        app.getAPIClientServiceHelper().getPacks(app);
                        app.setHelpTimestamp(null);
                        startActivity(getIntent());
                        finish();
                    }

                    // Auto-advance is posted whether or not a language was picked.
                    timerSwitchHandler.postDelayed(timerSwitchRunnable, 5000);

                }
            });
            languageSelector.show();
        } else {
            timerSwitchHandler.postDelayed(timerSwitchRunnable, 5000);
        }
        app.setRaffleLastLaunch();
        KaaveAnalytics.getInstance(app).logEvent("tutorial_start", null);
    }

    Handler timerSwitchHandler = new Handler();

    /**
     * Completes the tutorial without a tap, but only when a language has been picked; otherwise it
     * does nothing and is not reposted.
     */
    Runnable timerFinishRunnable = new Runnable() {
        @Override
        public void run() {
            KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
            if (app.getUserPickedLanguage()) {
                app.setTutorialDisplayed(TutorialVersion.VER_ONE);
                Bundle params = new Bundle();
                params.putBoolean("auto", true);
                KaaveAnalytics.getInstance(app).logEvent("tutorial_complete", params);
                Intent intent = new Intent(Tutorial.this, Submissions.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    };

    /**
     * Moves one slide forward and reschedules itself until the last slide; reaching it triggers
     * onPageScrolled, which shows the start button and posts the finish.
     */
    Runnable timerSwitchRunnable = new Runnable() {
        @Override
        public void run() {

            int currentPage = jazzyPager.getCurrentItem();
            if (jazzyPager.getAdapter() != null && currentPage < jazzyPager.getAdapter().getCount()-1) {
                jazzyPager.setCurrentItem(currentPage + 1);
                timerSwitchHandler.postDelayed(this, 5000);
            }
        }
    };


    @Override
    protected void attachBaseContext(Context base) {
        ContextWrapper cw = new ContextWrapper(base);
        // The base context is passed through CustomLanguage.init with the "activeLanguage" key
        // before being attached, so resources read through this activity follow the language that
        // library resolves.
        super.attachBaseContext(CustomLanguage.init(cw, "activeLanguage"));
    }


    public void onStart() {
        super.onStart();
        // Tapjoy is told of the start here and of the stop in onStop, pairing with the activity
        // lifecycle.
        Tapjoy.onActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the finish is reposted on return; auto-advance from a middle slide resumes only
        // after the next page scroll.
        if (jazzyPager.getAdapter() != null && jazzyPager.getCurrentItem() == jazzyPager.getAdapter().getCount()-1) {
            timerSwitchHandler.removeCallbacks(timerFinishRunnable);
            timerSwitchHandler.postDelayed(timerFinishRunnable, 5000);
        }
    }

    @Override
    protected void onPause() {
        // Auto-advance and a pending automatic finish are cancelled here; onResume posts the
        // finish again when on the last slide.
        timerSwitchHandler.removeCallbacks(timerSwitchRunnable);
        timerSwitchHandler.removeCallbacks(timerFinishRunnable);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        Tapjoy.onActivityStop(this);
    }


    class TutorialPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // The slide count is fixed and must match the cases in instantiateItem.
            return 3;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = null;
            switch (position) {
                case 0:
                    // Slides are inflated with the pager for layout parameters but not attached,
                    // since the container adds them below at full size.
                    v = LayoutInflater.from(Tutorial.this).inflate(R.layout.tutorial_slide_intro, jazzyPager, false);
                    break;
                case 1:
                    v = LayoutInflater.from(Tutorial.this).inflate(R.layout.tutorial_slide_teller, jazzyPager, false);
                    break;
                case 2:
                    v = LayoutInflater.from(Tutorial.this).inflate(R.layout.tutorial_slide_skytoken, jazzyPager, false);
                    break;
            }
            container.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself, so identity ties a page object to its view.
            return view == object;
        }
    }
}
