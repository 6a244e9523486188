package cytanex.app.consultantactivities;

import android.content.Intent;
import android.os.Bundle;

import cytanex.app.javatools.TabsActivity;

/**
 * Consultant's main screen: the Start and Chat tabs, with the extras LoginActivity gives.
 */
public class ConsultantMainActivity extends TabsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        ShowTabs(new ConsultantTabsPagerAdapter(getSupportFragmentManager(), intent.getStringExtra("Name"),
                intent.getStringExtra("UserID"), intent.getStringExtra("login"), intent.getStringExtra("id"),
                intent.getStringExtra("userinfoid"), this), "Start", "Chat");
    }
}
