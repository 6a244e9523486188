/*
 * Sends one of three fixed notifications for a consultant id taken from the intent. Each button
 * handler passes its own label text as the body to SendNotification, which starts SendNot. SendNot
 * shows the progress dialog built by onCreateDialog and sends the request off the UI thread. It
 * finishes the activity whether the request succeeds or fails, and it shows a toast only on
 * failure.
 */
package cytanex.app.administratoractivites;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import cytanex.app.R;
import cytanex.app.javatools.Tools;

public class AdminResponseNotification extends Activity {

    /**
     * Id passed to showDialog; onCreateDialog builds the matching progress dialog.
     */
    public static final int PLEASE_WAIT_DIALOG = 1;
    /**
     * From the intent extra consultantid. It is null if the extra is absent and is passed on
     * unchanged.
     */
    String consultantid;

    public Tools tools;
    Context context;


    private ActionBar actionBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_response_notification);
        tools = new Tools();
        Intent intent = getIntent();
        context = getApplicationContext();

        consultantid = intent.getStringExtra("consultantid");

        actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(" Wyślij powiadomienie");
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000")));
        int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
        TextView yourTextView = (TextView) findViewById(titleId);
        Typeface face = Typeface.createFromAsset(getAssets(), "Roboto-Light.otf");
        if (yourTextView != null)
            yourTextView.setTypeface(face);

        Button btnNot = (Button) findViewById(R.id.btnNot);
        Button btnNotTwo = (Button) findViewById(R.id.btnNotTwo);
        Button btnNotThird = (Button) findViewById(R.id.btnNotThird);
        btnNot.setTypeface(face);
        btnNotTwo.setTypeface(face);
        btnNotThird.setTypeface(face);

    }


    @Override
    public Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog = null;

        switch (id) {
            case PLEASE_WAIT_DIALOG:
                progressDialog = new ProgressDialog(this);
                progressDialog.setTitle("Wysyłanie notyfikacji");
                progressDialog.setMessage("Proszę czekać....");
                progressDialog.setCancelable(true);
                break;
        }

        return progressDialog;
    }

    /**
     * Takes a View to fit the click-handler signature. It sends the text of btnNot, so changing
     * that label changes what is sent; NTwo and NThree do the same for their buttons.
     */
    public void NOne(View v) {
        Button btn = (Button) findViewById(R.id.btnNot);
        String body = btn.getText().toString();
        SendNotification(body, consultantid);
    }

    public void NTwo(View v) {
        Button btn = (Button) findViewById(R.id.btnNotTwo);
        String body = btn.getText().toString();
        SendNotification(body, consultantid);
    }

    public void NThree(View v) {
        Button btn = (Button) findViewById(R.id.btnNotThird);
        String body = btn.getText().toString();
        SendNotification(body, consultantid);
    }


    /**
     * Each call starts a new task, so repeated taps send repeated notifications.
     */
    public void SendNotification(String body, String consultantid) {
        new SendNot(this, body, consultantid).execute();
    }


    /**
     * Uses the outer activity's tools and context, so it must be created from a live instance of
     * the activity.
     */
    public class SendNot extends AsyncTask<Void, Void, Void> {
        AdminResponseNotification activity;
        String body;
        String consultantId;
        boolean failed;

        public SendNot(AdminResponseNotification activity, String body, String consultantId) {
            this.activity = activity;
            this.body = body;
            this.consultantId = consultantId;
        }

        @Override
        protected void onPreExecute() {
            // The first showDialog call with this id gets its dialog from onCreateDialog.
            activity.showDialog(PLEASE_WAIT_DIALOG);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                String requestUri = tools.SendNotificationToFT(Uri.encode(body), consultantId);
                // Same encoding as a reply: the body is escaped on its own, then URL structure
                // characters and existing escapes are kept, and everything else is percent-encoded.
                String uri = Uri.encode(requestUri, "@#&=*+-_.,:!?()/~'%");
                HttpGet httpget = new HttpGet(uri);
                HttpResponse response = httpclient.execute(httpget);


                BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                String jsonText = tools.readAll(in);
                httpclient.getConnectionManager().shutdown();
                // The response must parse as a JSON object, otherwise the catch below runs. Either
                // way the activity finishes, and a failure is told to the user.
                JSONObject json = new JSONObject(jsonText);
                activity.finish();
            } catch (Exception ex) {
                String c = ex.getMessage();
                failed = true;
                activity.finish();
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            // The toast uses the application context saved in onCreate, because the activity has
            // already been asked to finish.
            activity.finish();
            if (failed)
                Toast.makeText(context, "Błąd wysyłania", Toast.LENGTH_SHORT).show();
        }
    }

}
