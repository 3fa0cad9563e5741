package com.pelsalia.kaavefali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.pelsalia.kaavefali.ads.AdMediator;
import com.pelsalia.kaavefali.ads.TargetedAdsHelper;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.models.User;
import com.pelsalia.kaavefali.tellers.AppTeller;
import com.pelsalia.kaavefali.tellers.EntertainmentType;
import com.pelsalia.kaavefali.ui.AddSubmission;
import com.pelsalia.kaavefali.ui.Interstitial;
import com.pelsalia.kaavefali.ui.SelectTellerFragment;
import com.pelsalia.kaavefali.ui.Submissions;
import com.pelsalia.kaavefali.ui.TellerRow;
import com.pelsalia.kaavefali.ui.Tutorial;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import server.KaaveFaliServer;
import server.MediationServer;

/**
 * The mediated ads, as the app joins them after its start with ads on: the native row of the
 * submissions list, the post-submission interstitial and the rewarded video that boosts a sent
 * cup, through the mediation stand-in and the ad networks' stand-ins. The screen is tall enough
 * for the post-submission screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AdsTest {

    private KaaveFaliApplication app;
    private KaaveFaliServer server;
    private MediationServer mediation;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestBackend.get();
        mediation = TestBackend.mediation();
        app = (KaaveFaliApplication) RuntimeEnvironment.getApplication();
        HostServices.install(app);
        app.setTutorialDisplayed(Tutorial.TutorialVersion.VER_ONE);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SubmissionWizardStorage.getInstance().reset(app);
        TestBackend.profile(app, "Ayse");
        TestBackend.saveSettings(app);
        // The user has answered the free survey, which the post-submission screen would offer before any ad.
        List<Message> answers = new ArrayList<>();
        app.getAPIClient().addSurveyCompletion("FREE-1", app, msg -> answers.add(Message.obtain(msg)));
        TestBackend.await(() -> !answers.isEmpty());
    }

    @After
    public void closeActivities() {
        for (int i = opened.size() - 1; i >= 0; i--) opened.get(i).pause().stop().destroy();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Runs the main looper, the app's clock keeping pace with the real one, until the condition holds. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Not within 30 s");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View shown(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
    }

    /** The native ad row of the submissions list, once it holds the ad's view (the binder's title inside). */
    private static View nativeRow(Submissions submissions) {
        ViewGroup list = submissions.findViewById(R.id.rvSubmissions);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i).findViewById(R.id.native_row_container);
            if (row != null && row.getVisibility() == View.VISIBLE && row.findViewById(R.id.native_ad_title) != null) return row;
        }
        return null;
    }

    /**
     * A coffee cup sent to Falcı Bacı through the wizard that the main screen's + opens: three
     * pictures from the gallery, the teller list, select. Returns the post-submission screen.
     */
    private Interstitial sendCup(Submissions submissions) throws Exception {
        submissions.findViewById(R.id.fabAddSubmission).performClick();
        idle();
        AddSubmission wizard = open(AddSubmission.class, shadowOf(submissions).getNextStartedActivity());
        View form = shown(wizard);
        if (form.findViewById(R.id.entertainmentTypeScroll).getVisibility() == View.VISIBLE) form.findViewById(R.id.coffeTypeContainer).performClick();
        TestBackend.await(() -> !SubmissionWizardStorage.getInstance().getTellers().isEmpty());
        form.findViewById(R.id.cupImageButton).performClick();
        idle();
        Dialog sources = ShadowDialog.getLatestDialog();
        if (sources != null && sources.isShowing()) {   // more than one photo source: the gallery
            ListView options = sources.findViewById(R.id.dpsLstOptions);
            for (int i = 0; i < options.getAdapter().getCount(); i++) {
                View option = options.getAdapter().getView(i, null, options);
                ArrayList<View> label = new ArrayList<>();
                option.findViewsWithText(label, app.getString(R.string.pickFromGallery), View.FIND_VIEWS_WITH_TEXT);
                if (!label.isEmpty()) options.performItemClick(option, i, i);
            }
            idle();
        }
        Intent pick = shadowOf(wizard).getNextStartedActivityForResult().intent;
        shadowOf(wizard).clearNextStartedActivities();
        ClipData clip = null;
        for (int i = 0; i < 3; i++) {
            BufferedImage image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
            image.setRGB(i, i, 0x884422);
            File photo = new File(app.getCacheDir(), "photo" + i + ".png");
            ImageIO.write(image, "png", photo);
            if (clip == null) clip = ClipData.newRawUri("pictures", Uri.fromFile(photo));
            else clip.addItem(new ClipData.Item(Uri.fromFile(photo)));
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(wizard).receiveResult(pick, Activity.RESULT_OK, picked);
        TestBackend.await(() -> SubmissionWizardStorage.getInstance().getSubmissionId() != null);

        app.getUserProfile().setTOSConfirmed(app.getTOSRevision());
        form.findViewById(R.id.btnSubmit).performClick();
        idle();
        SelectTellerFragment tellers = (SelectTellerFragment) wizard.getSupportFragmentManager().findFragmentById(android.R.id.content);
        TestBackend.await(() -> tellers.getView().findViewById(R.id.tellerScrollView).getVisibility() == View.VISIBLE);
        ViewGroup rows = (ViewGroup) tellers.getView().findViewById(R.id.tellerRow).getParent();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i) instanceof TellerRow && ((TellerRow) rows.getChildAt(i)).getTeller() == AppTeller.FALCIBACI
                    && ((TellerRow) rows.getChildAt(i)).getTellerConfig().getMode() == KaaveFaliApplication.ReadingMode.TEXT) rows.getChildAt(i).performClick();
        }
        tellers.getView().findViewById(R.id.btnSelect).performClick();
        until(() -> shadowOf(wizard).peekNextStartedActivity() != null);
        Intent next = shadowOf(wizard).getNextStartedActivity();
        assertEquals(Interstitial.class.getName(), next.getComponent().getClassName());
        // The + fetched the post-submission ads; the user spent longer in the wizard than they take to load.
        until(() -> AdMediator.getInstance().getAvailableAd(AdMediator.AdPlacement.POST_SUBMISSION) != null
                && AdMediator.getInstance().getAvailableAd(AdMediator.AdPlacement.POST_SUBMISSION_REWARDED) != null);
        return open(Interstitial.class, next);
    }

    @Test
    public void theStartShowsTheNativeRowAndASentCupThePostSubmissionInterstitial() throws Exception {
        app.getDatabaseHelper().getSubmissionDataDao().create(new Submission(101L, "Kept cup", new Date(0), User.Gender.FEMALE,
                User.Relationship.SINGLE, User.Job.EMPLOYED, "", false, false, "", "", "", "falcibaci", null, null, null, "en",
                EntertainmentType.COFFEE, KaaveFaliApplication.ReadingMode.TEXT, null, new Date()));   // the ad row follows the first row
        Submissions submissions = open(Submissions.class, null);
        until(() -> nativeRow(submissions) != null);
        // Nothing was fetched for after a submission yet: no ad is ready, and showing one fails.
        assertNull(AdMediator.getInstance().getAvailableAd(AdMediator.AdPlacement.POST_SUBMISSION));
        assertFalse(AdMediator.getInstance().showAd(submissions, AdMediator.AdPlacement.POST_SUBMISSION));

        int played = app.getDailyDirectPlay();
        sendCup(submissions);
        until(() -> app.getDailyDirectPlay() == played + 1);   // counted when the shown interstitial is dismissed
    }

    @Test
    public void aRewardedVideoWatchedAfterSendingBoostsTheCupAndItsCompletionReachesTheRewardRoute() throws Exception {
        Field videoDisabled = KaaveFaliApplication.class.getDeclaredField("videoForQuickReadingDisabled");
        videoDisabled.setAccessible(true);
        videoDisabled.set(app, false);   // the remote flag: after sending, the rewarded video boosts the cup
        Submissions submissions = open(Submissions.class, null);
        until(() -> AdMediator.getInstance().getAvailableAd(AdMediator.AdPlacement.NOTIFICATION) != null);

        int rewards = mediation.completedRewards().size();
        Interstitial interstitial = sendCup(submissions);
        long id = interstitial.getIntent().getLongExtra("EXTRA_SUBMISSION_ID", 0);
        until(() -> app.getDatabaseHelper().getSubmissionDataDao().queryForId(id).isExpedited());   // the backend accepted the verifier

        assertTrue(server.log().contains("POST /submissions/" + id + "/boost"));
        until(() -> mediation.completedRewards().size() == rewards + 1);   // the reward route took the completion
        assertEquals(0, (int) app.getDailyDirectPlay());   // no interstitial was shown in its place
    }

    @Test
    public void anImpressionLoggedWhileTheStatsAreBeingSyncedIsKeptAfterTheServerTakesThem() throws Exception {
        open(Submissions.class, null);
        until(() -> AdMediator.getInstance().getTargetedAdsHelper() != null);   // set up 2 s after the start
        TargetedAdsHelper targeted = AdMediator.getInstance().getTargetedAdsHelper();
        targeted.logImpression("GLM-1");   // the sponsored cup shown, as its details log it
        Thread.sleep(3500);   // past the 3-second repeat check, on the real clock the helper reads

        targeted.syncAds();   // the one impression goes out
        targeted.logImpression("GLM-1");   // shown again before the server's reply is handled: the same entry counts 2
        String logged = targeted.getStats();
        until(() -> !logged.equals(targeted.getStats()));   // the reply
        assertTrue(targeted.getStats(), targeted.getStats().contains("\"adId\":\"GLM-1\"") && targeted.getStats().contains("\"impressions\":1"));
    }
}
