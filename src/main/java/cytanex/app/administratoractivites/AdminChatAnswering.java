/*
 * Shows the message thread for one question and lets the user send a reply to it. onCreate reads
 * the question guid and user id from the intent, styles the screen, attaches the send handler and
 * starts GetAdminQuestion. That task fetches the thread, fills jsonlist and stores la, msisdn and
 * op from one message in static fields. MessageAdapter renders jsonlist as incoming or answered
 * cards. The send button reads those statics and starts SendMessage, which closes the screen on
 * success or puts the typed text back on failure.
 */
package cytanex.app.administratoractivites;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nhaarman.listviewanimations.ArrayAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import cytanex.app.R;
import cytanex.app.javatools.Tools;

public class AdminChatAnswering extends Activity {


    /**
     * Builds the request URLs and reads response bodies for both background tasks.
     */
    public Tools tools;
    Context context;
    String name;
    String userID;
    /**
     * Question guid from the intent. It is used to fetch the thread and is also the guid sent with
     * every reply.
     */
    String guidMessage;
    View rootViewMain;
    /**
     * One map per message, in the reversed order built by GetAdminQuestion. It is filled on the
     * background thread and then shared by reference with MessageAdapter.
     */
    public ArrayList<HashMap<String, String>> jsonlist = new ArrayList<HashMap<String, String>>();
    MessageAdapter mGoogleCardAdapter;
    /**
     * Static, so every instance of this screen shares them. GetAdminQuestion sets la, msisdn and
     * op from the first element of the server's array, and the send button reads them; a send
     * before the load finishes uses whatever an earlier load left, or null.
     */
    private static String la, msisdn, op, guid;
    /**
     * Map keys. Each equals the JSON field name it is read from, so row maps carry the server's
     * names.
     */
    private static final String VGUID = "GuidId";
    private static final String VMSISDN = "Msisdn";
    private static final String VBODY = "Body";
    private static final String VDATE = "Date";
    private static final String VHANDLEDBY = "HandledBy";
    private static final String VDIRCETION = "Direction";
    private static final String VLA = "La";
    private static final String VOPERATOR = "Operator";
    ListView listView;
    /**
     * Lets the click listener, where this names the listener itself, hand the activity to
     * SendMessage.
     */
    AdminChatAnswering invoking;

    private ActionBar actionBar;


    /**
     * Shows the home icon, sets the title and paints the bar with a fixed colour.
     */
    private void SetActionBar() {
        ActionBar bar = getActionBar();
        bar.setDisplayShowHomeEnabled(true);
        bar.setTitle(" Administrator Odpowiadanie");
        bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#d35400")));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_chat_answering);
        tools = new Tools();
        Intent intent = getIntent();
        context = getApplicationContext();

        name = intent.getStringExtra("name");
        userID = intent.getStringExtra("userID");
        guidMessage = intent.getStringExtra("guid");

        invoking = this;


        actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setTitle("Administrator odpowiadanie");
        // The title view is looked up by the platform id name "action_bar_title" so the Roboto
        // Light face can be applied to it. Platforms without that view keep their own face.
        int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
        TextView yourTextView = (TextView) findViewById(titleId);
        Typeface face = Typeface.createFromAsset(getAssets(), "Roboto-Light.otf");
        if (yourTextView != null)
            yourTextView.setTypeface(face);

        Button btn = (Button) findViewById(R.id.buttonid);
        btn.setTypeface(face);

        EditText ed = (EditText) findViewById(R.id.edittextid);
        ed.setTypeface(face);


        // Runs after the setup above, so this title and the shown home icon replace the values set
        // a few lines earlier.
        SetActionBar();
        Button send = (Button) findViewById(R.id.buttonid);
        try {
            send.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The values are copied when the button is pressed, so a load that ends later
                    // cannot change the ones this send uses.
                    String templa = la;
                    String tempmsisdn = msisdn;
                    String tempop = op;


                    EditText editText = (EditText) findViewById(R.id.edittextid);
                    String body = editText.getText().toString();
                    // The body is captured before the field is emptied, so the typed text is what
                    // gets sent. The empty field shows the prompt as its hint.
                    editText.setText("");
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // The guid sent is the one from the intent, not one taken from the loaded
                    // messages.
                    new SendMessage(invoking, guidMessage, templa, body, tempmsisdn, tempop).execute();
                }
            });
        } catch (Exception ex) {
            String s = ex.getMessage();
        }
        // Started after the listener is attached, so the button can be pressed before the thread
        // has loaded.
        new GetAdminQuestion(this, userID, guidMessage, context).execute();
    }


    /**
     * Returns the live list, not a copy.
     */
    private ArrayList<HashMap<String, String>> getItems() {
        return jsonlist;
    }


    /**
     * Loads the thread in three steps: a blocking progress dialog, then fetching and parsing off
     * the UI thread, then binding the rows to the list. It must be started on the UI thread so
     * that onPreExecute and onPostExecute can touch views.
     */
    public class GetAdminQuestion extends AsyncTask<Void, Void, Void> {
        AdminChatAnswering invokingActivity;
        Context c;
        /**
         * Shadows the outer static guid, so the assignment in doInBackground updates only this
         * task's copy.
         */
        String guid;
        ProgressDialog dialog;
        JSONArray reversed;
        String userId;
        /**
         * Set only when doInBackground throws. onPostExecute reads it to decide on the error
         * toast.
         */
        boolean failed;

        public GetAdminQuestion(AdminChatAnswering invokingActivity, String userId, String guid, Context context) {
            this.invokingActivity = invokingActivity;
            this.userId = userId;
            this.guid = guid;
            c = context;
        }

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(invokingActivity, "Pobieram...", "Poczekaj...", true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(tools.GetQuestion(guid));
                HttpResponse httpResponse = httpClient.execute(httpGet);

                BufferedReader in = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                String jsonText = tools.readAll(in);
                httpClient.getConnectionManager().shutdown();
                // A reply of exactly [] skips parsing and the visibility switch below, so the list
                // stays empty and the controls keep their layout state. A reply of [ ] would still
                // parse to an empty array and show the input.
                if (!jsonText.equals("[]")) {

                    JSONArray jsonArray = new JSONArray(jsonText);
                    reversed = new JSONArray();
                    // Copies the array back to front. A server array [A, B, C] becomes [C, B, A],
                    // so the list shows the server's last element first.
                    for (int i = jsonArray.length(); i > 0; i--) {
                        reversed.put(jsonArray.getJSONObject(i - 1));
                    }

                    if (reversed.length() > 0) {
                        for (int i = 0; i < reversed.length(); i++) {
                            JSONObject c = reversed.getJSONObject(i);
                            String vmsisdn = c.getString("Msisdn");
                            String vbody = c.getString("Body");
                            String vhandledby = c.getString("HandledBy");
                            String vdate = c.getString("Date");
                            String vdirection = c.getString("Direction");
                            String vguid = c.getString(VGUID);
                            String vla = c.getString("La");
                            String voperator = c.getString("Operator");
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put(VMSISDN, vmsisdn);
                            map.put(VBODY, vbody);
                            map.put(VDATE, vdate);
                            map.put(VHANDLEDBY, vhandledby);
                            map.put(VDIRCETION, vdirection);
                            map.put(VGUID, vguid);
                            map.put(VLA, vla);
                            map.put(VMSISDN, vmsisdn);
                            map.put(VOPERATOR, voperator);
                            // The last reversed row is the server's first element (A in the
                            // example above). Its La, Msisdn and Operator become the values that
                            // every later reply uses.
                            if (i == reversed.length() - 1) {
                                guid = c.getString(VGUID);
                                la = c.getString(VLA);
                                msisdn = c.getString(VMSISDN);
                                op = c.getString(VOPERATOR);
                            }
                            jsonlist.add(map);
                        }
                    }
                    // View changes must happen on the UI thread, so they are posted instead of
                    // done here. This runs only when the reply was not [].
                    invokingActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EditText ed = (EditText) invokingActivity.findViewById(R.id.edittextid);
                            Button btn = (Button) invokingActivity.findViewById(R.id.buttonid);
                            TextView tv = (TextView) invokingActivity.findViewById(R.id.txtInfoMessage);
                            tv.setVisibility(View.GONE);
                            btn.setVisibility(View.VISIBLE);
                            ed.setVisibility(View.VISIBLE);
                        }
                    });
                }

            } catch (Exception ex) {
                ex.getMessage();
                failed = true;
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the load, whether it succeeded, failed or came back
            // empty.
            ListView myList = (ListView) findViewById(R.id.activity_googlecards_listview);
            listView = myList;
            mGoogleCardAdapter
                    = new MessageAdapter(c, jsonlist);

            myList.setAdapter(mGoogleCardAdapter);

            final ArrayList<HashMap<String, String>> items = getItems();
            // Makes one add call per row of jsonlist. getView ignores the added entry and reads
            // the row from jsonlist by position.
            for (int i = 0; i < items.size(); i++) {
                mGoogleCardAdapter.add(items);
            }
            // The dialog is dismissed even after a failed load, because doInBackground catches
            // every exception. A failed load is told to the user.
            dialog.dismiss();
            if (failed)
                ShowToast("Błąd pobierania", Toast.LENGTH_SHORT);
        }

    }


    /**
     * Uses the application context saved in onCreate, not the activity itself.
     */
    public void ShowToast(String mess, int length) {
        CharSequence text = mess;
        Toast toast = Toast.makeText(context, text, length);
        toast.show();
    }


    /**
     * Draws one card per message. It holds the same list object as the activity, so the rows added
     * there are the rows it renders.
     */
    private static class MessageAdapter extends ArrayAdapter<ArrayList<HashMap<String, String>>> {
        ViewHolder viewholder;
        ArrayList<HashMap<String, String>> jsonlist = new ArrayList<HashMap<String, String>>();
        private final Context mContext;


        public MessageAdapter(Context context, ArrayList<HashMap<String, String>> jl) {
            super();
            mContext = context;
            jsonlist = jl;
        }


        private static class ViewHolder {
            TextView msidn;
            TextView body;
            TextView date;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                Typeface face = Typeface.createFromAsset(mContext.getApplicationContext().getAssets(), "Roboto-Light.otf");

                HashMap<String, String> d = jsonlist.get(position);
                String dir = d.get("Direction");
                String handleby = d.get("HandledBy");
                viewholder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(mContext);
                View view = null;

                if (dir.equals("I")) {
                    view = inflater.inflate(R.layout.messagereceived, parent, false); // Card received
                    LinearLayout card = (LinearLayout) view.findViewById(R.id.activity_card_image);
                    card.setBackgroundResource(R.drawable.ic_action_personwhite); // card logo


                    viewholder.msidn = (TextView) view.findViewById(R.id.activity_googlecards_card_txtmsisdn);
                    viewholder.msidn.setText(d.get("Msisdn"));
                    viewholder.msidn.setTypeface(face);

                } else {
                    view = inflater.inflate(R.layout.messageanswered, parent, false); // Card answered
                    // Answers handled by Ty get their own icon, and every other handler shares the
                    // generic card icon.
                    if (handleby.equals("Ty")) {
                        LinearLayout card = (LinearLayout) view.findViewById(R.id.activity_card_image);
                        card.setBackgroundResource(R.drawable.ic_action_tyblue);
                    } else {
                        LinearLayout card = (LinearLayout) view.findViewById(R.id.activity_card_image);
                        card.setBackgroundResource(R.drawable.ic_action_cardblue);
                    }
                }
                viewholder.date = (TextView) view.findViewById(R.id.activity_googlecards_card_txtdate);
                viewholder.body = (TextView) view.findViewById(R.id.activity_googlecards_card_txtbody);


                viewholder.date.setTypeface(face);
                viewholder.body.setTypeface(face);

                view.setTag(viewholder);

                viewholder.body.setText("Wiadomość: "
                        + d.get("Body"));
                String date = d.get("Date");
                // Replaces every T with a space, so 0102T0304 is shown as 0102 0304.
                if (date.contains("T")) {
                    date = date.replace('T', ' ');
                }
                if (date.contains("T")) {
                    date = date.replace('T', ' ');
                }
                viewholder.date.setText(date);
                return view;
            } catch (Exception ex) {
                String s = ex.getMessage();
                return null;
            }
        }


    }


    /**
     * Sends one reply. The guid, la, msisdn, op and body are fixed when the task is built, so
     * later changes to the statics do not affect a send already started.
     */
    public class SendMessage extends AsyncTask<Void, Void, Void> {

        AdminChatAnswering ac;
        String tempguid;
        String templa;
        String tempmsisdn;
        String tempop;
        String body;
        ProgressDialog dialog;

        public SendMessage(AdminChatAnswering ac, String guid, String la, String body, String msisd, String op) {
            tempguid = guid;
            templa = la;
            tempmsisdn = msisd;
            tempop = op;
            this.body = body;
            this.ac = ac;
        }

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(ac, "Wysyłam...", "Poczekaj...", true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                HttpClient httpClient = new DefaultHttpClient();
                // The body is escaped on its own first, so a b&c becomes a%20b%26c and its &
                // cannot split the query. The second pass keeps URL structure characters and %, so
                // those escapes survive, and it encodes anything else left in the URL.
                String requestUri = tools.AnswerQuestion(Uri.encode(body), tempguid, templa, tempmsisdn, tempop);
                String uri = Uri.encode(requestUri, "@#&=*+-_.,:!?()/~'%");
                HttpGet httpGet = new HttpGet(uri);
                HttpResponse httpResponse = httpClient.execute(httpGet);
                BufferedReader in = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                String jsonText = tools.readAll(in);
                httpClient.getConnectionManager().shutdown();

                // Any response text containing "true" counts as success. Any other response, or a
                // failed request, leaves the screen open.
                if (jsonText.contains("true")) {
                    finish();
                }

            } catch (RuntimeException ex) {
                String se = ex.getMessage();
            } catch (Exception ex) {
                String se = ex.getMessage();
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {

            dialog.dismiss();
            // A reply that was not taken goes back into the field, and the user is told.
            if (!isFinishing()) {
                ((EditText) findViewById(R.id.edittextid)).setText(body);
                ShowToast("Błąd wysyłania", Toast.LENGTH_SHORT);
            }
        }

    }


}
