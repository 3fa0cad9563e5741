package com.pelsalia.kaavefali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.pelsalia.kaavefali.ui.SplashActivity;
import com.pelsalia.kaavefali.ui.Submissions;
import com.pelsalia.kaavefali.ui.Tutorial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start, as the host runs it: the Application from the manifest, then the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final KaaveFaliApplication app = (KaaveFaliApplication) RuntimeEnvironment.getApplication();

    private Intent launchSplash(Intent intent) {
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aFirstRunLandsOnTheTutorialWithItsSlides() {
        Intent next = launchSplash(new Intent(app, SplashActivity.class));
        assertEquals(Tutorial.class.getName(), next.getComponent().getClassName());

        Tutorial tutorial = Robolectric.buildActivity(Tutorial.class, next).setup().get();
        ViewPager slides = tutorial.findViewById(R.id.jazzy_pager);
        assertEquals(3, slides.getAdapter().getCount());
    }

    @Test
    public void aReturningUserIsHandedToSubmissions() {
        app.setTutorialDisplayed(Tutorial.TutorialVersion.VER_ONE);
        Intent next = launchSplash(new Intent(app, SplashActivity.class));
        assertEquals(Submissions.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theInstallationIdIsMadeOnceAndKeptAcrossStarts() {
        String id = app.getInstallationId();
        assertNotNull(id);
        assertEquals(id, app.getSecurePreferences().getString("installationId", null));

        app.onCreate();
        assertEquals(id, app.getInstallationId());
    }

    @Test
    public void aPushIntentsExtrasReachSubmissionsOnce() {
        app.setTutorialDisplayed(Tutorial.TutorialVersion.VER_ONE);
        Intent push = new Intent(app, SplashActivity.class)
                .putExtra("google.message_id", "m-1")
                .putExtra("payload", "kaave displayCreditPackOffers")
                .putExtra("visitUrl", "https://example.com/news")
                .putExtra("message", "Your reading is ready")
                .putExtra("displaySubscriptionOffers", "true");
        Intent next = launchSplash(push);
        assertTrue(next.getBooleanExtra("EXTRA_DISPLAY_CREDIT_OFFERS", false));
        assertTrue(next.getBooleanExtra("EXTRA_DISPLAY_SUBSCRIPTION_OFFERS", false));
        assertEquals("https://example.com/news", next.getStringExtra("EXTRA_VISIT_URL"));
        assertEquals("Your reading is ready", next.getStringExtra("EXTRA_ALERT_MESSAGE"));

        // The same push opened again is not acted on twice.
        Intent again = launchSplash(push);
        assertFalse(again.hasExtra("EXTRA_ALERT_MESSAGE"));
        assertNull(again.getStringExtra("EXTRA_VISIT_URL"));
    }
}
