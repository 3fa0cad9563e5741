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
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.models.User;
import com.pelsalia.kaavefali.tellers.AppTeller;
import com.pelsalia.kaavefali.ui.AddSubmission;
import com.pelsalia.kaavefali.ui.AddSubmissionFragment;
import com.pelsalia.kaavefali.ui.SelectTellerFragment;
import com.pelsalia.kaavefali.ui.Store;
import com.pelsalia.kaavefali.ui.SubmissionDetails;
import com.pelsalia.kaavefali.ui.Submissions;
import com.pelsalia.kaavefali.ui.TellerRow;
import com.pelsalia.kaavefali.ui.Tutorial;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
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

    @Before
    public void setUp() throws Throwable {
        server = TestBackend.get();
        app = (KaaveFaliApplication) RuntimeEnvironment.getApplication();
        HostServices.install(app);
        app.setTutorialDisplayed(Tutorial.TutorialVersion.VER_ONE);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SubmissionWizardStorage.getInstance().reset(app);
    }

    /** The user's saved profile, which the form starts from. */
    private void profile(String name) {
        UserProfile profile = app.getUserProfile();
        profile.setName(name);
        profile.setBirthDate(new GregorianCalendar(1990, 4, 17).getTime());
        profile.setGender(User.Gender.FEMALE);
        profile.setRelationship(User.Relationship.SINGLE);
        profile.setJob(User.Job.EMPLOYED);
        profile.syncSharedPrefs();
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

    /** The wizard opened, with the teller list loaded, and three pictures picked from the gallery. */
    private AddSubmission wizardWithPictures() throws Exception {
        AddSubmission wizard = Robolectric.buildActivity(AddSubmission.class).setup().get();
        AddSubmissionFragment form = (AddSubmissionFragment) shown(wizard);
        View coffee = form.getView().findViewById(R.id.coffeTypeContainer);
        if (form.getView().findViewById(R.id.entertainmentTypeScroll).getVisibility() == View.VISIBLE) coffee.performClick();
        TestBackend.await(() -> !SubmissionWizardStorage.getInstance().getTellers().isEmpty());

        int uploads = imageUploads();
        form.getView().findViewById(R.id.cupImageButton).performClick();
        idle();
        Dialog sources = ShadowDialog.getLatestDialog();
        if (sources != null && sources.isShowing()) {   // more than one photo source: choose the gallery
            android.widget.ListView options = sources.findViewById(R.id.dpsLstOptions);
            int gallery = -1;
            for (int i = 0; i < options.getAdapter().getCount(); i++) {
                List<String> label = new ArrayList<>();
                texts(options.getAdapter().getView(i, null, options), label);
                if (label.contains(app.getString(R.string.pickFromGallery))) gallery = i;
            }
            assertTrue(gallery >= 0);
            options.performItemClick(options.getAdapter().getView(gallery, null, options), gallery, gallery);
            idle();
        }
        ShadowActivity.IntentForResult pick = shadowOf(wizard).getNextStartedActivityForResult();
        assertNotNull("the photo button opens the gallery", pick);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Intent picked = new Intent();
        ClipData clip = null;
        for (int i = 0; i < 3; i++) {
            Uri uri = Uri.fromFile(photo(i));
            if (clip == null) clip = ClipData.newRawUri("pictures", uri);
            else clip.addItem(new ClipData.Item(uri));
        }
        picked.setClipData(clip);
        shadowOf(wizard).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        TestBackend.await(() -> imageUploads() >= uploads + 3 && SubmissionWizardStorage.getInstance().getSubmissionId() != null);
        return wizard;
    }

    private int imageUploads() {
        int n = 0;
        for (String line : server.log()) if (line.equals("POST /submissions/images")) n++;
        return n;
    }

    private File photo(int i) throws Exception {
        BufferedImage image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        image.setRGB(i, i, 0x884422);
        File file = new File(app.getCacheDir(), "photo" + i + ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    private SelectTellerFragment tellerList(AddSubmission wizard) throws Exception {
        app.getUserProfile().setTOSConfirmed(app.getTOSRevision());   // the user has accepted the current terms
        ((AddSubmissionFragment) shown(wizard)).getView().findViewById(R.id.btnSubmit).performClick();
        idle();
        assertTrue(shown(wizard) instanceof SelectTellerFragment);
        SelectTellerFragment list = (SelectTellerFragment) shown(wizard);
        TestBackend.await(() -> list.getView().findViewById(R.id.tellerScrollView).getVisibility() == View.VISIBLE);
        return list;
    }

    private static TellerRow row(SelectTellerFragment list, AppTeller teller) {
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
        profile(null);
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
        profile("Ayse");
        AddSubmission wizard = wizardWithPictures();
        SelectTellerFragment list = tellerList(wizard);
        int posts = server.log().size();

        row(list, AppTeller.JASMINE).performClick();
        list.getView().findViewById(R.id.btnSelect).performClick();
        idle();

        assertTrue(dialogText().contains(app.getString(R.string.dialog_title_no_credits)));
        assertFalse(server.log().subList(posts, server.log().size()).contains("POST /submissions"));
        assertEquals(1, server.credits(app.getInstallationId()));
    }
}
