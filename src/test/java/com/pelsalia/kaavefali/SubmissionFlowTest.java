package com.pelsalia.kaavefali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsalia.kaavefali.api.APIAddSubmissionResult;
import com.pelsalia.kaavefali.api.APIGetSponsorshipResult;
import com.pelsalia.kaavefali.api.APISponsorshipDetails;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.models.User;
import com.pelsalia.kaavefali.tellers.AppTeller;
import com.pelsalia.kaavefali.ui.AddSubmission;
import com.pelsalia.kaavefali.ui.AddSubmissionFragment;
import com.pelsalia.kaavefali.ui.CameraWizard;
import com.pelsalia.kaavefali.ui.CustomReadingOffer;
import com.pelsalia.kaavefali.ui.CustomReadingOfferFragment;
import com.pelsalia.kaavefali.ui.GulumserCameraWizard;
import com.pelsalia.kaavefali.ui.ReadingCard;
import com.pelsalia.kaavefali.ui.SelectTellerFragment;
import com.pelsalia.kaavefali.ui.Store;
import com.pelsalia.kaavefali.ui.SubmissionDetails;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import javax.imageio.ImageIO;

import server.KaaveFaliServer;

/** The coffee submission wizard, screen by screen as the app joins them, against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class SubmissionFlowTest {

    private KaaveFaliApplication app;
    private KaaveFaliServer server;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Throwable {
        server = TestBackend.get();
        app = (KaaveFaliApplication) RuntimeEnvironment.getApplication();
        HostServices.install(app);
        app.setTutorialDisplayed(Tutorial.TutorialVersion.VER_ONE);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SubmissionWizardStorage.getInstance().reset(app);
    }

    @After
    public void closeActivities() {
        for (ActivityController<?> controller : opened) controller.close();
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        opened.add(controller);
        return controller.setup().get();
    }

    /** The balance the app holds, as it learns it at start (packs). */
    private void refreshBalance() throws Exception {
        List<Message> answers = new ArrayList<>();
        app.getAPIClient().getPacks(app, msg -> answers.add(Message.obtain(msg)));
        TestBackend.await(() -> !answers.isEmpty());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment shown(Activity activity) {
        return ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static String screen(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 8000);
        List<String> all = new ArrayList<>();
        texts(root, all);
        return String.join("\n", all);
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        List<String> all = new ArrayList<>();
        texts(dialog.getWindow().getDecorView(), all);
        return String.join("\n", all);
    }

    /** The wizard opened for a coffee cup, with the teller list loaded, and the photo source chosen. */
    private AddSubmission wizardChoosing(int photoSource) throws Exception {
        AddSubmission wizard = open(AddSubmission.class, null);
        choosing((AddSubmissionFragment) shown(wizard), wizard.getString(photoSource));
        return wizard;
    }

    /** The wizard's form for a coffee cup, with the teller list loaded, and the photo source chosen. */
    static void choosing(AddSubmissionFragment form, String photoSource) throws Exception {
        View coffee = form.getView().findViewById(R.id.coffeTypeContainer);
        if (form.getView().findViewById(R.id.entertainmentTypeScroll).getVisibility() == View.VISIBLE) coffee.performClick();
        TestBackend.await(() -> !SubmissionWizardStorage.getInstance().getTellers().isEmpty());

        form.getView().findViewById(R.id.cupImageButton).performClick();
        idle();
        Dialog sources = ShadowDialog.getLatestDialog();
        if (sources != null && sources.isShowing()) {   // more than one photo source: choose one
            android.widget.ListView options = sources.findViewById(R.id.dpsLstOptions);
            int chosen = -1;
            for (int i = 0; i < options.getAdapter().getCount(); i++) {
                List<String> label = new ArrayList<>();
                texts(options.getAdapter().getView(i, null, options), label);
                if (label.contains(photoSource)) chosen = i;
            }
            assertTrue(chosen >= 0);
            options.performItemClick(options.getAdapter().getView(chosen, null, options), chosen, chosen);
            idle();
        }
    }

    /** The wizard opened, with the teller list loaded, and three pictures picked from the gallery. */
    private AddSubmission wizardWithPictures() throws Exception {
        int uploads = imageUploads();
        AddSubmission wizard = wizardChoosing(R.string.pickFromGallery);
        galleryAnswers(wizard);
        TestBackend.await(() -> imageUploads() >= uploads + 3 && SubmissionWizardStorage.getInstance().getSubmissionId() != null);
        return wizard;
    }

    /** The gallery's part: it answers the screen's pick request with three photos. */
    static void galleryAnswers(Activity screen) throws Exception {
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull("the photo button opens the gallery", pick);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Intent picked = new Intent();
        ClipData clip = null;
        for (int i = 0; i < 3; i++) {
            Uri uri = Uri.fromFile(photo(screen, i));
            if (clip == null) clip = ClipData.newRawUri("pictures", uri);
            else clip.addItem(new ClipData.Item(uri));
        }
        picked.setClipData(clip);
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, picked);
    }

    private int imageUploads() {
        int n = 0;
        for (String line : server.log()) if (line.equals("POST /submissions/images")) n++;
        return n;
    }

    private static File photo(Context context, int i) throws Exception {
        BufferedImage image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        image.setRGB(i, i, 0x884422);
        File file = new File(context.getCacheDir(), "photo" + i + ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    /** The camera's part: it answers the screen's image-capture request by writing a photo to the output it was given. */
    private void cameraAnswers(Activity screen, int i) throws Exception {
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull("the screen asks the camera for a picture", capture);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(photo(app, i).toPath()));
        }
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        idle();
    }

    /** The screen that the activity starts next, as the system would start it (other starts, such as the camera's, passed over). */
    private static Intent startedFrom(Activity activity, Class<? extends Activity> screen) throws Exception {
        Intent[] found = new Intent[1];
        TestBackend.await(() -> {
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A coffee cup (a virtual cup) sent as the wizard sends it, then learnt by the app as it updates its submissions. */
    private Submission sent(String teller, String language, String sponsorshipId, String tempId) throws Exception {
        List<Message> answers = new ArrayList<>();
        KaaveFaliAPIClientRemote.getInstance(app.getInstallationId(), KaaveFaliApplication.API_URLS)
                .addSubmission("Ayse", new GregorianCalendar(1990, 4, 17).getTime(), User.Gender.FEMALE, User.Relationship.SINGLE,
                        User.Job.EMPLOYED, teller, tempId, null, 3, language, "TEXT", "COFFEE", "VC1", sponsorshipId,
                        msg -> answers.add(Message.obtain(msg)));
        TestBackend.await(() -> !answers.isEmpty());
        long id = answers.get(0).getData().<APIAddSubmissionResult>getParcelable("result").getSubmissionId();
        app.getAPIClient().updateSubmissions(List.of(id), null, app, msg -> answers.add(Message.obtain(msg)));
        TestBackend.await(() -> answers.size() > 1);
        return app.getDatabaseHelper().getSubmissionDataDao().queryForId(id);
    }

    /** The teller page that the form's submit button opens in the form's place. */
    static SelectTellerFragment tellerList(AddSubmissionFragment form) throws Exception {
        KaaveFaliApplication app = (KaaveFaliApplication) form.requireContext().getApplicationContext();
        app.getUserProfile().setTOSConfirmed(app.getTOSRevision());   // the user has accepted the current terms
        FragmentManager screen = form.getParentFragmentManager();
        int place = form.getId();
        form.getView().findViewById(R.id.btnSubmit).performClick();
        idle();
        assertTrue(screen.findFragmentById(place) instanceof SelectTellerFragment);
        SelectTellerFragment list = (SelectTellerFragment) screen.findFragmentById(place);
        TestBackend.await(() -> list.getView().findViewById(R.id.tellerScrollView).getVisibility() == View.VISIBLE);
        return list;
    }

    static TellerRow row(SelectTellerFragment list, AppTeller teller) {
        ViewGroup rows = (ViewGroup) list.getView().findViewById(R.id.tellerRow).getParent();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View v = rows.getChildAt(i);
            if (v instanceof TellerRow && v.getVisibility() == View.VISIBLE && ((TellerRow) v).getTeller() == teller
                    && ((TellerRow) v).getTellerConfig().getMode() == KaaveFaliApplication.ReadingMode.TEXT) return (TellerRow) v;
        }
        throw new AssertionError(teller + " is not listed");
    }

    private Submission kept(String name) throws Exception {
        for (Submission s : app.getDatabaseHelper().getSubmissionDataDao().queryForAll()) if (name.equals(s.getName())) return s;
        return null;
    }

    private boolean gone(Submission sent) {
        return app.getDatabaseHelper().getSubmissionDataDao().queryForId(sent.getId()) == null;
    }

    private static void click(View view, String text) {
        ArrayList<View> found = new ArrayList<>();
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertFalse(text, found.isEmpty());
        found.get(0).performClick();
        idle();
    }

    @Test
    public void aMissingNameIsRefusedWithItsMessage() throws Exception {
        TestBackend.profile(app, null);
        AddSubmission wizard = wizardWithPictures();
        int posts = server.log().size();

        ((AddSubmissionFragment) shown(wizard)).getView().findViewById(R.id.btnSubmit).performClick();
        idle();

        assertEquals(app.getString(R.string.enterValidName), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(wizard) instanceof AddSubmissionFragment);
        assertFalse(server.log().subList(posts, server.log().size()).contains("POST /submissions"));
    }

    @Test
    public void aPaidTellerWithTooFewCreditsLeadsToTheCreditOffer() throws Exception {
        server.setBalance(app.getInstallationId(), 1, 2);
        refreshBalance();
        TestBackend.profile(app, "Ayse");
        AddSubmission wizard = wizardWithPictures();
        SelectTellerFragment list = tellerList((AddSubmissionFragment) shown(wizard));
        int posts = server.log().size();

        row(list, AppTeller.JASMINE).performClick();
        list.getView().findViewById(R.id.btnSelect).performClick();
        idle();

        assertTrue(dialogText().contains(app.getString(R.string.dialog_title_no_credits)));
        assertFalse(server.log().subList(posts, server.log().size()).contains("POST /submissions"));
        assertEquals(1, server.credits(app.getInstallationId()));
    }

    @Test
    public void aCupPhotographedStepByStepIsSentListedReadAndDeleted() throws Exception {
        TestBackend.profile(app, "Ayse");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);   // the device has a camera
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        int uploads = imageUploads();
        AddSubmission wizard = wizardChoosing(R.string.takePhoto);
        CameraWizard camera = open(CameraWizard.class, startedFrom(wizard, CameraWizard.class));
        for (int i = 0; i < 3; i++) {
            camera.findViewById(R.id.camera_wizard_capture).performClick();
            cameraAnswers(camera, i);
        }
        assertTrue(camera.isFinishing());
        TestBackend.await(() -> imageUploads() >= uploads + 3 && SubmissionWizardStorage.getInstance().getSubmissionId() != null);

        SelectTellerFragment list = tellerList((AddSubmissionFragment) shown(wizard));
        row(list, AppTeller.FALCIBACI).performClick();
        list.getView().findViewById(R.id.btnSelect).performClick();
        // After the free cup, the offer of the teller the backend names (Isabel, 7 credits), skipped.
        CustomReadingOffer offer = open(CustomReadingOffer.class, startedFrom(wizard, CustomReadingOffer.class));
        CustomReadingOfferFragment fragment = (CustomReadingOfferFragment) shown(offer);
        assertEquals(app.getResources().getQuantityString(R.plurals.credit_text, 7, 7), fragment.creditsText.getText().toString());
        fragment.getView().findViewById(R.id.closeButton).performClick();
        assertTrue(offer.isFinishing());   // up to the list, which the host brings back
        Submissions submissions = open(Submissions.class, new Intent(app, Submissions.class));
        Submission sent = kept("Ayse");
        assertNotNull(sent);
        RecyclerView rows = submissions.findViewById(R.id.rvSubmissions);
        TestBackend.await(() -> screen(submissions).contains("Ready"));
        List<String> listed = new ArrayList<>();
        texts(rows, listed);
        assertEquals("this installation's one cup", 1, listed.stream().filter("Ayse"::equals).count());

        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            listed.clear();
            texts(row, listed);
            if (listed.contains("Ayse")) row.findViewById(R.id.submissionRowContainer).performClick();
        }
        SubmissionDetails shownDetails = open(SubmissionDetails.class, startedFrom(submissions, SubmissionDetails.class));
        TestBackend.await(() -> screen(shownDetails).contains("Ayse, this is Falcı Bacı. I have looked into your cup."));

        shownDetails.findViewById(R.id.submissionDeleteButton).performClick();
        idle();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.dialog_button_yes));
        TestBackend.await(() -> gone(sent));
        assertTrue(server.log().contains("DELETE /submissions/" + sent.getId()));
    }

    @Test
    public void theCameraWizardKeepsItsStepWhenTurnedWhileTheCameraIsOpen() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);   // the device has a camera
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        AddSubmission wizard = wizardChoosing(R.string.takePhoto);
        ActivityController<CameraWizard> camera = Robolectric.buildActivity(CameraWizard.class, startedFrom(wizard, CameraWizard.class));
        opened.add(camera);
        camera.setup().get().findViewById(R.id.camera_wizard_capture).performClick();
        cameraAnswers(camera.get(), 0);
        camera.get().findViewById(R.id.camera_wizard_capture).performClick();
        camera.recreate();   // the device turns while the camera takes the cup's back
        cameraAnswers(camera.get(), 1);

        assertNotNull("the second picture is the cup's back", SubmissionWizardStorage.getInstance().getImgCupBackThumb());
        assertEquals(app.getString(R.string.camera_wizard_step_plate),
                ((TextView) camera.get().findViewById(R.id.camera_wizard_step)).getText().toString());
    }

    @Test
    public void theReadingCardIsMadeOnAPhoneScreenAndShared() throws Exception {
        Submission sent = sent("falcibaci", "en", null, "tmp-" + System.nanoTime());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);   // the phone's storage
        ReadingCard card = open(ReadingCard.class, new Intent(app, ReadingCard.class).putExtra("EXTRA_SUBMISSION_ID", sent.getId()));
        Point size = new Point();
        card.getWindowManager().getDefaultDisplay().getSize(size);
        assertTrue("a phone-sized screen", size.y < 1000);
        assertEquals(View.GONE, card.findViewById(R.id.teller_image).getVisibility());
        assertTrue(screen(card).contains(sent.getAutoReading().getTelling()));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent chooser = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aNewUsersSponsoredSmileIsAcceptedAndRewarded() throws Exception {
        List<Message> answers = new ArrayList<>();
        app.getSharedPreferences().edit().putString("activeLanguage", "tr").commit();   // the campaign is Turkish
        refreshBalance();
        String tempId = "tmp-" + System.nanoTime();
        KaaveFaliAPIClientRemote.getInstance(app.getInstallationId(), KaaveFaliApplication.API_URLS)
                .getSponsorship(tempId, "COFFEE", msg -> answers.add(Message.obtain(msg)));
        TestBackend.await(() -> !answers.isEmpty());
        APISponsorshipDetails offer = answers.get(0).getData().<APIGetSponsorshipResult>getParcelable("result").getDetails();
        Submission sponsored = sent("gulumser", "tr", offer.getAdId(), tempId);
        int credits = server.credits(app.getInstallationId());

        SubmissionDetails details = open(SubmissionDetails.class,
                new Intent(app, SubmissionDetails.class).putExtra("EXTRA_SUBMISSION_ID", sponsored.getId()));
        View ad = details.findViewById(R.id.submissionAdImage);
        assertEquals(View.VISIBLE, ad.getVisibility());
        ad.performClick();
        GulumserCameraWizard camera = open(GulumserCameraWizard.class, startedFrom(details, GulumserCameraWizard.class));
        camera.findViewById(R.id.camera_wizard_capture).performClick();
        cameraAnswers(camera, 1);

        TestBackend.await(camera::isFinishing);
        assertEquals(List.of("POST /submit 200"), TestBackend.sponsor().log());
        assertEquals(credits + 1, server.credits(app.getInstallationId()));
    }
}
