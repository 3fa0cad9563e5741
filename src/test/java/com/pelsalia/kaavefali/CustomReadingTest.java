package com.pelsalia.kaavefali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.pelsalia.kaavefali.api.APIGetTellerDetailsResult;
import com.pelsalia.kaavefali.models.Reading;
import com.pelsalia.kaavefali.models.ReadingRequest;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.models.User;
import com.pelsalia.kaavefali.tellers.AppTeller;
import com.pelsalia.kaavefali.tellers.EntertainmentType;
import com.pelsalia.kaavefali.tellers.TellerManager;
import com.pelsalia.kaavefali.ui.CustomReading;
import com.pelsalia.kaavefali.ui.CustomReadingOffer;
import com.pelsalia.kaavefali.ui.CustomReadingOfferFragment;
import com.pelsalia.kaavefali.ui.CustomReadingReadyFragment;
import com.pelsalia.kaavefali.ui.ReadingChatFragment;
import com.pelsalia.kaavefali.ui.Store;
import com.pelsalia.kaavefali.ui.Tutorial;

import com.stfalcon.chatkit.messages.MessageInput;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.Serializable;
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

    @Before
    public void setUp() throws Exception {
        server = TestBackend.get();
        app = (KaaveFaliApplication) RuntimeEnvironment.getApplication();
        HostServices.install(app);
        app.setTutorialDisplayed(Tutorial.TutorialVersion.VER_ONE);
    }

    /** A coffee submission (a virtual cup, so its images are complete) on the server, kept locally as the app keeps it. */
    private Submission submit(String teller, KaaveFaliApplication.ReadingMode mode) throws Exception {
        Date birth = new GregorianCalendar(1992, 2, 14).getTime();
        List<Message> answers = new ArrayList<>();
        KaaveFaliAPIClientRemote.getInstance(app.getInstallationId(), KaaveFaliApplication.API_URLS)
                .addSubmission("Ayse", birth, User.Gender.FEMALE, User.Relationship.SINGLE, User.Job.EMPLOYED, teller,
                        "tmp-" + System.nanoTime(), null, 3, "en", mode.name(), "COFFEE", "VC1", null,
                        msg -> answers.add(Message.obtain(msg)));
        TestBackend.await(() -> !answers.isEmpty());
        assertEquals(1, answers.get(0).arg1);
        long id = answers.get(0).getData().<com.pelsalia.kaavefali.api.APIAddSubmissionResult>getParcelable("result").getSubmissionId();
        Submission sub = new Submission(id, "Ayse", birth, User.Gender.FEMALE, User.Relationship.SINGLE, User.Job.EMPLOYED,
                "", true, false, "", "", "", teller, null, null, null, "en", EntertainmentType.COFFEE, mode, null, new Date());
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
        return Robolectric.buildActivity(CustomReadingOffer.class, intent).setup().get();
    }

    private ReadingRequest request(long submissionId) {
        Submission sub = app.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);
        for (ReadingRequest r : sub.getRequests()) return r;
        return null;
    }

    private CustomReading customReading(Submission sub) {
        Intent intent = new Intent(app, CustomReading.class)
                .putExtra("EXTRA_SUBMISSION_ID", sub.getId()).putExtra("EXTRA_TELLER", "isabel");
        CustomReading screen = Robolectric.buildActivity(CustomReading.class, intent).setup().get();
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

        CustomReadingOffer offer = offer(sub);
        CustomReadingOfferFragment fragment = (CustomReadingOfferFragment)
                offer.getSupportFragmentManager().findFragmentById(android.R.id.content);
        fragment.wishText.setText("Will I find love this year?");
        fragment.requestReadingButton.performClick();
        TestBackend.await(() -> request(sub.getId()) != null);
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
    public void tooFewCreditsLeadToTheStoreWithoutARequest() throws Exception {
        Submission sub = submit("isabel", KaaveFaliApplication.ReadingMode.TEXT);
        server.setBalance(app.getInstallationId(), 2, 0);

        CustomReadingOffer offer = offer(sub);
        CustomReadingOfferFragment fragment = (CustomReadingOfferFragment)
                offer.getSupportFragmentManager().findFragmentById(android.R.id.content);
        fragment.wishText.setText("Will I find love this year?");
        fragment.requestReadingButton.performClick();

        SweetAlertDialog warning = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(warning);
        View confirm = null;
        List<View> all = new ArrayList<>();
        collectButtons(warning.getWindow().getDecorView(), all);
        for (View b : all) {
            if (app.getString(R.string.credits_warning_confirm_button).equals(((TextView) b).getText().toString())) confirm = b;
        }
        assertNotNull(confirm);
        confirm.performClick();

        Intent next = shadowOf(offer).getNextStartedActivity();
        assertEquals(Store.class.getName(), next.getComponent().getClassName());
        assertTrue(server.log().stream().noneMatch(l -> l.endsWith("/submissions/" + sub.getId() + "/requests")));
        assertEquals(2, server.credits(app.getInstallationId()));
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

        TestBackend.await(() -> chatTexts(chat).stream().anyMatch(t -> t.startsWith("About money and work: ")));
        assertTrue(server.log().contains("POST /chats/ping"));
    }
}
