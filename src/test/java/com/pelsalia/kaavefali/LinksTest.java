package com.pelsalia.kaavefali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsalia.kaavefali.ui.Store;
import com.pelsalia.kaavefali.ui.StoreCreditsFragment;
import com.pelsalia.kaavefali.ui.Submissions;
import com.pelsalia.kaavefali.ui.Tutorial;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.BranchServer;
import server.KaaveFaliServer;

/**
 * Links opened as the host delivers them (a VIEW intent resolved through the manifest): display
 * links, and Branch's links, made on and clicked through Branch's replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    private KaaveFaliServer server;
    private BranchServer branch;
    private KaaveFaliApplication app;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.get();
        branch = TestBackend.branch();
        app = (KaaveFaliApplication) RuntimeEnvironment.getApplication();
        HostServices.install(app);
        app.setTutorialDisplayed(Tutorial.TutorialVersion.VER_ONE);
    }

    // ------------------------------------------------------------------ helpers

    /** The host's part: resolves the activity for the link's VIEW intent and starts it. */
    private ActivityController<Submissions> open(String link) throws InterruptedException {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(Submissions.class.getName(), target.activityInfo.name);
        ActivityController<Submissions> opened = Robolectric.buildActivity(Submissions.class,
                view.setClassName(app, target.activityInfo.name)).setup();
        settle(2000);
        return opened;
    }

    /** The browser's part: a click on a Branch link, which its server sends on to the app. */
    private ActivityController<Submissions> click(String link) throws Exception {
        HttpURLConnection get = (HttpURLConnection) new URL(link).openConnection();
        get.setInstanceFollowRedirects(false);
        assertEquals(302, get.getResponseCode());
        return open(get.getHeaderField("Location"));
    }

    /** This device's next installation: the app's data cleared and the app started anew. */
    private void reinstall() throws Exception {
        File[] prefs = new File(app.getDataDir(), "shared_prefs").listFiles();
        for (File file : prefs == null ? new File[0] : prefs) {
            SharedPreferences stored = app.getSharedPreferences(file.getName().replaceAll("\\.xml$", ""), 0);
            stored.edit().clear().commit();
        }
        Field client = KaaveFaliApplication.class.getDeclaredField("apiClient");
        client.setAccessible(true);
        client.set(app, null);
        app.onCreate();
        HostServices.install(app);
        app.setTutorialDisplayed(Tutorial.TutorialVersion.VER_ONE);
    }

    private void fetchPacks() throws InterruptedException {
        List<Message> answers = new ArrayList<>();
        app.getAPIClient().getPacks(app, msg -> answers.add(Message.obtain(msg)));
        TestBackend.await(() -> !answers.isEmpty());
        assertEquals(1, answers.get(0).arg1);
    }

    /** The link in the text that the app handed to the share chooser. */
    private String sharedLink() {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        String shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT);
        Matcher link = Pattern.compile(Pattern.quote(branch.baseUrl()) + "\\S+").matcher(shared);
        assertTrue(shared, link.find());
        return link.group();
    }

    /** The user saves a profile with this name; the server's answer gives the app its user id. */
    private void saveProfile(String name) throws Exception {
        TestBackend.profile(app, name);
        TestBackend.saveSettings(app);
        fetchPacks();
    }

    private static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        TestBackend.await(() -> System.currentTimeMillis() > end);
    }

    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private static String latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    private static void clickButton(String label) {
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ------------------------------------------------------------------ tests

    @Test
    public void anInvitationMadeByOneInstallationAndOpenedByAnotherPaysTheInviterAndKeepsTheInvitation() throws Exception {
        saveProfile("Ayşe");
        String inviter = app.getInstallationId();
        int inviterCredits = server.credits(inviter);

        ActivityController<Store> store = Robolectric.buildActivity(Store.class, new Intent(app, Store.class)).setup();
        settle(1000);
        store.get().findViewById(R.id.creditpackrow1).performClick();
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.listBonusCreditsOptions);
        int invite = -1;
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if ("bonusCreditsForInviting".equals(((StoreCreditsFragment.FreeCreditsOption) options.getAdapter().getItem(i)).offer)) invite = i;
        }
        options.performItemClick(null, invite, invite);
        TestBackend.await(() -> branch.log().contains("POST /v1/url"));
        settle(500);
        clickButton(app.getString(R.string.text_label_yes));
        String link = sharedLink();
        store.pause().stop().destroy();

        reinstall();   // a new installation, which has saved no profile
        ActivityController<Submissions> opened = click(link);
        TestBackend.await(() -> server.credits(inviter) > inviterCredits);

        // The backend pays the inviter; the invited user keeps the invitation for the login it is asked for.
        assertEquals(inviterCredits + 3, server.credits(inviter));
        assertEquals(inviter, app.getUserProfile().getInviterToken());
        assertTrue(latestDialog(), latestDialog().contains("Ayşe"));
        opened.pause().stop().destroy();
    }

    @Test
    public void aCupRequestMadeInTheFreebiesStoreAndOpenedByAnotherInstallationMovesTheCups() throws Exception {
        saveProfile("Ayşe");
        String requester = app.getInstallationId();
        int requesterCups = server.freebies(requester), links = Collections.frequency(branch.log(), "POST /v1/url");

        ActivityController<Store> store = Robolectric.buildActivity(Store.class,
                new Intent(app, Store.class).putExtra("EXTRA_SECTION_FREEBIES", true)).setup();
        View request = store.get().findViewById(R.id.store_pack_row_1);
        assertEquals(View.VISIBLE, request.getVisibility());
        request.performClick();
        TestBackend.await(() -> Collections.frequency(branch.log(), "POST /v1/url") > links);
        settle(500);
        clickButton(app.getString(R.string.text_yes));
        String link = sharedLink();
        store.pause().stop().destroy();

        reinstall();
        saveProfile("Can");
        int cups = server.freebies(app.getInstallationId());
        ActivityController<Submissions> opened = click(link);
        TestBackend.await(() -> latestDialog().contains("Ayşe"));
        clickButton(app.getString(R.string.dialog_button_okay_send));
        TestBackend.await(() -> server.freebies(requester) > requesterCups);
        assertEquals(requesterCups + 1, server.freebies(requester));
        assertEquals(cups - 1, server.freebies(app.getInstallationId()));
        opened.pause().stop().destroy();
    }

    @Test
    public void aDisplayLinkIsLoggedAndOpensTheStore() throws Exception {
        int logged = Collections.frequency(server.log(), "POST /deeplinks");
        ActivityController<Submissions> opened = open("kaavefali://display/creditPacks");
        assertEquals(StoreCreditsFragment.class,
                opened.get().getSupportFragmentManager().findFragmentById(R.id.container).getClass());
        assertEquals(logged + 1, Collections.frequency(server.log(), "POST /deeplinks"));
        opened.pause().stop().destroy();
    }

    @Test
    public void aPromoCodeLinkIsAppliedOnceAndRefusedTheSecondTime() throws Exception {
        fetchPacks();
        String inst = app.getInstallationId();
        int credits = server.credits(inst);
        // The link as Branch's dashboard makes it.
        HttpURLConnection post = (HttpURLConnection) new URL(branch.baseUrl() + "v1/url").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write("{\"branch_key\":\"key_live_placeholder\",\"feature\":\"promo\",\"data\":{\"promoCode\":\"KAAVE10\"}}"
                    .getBytes(StandardCharsets.UTF_8));
        }
        String reply = new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String link = reply.replaceAll(".*\"url\":\"([^\"]+)\".*", "$1");

        ActivityController<Submissions> first = click(link);
        TestBackend.await(() -> server.credits(inst) == credits + 10 && latestDialog().length() > 0);
        assertTrue(latestDialog(), latestDialog().contains("10"));
        View header = first.get().getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals(String.valueOf(credits + 10), ((TextView) header.findViewById(R.id.txtCredits)).getText().toString());
        first.pause().stop().destroy();

        ActivityController<Submissions> second = click(link);
        TestBackend.await(() -> latestDialog().contains(app.getString(R.string.dialog_title_oops)));
        assertEquals(credits + 10, server.credits(inst));
        second.pause().stop().destroy();
    }
}
