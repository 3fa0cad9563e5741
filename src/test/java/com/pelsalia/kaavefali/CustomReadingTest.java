package com.pelsalia.kaavefali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;


import com.pelsalia.kaavefali.api.APIGetTellerDetailsResult;
import com.pelsalia.kaavefali.models.Reading;
import com.pelsalia.kaavefali.models.ReadingRequest;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.models.User;
import com.pelsalia.kaavefali.tellers.AppTeller;
import com.pelsalia.kaavefali.tellers.EntertainmentType;
import com.pelsalia.kaavefali.tellers.TellerManager;
import com.pelsalia.kaavefali.ui.AddSubmissionFragment;
import com.pelsalia.kaavefali.ui.AutoReadingOfferFragment;
import com.pelsalia.kaavefali.ui.CustomReading;
import com.pelsalia.kaavefali.ui.CustomReadingCard;
import com.pelsalia.kaavefali.ui.CustomReadingCardFragment;
import com.pelsalia.kaavefali.ui.CustomReadingInvalidFragment;
import com.pelsalia.kaavefali.ui.CustomReadingOffer;
import com.pelsalia.kaavefali.ui.CustomReadingOfferFragment;
import com.pelsalia.kaavefali.ui.CustomReadingReadyFragment;
import com.pelsalia.kaavefali.ui.CustomReadingWaitingFragment;
import com.pelsalia.kaavefali.ui.ReadingChatFragment;
import com.pelsalia.kaavefali.ui.SelectTellerFragment;
import com.pelsalia.kaavefali.ui.Store;
import com.pelsalia.kaavefali.ui.Submissions;
import com.pelsalia.kaavefali.ui.Tutorial;

import com.stfalcon.chatkit.messages.MessageInput;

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

import java.io.Serializable;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import server.KaaveFaliServer;

/** Premium readings from a live teller: ordered, shown ready, rated, and the chat with the teller. */
@RunWith(RobolectricTestRunner.class)
public class CustomReadingTest {

    private KaaveFaliApplication app;
    private KaaveFaliServer server;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestBackend.get();
        app = (KaaveFaliApplication) RuntimeEnvironment.getApplication();
        HostServices.install(app);
        app.setTutorialDisplayed(Tutorial.TutorialVersion.VER_ONE);
    }

    @After
    public void tearDown() {
        server.setClock(null);
        for (ActivityController<?> screen : opened) screen.pause().stop().destroy();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        return screen.get();
    }

    private Submission submit(String teller, KaaveFaliApplication.ReadingMode mode) throws Exception {
        return submit(teller, mode, EntertainmentType.COFFEE);
    }

    /** A submission (for coffee a virtual cup, so its images are complete) on the server, kept locally as the app keeps it. */
    private Submission submit(String teller, KaaveFaliApplication.ReadingMode mode, EntertainmentType type) throws Exception {
        Date birth = new GregorianCalendar(1992, 2, 14).getTime();
        List<Message> answers = new ArrayList<>();
        KaaveFaliAPIClientRemote.getInstance(app.getInstallationId(), KaaveFaliApplication.API_URLS)
                .addSubmission("Ayse", birth, User.Gender.FEMALE, User.Relationship.SINGLE, User.Job.EMPLOYED, teller,
                        "tmp-" + System.nanoTime(), null, 3, "en", mode.name(), type.name(), type == EntertainmentType.COFFEE ? "VC1" : null, null,
                        msg -> answers.add(Message.obtain(msg)));
        TestBackend.await(() -> !answers.isEmpty());
        assertEquals(1, answers.get(0).arg1);
        long id = answers.get(0).getData().<com.pelsalia.kaavefali.api.APIAddSubmissionResult>getParcelable("result").getSubmissionId();
        Submission sub = new Submission(id, "Ayse", birth, User.Gender.FEMALE, User.Relationship.SINGLE, User.Job.EMPLOYED,
                "", true, false, "", "", "", teller, null, null, null, "en", type, mode, null, new Date());
        app.getDatabaseHelper().getSubmissionDataDao().create(sub);
        return sub;
    }

    /** The teller configurations the offer is handed, fetched as the wizard fetches them (also refreshes the balance). */
    private Serializable tellerConfigs() throws Exception {
        List<Message> answers = new ArrayList<>();
        app.getAPIClient().getTellers(EntertainmentType.COFFEE, app, msg -> answers.add(Message.obtain(msg)));
        TestBackend.await(() -> !answers.isEmpty());
        APIGetTellerDetailsResult result = answers.get(0).getData().getParcelable("result");
        return (Serializable) TellerManager.createManagerFromAPI(EntertainmentType.COFFEE, result.getTellers(),
                app.getIAPFormattedPrices()).getTellers();
    }

    private CustomReadingOffer offer(Submission sub) throws Exception {
        Intent intent = new Intent(app, CustomReadingOffer.class)
                .putExtra("EXTRA_SUBMISSION_ID", sub.getId())
                .putExtra("EXTRA_CUSTOM_ONLY", true)
                .putExtra("EXTRA_IAP_PAYMENT", false)
                .putExtra("EXTRA_CUSTOM_READING_TELLER", "isabel")
                .putExtra("EXTRA_TELLER_CONFIGS", tellerConfigs());
        return open(CustomReadingOffer.class, intent);
    }

    /** Orders a text reading with this wish through the offer, as the user does. */
    private CustomReadingOffer order(Submission sub, String wish) throws Exception {
        CustomReadingOffer offer = offer(sub);
        CustomReadingOfferFragment fragment = (CustomReadingOfferFragment)
                offer.getSupportFragmentManager().findFragmentById(android.R.id.content);
        fragment.wishText.setText(wish);
        fragment.requestReadingButton.performClick();
        TestBackend.await(() -> request(sub.getId()) != null);
        return offer;
    }

    private ReadingRequest request(long submissionId) {
        Submission sub = app.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);
        for (ReadingRequest r : sub.getRequests()) return r;
        return null;
    }

    private CustomReading customReading(Submission sub) {
        Intent intent = new Intent(app, CustomReading.class)
                .putExtra("EXTRA_SUBMISSION_ID", sub.getId()).putExtra("EXTRA_TELLER", "isabel");
        CustomReading screen = open(CustomReading.class, intent);
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static Fragment shown(CustomReading screen) {
        return screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void aTextReadingOrderedFromALiveTellerIsShownReadyAndRated() throws Exception {
        Submission sub = submit("isabel", KaaveFaliApplication.ReadingMode.TEXT);
        int credits = server.credits(app.getInstallationId());

        order(sub, "Will I find love this year?");
        assertEquals(credits - 7, server.credits(app.getInstallationId()));

        // The reading arrives with the next update of the submission.
        app.getAPIClientServiceHelper().updateSubmissions(new Long[]{sub.getId()}, app);
        TestBackend.await(() -> request(sub.getId()).getReading() != null);

        CustomReading screen = customReading(sub);
        CustomReadingReadyFragment ready = (CustomReadingReadyFragment) shown(screen);
        String text = ready.customReadingText.getText().toString();
        assertTrue(text, text.contains("this is Isabel") && text.contains("You asked: \"Will I find love this year?\""));

        ready.ratePositiveButton.performClick();
        long readingId = request(sub.getId()).getReading().getId();
        TestBackend.await(() -> server.log().contains("POST /readings/" + readingId + "/rating"));
        assertEquals(Reading.Rating.POSITIVE, request(sub.getId()).getReading().getRating());
    }

    @Test
    public void theAppIsRatedFromThePromptAfterAPositiveRatingAndThePromptDoesNotReturn() throws Exception {
        Submission sub = submit("isabel", KaaveFaliApplication.ReadingMode.TEXT);
        order(sub, "Will I find love this year?");
        app.getAPIClientServiceHelper().updateSubmissions(new Long[]{sub.getId()}, app);
        TestBackend.await(() -> request(sub.getId()).getReading() != null);
        AppRater.logEvent(app);   // two readings rated positively before this one
        AppRater.logEvent(app);

        // The third positive rating brings the prompt; the user rates the app.
        ((CustomReadingReadyFragment) shown(customReading(sub))).ratePositiveButton.performClick();
        click(ShadowDialog.getLatestDialog(), app.getString(R.string.dialog_button_right_now));

        // The list checks the prompt again on arrival, as after the next order.
        open(Submissions.class, new Intent(app, Submissions.class).putExtra(Submissions.ACTION_KEY_CHECK_APP_RATER, true));
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> {
            List<String> shown = new ArrayList<>();
            texts(d.getWindow().getDecorView(), shown);
            return shown.contains(app.getString(R.string.rate_title));
        }).count());
    }

    @Test
    public void tooFewCreditsLeadToTheStoreWithoutARequest() throws Exception {
        Submission sub = submit("isabel", KaaveFaliApplication.ReadingMode.TEXT);
        server.setBalance(app.getInstallationId(), 2, 0);

        CustomReadingOffer offer = offer(sub);
        CustomReadingOfferFragment fragment = (CustomReadingOfferFragment)
                offer.getSupportFragmentManager().findFragmentById(android.R.id.content);
        fragment.wishText.setText("Will I find love this year?");
        fragment.requestReadingButton.performClick();

        click(ShadowDialog.getLatestDialog(), app.getString(R.string.credits_warning_confirm_button));

        Intent next = shadowOf(offer).getNextStartedActivity();
        assertEquals(Store.class.getName(), next.getComponent().getClassName());
        assertTrue(server.log().stream().noneMatch(l -> l.endsWith("/submissions/" + sub.getId() + "/requests")));
        assertEquals(2, server.credits(app.getInstallationId()));
    }

    /** Taps the dialog's button with this text. */
    private static void click(Dialog dialog, String text) {
        List<View> all = new ArrayList<>();
        collectButtons(dialog.getWindow().getDecorView(), all);
        View button = null;
        for (View b : all) if (text.equals(((TextView) b).getText().toString())) button = b;
        assertNotNull(text, button);
        button.performClick();
    }

    private static void collectButtons(View view, List<View> out) {
        if (view instanceof android.widget.Button) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectButtons(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static List<String> chatTexts(ReadingChatFragment chat) {
        RecyclerView list = chat.getView().findViewById(R.id.messagesList);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            texts(holder.itemView, out);
        }
        return out;
    }

    @Test
    public void aChatMessageSentToTheTellerIsAnsweredInTheList() throws Exception {
        server.setClock(Clock.fixed(Instant.parse("2026-01-01T12:00:00Z"), ZoneOffset.UTC));   // within Isabel's hours
        Submission sub = submit("isabel", KaaveFaliApplication.ReadingMode.CHAT);
        app.getAPIClientServiceHelper().addReadingRequest(sub, null, null, AppTeller.ISABEL,
                KaaveFaliApplication.ReadingMode.CHAT, null, null, false, app);
        TestBackend.await(() -> request(sub.getId()) != null);

        CustomReading screen = customReading(sub);
        ReadingChatFragment chat = (ReadingChatFragment) shown(screen);
        TestBackend.await(() -> chatTexts(chat).stream().anyMatch(t -> t.contains("this is Isabel. Let me look at your cup.")));

        MessageInput input = chat.getView().findViewById(R.id.input);
        input.getInputEditText().setText("Will my job bring me money?");
        ((ViewGroup) input).getChildAt(1).performClick();

        TestBackend.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the answer comes with a later ping
            return chatTexts(chat).stream().anyMatch(t -> t.startsWith("About money and work: "));
        });
        assertTrue(chatTexts(chat).contains("Will my job bring me money?"));
    }

    /** The chat list's row that shows this text, scrolled to as the user would, after a layout pass of the list as the screen's next frame makes it. */
    private static View shownRow(ReadingChatFragment chat, String text) {
        RecyclerView list = chat.getView().findViewById(R.id.messagesList);
        for (int position = list.getAdapter().getItemCount(); position >= 0; position--) {
            if (position < list.getAdapter().getItemCount()) list.scrollToPosition(position);   // first as shown, then scrolled
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> shown = new ArrayList<>();
                texts(list.getChildAt(i), shown);
                if (shown.contains(text)) return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text + " among " + list.getAdapter().getItemCount() + " in a list " + list.getWidth() + "x" + list.getHeight());
    }

    @Test
    public void aQuestionTheServerRefusesInAChatWithFalciBaciIsShownFailedAndOffersARetry() throws Exception {
        Submission sub = submit("falcibaci", KaaveFaliApplication.ReadingMode.CHAT, EntertainmentType.COUNSEL);
        app.getAPIClientServiceHelper().addReadingRequest(sub, null, null, AppTeller.FALCIBACI,
                KaaveFaliApplication.ReadingMode.CHAT, null, null, false, app);
        TestBackend.await(() -> request(sub.getId()) != null);
        CustomReading screen = open(CustomReading.class, new Intent(app, CustomReading.class)
                .putExtra("EXTRA_SUBMISSION_ID", sub.getId()).putExtra("EXTRA_TELLER", "falcibaci"));
        shadowOf(Looper.getMainLooper()).idle();
        ReadingChatFragment chat = (ReadingChatFragment) shown(screen);
        TestBackend.await(() -> chatTexts(chat).stream().anyMatch(t -> t.contains("You may ask me up to 5 questions.")));

        List<Boolean> replies = new ArrayList<>();   // each send's reply, once the screen has handled it
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getBooleanExtra("success", false));
            }
        }, new IntentFilter("com.kaavefali.localcast.APIClientService.SEND_CHAT_MESSAGE_COMPLETED"));
        MessageInput input = chat.getView().findViewById(R.id.input);
        for (int i = 1; i <= 6; i++) {   // a sixth question before her answers come: over her limit, the server refuses it
            input.getInputEditText().setText("Question " + i);
            ((ViewGroup) input).getChildAt(1).performClick();
            shownRow(chat, "Question " + i);   // drawn while being sent
            int count = i;
            TestBackend.await(() -> replies.size() == count);
        }
        assertEquals(List.of(true, true, true, true, true, false), replies);

        View row = shownRow(chat, "Question 6");
        assertEquals(View.VISIBLE, row.findViewById(R.id.failure).getVisibility());
        row.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());   // retry or discard
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")   // a tablet: the details and the waiting view open beside the list
    public void aSecondOrderOnAnotherCupIsSentAndTheCardShowsTheStampsTheServerCounted() throws Exception {
        Submission first = submit("isabel", KaaveFaliApplication.ReadingMode.TEXT);
        Submission second = submit("isabel", KaaveFaliApplication.ReadingMode.TEXT);
        server.setBalance(app.getInstallationId(), 14, 0);
        server.setLoyalty(app.getInstallationId(), 7);

        CustomReadingOffer offer = order(first, "Will I find love this year?");
        // The order fills a slot and opens the card.
        assertEquals(CustomReadingCard.class.getName(), shadowOf(offer).getNextStartedActivity().getComponent().getClassName());

        // The other cup's details, then Isabel's button: her waiting view gets her prices and takes the wish.
        Submissions main = open(Submissions.class, new Intent(app, Submissions.class));
        main.switchToSubmissionDetails(second.getId(), false, null);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.submissionIsabelReading).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CustomReadingWaitingFragment waiting = (CustomReadingWaitingFragment) main.getSupportFragmentManager().findFragmentById(R.id.details_container);
        TestBackend.await(() -> waiting.requestReadingModeLayout.getVisibility() == View.VISIBLE);
        waiting.readingModeTextContainer.performClick();
        waiting.selectReadingModeButton.performClick();
        waiting.wishText.setText("Will my job bring me money?");
        waiting.requestReadingButton.performClick();
        TestBackend.await(() -> request(second.getId()) != null);
        assertEquals(0, server.credits(app.getInstallationId()));

        // The drawer's loyalty card shows all nine stamps.
        main.switchToLoyaltyCard(false);
        shadowOf(Looper.getMainLooper()).idle();
        CustomReadingCardFragment card = (CustomReadingCardFragment) main.getSupportFragmentManager().findFragmentById(R.id.details_container);
        for (View stamp : new View[]{card.loyaltyStamp01, card.loyaltyStamp02, card.loyaltyStamp03, card.loyaltyStamp04,
                card.loyaltyStamp05, card.loyaltyStamp06, card.loyaltyStamp07, card.loyaltyStamp08, card.loyaltyStamp09}) {
            assertEquals(View.VISIBLE, stamp.getVisibility());
        }
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")   // a tablet: the offers open beside the list
    public void theOffersBesideTheListShowTheirTellersPrices() throws Exception {
        Submission sub = submit("falcibaci", KaaveFaliApplication.ReadingMode.TEXT);
        Submissions main = open(Submissions.class, new Intent(app, Submissions.class));

        // The cup's "Ask Melek Abla or Jasmine" button: the offer gets the tellers it asks for.
        main.switchToSubmissionDetails(sub.getId(), false, null);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.submissionAutoReading).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AutoReadingOfferFragment auto = (AutoReadingOfferFragment) main.getSupportFragmentManager().findFragmentById(R.id.details_container);
        TestBackend.await(() -> auto.requestReadingLayout.getVisibility() == View.VISIBLE);
        assertEquals(app.getResources().getQuantityString(R.plurals.label_credit_value, 3, 3), auto.secondTellerCost.getText().toString());

        // The + button's wizard beside the list, with the tellers it asked for: a cup with three
        // pictures sent free to Falcı Bacı, then the offer beside the list shows the price of the
        // teller the backend names (Isabel).
        TestBackend.profile(app, "Ayse");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AddSubmissionFragment form = (AddSubmissionFragment) main.getSupportFragmentManager().findFragmentById(R.id.details_container);
        SubmissionFlowTest.choosing(form, app.getString(R.string.pickFromGallery));
        SubmissionFlowTest.galleryAnswers(main);
        TestBackend.await(() -> SubmissionWizardStorage.getInstance().getSubmissionId() != null);
        SelectTellerFragment list = SubmissionFlowTest.tellerList(form);
        SubmissionFlowTest.row(list, AppTeller.FALCIBACI).performClick();
        list.getView().findViewById(R.id.btnSelect).performClick();
        TestBackend.await(() -> main.getSupportFragmentManager().findFragmentById(R.id.details_container) instanceof CustomReadingOfferFragment);
        CustomReadingOfferFragment offer = (CustomReadingOfferFragment) main.getSupportFragmentManager().findFragmentById(R.id.details_container);
        assertEquals(app.getResources().getQuantityString(R.plurals.credit_text, 7, 7), offer.creditsText.getText().toString());
    }

    @Test
    public void aRequestTheTellerRefusesShowsHerMessageAndCostsNothing() throws Exception {
        Submission sub = submit("isabel", KaaveFaliApplication.ReadingMode.TEXT);
        int credits = server.credits(app.getInstallationId());

        order(sub, "Will my health get better soon?");
        assertFalse(request(sub.getId()).isValid());
        assertEquals(credits, server.credits(app.getInstallationId()));

        CustomReadingInvalidFragment refused = (CustomReadingInvalidFragment) shown(customReading(sub));
        String text = refused.invalidRequestMessage.getText().toString();
        assertTrue(text, text.startsWith("Ayse, health, lotteries and death are not read in a cup."));
    }

    @Test
    public void outsideHerHoursTheTellerIsAwayForAChatAndKeepMePostedAsksToBeNotified() throws Exception {
        server.setClock(Clock.fixed(Instant.parse("2026-01-01T23:00:00Z"), ZoneOffset.UTC));   // Isabel works 07-20 UTC
        Submission sub = submit("isabel", KaaveFaliApplication.ReadingMode.TEXT);

        CustomReadingWaitingFragment waiting = (CustomReadingWaitingFragment) shown(customReading(sub));
        TestBackend.await(() -> waiting.requestReadingModeLayout.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.message_currently_unavailable), waiting.creditsChatText.getText().toString());

        waiting.readingModeChatContainer.performClick();
        click(ShadowDialog.getLatestDialog(), app.getString(R.string.action_keep_me_posted));
        TestBackend.await(() -> server.log().contains("POST /tellers/notify"));
    }

    @Test
    public void aChatRefusedBecauseTheTellerLeftIsStillAChatWhenTheUserTapsAgainAfterSheIsBack() throws Exception {
        server.setClock(Clock.fixed(Instant.parse("2026-01-01T12:00:00Z"), ZoneOffset.UTC));   // within Isabel's hours
        Submission sub = submit("isabel", KaaveFaliApplication.ReadingMode.TEXT);

        CustomReadingWaitingFragment waiting = (CustomReadingWaitingFragment) shown(customReading(sub));
        TestBackend.await(() -> waiting.requestReadingModeLayout.getVisibility() == View.VISIBLE);
        waiting.readingModeChatContainer.performClick();
        server.setClock(Clock.fixed(Instant.parse("2026-01-01T23:00:00Z"), ZoneOffset.UTC));   // she has left: the chat is refused
        waiting.selectReadingModeButton.performClick();
        TestBackend.await(() -> waiting.requestReadingWishLayout.getVisibility() == View.VISIBLE);

        server.setClock(Clock.fixed(Instant.parse("2026-01-01T12:30:00Z"), ZoneOffset.UTC));   // she is back
        waiting.wishText.setText("Will my job bring me money?");
        waiting.requestReadingButton.performClick();
        TestBackend.await(() -> request(sub.getId()) != null);
        assertEquals(KaaveFaliApplication.ReadingMode.CHAT, request(sub.getId()).getReadingMode());
    }
}
