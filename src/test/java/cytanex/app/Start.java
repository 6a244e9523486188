package cytanex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cytanex.app.loginactivity.LoginActivity;
import server.ApiServer;

/**
 * The app's start here, with Robolectric as its host: starts the API stand-in on 127.0.0.1
 * (port from -Dport, else a free one), opens LoginActivity pointed at it and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void openLoginScreen() throws Exception {
        ApiServer server = ApiServer.start(Integer.getInteger("port", 0));
        System.setProperty("cytanex.server", server.url());
        System.out.println("API stand-in: " + server.url());
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        System.out.println("[" + activity.getActionBar().getTitle() + "]");
        print(activity.findViewById(android.R.id.content));
        server.stop();
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": "
                    + text.getText() + (text.getHint() == null ? "" : " (" + text.getHint() + ")"));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
