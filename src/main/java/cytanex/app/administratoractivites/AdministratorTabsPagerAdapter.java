/*
 * Supplies the administrator screen's tabs to a view pager. The constructor builds the fragments
 * once and gives each the same argument bundle with name and userID. getItem then returns the
 * prebuilt instance for the requested index.
 */
package cytanex.app.administratoractivites;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class AdministratorTabsPagerAdapter extends FragmentPagerAdapter
 {
  
    AdministratorConsultantsListActivity consultants;
    AdministratorChatsActivity chats;
    AdministratorRadioActivity radio;
  
    /**
     * This one Bundle instance is set as the arguments of all three fragments.
     */
    Bundle witchesBundle = new Bundle();
    
    public AdministratorTabsPagerAdapter(FragmentManager fm,String name,String userID,Context context){     
        super(fm);
        witchesBundle.putString("name", name);
        witchesBundle.putString("userID", userID);
        
        consultants= new AdministratorConsultantsListActivity();
        consultants.setArguments(witchesBundle);
        
        chats=new AdministratorChatsActivity();
        chats.setArguments(witchesBundle);
        
        radio=new AdministratorRadioActivity();
       radio.setArguments(witchesBundle);
        
    }

    @Override
    public Fragment getItem(int index) {
        Fragment fragment = null;
        // Index 0 gives consultants and 1 gives chats. Any other index returns null, but getCount
        // limits the pager to indices 0 and 1.
        switch (index) {
        case 0:
            fragment = consultants;
            break;
        case 1:
            fragment = chats;  
            break;
      
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // get item count - equal to number of tabs
        return 2; 
    }
}
