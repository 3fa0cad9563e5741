package com.pelsalia.kaavefali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.models.User;
import com.pelsalia.kaavefali.tellers.EntertainmentType;
import com.pelsalia.kaavefali.ui.SettingsFragment;
import com.pelsalia.kaavefali.ui.Submissions;
import com.pelsalia.kaavefali.ui.Tutorial;
import com.pelsalia.kaavefali.ui.layout.SubmissionCursorRecyclerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import server.KaaveFaliServer;

/** The main screen after the start: the kept submissions as rows and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private KaaveFaliApplication app;

    @Before
    public void setUp() throws Exception {
        TestBackend.get();
        app = (KaaveFaliApplication) RuntimeEnvironment.getApplication();
        HostServices.install(app);
        app.setTutorialDisplayed(Tutorial.TutorialVersion.VER_ONE);
    }

    private void keep(long id, String name, long daysAgo) {
        Date date = new Date(System.currentTimeMillis() - daysAgo * 86400000L);
        app.getDatabaseHelper().getSubmissionDataDao().create(new Submission(id, name, new Date(0),
                User.Gender.FEMALE, User.Relationship.SINGLE, User.Job.EMPLOYED, "", false, false,
                "", "", "", "falcibaci", null, null, null, "en", EntertainmentType.COFFEE,
                KaaveFaliApplication.ReadingMode.TEXT, null, date));
    }

    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void theHeaderShowsTheBalanceThePacksBrought() throws Exception {
        TestBackend.get().setBalance(app.getInstallationId(), 12, 3);
        Submissions submissions = Robolectric.buildActivity(Submissions.class).setup().get();
        TestBackend.await(() -> app.getUserProfile().getCredits() == 12);
        shadowOf(Looper.getMainLooper()).idle();
        View header = submissions.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals("12", ((TextView) header.findViewById(R.id.txtCredits)).getText().toString());
        assertEquals("3", ((TextView) header.findViewById(R.id.txtFreebies)).getText().toString());
    }

    @Test
    public void theKeptSubmissionsShowNewestFirstAndTheDrawerOpensSettings() throws Exception {
        keep(101, "Older cup", 3);
        keep(102, "Newer cup", 1);

        Submissions submissions = Robolectric.buildActivity(Submissions.class).setup().get();
        long settle = System.currentTimeMillis() + 1500;
        TestBackend.await(() -> System.currentTimeMillis() > settle);

        RecyclerView list = submissions.findViewById(R.id.rvSubmissions);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        texts(list, rows);
        assertTrue(rows.toString(), rows.indexOf("Newer cup") >= 0 && rows.indexOf("Newer cup") < rows.indexOf("Older cup"));

        ListView drawer = submissions.findViewById(R.id.left_drawer);
        int settings = -1;
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            List<String> labels = new ArrayList<>();
            texts(row, labels);
            if (labels.contains(app.getString(R.string.drawer_settings))) settings = i;
        }
        assertTrue(settings >= 0);
        drawer.performItemClick(drawer.getAdapter().getView(settings, null, drawer), settings, settings);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = submissions.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(SettingsFragment.class, shown.getClass());
    }

    @Test
    public void aSwipedCupIsTheOneDeletedEvenWhenANewCupLandsAboveItBeforeTheUndoTimeRunsOut() throws Exception {
        KaaveFaliServer server = TestBackend.get();
        keep(201, "Swiped cup", 3);
        keep(202, "Other cup", 2);
        for (long id : new long[]{201, 202}) {
            Submission read = app.getDatabaseHelper().getSubmissionDataDao().queryForId(id);
            read.setStatus(Submission.Status.READ);
            app.getDatabaseHelper().getSubmissionDataDao().update(read);
        }
        ActivityController<Submissions> controller = Robolectric.buildActivity(Submissions.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.rvSubmissions);
        TestBackend.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 3);
        int swiped = 0;
        while (swiped < 3 && list.getAdapter().getItemId(swiped) != 201) swiped++;
        ((SubmissionCursorRecyclerAdapter) list.getAdapter()).pendingRemoval(swiped); // as the swipe's onSwiped does

        int rows = list.getAdapter().getItemCount();
        keep(203, "New cup", 0);
        controller.pause().resume();
        TestBackend.await(() -> list.getAdapter().getItemCount() == rows + 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestBackend.await(() -> server.log().stream().anyMatch(l -> l.matches("DELETE /submissions/20[12]")));
        assertTrue(server.log().toString(), server.log().contains("DELETE /submissions/201"));
        assertFalse(server.log().toString(), server.log().contains("DELETE /submissions/202"));
        long settle = System.currentTimeMillis() + 1500;   // the ad loads the resume started end within this case
        TestBackend.await(() -> System.currentTimeMillis() > settle);
    }
}
