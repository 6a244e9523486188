package cytanex.app.administratoractivites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cytanex.app.R;
import cytanex.app.StandInTestBase;

@RunWith(RobolectricTestRunner.class)
public class AdministratorMainActivityTest extends StandInTestBase {

    /** The administrator's screen, started with the extras LoginActivity gives it. */
    private ActivityController<AdministratorMainActivity> open() {
        ActivityController<AdministratorMainActivity> controller = start();
        settle();
        return controller;
    }

    /** Started, with its lists still loading. */
    private static ActivityController<AdministratorMainActivity> start() {
        Intent intent = new Intent().putExtra("Name", "Jan").putExtra("UserID", "1").putExtra("login", "admin")
                .putExtra("id", "1").putExtra("userinfoid", "101");
        return Robolectric.buildActivity(AdministratorMainActivity.class, intent).setup();
    }

    /** Long-presses the list's card at position and picks the context menu item with that title. */
    private static void choose(ListView list, int position, String title) {
        list.showContextMenuForChild(list.getChildAt(position));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getItem(i).toString().equals(title))
                items.performItemClick(null, i, i);
        settle();
    }

    @Test
    public void tabsAndPagesFollowEachOther() {
        AdministratorMainActivity activity = open().get();
        ActionBar bar = activity.getActionBar();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals("Konsultanci", bar.getTabAt(0).getText());
        assertEquals("Czaty", bar.getTabAt(1).getText());
        bar.selectTab(bar.getTabAt(1));
        assertEquals(1, pager.getCurrentItem());
        assertTrue(((AdministratorTabsPagerAdapter) pager.getAdapter()).getItem(1).getUserVisibleHint());
        pager.setCurrentItem(0);
        assertEquals(0, bar.getSelectedNavigationIndex());
    }

    @Test
    public void consultantsTabListsActiveConsultantsCards() {
        ListView list = (ListView) page(open().get(), 0).findViewById(R.id.activity_googlecards_listview);
        assertEquals(3, list.getAdapter().getCount());
        View anna = list.getAdapter().getView(0, null, list);
        assertEquals("Anna Kowalska", text(anna, R.id.activity_googlecards_card_txtNameSurname));
        assertEquals("Status lini: Wolny", text(anna, R.id.activity_googlecards_card_txtTelephoneConversation));
        assertEquals("Ost. zalogowanie : 2014-05-12 08:10:00", text(anna, R.id.activity_googlecards_card_txtLoggedIn));
        assertEquals("Ost. wylogowanie: 2014-05-12 15:55:00", text(anna, R.id.activity_googlecards_card_txtLoggedOut));
        assertEquals("2", text(anna, R.id.activity_googlecards_card_consultantid));
        assertEquals("0601200300", text(anna, R.id.activity_googlecards_card_txttelephone));
        assertEquals(R.drawable.off, imageOf(anna));

        View ewa = list.getAdapter().getView(1, null, list);
        assertEquals("Status lini: Rozmawia", text(ewa, R.id.activity_googlecards_card_txtTelephoneConversation));
        assertEquals(R.drawable.on, imageOf(ewa));
        // Marek's status is unknown (null): no image
        assertNull(((ImageView) list.getAdapter().getView(2, null, list)
                .findViewById(R.id.activity_googlecards_card_imageview)).getBackground());
    }

    @Test
    public void screenTurnedWhileListsLoad() {
        ActivityController<AdministratorMainActivity> controller = start();
        controller.recreate();
        settle();
        ListView list = (ListView) controller.get().findViewById(R.id.activity_googlecards_listview);
        assertEquals(3, list.getAdapter().getCount());
    }

    private static int imageOf(View card) {
        return shadowOf(((ImageView) card.findViewById(R.id.activity_googlecards_card_imageview)).getBackground())
                .getCreatedFromResId();
    }

    @Test
    public void consultantCardMenuNotifiesCallsAndTexts() {
        AdministratorMainActivity activity = open().get();
        ListView list = (ListView) page(activity, 0).findViewById(R.id.activity_googlecards_listview);

        choose(list, 0, "powiadom");
        Intent notify = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdminResponseNotification.class.getName(), notify.getComponent().getClassName());
        assertEquals("2", notify.getStringExtra("consultantid"));

        choose(list, 0, "zadzwoń");
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:601200300", call.getDataString());

        choose(list, 0, "wyślij sms");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("601200300", sms.getStringExtra("address"));
    }

    @Test
    public void onlyOneLeadingZeroIsDropped() {
        AdministratorMainActivity activity = open().get();
        ListView list = (ListView) page(activity, 0).findViewById(R.id.activity_googlecards_listview);
        list.setSelection(2);
        settle();
        choose(list, list.getChildCount() - 1, "zadzwoń");
        assertEquals("tel:048603400500", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void notificationButtonsSendTheirLabels() {
        int[] buttons = {R.id.btnNot, R.id.btnNotTwo, R.id.btnNotThird};
        for (int button : buttons) {
            AdminResponseNotification activity = Robolectric.buildActivity(AdminResponseNotification.class,
                    new Intent().putExtra("consultantid", "3")).setup().get();
            activity.findViewById(button).performClick();
            settle();
            Map<String, String> sent = server.notifications.get(server.notifications.size() - 1);
            assertEquals(text(activity.getWindow().getDecorView(), button), sent.get("message"));
            assertEquals("3", sent.get("ftid"));
            assertTrue(activity.isFinishing());
        }
        assertEquals(3, server.notifications.size());
    }

    @Test
    public void chatsTabAnswersWaitingChat() throws Exception {
        ActivityController<AdministratorMainActivity> controller = open();
        AdministratorMainActivity activity = controller.get();
        View chats = page(activity, 1);
        Spinner spinner = (Spinner) chats.findViewById(R.id.service_spinner);
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("Horoskop czat", spinner.getAdapter().getItem(1));
        spinner.setSelection(1);
        settle();
        ListView list = (ListView) chats.findViewById(R.id.activity_googlecards_chats);
        assertEquals(1, list.getAdapter().getCount());
        View card = list.getChildAt(0);
        assertEquals("Serwis: Horoskop czat", text(card, R.id.activity_googlecards_card_txtName));
        assertEquals("Treść: A w sprawach finansowych?", text(card, R.id.activity_googlecards_card_txtBody));
        assertEquals("Status: oczekuje", text(card, R.id.activity_googlecards_card_txtStatus));

        choose(list, 0, "Odpowiedz");
        Intent answer = shadowOf(activity).getNextStartedActivity();
        assertEquals(text(card, R.id.activity_googlecards_card_txtguid), answer.getStringExtra("guid"));
        assertEquals("1", answer.getStringExtra("userID"));

        controller.pause();
        AdminChatAnswering answering = Robolectric.buildActivity(AdminChatAnswering.class, answer).setup().get();
        settle();
        ListView thread = (ListView) answering.findViewById(R.id.activity_googlecards_listview);
        assertEquals(3, thread.getAdapter().getCount());
        View first = thread.getAdapter().getView(0, null, thread);
        assertEquals("Wiadomość: Jaki jest mój horoskop na jutro?", text(first, R.id.activity_googlecards_card_txtbody));
        ((EditText) answering.findViewById(R.id.edittextid)).setText("Dobry czas na oszczędzanie & inwestycje.");
        answering.findViewById(R.id.buttonid).performClick();
        settle();
        assertTrue(answering.isFinishing());
        assertEquals("Dobry czas na oszczędzanie & inwestycje.", new JSONArray(get("getquestion?guid=" + answer.getStringExtra("guid")))
                .getJSONObject(0).getString("Body"));

        controller.resume();
        settle();
        spinner.setSelection(1);
        settle();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void answerThatCannotBeSentStaysTyped() throws Exception {
        String guid = new JSONArray(get("getnextquestionforconsultant?id=2")).getJSONObject(0).getString("GuidId");
        AdminChatAnswering answering = Robolectric.buildActivity(AdminChatAnswering.class,
                new Intent().putExtra("guid", guid).putExtra("userID", "1")).setup().get();
        settle();
        server.stop();
        EditText field = (EditText) answering.findViewById(R.id.edittextid);
        field.setText("Proszę napisać jutro.");
        answering.findViewById(R.id.buttonid).performClick();
        settle();
        assertFalse(answering.isFinishing());
        assertEquals("Proszę napisać jutro.", field.getText().toString());
        assertEquals("Błąd wysyłania", ShadowToast.getTextOfLatestToast());
    }
}
