/*
 * Login screen for the call-center app. onCreate restores remembered credentials and may log in
 * automatically; the button handler validates the fields first. Both paths start Logowanie, which
 * shows a progress dialog and fetches the login JSON from the URL built by Tools. On success it
 * stores preferences, registers for push messages and opens the administrator or consultant
 * screen. State is shared through the "Settings" SharedPreferences and the tools field. onCreate
 * must create tools before any task runs, because the inner tasks read it from the outer instance.
 */
package cytanex.app.loginactivity;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import cytanex.app.R;
import cytanex.app.administratoractivites.AdministratorMainActivity;
import cytanex.app.consultantactivities.ConsultantMainActivity;
import cytanex.app.javatools.Tools;

public class LoginActivity extends ActionBarActivity {
    public Tools tools;
    public static final String PREFS_NAME = "Settings";
    public boolean logged = false;

    /**
     * Logowanie fills this on its background thread from "UserPermissions". Nothing clears it, so
     * entries from repeated attempts in one activity instance accumulate.
     */
    ArrayList<String> permissions = new ArrayList<>();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        tools = new Tools();

        SetFonts();

        ActionBar bar = getActionBar();
        bar.setDisplayShowHomeEnabled(true);
        bar.setTitle(" Call Center Mobile");
        bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#d35400")));

        // getPreference returns "" for a missing key, so on first run this comparison is simply
        // false.
        if(getPreference(this, "remember").equals("true"))
        {
            String login = getPreference(this, "login");
            String pass = getPreference(this, "pass");
            EditText el = (EditText)findViewById(R.id.etLogin);
            EditText ep = (EditText)findViewById(R.id.etPassword);
            el.setText(login, TextView.BufferType.EDITABLE);
            ep.setText(pass, TextView.BufferType.EDITABLE);
            ((CheckBox)findViewById(R.id.chbRemember)).setChecked(true);

            // An unchecked "remember" box only blanks login and pass, leaving "remember" as
            // "true". The next start then fills in empty fields and stops here without logging in.
            if(!login.equals("") && !pass.equals(""))
            {
                this.AutoLogIn(login, pass);
            }
        }
    }

    /**
     * Only building and starting the task can throw here, for example execute() on a task already
     * run. Network and parsing errors happen later in doInBackground and are handled there.
     */
    public void AutoLogIn(String login, String pass)
    {
        boolean isconnected = CheckInternetConnection();

        if (isconnected)
        {
            try
            {
                Logowanie logowanie = new Logowanie(this, login, pass);
                logowanie.execute();
            }
            catch (RuntimeException ex)
            {
                String errorMessage = ex.getMessage();
                ShowToast("Błąd logowania", 2);
            }
            catch (Exception exception)
            {
                String errorMessage = exception.getMessage();
                ShowToast("Błąd logowania", 2);
            }
        }
        else
            ShowToast("Brak internetu", 3);
    }

    /**
     * commit() writes synchronously and returns whether it succeeded. Logowanie calls this from
     * its background thread.
     */
    public static boolean setPreference(Context c, String key, String value) {
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        return (editor.commit());
    }

    public static String getPreference(Context c, String key) {
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String text = settings.getString(key, "");
        return text;
    }

    /**
     * The View argument is unused. Connectivity is checked before the field checks, so its own
     * error toast can appear even when a field is empty. Empty login is reported before empty
     * password.
     */
    public void Login(View view) {
        try {
            boolean isconnected = CheckInternetConnection();
            String name = ((EditText) findViewById(R.id.etLogin)).getText().toString();
            String pass = ((EditText) findViewById(R.id.etPassword)).getText().toString();

            if (TextUtils.isEmpty(name)) {
                ShowToast("Proszę podać login", 2);
            } else if (TextUtils.isEmpty(pass)) {
                ShowToast("Proszę podać hasło", 2);
            } else if (isconnected) {
                try {
                    Logowanie logowanie = new Logowanie(this, name, pass);
                    logowanie.execute();

                } catch (Exception exception) {
                    String errorMessage = exception.getMessage();
                    ShowToast("Błąd logowania", 2);
                }
            } else
                ShowToast("Brak internetu", 3);
        } catch (Exception ex) {
            String error = ex.getMessage();
            ShowToast("Błąd logowania", 2);
        }

    }

    /**
     * showDialog in onPreExecute and removeDialog in onPostExecute use this id. onCreateDialog
     * builds the dialog on the first request.
     */
    public static final int PLEASE_WAIT_DIALOG = 1;
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case PLEASE_WAIT_DIALOG:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setTitle("Logowanie");
                ((ProgressDialog) dialog).setMessage("Proszę czekać....");
                ((ProgressDialog) dialog).setCancelable(true);
            default:
                break;
        }
        return dialog;
    }

    /**
     * Returns false when there is no active network, when the network is not connected, or when
     * the lookup throws.
     */
    public boolean CheckInternetConnection()
    {
        boolean internet=false;
        try
        {
            ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo= connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected())
                internet=true;
        }
        catch (Exception ex)
        {
            String message=ex.getMessage();
            ShowToast("Błąd logowania", 2);
        }

        return internet;
    }

    private void SetFonts()
    {
        // The action bar title is looked up by a platform resource name that may not resolve,
        // hence the null check. The other views are expected in activity_login.
        int titleId = getResources().getIdentifier("action_bar_title", "id","android");
        TextView yourTextView = (TextView) findViewById(titleId);
        Typeface face = Typeface.createFromAsset(getAssets(), "Roboto-Light.otf");
        if (yourTextView != null)
            yourTextView.setTypeface(face);

        TextView tv2=(TextView)findViewById(R.id.tvLoginInfo);
        TextView tv3=(TextView)findViewById(R.id.tvPassword);
        EditText et=(EditText)findViewById(R.id.etLogin);
        EditText et2=(EditText)findViewById(R.id.etPassword);
        CheckBox chck=(CheckBox)findViewById(R.id.chbRemember);
        chck.setTypeface(face);
        tv2.setTypeface(face);
        tv3.setTypeface(face);
        et.setTypeface(face);
        et2.setTypeface(face);
        Button bt=(Button) findViewById(R.id.btnLogin);
        bt.setTypeface(face);
    }

    public void ShowToast(String message, int duration)
    {
        // The application context lets the background task's runOnUiThread callbacks call this as
        // well.
        Context context = getApplicationContext();
        CharSequence text = message;
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    /**
     * A non-static inner class, so it uses the outer tools, findViewById, preferences and
     * startActivity. Three outcomes follow. logged becomes true only after the next screen starts,
     * and failed is set by any exception. With neither set, the server rejected the credentials.
     */
    public class Logowanie extends AsyncTask<Void, Void, Void> {
        boolean logged=false;
        boolean failed=false;

        String name;
        String pass;
        LoginActivity invokingActivity;

        public Logowanie(LoginActivity invokingActivity, String name, String pass) {
            this.invokingActivity = invokingActivity;
            this.name = name;
            this.pass = pass;
        }

        @Override
        protected void onPreExecute() {
            invokingActivity.showDialog(PLEASE_WAIT_DIALOG);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                // Credentials are escaped so that characters like '&', '#' or '+' stay part of the value
                String urlEncoded = tools.Login(Uri.encode(name), Uri.encode(pass));
                // A second pass over the whole URL escapes anything not yet safe but keeps the
                // listed characters, including '%'. The escapes from the first pass are therefore
                // not doubled. For example, password "a&b" becomes "a%26b" and stays so, while the
                // real separators '?', '&' and '=' keep their meaning.
                urlEncoded = Uri.encode(urlEncoded, "@#&=*+-_.,:!?()/~'%");
                HttpGet getRequest = new HttpGet(urlEncoded);
                HttpResponse response = httpclient.execute(getRequest);

                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String jsonText = tools.readAll(rd);
                // Shutting down after readAll releases the connection only once the body has been
                // read in full.
                httpclient.getConnectionManager().shutdown();
                JSONObject json = new JSONObject(jsonText);

                CheckBox chb = (CheckBox) findViewById(R.id.chbRemember);
                // getString throws JSONException when a key is missing. The catch below then
                // treats this as a failed request, not as bad credentials.
                String userID = json.getString("EmployerID");
                String id = json.getString("ConsultantID");
                // ConsultantID "-1" means the credentials were rejected. logged stays false, and
                // onPostExecute reports "Błędne dane logowania".
                if (id.equals("-1")) {
                    logged = false;
                } else {
                    if (chb.isChecked()) {
                        setPreference(LoginActivity.this, "remember", "true");
                        EditText el = (EditText) findViewById(R.id.etLogin);
                        EditText ep = (EditText) findViewById(R.id.etPassword);
                        setPreference(LoginActivity.this, "login", el.getText().toString());
                        setPreference(LoginActivity.this, "pass", ep.getText().toString());
                    } else {
                        setPreference(LoginActivity.this, "login", "");
                        setPreference(LoginActivity.this, "pass", "");
                    }

                    // A '/' in LastName selects the administrator screen. "Nowak/a" splits into 2
                    // parts, so AdministratorMainActivity opens. "Nowak" or "Nowak/" gives 1 part,
                    // since split drops trailing empty strings, so ConsultantMainActivity opens.
                    String[] separatedLastName = json.getString("LastName").split("/");
                    String Name = json.getString("Name");
                    String userinfoid = json.getString("UserInfoId");

                    JSONArray jsonArray;
                    // A missing or malformed permissions array is ignored. Login continues with
                    // whatever entries were added before the error.
                    try {
                        jsonArray = json.getJSONArray("UserPermissions");
                        for (int i = 0; i < jsonArray.length(); i++)
                            permissions.add(jsonArray.get(i).toString());
                    } catch (Exception ex) {
                        String error = ex.getMessage();
                    }

                    Intent intent;
                    if (separatedLastName.length > 1)
                        intent = new Intent(LoginActivity.this, AdministratorMainActivity.class);
                    else
                        intent = new Intent(LoginActivity.this, ConsultantMainActivity.class);

                    String androidName = getDeviceName();
                    // A non-numeric ConsultantID throws NumberFormatException here. The
                    // credentials above were already saved, and the catch reports a login error.
                    int consultantId = Integer.parseInt(id);

                    setPreference(getApplicationContext(), "androidname", androidName);
                    setPreference(getApplicationContext(), "consultantid", String.valueOf(consultantId));
                    // Returns "" when the device lacks push support, or when no id is stored yet.
                    // In that case no RegisterGoogleAccount task starts.
                    String registrationId = RegisterWithGCM();

                    if (!registrationId.equals("")) {
                        RegisterGoogleAccount registerGoogleAccount = new RegisterGoogleAccount(invokingActivity, consultantId, androidName, registrationId);
                        registerGoogleAccount.execute();
                    }

                    intent.putExtra("Name", Name);
                    intent.putExtra("UserID", userID);
                    intent.putExtra("login", ((EditText) findViewById(R.id.etLogin)).getText().toString());
                    intent.putExtra("id", id);
                    intent.putExtra("userinfoid", userinfoid);
                    // startActivity comes first and finish() after it. Because logged is then
                    // true, onPostExecute skips removing the dialog.
                    startActivity(intent);
                    logged = true;
                    finish();
                }
            } catch (RuntimeException ex) {
                String errorMessage = ex.getMessage();
                failed = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShowToast("Błąd logowania", 2);
                    }
                });
            } catch (Exception exception) {
                String error = exception.getMessage();
                failed = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShowToast("Błąd logowania", 2);
                    }
                });
            }

            return null;

        }

        /**
         * An IllegalStateException from checkManifest is not caught here. It reaches the
         * RuntimeException handler in doInBackground and fails the whole login.
         */
        private String RegisterWithGCM() {
            Context context = getApplicationContext();
            try {
                GCMRegistrar.checkDevice(context);
            } catch (UnsupportedOperationException ex) {
                // No push service on this device: the log-in goes on without registering for it
                return "";
            }
            GCMRegistrar.checkManifest(context);
            // GCMRegistrar.register starts registration asynchronously, so the re-read below can
            // still return "" on the first run.
            String regId = GCMRegistrar.getRegistrationId(context);
            if (regId.equals("")) {
                GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
                regId = GCMRegistrar.getRegistrationId(context);
            }
            return regId;
        }

        /**
         * Runs on the UI thread after doInBackground. When failed is set, it only removes the
         * dialog.
         */
        @Override
        protected void onPostExecute(Void result) {
            {
                // A failed request has already shown "Błąd logowania".
                if (!logged) {
                    String errorInfo = "Błędne dane logowania";
                    invokingActivity.removeDialog(PLEASE_WAIT_DIALOG);
                    if (!failed)
                        Toast.makeText(invokingActivity, errorInfo, Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Avoids repeating the manufacturer. Manufacturer "acme" with model "acme X1" gives "Acme
         * X1", and with model "X1" gives "Acme X1".
         */
        public String getDeviceName() {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if (model.startsWith(manufacturer)) {
                return capitalize(model);
            } else {
                return capitalize(manufacturer) + " " + model;
            }
        }
        /**
         * Only the first character changes: "acme" becomes "Acme", "Acme" is returned as is, and
         * null or "" gives "".
         */
        private String capitalize(String s) {
            if (s == null || s.length() == 0) {
                return "";
            }
            char first = s.charAt(0);
            if (Character.isUpperCase(first)) {
                return s;
            } else {
                return Character.toUpperCase(first) + s.substring(1);
            }
        }

        /**
         * Sends the device name, push registration id and consultant id to the server, with mobile
         * set to 0. Every error is caught and ignored, so this request never affects the login
         * that started it.
         */
        public class RegisterGoogleAccount extends AsyncTask<Void, Void, Void>
        {
            LoginActivity invokingActivity;

            int consultantId;
            String androidName;
            String registrationId;

            public RegisterGoogleAccount(LoginActivity invokingActivity, int consultantId, String androidName, String registrationId)
            {
                this.invokingActivity=invokingActivity;
                this.consultantId=consultantId;
                this.androidName=androidName;
                this.registrationId=registrationId;
            }

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(Void... params)
            {
                try
                {
                    // Only the whole-URL pass below escapes these values. It keeps '&', '=', '/'
                    // and '+', so such characters in the device name or registration id pass
                    // through unchanged.
                    String urlEncoded=tools.RegisterGoogleConsultant(androidName, registrationId, consultantId, 0);
                    urlEncoded = Uri.encode(urlEncoded, "@#&=*+-_.,:!?()/~'%");

                    HttpClient httpClient = new DefaultHttpClient();
                    HttpGet httpGet = new HttpGet(urlEncoded);

                    HttpResponse response = httpClient.execute(httpGet);

                    BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    String jsonText = tools.readAll(rd);
                    httpClient.getConnectionManager().shutdown();
                    // The response counts as saved only when the body is exactly "true". Any other
                    // reply, including one with whitespace, compares false.
                    boolean isSaved = jsonText.equals("true");

                }
                catch (Exception exception)
                {
                    String error = exception.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }

        }
    }


}
