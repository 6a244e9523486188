package cytanex.app.loginactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cytanex.app.R;
import cytanex.app.StandInTestBase;
import cytanex.app.administratoractivites.AdministratorMainActivity;
import cytanex.app.consultantactivities.ConsultantMainActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends StandInTestBase {

    private LoginActivity open() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        settle();
        return activity;
    }

    @Test
    public void opensWithTitleAndRobotoFace() {
        LoginActivity activity = open();
        int titleId = activity.getResources().getIdentifier("action_bar_title", "id", "android");
        assertEquals(" Call Center Mobile", ((TextView) activity.findViewById(titleId)).getText().toString());
        assertEquals("Roboto-Light.otf", fontOf(((EditText) activity.findViewById(R.id.etLogin)).getTypeface()));
    }

    @Test
    public void consultantLogsInToConsultantScreen() {
        LoginActivity activity = open();
        logIn(activity, "anna", "anna1");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConsultantMainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Anna", intent.getStringExtra("Name"));
        assertEquals("1", intent.getStringExtra("UserID"));
        assertEquals("anna", intent.getStringExtra("login"));
        assertEquals("2", intent.getStringExtra("id"));
        assertEquals("102", intent.getStringExtra("userinfoid"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void administratorLogsInToAdministratorScreen() {
        LoginActivity activity = open();
        logIn(activity, "admin", "admin1");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdministratorMainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1", intent.getStringExtra("UserID"));
    }

    @Test
    public void refusedLogInsSayWhy() {
        LoginActivity activity = open();
        logIn(activity, "", "anna1");
        assertEquals("Proszę podać login", ShadowToast.getTextOfLatestToast());
        logIn(activity, "anna", "");
        assertEquals("Proszę podać hasło", ShadowToast.getTextOfLatestToast());
        logIn(activity, "anna", "wrong");
        assertEquals("Błędne dane logowania", ShadowToast.getTextOfLatestToast());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        logIn(activity, "anna", "anna1");
        assertEquals("Brak internetu", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rememberedUserLogsInByItself() {
        LoginActivity first = open();
        ((CheckBox) first.findViewById(R.id.chbRemember)).setChecked(true);
        logIn(first, "ewa", "ewa1");
        shadowOf(first).getNextStartedActivity();

        LoginActivity next = open();
        assertEquals("ewa", ((EditText) next.findViewById(R.id.etLogin)).getText().toString());
        assertEquals("ewa1", ((EditText) next.findViewById(R.id.etPassword)).getText().toString());
        assertEquals("3", shadowOf(next).getNextStartedActivity().getStringExtra("id"));
        // and on every start after that
        assertEquals("3", shadowOf(open()).getNextStartedActivity().getStringExtra("id"));
    }

    @Test
    public void logInRegistersDeviceForPush() {
        logIn(open(), "anna", "anna1");
        Map<String, String> device = server.devices.get("2");
        assertEquals(GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication()), device.get("registrationId"));
        assertTrue(!device.get("deviceName").isEmpty());
    }
}
