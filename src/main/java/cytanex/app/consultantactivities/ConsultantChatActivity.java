/*
 * Shows a consultant's message thread with one customer and lets the consultant reply to it.
 * onCreate starts GetNextQuestionForConsultant, which downloads the thread as a JSON array,
 * reverses it into jsonlist and keeps the routing fields of its final entry in static fields. Its
 * onPostExecute then binds MessageAdapter, which shares that same list. The send button starts
 * SendMessage with those routing fields and the typed text, and a response containing "true" calls
 * Refresh, which clears the list and fetches again. onCreate must run before onCreateView, because
 * onCreateView reads the context set there.
 */
package cytanex.app.consultantactivities;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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

public class ConsultantChatActivity extends DialogFragment {

    /**
     * Holds this fragment so that the Runnable in Refresh can hand it to a new fetch task.
     */
    ConsultantChatActivity invoking;
    String name;
    String login;
    String userID;
    String id;
    Context context;
    public Tools tools;
    MessageAdapter mGoogleCardAdapter;
    ListView listView;
    View rootViewMain;
    /**
     * guid, la, msisdn and op are static, so every instance of this class shares them. Each
     * successful fetch overwrites them, and the send button reads them. Until a fetch sets them,
     * they are null or still hold values left by an earlier instance.
     */
    private static String guid;
    private static String la;
    private static String msisdn;
    private static String op;
    private ActionBar actionBar;


    /**
     * One map per message, in display order. The fetch task fills it on a background thread, and
     * MessageAdapter reads it because it holds this same list object.
     */
    public ArrayList<HashMap<String, String>> jsonlist = new ArrayList<HashMap<String, String>>();

    /**
     * These keys name the JSON fields read from the server and are also the map keys that
     * MessageAdapter reads rows by.
     */
    private static final String VMSISDN = "Msisdn";
    private static final String VBODY = "Body";
    private static final String VDIRCETION = "Direction";
    private static final String VHANDLEDBY = "HandledBy";
    private static final String VGUID = "GuidId";
    private static final String VLA = "La";
    private static final String VOPERATOR = "Operator";
    private static final String VDATE = "Date";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.activity_consultant_chat,
                container, false);
        rootViewMain = rootView;

        // context is the application context taken in onCreate, and the font is loaded from assets
        // on each call.
        Typeface face = Typeface.createFromAsset(context.getAssets(),"Roboto-Light.otf");

            Button btn = (Button)rootView.findViewById(R.id.buttonid);
            btn.setTypeface(face);

            EditText ed = (EditText)rootView.findViewById(R.id.edittextid);
            ed.setTypeface(face);

            TextView txt = (TextView)rootView.findViewById(R.id.txtInfoMessage);
            txt.setTypeface(face);

            // This is the same button as btn, because rootViewMain was just set to rootView.
            Button send = (Button)rootViewMain.findViewById(R.id.buttonid);
            send.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {

                    // The routing values are copied when the button is pressed, so the reply goes
                    // to the message that was last at that moment even if a running fetch
                    // overwrites the static fields during the send.
                    String tempguid = guid;
                    String templa = la;
                    String tempmsisdn = msisdn;
                    String tempop = op;

                    EditText edit = (EditText)rootView.findViewById(R.id.edittextid);
                    String body = edit.getText().toString();
                    // This must come after getText, or the empty text would be sent instead of the
                    // typed body. The empty field shows the prompt as its hint.
                    edit.setText("");
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // rootViewMain is assigned before this listener is registered, so the send
                    // goes ahead once the keyboard is hidden.
                    if(rootViewMain != null){
                        inputManager.hideSoftInputFromWindow(v.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                        new SendMessage(userID, id, tempguid, templa, body,tempmsisdn,tempop).execute();
                    }

                }
            });

        return rootView;
    }

    /**
     * Can be called from any thread, and is called from SendMessage's background thread. It posts
     * its work to the UI thread because it changes views and starts an AsyncTask. It shows the
     * info message, hides the input until the new fetch shows it again, and empties the list and
     * detaches the adapter so that old rows disappear.
     */
    public void Refresh()
    {
        try {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    EditText ed = (EditText)rootViewMain.findViewById(R.id.edittextid);
                    Button btn = (Button)rootViewMain.findViewById(R.id.buttonid);
                    TextView txt = (TextView)rootViewMain.findViewById(R.id.txtInfoMessage);

                    txt.setVisibility(View.VISIBLE);
                    btn.setVisibility(View.GONE);
                    ed.setVisibility(View.GONE);
                    jsonlist.clear();
                    listView.setAdapter(null);
                    new GetNextQuestionForConsultant(invoking,userID,id,context).execute();
                }
            });

        } catch (Exception ex) {
            // Any exception, such as getActivity returning null after the fragment has detached,
            // is discarded, and then no refresh happens.
            ex.getMessage();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tools = new Tools();
        // The arguments are the bundle shared by ConsultantTabsPagerAdapter, and "id" is the value
        // that Tools.GetNextQuestion turns into the thread URL.
        name = getArguments().getString("name");
        userID = getArguments().getString("userID");
        id = getArguments().getString("id");
        login = getArguments().getString("login");
        context = getActivity().getApplicationContext();
        invoking = this;
        // The fetch starts before the view exists. Its results are bound only in onPostExecute,
        // which first checks that the view is there.
        new GetNextQuestionForConsultant(this,userID,id,context).execute();
    }

    /**
     * Returns the fragment's own list, not a copy.
     */
    private ArrayList<HashMap<String, String>> getItems() {
        return jsonlist;
    }

    /**
     * Fetches the thread in the background, fills jsonlist and the static routing fields, and
     * switches between the input views and the info message.
     */
    public class GetNextQuestionForConsultant extends AsyncTask<Void, Void, Void> {
        JSONArray reversed;
        ProgressDialog dialog = null;
        ConsultantChatActivity invokingActivity;
        String userId;
        String id;
        Context c;
        boolean failed;

        public GetNextQuestionForConsultant(ConsultantChatActivity act, String userId, String id, Context c ) {
            invokingActivity = act;
            this.userId = userId;
            this.id = id;
            this.c  = c;
        }

        @SuppressWarnings("deprecation")
        protected void onPreExecute() {
            // Modal, indeterminate dialog on the hosting activity. onPostExecute dismisses it if
            // the view still exists.
            dialog = ProgressDialog.show(getActivity(),
                    "Pobieram...", "Poczekaj...", true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                HttpClient httpClient = new DefaultHttpClient();
                final HttpGet httpGet = new HttpGet(tools.GetNextQuestion(id));
                final HttpResponse response = httpClient.execute(httpGet);
                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                String json_roboczy = tools.readAll(rd);
                httpClient.getConnectionManager().shutdown();

                // Only the exact text "[]" takes the empty branch. A response such as " [ ]" is
                // parsed instead, yields no rows and still shows the input views.
                if(!json_roboczy.equals("[]")) {

                    JSONArray jsonArray = new JSONArray(json_roboczy);
                    // reverse the order of the received messages
                    reversed = new JSONArray();
                    // Example: a response [A, B, C] gives i = 3, 2, 1, which reads indexes 2, 1,
                    // 0, so reversed is [C, B, A].
                    for(int i = jsonArray.length(); i > 0 ; i--){
                        reversed.put(jsonArray.getJSONObject(i-1));
                    }

                    if(reversed.length()>0)
                    {
                        for (int i = 0; i < reversed.length(); i++) {
                            JSONObject c = reversed.getJSONObject(i);

                            // getString throws if a key is missing, which ends the loop. Maps
                            // added before that stay in jsonlist, and failed is set.
                            String vmsisdn = c.getString(VMSISDN);
                            String vbody = c.getString(VBODY);
                            String vhandledby = c.getString(VHANDLEDBY);
                            String vdate = c.getString(VDATE);
                            String vdirection = c.getString(VDIRCETION);
                            String vguid = c.getString(VGUID);
                            String vla = c.getString(VLA);
                            String voperator = c.getString(VOPERATOR);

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

                            // the last message supplies the data used when answering
                            if(i == (reversed.length() - 1))
                            {
                                // After the reversal, the last entry is the first element of the
                                // server's array. For [A, B, C], the reply fields come from A.
                                guid = c.getString(VGUID);
                                la = c.getString(VLA);
                                msisdn = c.getString(VMSISDN);
                                op = c.getString(VOPERATOR);

                            }

                            jsonlist.add(map);

                        }
                    }

                // The input views are shown only when the response was not "[]" and parsed without
                // an exception.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        EditText ed = (EditText)rootViewMain.findViewById(R.id.edittextid);
                        Button btn = (Button)rootViewMain.findViewById(R.id.buttonid);
                        TextView txt = (TextView)rootViewMain.findViewById(R.id.txtInfoMessage);

                        txt.setVisibility(View.GONE);
                        btn.setVisibility(View.VISIBLE);
                        ed.setVisibility(View.VISIBLE);
                    }
                });
                }
                else
                {
                    // INVISIBLE keeps the input's space in the layout, while Refresh uses GONE,
                    // which removes it.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            TextView txt = (TextView)rootViewMain.findViewById(R.id.txtInfoMessage);
                            txt.setVisibility(View.VISIBLE);
                            EditText ed = (EditText)rootViewMain.findViewById(R.id.edittextid);
                            Button btn = (Button)rootViewMain.findViewById(R.id.buttonid);
                            btn.setVisibility(View.INVISIBLE);
                            ed.setVisibility(View.INVISIBLE);

                        }
                    });
                }


            } catch (Exception ex) {
                // On network and JSON failures the UI keeps its last state, and onPostExecute
                // still runs and tells the user.
                ex.getMessage();
                failed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // This runs on the UI thread. It binds the list view to a new adapter over jsonlist
            // and keeps a reference for Refresh. A fragment whose view is gone has nothing to bind.
            if (getView() == null)
                return;
            if (failed)
                ShowToast("Błąd pobierania", Toast.LENGTH_SHORT);
            final ListView myList = (ListView) getView().findViewById(R.id.activity_googlecards_listview);
            listView = myList;
            // The adapter builds each row from jsonlist.get(position), so rows always follow the
            // fragment's shared list.
            mGoogleCardAdapter = new MessageAdapter(c, jsonlist);
            myList.setAdapter(mGoogleCardAdapter);
            ArrayList<HashMap<String,String>> items = getItems();
            for(int i=0; i < items.size(); i++){
                mGoogleCardAdapter.add(items);
            }

            // Reached on success and on failure, but not when the fragment's view is already gone.
            dialog.dismiss();
        }
    }



    /**
     * Sends one reply built from the typed body and the routing values that were copied at click
     * time, and refreshes the thread when the server accepts it.
     */
    public class SendMessage extends AsyncTask<Void, Void, Void> {

        ProgressDialog dialog = null;
        String userId;
        String id;
        String tempguid;
        String templa;
        String tempmsisdn;
        String tempop;
        String body;
        boolean sent;

        public SendMessage(String userId, String id, String tempguid, String templa,
                           String body, String tempmsisdn, String tempop ) {
            this.userId = userId;
            this.id = id;
            this.tempguid = tempguid;
            this.templa = templa;
            this.tempmsisdn = tempmsisdn;
            this.tempop = tempop;
            this.body = body;
        }

        @SuppressWarnings("deprecation")
        protected void onPreExecute() {
            dialog = ProgressDialog.show(getActivity(),
                    "Wysyłam...", "Poczekaj...", true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                HttpClient httpClient = new DefaultHttpClient();
                // The body is encoded once before it is put into the URL. The whole URL is then
                // encoded again with '%' among the allowed characters, so the escapes from the
                // first step pass through unchanged.
                String url = tools.AnswerQuestion(Uri.encode(body), tempguid, templa, tempmsisdn, tempop);
                String urlEncoded = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
                final HttpGet httpGet = new HttpGet(urlEncoded);
                final HttpResponse response = httpClient.execute(httpGet);
                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                String json_roboczy = tools.readAll(rd);
                httpClient.getConnectionManager().shutdown();


                // Success is detected only by the substring "true" in the response. Any other
                // answer, or a failed request, leaves the thread as it is.
                if (json_roboczy.contains("true"))
                {
                    sent = true;
                    // Runs on the background thread, and Refresh posts its own work to the UI
                    // thread.
                    Refresh();
                }

            } catch (Exception ex) {
                // Any failure leaves sent false, so onPostExecute puts the text back.
                ex.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dialog.dismiss();
            // A reply that was not taken goes back into the field, and the user is told.
            if (!sent) {
                ((EditText) rootViewMain.findViewById(R.id.edittextid)).setText(body);
                ShowToast("Błąd wysyłania", Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Uses the application context, so a toast can be shown from either task.
     */
    public void ShowToast(String message, int length){
        CharSequence text = message;
        Toast toast = Toast.makeText(context, text, length);
        toast.show();
    }

    /**
     * Builds a new row for every position without reusing convertView. The layout comes from the
     * message direction and the icon from who handled it. Because the class is static, it reads
     * the key constants but no fragment state.
     */
    private static class MessageAdapter extends ArrayAdapter <ArrayList<HashMap<String, String>>> {

        /**
         * The constructor replaces this initial list with the list it is given.
         */
        ArrayList<HashMap<String, String>> jsonlist = new ArrayList<HashMap<String, String>>();
        private final Context mContext;
        ViewHolder viewholder;


        public MessageAdapter(Context context, ArrayList<HashMap<String, String>> jsonlist ) {
            mContext=context;
            this.jsonlist = jsonlist;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try
            {

                Typeface face = Typeface.createFromAsset(mContext.getApplicationContext().getAssets(),"Roboto-Light.otf");
                HashMap<String, String> item = jsonlist.get(position);
                View row = null;

                String dir = item.get(VDIRCETION);
                String handled = item.get(VHANDLEDBY);

                // A new holder is created for every row and stored as the row's tag.
                viewholder = new ViewHolder();

                // "I" marks an incoming message
                if(dir.equals("I"))
                {
                    // Only incoming rows show the sender's msisdn.
                    row = LayoutInflater.from(mContext).inflate(R.layout.messagereceived, parent, false);
                    LinearLayout linearLayout =(LinearLayout) row.findViewById(R.id.activity_card_image);
                    linearLayout.setBackgroundResource(R.drawable.ic_action_personwhite);
                    viewholder.msidn = (TextView) row.findViewById(R.id.activity_googlecards_card_txtmsisdn);
                    viewholder.msidn.setText(item.get(VMSISDN));
                    viewholder.msidn.setTypeface(face);
                }
                else
                {
                    row = LayoutInflater.from(mContext).inflate(R.layout.messageanswered, parent, false);
                    // An outgoing message whose HandledBy is "Ty" gets a different icon from one
                    // handled by anyone else.
                    if(handled.equals("Ty")) {
                        LinearLayout linearLayout =(LinearLayout) row.findViewById(R.id.activity_card_image);
                        linearLayout.setBackgroundResource(R.drawable.ic_action_tyblue);
                    }
                    else {
                        LinearLayout linearLayout =(LinearLayout) row.findViewById(R.id.activity_card_image);
                        linearLayout.setBackgroundResource(R.drawable.ic_action_cardblue);
                    }

                }

                viewholder.date = (TextView) row.findViewById(R.id.activity_googlecards_card_txtdate);
                viewholder.body = (TextView) row.findViewById(R.id.activity_googlecards_card_txtbody);

                viewholder.date.setTypeface(face);
                viewholder.body.setTypeface(face);

                row.setTag(viewholder);

                String bodynew = "Wiadomość: " + item.get(VBODY);

                viewholder.body.setText(bodynew);

                String date = item.get(VDATE);

                // Each 'T' in the date text becomes a space. For example, a value with a 'T'
                // between its date and time parts is shown with a space there.
                if(date.contains("T"))
                    date = date.replace('T', ' ');
                if(date.contains("T"))
                    date = date.replace('T', ' ');

                viewholder.date.setText(date);

                return row;
            }
            catch (Exception ex)
            {
                // An exception, such as a null Direction, or a null HandledBy on an outgoing row,
                // makes getView return null.
                ex.getMessage();
            }
            return null;

        }
        private static class ViewHolder {
            TextView msidn;
            TextView body;
            TextView date;
        }

    }

}
