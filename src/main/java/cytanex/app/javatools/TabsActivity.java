package cytanex.app.javatools;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import cytanex.app.R;

/**
 * Shows the pages of a pager adapter as the action bar's tabs. Choosing a tab shows its page and
 * swiping to a page selects its tab.
 */
public class TabsActivity extends FragmentActivity implements ActionBar.TabListener {

    ViewPager viewPager;

    public void ShowTabs(FragmentPagerAdapter adapter, String... titles) {
        setContentView(R.layout.activity_tabs);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        for (String title : titles)
            actionBar.addTab(actionBar.newTab().setText(title).setTabListener(this));

        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
