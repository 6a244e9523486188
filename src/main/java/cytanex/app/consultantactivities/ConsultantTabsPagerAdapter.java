/*
 * Supplies the consultant's tab pages to a pager: position 0 is the status page and position 1 is
 * the chat page. The constructor creates all three fragments once and gives them one argument
 * bundle built from its parameters. getItem returns those same instances every time.
 */
package cytanex.app.consultantactivities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class ConsultantTabsPagerAdapter extends FragmentPagerAdapter {

    ConsultantStatisticsActivity statistics;
    ConsultantStartActivity start;
    ConsultantChatActivity chat;
    /**
     * All three fragments get this same Bundle object, and it is filled before setArguments is
     * called.
     */
    Bundle consultantBundle = new Bundle();

    public ConsultantTabsPagerAdapter(FragmentManager fm, String name, String userID, String login, String id, String userinfoid, Context context) {
        super(fm);

        consultantBundle.putString("name",name);
        consultantBundle.putString("userID",userID);
        consultantBundle.putString("login",login);
        consultantBundle.putString("id",id);
        consultantBundle.putString("userinfoid",userinfoid);

        start = new ConsultantStartActivity();
        start.setArguments(consultantBundle);

        statistics = new ConsultantStatisticsActivity();
        statistics.setArguments(consultantBundle);
        
        chat=new ConsultantChatActivity();
        chat.setArguments(consultantBundle);

    }

    @Override
    public Fragment getItem(int index) {

        DialogFragment dialogfragment = null;

        switch (index) {
            case 0:
                dialogfragment = start;
                break;
            case 1:
                dialogfragment = chat;
                break;
        }

        // An index outside 0 and 1 returns null.
        return dialogfragment;
    }

    @Override
    public int getCount() {
        // This matches the two cases that getItem handles.
        return 2;
    }
}
