/*
 * Shows whether the consultant is online and lets them switch between online and offline. onCreate
 * starts CheckLoggedUser in read mode ("1"), and the button's Log starts it in toggle mode ("0").
 * Both modes read the status through Tools.SetOnlineStatus and pass the result to SetTextButton,
 * which updates the label and button on the UI thread. The status shows as off-line when the
 * response text contains "0".
 */
package cytanex.app.consultantactivities;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import cytanex.app.R;
import cytanex.app.javatools.Tools;

public class ConsultantStartActivity extends DialogFragment {

    String name;
    String login;
    String userID;
    Context context;
    public Tools tools;
    View rootViewMain;
    /**
     * Identifies the status record that every SetOnlineStatus call in this class uses.
     */
    String userinfoid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.activity_start_consultant,
                container, false);
        rootViewMain = rootView;

        Typeface face = Typeface.createFromAsset(context.getAssets(),"Roboto-Light.otf");

        TextView txt = (TextView) rootView.findViewById(R.id.txtLogInfo);
        txt.setTypeface(face);
        Button btn = (Button) rootView.findViewById(R.id.btnLogInfo);
        btn.setTypeface(face);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log();
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tools = new Tools();
        name = getArguments().getString("name");
        userID = getArguments().getString("userID");
        login = getArguments().getString("login");
        userinfoid = getArguments().getString("userinfoid");
        context = getActivity().getApplicationContext();
        // Integer.parseInt throws NumberFormatException if the "userID" argument is null or not a
        // number, and that ends onCreate.
        new CheckLoggedUser(this, Integer.parseInt(userID), context,"","1").execute();

    }

    /**
     * Each tap starts its own task in toggle mode. The task's modal progress dialog covers the
     * screen while it runs.
     */
    public void Log(){
        new CheckLoggedUser(this, Integer.parseInt(userID), context,"","0").execute();
    }

    /**
     * true shows the offline state with a green "rozpocznij" button. false shows the online state
     * with a red "zakończ" button. The views are looked up and changed on the UI thread, because
     * callers run in doInBackground, which may end before onCreateView has set rootViewMain.
     */
    public void SetTextButton(boolean logged){
        // Copied into a final local so that the anonymous Runnable can read it.
        final boolean f = logged;

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                final Button btn = (Button) rootViewMain.findViewById(R.id.btnLogInfo);
                final TextView tv = (TextView) rootViewMain.findViewById(R.id.txtLogInfo);
                if(!f){
                    btn.setText("zakończ");
                    btn.setBackgroundColor(Color.RED);
                    tv.setText("jesteś on-line");
                }
                else
                {
                    btn.setText("rozpocznij");
                    // Opaque ARGB colour, with alpha FF and RGB 32CD32.
                    btn.setBackgroundColor(0xFF32CD32);
                    tv.setText("jesteś off-line");
                }
            }
        });

    }

    /**
     * Reads the status, or toggles it and reads it again, depending on onlyInfo. Any other
     * onlyInfo value makes no request, and the dialog is still shown and dismissed.
     */
    public class CheckLoggedUser extends AsyncTask<Void, Void, Void> {
        ProgressDialog dialog = null;
        ConsultantStartActivity invokingActivity;
        int userId;
        Context c;
        String status;
        String onlyInfo;
        boolean failed;

        public CheckLoggedUser(ConsultantStartActivity act, int userId, Context c,String status, String onlyInfo ) {
            invokingActivity = act;
            this.userId = userId;
            this.c=c;
            this.status = status;
            this.onlyInfo = onlyInfo;
        }

        @SuppressWarnings("deprecation")
        protected void onPreExecute() {
            dialog = ProgressDialog.show(getActivity(),
                    "Pobieram...", "Poczekaj...", true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {

                // "1": only read the current status
                if(onlyInfo.equals("1"))
                {

                    HttpClient httpClient = new DefaultHttpClient();
                    // Every status read in this class passes "" and "1", and the two writes below
                    // pass "1"/"0" and "0"/"0".
                    final HttpGet httpGet = new HttpGet(tools.SetOnlineStatus(userinfoid, "", "1"));
                    final HttpResponse response = httpClient.execute(httpGet);
                    BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                    String json_roboczy = tools.readAll(rd);
                    httpClient.getConnectionManager().shutdown();

                    // Example: a response of "0" gives logged = true and the off-line view. Any
                    // text with a 0 anywhere in it, such as "10", gives the same result.
                    boolean logged = json_roboczy.contains("0");

                    if (logged) {
                        SetTextButton(true);
                    } else {
                        SetTextButton(false);
                    }

                }

                // "0": toggle the status, then read it again
                else if(onlyInfo.equals("0"))
                {

                    HttpClient httpClient = new DefaultHttpClient();
                    final HttpGet httpGet = new HttpGet(tools.SetOnlineStatus(userinfoid, "", "1"));
                    final HttpResponse response = httpClient.execute(httpGet);
                    BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    String json_roboczy = tools.readAll(rd);
                    httpClient.getConnectionManager().shutdown();

                    HttpClient httpClient2 = new DefaultHttpClient();

                    boolean logged = json_roboczy.contains("0");

                    // This sends the opposite of the status just read: "1" when the response
                    // contained "0", otherwise "0". The answer is consumed, so that httpClient2's
                    // connection is free for the read below.
                    if (logged)
                    {
                        final HttpGet httpGet2 = new HttpGet(tools.SetOnlineStatus(userinfoid, "1", "0"));
                        httpClient2.execute(httpGet2).getEntity().consumeContent();
                    }
                    else
                    {
                        final HttpGet httpGet2 = new HttpGet(tools.SetOnlineStatus(userinfoid, "0", "0"));
                        httpClient2.execute(httpGet2).getEntity().consumeContent();
                    }

                    // The status is read again after the write, so the button shows what the
                    // server now reports rather than the value that was requested.
                    final HttpGet hg = new HttpGet(tools.SetOnlineStatus(userinfoid, "", "1"));
                    final HttpResponse hr = httpClient2.execute(hg);
                    BufferedReader rd2 = new BufferedReader(new InputStreamReader(hr.getEntity().getContent()));
                    String json_roboczy2 = tools.readAll(rd2);
                    httpClient2.getConnectionManager().shutdown();


                    boolean logged2 = json_roboczy2.contains("0");

                    if (logged2) {
                        SetTextButton(true);
                    } else {
                        SetTextButton(false);
                    }
                }


            } catch (Exception ex) {
                // On any failure the button keeps its previous text and colour, and the dialog is
                // still dismissed in onPostExecute, which tells the user.
                ex.getMessage();
                failed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is dismissed first, and the toast uses the application context.
            dialog.dismiss();
            if (failed)
                Toast.makeText(context, "Błąd pobierania", Toast.LENGTH_SHORT).show();
        }
    }
}
