package cytanex.app.consultantactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cytanex.app.R;
import cytanex.app.StandInTestBase;
import cytanex.app.loginactivity.LoginActivity;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ConsultantMainActivityTest extends StandInTestBase {

    /** Anna's screen, started with the extras LoginActivity gives it. */
    private ConsultantMainActivity open() {
        return open(new Intent().putExtra("Name", "Anna").putExtra("UserID", "1").putExtra("login", "anna")
                .putExtra("id", "2").putExtra("userinfoid", "102"));
    }

    private ConsultantMainActivity open(Intent intent) {
        ConsultantMainActivity activity = Robolectric.buildActivity(ConsultantMainActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    private static void send(View chat, String reply) {
        ((EditText) chat.findViewById(R.id.edittextid)).setText(reply);
        chat.findViewById(R.id.buttonid).performClick();
        settle();
    }

    @Test
    public void tabsAndPagesFollowEachOther() {
        ConsultantMainActivity activity = open();
        ActionBar bar = activity.getActionBar();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(2, bar.getTabCount());
        assertEquals("Start", bar.getTabAt(0).getText());
        assertEquals("Chat", bar.getTabAt(1).getText());

        bar.selectTab(bar.getTabAt(1));
        assertEquals(1, pager.getCurrentItem());
        Fragment chat = ((ConsultantTabsPagerAdapter) pager.getAdapter()).getItem(1);
        assertTrue(chat instanceof ConsultantChatActivity && chat.getUserVisibleHint());

        pager.setCurrentItem(0);
        assertEquals(0, bar.getSelectedNavigationIndex());
    }

    @Test
    public void startTabShowsAndFlipsOnlineStatus() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(login, "anna", "anna1");
        View start = page(open(shadowOf(login).getNextStartedActivity()), 0);
        assertEquals("jesteś off-line", text(start, R.id.txtLogInfo));
        assertEquals("rozpocznij", text(start, R.id.btnLogInfo));

        start.findViewById(R.id.btnLogInfo).performClick();
        settle();
        assertEquals("jesteś on-line", text(start, R.id.txtLogInfo));
        assertEquals("zakończ", text(start, R.id.btnLogInfo));
        assertEquals(true, new JSONArray(get("getconsultants?id=1")).getJSONObject(1).getBoolean("StatusOnline"));

        start.findViewById(R.id.btnLogInfo).performClick();
        settle();
        assertEquals("jesteś off-line", text(start, R.id.txtLogInfo));
    }

    @Test
    public void chatTabShowsNextThreadAndSendsReply() throws Exception {
        String guid = new JSONArray(get("getnextquestionforconsultant?id=2")).getJSONObject(0).getString("GuidId");
        View chat = page(open(), 1);
        ListView list = (ListView) chat.findViewById(R.id.activity_googlecards_listview);
        assertEquals(3, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("48501100200", text(first, R.id.activity_googlecards_card_txtmsisdn));
        assertEquals("2014-05-12 10:01:00", text(first, R.id.activity_googlecards_card_txtdate));
        assertEquals("Wiadomość: Czy znajdę nową pracę?", text(first, R.id.activity_googlecards_card_txtbody));
        View answered = list.getAdapter().getView(1, null, list);
        assertEquals(null, answered.findViewById(R.id.activity_googlecards_card_txtmsisdn));
        assertEquals(View.GONE, chat.findViewById(R.id.txtInfoMessage).getVisibility());

        send(chat, "Tak, od lipca & z podwyżką +10%");
        JSONArray thread = new JSONArray(get("getquestion?guid=" + guid));
        assertEquals("Tak, od lipca & z podwyżką +10%", thread.getJSONObject(0).getString("Body"));
        list = (ListView) chat.findViewById(R.id.activity_googlecards_listview);
        View next = list.getAdapter().getView(0, null, list);
        assertEquals("48502200300", text(next, R.id.activity_googlecards_card_txtmsisdn));
    }

    @Test
    public void chatTabWithNothingWaitingShowsInfo() throws Exception {
        for (String waiting = get("getnextquestionforconsultant?id=2"); !waiting.equals("[]");
             waiting = get("getnextquestionforconsultant?id=2"))
            get("answerquestion?body=ok&guid=" + new JSONArray(waiting).getJSONObject(0).getString("GuidId"));
        View chat = page(open(), 1);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.txtInfoMessage).getVisibility());
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.buttonid).getVisibility());
    }

    @Test
    public void refusedReplyLeavesThreadShown() throws Exception {
        View chat = page(open(), 1);
        // a restarted server gives its threads new guids, so it no longer knows the shown one
        int port = server.port();
        server.stop();
        server = ApiServer.start(port);
        send(chat, "Tak");
        ListView list = (ListView) chat.findViewById(R.id.activity_googlecards_listview);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.buttonid).getVisibility());
        assertEquals("Tak", text(chat, R.id.edittextid));
        assertEquals("Błąd wysyłania", ShadowToast.getTextOfLatestToast());
        assertEquals(3, new JSONArray(get("getnextquestionforconsultant?id=2")).length());
    }

    @Test
    public void unreachableServerIsReportedOnBothTabs() {
        server.stop();
        open();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Błąd pobierania", ShadowToast.getTextOfLatestToast());
    }
}
