package com.pelsalia.kaavefali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingServiceStandIn;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.pelsalia.billing.IabHelper;
import com.pelsalia.kaavefali.models.User;
import com.pelsalia.kaavefali.ui.Help;
import com.pelsalia.kaavefali.ui.Inbox;
import com.pelsalia.kaavefali.ui.InboxFragment;
import com.pelsalia.kaavefali.ui.LoginFragment;
import com.pelsalia.kaavefali.ui.Payment;
import com.pelsalia.kaavefali.ui.QRScanner;
import com.pelsalia.kaavefali.ui.Restart;
import com.pelsalia.kaavefali.ui.SettingsFragment;
import com.pelsalia.kaavefali.ui.Store;
import com.pelsalia.kaavefali.ui.StoreCreditsFragment;
import com.pelsalia.kaavefali.ui.Submissions;
import com.pelsalia.kaavefali.ui.Tutorial;
import com.pelsalia.kaavefali.ui.Wheel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import server.KaaveFaliServer;

/** The store, settings, help and inbox screens, as the app opens them, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    private KaaveFaliApplication app;
    private KaaveFaliServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.get();
        app = (KaaveFaliApplication) RuntimeEnvironment.getApplication();
        HostServices.install(app);
        app.setTutorialDisplayed(Tutorial.TutorialVersion.VER_ONE);
    }

    // ------------------------------------------------------------------ helpers

    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static List<String> shown(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> out = new ArrayList<>();
        texts(list, out);
        return out;
    }

    private static List<String> shown(View view) {
        List<String> out = new ArrayList<>();
        texts(view, out);
        return out;
    }

    /** Clicks the button of the latest dialog that reads {@code label}. */
    private static void clickDialogButton(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v instanceof Button && v.getVisibility() == View.VISIBLE) {
                v.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no button " + label + " in " + shown(dialog.getWindow().getDecorView()));
    }

    private void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        TestBackend.await(() -> System.currentTimeMillis() > end);
    }

    private void fetchPacks() throws InterruptedException {
        List<Message> answers = new ArrayList<>();
        app.getAPIClient().getPacks(app, msg -> answers.add(Message.obtain(msg)));
        TestBackend.await(() -> !answers.isEmpty());
        assertEquals(1, answers.get(0).arg1);
    }

    private static Fragment shownIn(FragmentActivity activity, int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    // ------------------------------------------------------------------ store

    @Test
    public void aFreebiePackIsBoughtWithCredits() throws Exception {
        String inst = app.getInstallationId();
        server.setBalance(inst, 10, 2);
        fetchPacks();

        Store store = Robolectric.buildActivity(Store.class,
                new Intent(app, Store.class).putExtra("EXTRA_SECTION_FREEBIES", true)).setup().get();
        View row = store.findViewById(R.id.store_pack_row_2);   // row 1 is the bonus row; pack id 1 = 3 cups for 5 credits
        assertEquals(View.VISIBLE, row.getVisibility());
        assertTrue(shown(row).toString(), shown(row).contains("3 Cups") && shown(row).contains("5 credits\n"));

        row.performClick();
        clickDialogButton(app.getString(R.string.text_yes));
        try {
            TestBackend.await(() -> server.freebies(inst) == 5 && app.getUserProfile().getFreebies() == 5);
        } catch (AssertionError e) {
            throw new AssertionError(server.credits(inst) + "/" + server.freebies(inst) + " app " + app.getUserProfile().getCredits()
                    + "/" + app.getUserProfile().getFreebies() + " " + server.log().subList(Math.max(0, server.log().size() - 8), server.log().size()));
        }
        assertEquals(5, server.credits(inst));
        assertEquals(5, (int) app.getUserProfile().getCredits());
        settle(200);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("5"));
    }

    @Test
    public void withTooFewCreditsAFreebiePackLeadsToTheCreditsStore() throws Exception {
        String inst = app.getInstallationId();
        server.setBalance(inst, 2, 2);
        fetchPacks();
        assertEquals(2, (int) app.getUserProfile().getCredits());

        Store store = Robolectric.buildActivity(Store.class,
                new Intent(app, Store.class).putExtra("EXTRA_SECTION_FREEBIES", true)).setup().get();
        store.findViewById(R.id.store_pack_row_2).performClick();
        clickDialogButton(app.getString(R.string.text_credits_store_button));

        assertEquals(StoreCreditsFragment.class, shownIn(store, android.R.id.content).getClass());
        settle(500);
        assertEquals(2, server.credits(inst));
        assertEquals(2, server.freebies(inst));
    }

    @Test
    public void aCreditPackPurchaseEndsUnpaidThroughTheBillingStandIn() throws Exception {
        String inst = app.getInstallationId();
        fetchPacks();
        int reported = FirebaseCrashlytics.recorded.size();
        try (ActivityController<Store> controller = Robolectric.buildActivity(Store.class).setup()) {
            settle(500);   // billing setup and the SKU query, through the stand-in
            assertFalse(ShadowToast.showedToast(app.getString(R.string.text_store_currently_unavailable)));

            controller.get().findViewById(R.id.creditpackrow2).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(app.getString(R.string.text_error_0x27), ShadowToast.getTextOfLatestToast());
            String log = FirebaseCrashlytics.recorded.subList(reported, FirebaseCrashlytics.recorded.size()).toString();
            assertTrue(log, log.contains("Error purchasing: IabResult: Unable to buy item (response: User cancelled)"));
            assertEquals(10, server.credits(inst));
        }
    }

    @Test
    public void aSubscriptionIsAskedForAsARecurringProductAndEndsUnpaid() throws Exception {
        fetchPacks();
        List<String> asked = new ArrayList<>();
        IInAppBillingService unpaid = IInAppBillingService.Stub.asInterface(new InAppBillingServiceStandIn().onBind(null));
        HostServices.installBilling(app, new IInAppBillingService.Stub() {   // the unpaid store, noting what is asked for
            public int isBillingSupported(int api, String pkg, String type) throws RemoteException { return unpaid.isBillingSupported(api, pkg, type); }
            public Bundle getSkuDetails(int api, String pkg, String type, Bundle skus) throws RemoteException { return unpaid.getSkuDetails(api, pkg, type, skus); }
            public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) throws RemoteException {
                asked.add(sku + " " + type);
                return unpaid.getBuyIntent(api, pkg, sku, type, payload);
            }
            public Bundle getBuyIntentToReplaceSkus(int api, String pkg, List<String> old, String sku, String type, String payload) throws RemoteException {
                asked.add(sku + " " + type);
                return unpaid.getBuyIntentToReplaceSkus(api, pkg, old, sku, type, payload);
            }
            public Bundle getPurchases(int api, String pkg, String type, String token) throws RemoteException { return unpaid.getPurchases(api, pkg, type, token); }
            public int consumePurchase(int api, String pkg, String token) throws RemoteException { return unpaid.consumePurchase(api, pkg, token); }
        });
        try (ActivityController<Submissions> controller = Robolectric.buildActivity(Submissions.class).setup()) {
            settle(1500);
            controller.get().switchToSubscriptions("falcibaci", false);
            settle(500);   // billing setup and the price query, through the store
            controller.get().findViewById(R.id.layout_gold_subscription).performClick();
            TestBackend.await(() -> app.getString(R.string.iab_purchase_fail).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(List.of("com.pelsalia.kaavefali.sub.gold.rec " + IabHelper.ITEM_TYPE_SUBS), asked);
        }
    }

    // ------------------------------------------------------------------ sign-in, wheel, web login, payment

    @Test
    public void facebookLoginReachesTheSignInHostAndItsSessionLogsInAtTheBackend() throws Exception {
        String inst = app.getInstallationId();
        try (ActivityController<Submissions> controller = Robolectric.buildActivity(Submissions.class).setup()) {
            Submissions submissions = controller.get();
            settle(1500);
            submissions.switchToLogin();
            shadowOf(Looper.getMainLooper()).idle();
            LoginFragment login = (LoginFragment) shownIn(submissions, R.id.container);

            // The host is cancelled: the login failed.
            login.loginFacebook.performClick();
            ShadowActivity.IntentForResult host = shadowOf(submissions).getNextStartedActivityForResult();
            assertEquals(FacebookActivity.class.getName(), host.intent.getComponent().getClassName());
            shadowOf(submissions).receiveResult(host.intent, Activity.RESULT_CANCELED, null);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shown(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(app.getString(R.string.general_connect_fb_failed)));
            clickDialogButton(app.getString(R.string.alertDialog_ok));

            // The host answers with a session: the app logs in at the backend with its token.
            login.loginFacebook.performClick();
            host = shadowOf(submissions).getNextStartedActivityForResult();
            Parcelable request = host.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
            AccessToken token = new AccessToken("fb-session-1", FacebookSdk.getApplicationId(), "1001",
                    Collections.singletonList("email"), null, null, AccessTokenSource.WEB_VIEW,
                    new Date(System.currentTimeMillis() + 3600000), null, null);
            Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")   // the host's answer, as it builds it
                    .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
            tokenResult.setAccessible(true);
            shadowOf(submissions).receiveResult(host.intent, Activity.RESULT_OK,
                    new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token)));
            TestBackend.await(() -> server.log().contains("POST /users/facebook") && app.getUserProfile().isLoggedIn());
            assertEquals(10 + 3, server.credits(inst));   // the login bonus

            // The drawer's Share row reaches the same host.
            FacebookHelper.getInstance().shareApp(submissions, null);
            assertEquals(FacebookActivity.class.getName(), shadowOf(submissions).getNextStartedActivity().getComponent().getClassName());
            settle(300);
        }
    }

    @Test
    public void aWheelSpinEndsWithItsPrizeShown() throws Exception {
        String inst = app.getInstallationId();
        fetchPacks();   // the raffle type: a free spin
        try (ActivityController<Wheel> controller = Robolectric.buildActivity(Wheel.class).setup()) {
            Wheel wheel = controller.get();
            View prize = wheel.findViewById(R.id.prizeContainer);
            wheel.findViewById(R.id.actionButton).performClick();
            TestBackend.await(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // the spin runs on the clock
                return prize.getVisibility() == View.VISIBLE;
            });
            assertFalse(((TextView) wheel.findViewById(R.id.prizeDescription)).getText().toString().isEmpty());
            assertTrue(server.log().stream().anyMatch(call -> call.startsWith("POST /raffles/R")));
            settle(300);
        }
    }

    /** What the web page shows as its QR code: its login id in JSON, DES-encrypted with the day's key. */
    private static String webPageCode(String id) throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyMMdd");
        day.setTimeZone(TimeZone.getTimeZone("GMT"));
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(("fb" + day.format(new Date())).getBytes("UTF8"))));
        return Base64.getEncoder().encodeToString(cipher.doFinal(new JSONObject().put("id", id).toString().getBytes("UTF8")));
    }

    @Test
    public void aScannedWebLoginCodeIsReportedExpiredOrLogsTheWebPageIn() throws Exception {
        String expired = server.webLoginId(-1000), issued = server.webLoginId(60000);
        for (String id : new String[] { expired, issued }) {
            try (ActivityController<QRScanner> controller = Robolectric.buildActivity(QRScanner.class).setup()) {
                controller.get().handleResult(new Result(webPageCode(id), null, null, BarcodeFormat.QR_CODE));
                String answer = app.getString(id.equals(issued) ? R.string.web_login_success : R.string.web_login_expired);
                TestBackend.await(() -> answer.equals(ShadowToast.getTextOfLatestToast()));
                assertEquals(id.equals(issued), server.webLoggedIn(id));
            }
        }
    }

    @Test
    public void theFortumoPaymentScreenEndsWithTheFailedPayment() throws Exception {
        try (ActivityController<Payment> controller = Robolectric.buildActivity(Payment.class).setup()) {
            TestBackend.await(() -> app.getString(R.string.toast_credit_purchase_failed).equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(server.log().contains("POST /payments/fortumo"));
        }
    }

    // ------------------------------------------------------------------ inbox

    @Test
    public void aMessageTappedInTheInboxOpenedASecondTimeOpensThatMessage() throws Exception {
        fetchPacks();   // the server learns the app's language, which the inbox lists
        try (ActivityController<Help> help = Robolectric.buildActivity(Help.class).setup()) {   // a message sent from Help
            help.get().findViewById(R.id.buttonAddMessage).performClick();
            ((EditText) help.get().findViewById(R.id.contact_subject)).setText("Zeynep");
            ((EditText) help.get().findViewById(R.id.contact_email)).setText("zeynep@example.com");
            ((EditText) help.get().findViewById(R.id.contact_message)).setText("Where is my reading?");
            help.get().findViewById(R.id.buttonSendMessage).performClick();
            TestBackend.await(() -> app.getDatabaseHelper().getUserMessageDataDao().countOf() > 0);
        }
        String id = app.getDatabaseHelper().getUserMessageDataDao().queryForAll().get(0).getId();
        for (int visit = 1; visit <= 2; visit++) {
            try (ActivityController<Inbox> controller = Robolectric.buildActivity(Inbox.class).setup()) {
                RecyclerView list = controller.get().findViewById(R.id.listMessages);
                TestBackend.await(() -> list.getAdapter() != null && !shown(list).isEmpty());
                list.getChildAt(0).findViewById(R.id.message_row_container).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals("inbox opened " + visit + " time(s)", id, ((InboxFragment) shownIn(controller.get(), android.R.id.content)).getMessageId());
            }
        }
    }

    // ------------------------------------------------------------------ settings

    private Submissions openSettings() throws Exception {
        Submissions submissions = Robolectric.buildActivity(Submissions.class).setup().get();
        settle(1500);
        submissions.switchToSettings();
        shadowOf(Looper.getMainLooper()).idle();
        return submissions;
    }

    private static Fragment settingsIn(Submissions submissions) {
        for (Fragment f : submissions.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment) return f;
        }
        throw new AssertionError("no SettingsFragment shown");
    }

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        // A spinner reports a selection on its next layout.
        spinner.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        spinner.layout(0, 0, 480, 100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theProfileFormIsSavedAndSentToTheServer() throws Exception {
        Submissions submissions = openSettings();
        app.getUserProfile().setBirthDate(new GregorianCalendar(1991, 2, 8).getTime());
        View form = settingsIn(submissions).getView();

        select(form.findViewById(R.id.settings_form_gender), User.Gender.FEMALE.ordinal() + 1);
        select(form.findViewById(R.id.relationship_select), User.Relationship.MARRIED.ordinal() + 1);
        select(form.findViewById(R.id.job_select), User.Job.STUDYING.ordinal() + 1);
        assertEquals(User.Gender.FEMALE, app.getUserProfile().getGender());
        assertEquals(User.Relationship.MARRIED, app.getUserProfile().getRelationship());
        assertEquals(User.Job.STUDYING, app.getUserProfile().getJob());
        // (Typed after the choices: each choice reloads the form from the stored profile.)
        ((EditText) form.findViewById(R.id.settings_form_fullname)).setText("  Zeynep ");

        // Leaving the form saves it and sends it.
        long before = server.log().stream().filter("POST /users/settings"::equals).count();
        form.findViewById(R.id.submissions_history_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Zeynep", app.getUserProfile().getName());
        TestBackend.await(() -> server.log().stream().filter("POST /users/settings"::equals).count() > before);
        settle(300);

        // The server keeps them: the next packs bring them back over a changed local profile.
        app.getUserProfile().setName("Someone else");
        app.getUserProfile().setJob(User.Job.EMPLOYED);
        fetchPacks();
        assertEquals("Zeynep", app.getUserProfile().getName());
        assertEquals(User.Relationship.MARRIED, app.getUserProfile().getRelationship());
        assertEquals(User.Job.STUDYING, app.getUserProfile().getJob());
    }

    @Test
    public void aLanguageChangeInSettingsRestartsTheApp() throws Exception {
        Submissions submissions = openSettings();
        View form = settingsIn(submissions).getView();
        Spinner language = form.findViewById(R.id.settings_language);
        String[] machine = im.delight.android.languages.LanguageList.getMachineReadable();
        int other = machine[language.getSelectedItemPosition()].equalsIgnoreCase("en") ? indexOf(machine, "tr") : indexOf(machine, "en");
        select(language, other);

        shadowOf(submissions).clearNextStartedActivities();
        form.findViewById(R.id.submissions_history_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(submissions).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(Restart.class.getName(), next.getComponent().getClassName());
        // The sync of the left form still goes out (and must not outlive the test).
        TestBackend.await(() -> server.log().contains("POST /users/settings"));
        settle(300);
    }

    private static int indexOf(String[] all, String code) {
        for (int i = 0; i < all.length; i++) if (all[i].equalsIgnoreCase(code)) return i;
        throw new AssertionError(code);
    }
}
