package com.pelsalia.kaavefali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.google.firebase.messaging.RemoteMessage;
import com.pelsalia.kaavefali.api.APIAddSubmissionResult;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.models.User;
import com.pelsalia.kaavefali.tellers.EntertainmentType;
import com.pelsalia.kaavefali.ui.CreditPackOfferFragment;
import com.pelsalia.kaavefali.ui.SubmissionDetails;
import com.pelsalia.kaavefali.ui.SubmissionDetailsFragment;
import com.pelsalia.kaavefali.ui.Submissions;
import com.pelsalia.kaavefali.ui.Tutorial;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/** Pushes as the host delivers them: the notification FCMJobService posts, and where tapping it leads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostServices.ActivityStarts.class)
public class PushNotificationTest {

    private KaaveFaliApplication app;

    @Before
    public void setUp() throws Exception {
        TestBackend.get();
        app = (KaaveFaliApplication) RuntimeEnvironment.getApplication();
        HostServices.install(app);
        app.setTutorialDisplayed(Tutorial.TutorialVersion.VER_ONE);
    }

    /** The push handed to the messaging service, then its queued work run by FCMJobService, as the host runs the job. */
    private Notification deliver(RemoteMessage push) {
        HostServices.JobWork.enqueued.clear();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> before = shadowOf(manager).getAllNotifications();
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(push);
        assertEquals(1, HostServices.JobWork.enqueued.size());
        Robolectric.setupService(FCMJobService.class).onHandleWork(HostServices.JobWork.enqueued.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = new ArrayList<>(shadowOf(manager).getAllNotifications());
        posted.removeAll(before);
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    /** The user taps the notification: the screens it starts, first the one beneath. */
    private List<Intent> tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) started.add(0, next);
        return started;
    }

    @Test
    public void aReadyReadingIsPostedAndItsTapOpensTheSubmission() throws Exception {
        Date birth = new GregorianCalendar(1992, 2, 14).getTime();
        List<Message> answers = new ArrayList<>();
        KaaveFaliAPIClientRemote.getInstance(app.getInstallationId(), KaaveFaliApplication.API_URLS)
                .addSubmission("Ayse", birth, User.Gender.FEMALE, User.Relationship.SINGLE, User.Job.EMPLOYED, "falcibaci",
                        "tmp-" + System.nanoTime(), null, 3, "en", "TEXT", "COFFEE", "VC1", null,
                        msg -> answers.add(Message.obtain(msg)));
        TestBackend.await(() -> !answers.isEmpty());
        long id = answers.get(0).getData().<APIAddSubmissionResult>getParcelable("result").getSubmissionId();
        app.getDatabaseHelper().getSubmissionDataDao().create(new Submission(id, "Ayse", birth, User.Gender.FEMALE,
                User.Relationship.SINGLE, User.Job.EMPLOYED, "", true, false, "", "", "", "falcibaci", null, null, null,
                "en", EntertainmentType.COFFEE, KaaveFaliApplication.ReadingMode.TEXT, null, new Date()));

        Notification notification = deliver(new RemoteMessage.Builder("app@fcm.googleapis.com")
                .addData("payload", "kaave").addData("title", "Your reading is ready")
                .addData("message", "Falci Baci read your cup").addData("submissionId", String.valueOf(id))
                .addData("tellerName", "falcibaci").build());
        assertEquals("Your reading is ready", notification.extras.getString(Notification.EXTRA_TITLE));
        TestBackend.await(() -> !app.getDatabaseHelper().getSubmissionDataDao().queryForId(id).getReadings().isEmpty());

        List<Intent> started = tap(notification);
        assertEquals(2, started.size());
        assertEquals(Submissions.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals(SubmissionDetails.class.getName(), started.get(1).getComponent().getClassName());
        assertEquals(id, started.get(1).getLongExtra("EXTRA_SUBMISSION_ID", 0));
        ActivityController<SubmissionDetails> details = Robolectric.buildActivity(SubmissionDetails.class, started.get(1)).setup();
        Fragment shown = details.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(SubmissionDetailsFragment.class, shown.getClass());
        assertEquals(id, shown.getArguments().getLong("EXTRA_SUBMISSION_ID"));
        details.pause().stop().destroy();
    }

    @Test
    public void aBlogPushAndACreditOffersPushEachOpenTheirOwnScreenAndTheOfferStaysWithItsPacks() throws Exception {
        Notification blog = deliver(new RemoteMessage.Builder("app@fcm.googleapis.com")
                .addData("payload", "kaave").addData("message", "Visit our blog")
                .addData("visitUrl", "https://kaavefali.com/blog").build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the second push comes a second later
        Notification offers = deliver(new RemoteMessage.Builder("app@fcm.googleapis.com")
                .addData("payload", "kaave").addData("message", "Credits at a discount, today only")
                .addData("displayCreditOffers", "true").build());

        // Each tap opens its own screen, once: the tap goes to the manifest's receiver alone, however many pushes come.
        List<Intent> started = tap(blog);
        assertEquals(1, started.size());
        assertEquals("https://kaavefali.com/blog", started.get(0).getStringExtra("EXTRA_VISIT_URL"));
        started = tap(offers);
        assertEquals(1, started.size());
        assertTrue(started.get(0).getBooleanExtra("EXTRA_DISPLAY_CREDIT_OFFERS", false));

        ActivityController<Submissions> main = Robolectric.buildActivity(Submissions.class, started.get(0)).setup();
        FragmentManager fragments = main.get().getSupportFragmentManager();
        assertEquals(CreditPackOfferFragment.class, fragments.findFragmentById(R.id.container).getClass());
        // The packs arrive (asked for again, as the offer's retry does): the offer stays, showing the discounted packs.
        app.getAPIClientServiceHelper().getPacks(app);
        TestBackend.await(() -> !(fragments.findFragmentById(R.id.container) instanceof CreditPackOfferFragment)
                || ((CreditPackOfferFragment) fragments.findFragmentById(R.id.container)).progressBar.getVisibility() == View.GONE);
        CreditPackOfferFragment shown = (CreditPackOfferFragment) fragments.findFragmentById(R.id.container);
        assertEquals("25 credits", shown.firstPackName.getText().toString());
        assertEquals("60 credits", shown.secondPackName.getText().toString());
        main.pause().stop().destroy();
    }

    @Test
    public void aTapAfterTheAppsProcessHasEndedStillOpensItsScreen() throws Exception {
        List<ShadowApplication.Wrapper> before = shadowOf(app).getRegisteredReceivers();
        Notification blog = deliver(new RemoteMessage.Builder("app@fcm.googleapis.com")
                .addData("payload", "kaave").addData("message", "Visit our blog")
                .addData("visitUrl", "https://kaavefali.com/blog").build());
        // The process ends while the notification stays: what the app registered at run time goes with it
        // (the manifest's receivers, registered by Robolectric before, stand for the system's new process).
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            if (!before.contains(registered)) app.unregisterReceiver(registered.getBroadcastReceiver());
        }

        List<Intent> started = tap(blog);
        assertEquals(1, started.size());
        assertEquals("https://kaavefali.com/blog", started.get(0).getStringExtra("EXTRA_VISIT_URL"));
    }
}
