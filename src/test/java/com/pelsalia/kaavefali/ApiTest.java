package com.pelsalia.kaavefali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Message;
import android.os.Parcel;

import com.google.gson.Gson;
import com.pelsalia.kaavefali.api.APICreditPackDetails;
import com.pelsalia.kaavefali.api.APIQuestionDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import server.KaaveFaliServer;

/** The app's API client, as the app calls it, against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    private KaaveFaliApplication app;
    private KaaveFaliServer server;
    private final List<Message> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestBackend.get();
        app = (KaaveFaliApplication) RuntimeEnvironment.getApplication();
        HostServices.install(app);
    }

    private Message answer() throws InterruptedException {
        int before = answers.size();
        TestBackend.await(() -> answers.size() > before);
        return answers.get(answers.size() - 1);
    }

    @Test
    public void packsAtStartFillTheCreditPacksAndEndpoints() throws Exception {
        app.getAPIClient().getPacks(app, msg -> answers.add(Message.obtain(msg)));
        assertEquals(1, answer().arg1);

        List<String> products = new ArrayList<>();
        for (APICreditPackDetails pack : app.getCreditPacks()) products.add(pack.getProductId());
        assertTrue(products.contains("com.pelsalia.kaavefali.credits.10"));
        assertEquals(server.baseUrl(), app.getAPIEndpoints()[0]);
        assertEquals(server.credits(app.getInstallationId()), (int) app.getUserProfile().getCredits());
    }

    @Test
    public void settingsSavedComeBackWithThePacks() throws Exception {
        UserProfile profile = app.getUserProfile();
        profile.setName("Ayse");
        profile.setBirthDate(new java.util.GregorianCalendar(1990, 4, 17).getTime());
        profile.setGender(com.pelsalia.kaavefali.models.User.Gender.FEMALE);
        profile.setRelationship(com.pelsalia.kaavefali.models.User.Relationship.ENGAGED);
        profile.setJob(com.pelsalia.kaavefali.models.User.Job.STUDYING);
        app.getAPIClient().updateSettings(profile, msg -> answers.add(Message.obtain(msg)));
        assertEquals(1, answer().arg1);

        profile.setName("Someone else");
        app.getAPIClient().getPacks(app, msg -> answers.add(Message.obtain(msg)));
        assertEquals(1, answer().arg1);
        assertEquals("Ayse", app.getUserProfile().getName());
        assertEquals(com.pelsalia.kaavefali.models.User.Relationship.ENGAGED, app.getUserProfile().getRelationship());
    }

    @Test
    public void aPromoCodeIsTakenOnceAndRefusedTheSecondTime() throws Exception {
        int start = server.credits(app.getInstallationId());
        app.getAPIClient().consumePromoCode("KAAVE10", app, msg -> answers.add(Message.obtain(msg)));
        assertEquals(1, answer().arg1);
        assertEquals(start + 10, (int) app.getUserProfile().getCredits());

        app.getAPIClient().consumePromoCode("KAAVE10", app, msg -> answers.add(Message.obtain(msg)));
        assertEquals(0, answer().arg1);
        assertEquals(start + 10, server.credits(app.getInstallationId()));
        assertFalse(answers.get(1).getData().getString("userMessage").isEmpty());
    }

    @Test
    public void aQuestionAnsweredWithoutThePreAskFlagIsParcelled() {
        APIQuestionDetails details = new Gson().fromJson("{\"id\":7,\"question\":\"Will I travel?\",\"type\":\"YESNO\"}", APIQuestionDetails.class);
        Parcel parcel = Parcel.obtain();
        details.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals("Will I travel?", APIQuestionDetails.CREATOR.createFromParcel(parcel).getQuestion());
    }
}
