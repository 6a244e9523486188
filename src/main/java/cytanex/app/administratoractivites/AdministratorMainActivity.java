package cytanex.app.administratoractivites;

import android.content.Intent;
import android.os.Bundle;

import cytanex.app.javatools.TabsActivity;

/**
 * Administrator's main screen: the consultants and chats tabs, with the extras LoginActivity
 * gives.
 */
public class AdministratorMainActivity extends TabsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        ShowTabs(new AdministratorTabsPagerAdapter(getSupportFragmentManager(), intent.getStringExtra("Name"),
                intent.getStringExtra("UserID"), this), "Konsultanci", "Czaty");
    }
}
