/*
 * Fragment that lets an administrator pick one of their services from a spinner and then shows
 * that service's unhandled messages as animated cards. onCreate reads the user id from the
 * arguments; each onResume clears both widgets and starts DownloadServices. DownloadServices
 * fetches the services JSON into two parallel lists and binds the spinner. Picking an entry starts
 * DownloadUnhandledMessagesPerService, which fills the shared jsonServices list that CardAdapter
 * then renders. The inner tasks share the fragment's fields: jsonServices, serviceslist,
 * servicesIds, tools and context.
 */
package cytanex.app.administratoractivites;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import cytanex.app.R;
import cytanex.app.javatools.Tools;

public class AdministratorChatsActivity extends Fragment {


    //region Constants
    private static final String SERVICE_ID_KEY = "ServiceId";
    private static final String SERVICE_NAME_KEY = "ServiceName";
    private static final String BODY_KEY = "Body";
    private static final String MESSAGE_GUID_KEY = "MessageGuid";
    /**
     * These keys are used both as JSON field names and as map keys; SERVICE_NAME_KEY and
     * SERVICE_NAME_FIELD_KEY hold the same text, so a map filled under one is read back under the
     * other.
     */
    private static final String SERVICE_NAME_FIELD_KEY = "ServiceName";
    private static final String QUEUES_STATUS_KEY = "QueuesStatus";
    //endregion


    CardAdapter mGoogleCardAdapter;
    Context context;
    public  Tools tools;
    /**
     * One map per message, appended by the messages task and read by CardAdapter through the same
     * list object.
     */
    public  ArrayList<HashMap<String, String>> jsonServices = new ArrayList<HashMap<String, String>>();
    /**
     * serviceslist and servicesIds run in parallel: index i in both describes the same service,
     * which is how a spinner position is turned into a service id.
     */
    List<String> serviceslist = new ArrayList<String>();
    List<String> servicesIds = new ArrayList<String>();

    /**
     * Kept as the string argument and only parsed to an int in onResume.
     */
    String userID;
    String name;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Fragments get onCreate before onCreateView, so context is already set when the font
        // asset is loaded here.
        View rootView = inflater.inflate(R.layout.activity_chats, container, false);
        ListView lv = (ListView) rootView.findViewById(R.id.activity_googlecards_chats);
        // Registering the list makes a long-press on it call onCreateContextMenu.
        registerForContextMenu(lv);
        Typeface face = Typeface.createFromAsset(context.getAssets(),"Roboto-Light.otf");
        TextView yourTextView = (TextView) rootView.findViewById(R.id.activity_googlecards_card_txtNameSurname);
        yourTextView.setTypeface(face);

        return rootView;
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        try {
            if (v.getId() == R.id.activity_googlecards_chats) {
                // Only the chats list gets an entry: group 0, item id 0, order 0; other views get
                // an empty menu.
                menu.add(0, 0, 0, "Odpowiedz");
            }
        } catch (Exception ex) {
            String s = ex.getMessage();
        }
    }

    @Override
    public void onResume() {

        // Runs on every resume, so returning to the fragment wipes the list and spinner and
        // reloads the services from scratch. A non-numeric userID makes parseInt throw, the catch
        // swallows it, and no download starts.
        try {

            ((ListView)this.getView().findViewById(R.id.activity_googlecards_chats)).setAdapter(null);
            Spinner spinner = (Spinner) this.getView().findViewById(R.id.service_spinner);
            spinner.setAdapter(null);
            spinner.setSelection(Integer.MIN_VALUE);
            new DownloadServices(this, Integer.parseInt(userID), context).execute();

        } catch (Exception ex) {
            String s = ex.getMessage();
        }
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        tools = new Tools();

        // The arguments must be set before creation and contain "userID"; they are read here
        // without a null check.
        name = getArguments().getString("userID");
        userID= getArguments().getString("userID");

        // The application context is kept for fonts, toasts and adapters, so it does not depend on
        // the hosting activity.
        context = this.getActivity().getApplicationContext();

    }

/**
 * Returns the shared list itself, so the caller sees later changes to it.
 */
private ArrayList<HashMap<String, String>> getItems() {
        return jsonServices;
        }

/**
 * Rows are read from jsonlist by position; the superclass item list only decides how many rows
 * there are.
 */
private static class CardAdapter extends ArrayAdapter<ArrayList<HashMap<String, String>>>
        {
private final Context mContext;
    ViewHolder viewHolder;
    ArrayList<HashMap<String, String>> jsonlist = new ArrayList<HashMap<String, String>>();

    private static class ViewHolder {
        TextView textName;
        TextView textBody;
        TextView textStatus;
        TextView textGuid;

    }


    public CardAdapter(Context context, ArrayList<HashMap<String, String>> jl) {
        mContext = context;
        this.jsonlist = jl;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup viewGroup) {

        View view = contentView;
        // A recycled row already carries its ViewHolder in its tag, so the views are looked up
        // only once per inflated row.
        if (view == null) {
            //Creates view if there is no reusable one
            view = LayoutInflater.from(mContext).inflate(R.layout.expendablemessage, viewGroup, false);

            viewHolder = new ViewHolder();
            // UI Binding
            viewHolder.textName = (TextView) view
                    .findViewById(R.id.activity_googlecards_card_txtName);
            view.setTag(viewHolder);
            viewHolder.textBody = (TextView) view
                    .findViewById(R.id.activity_googlecards_card_txtBody);
            viewHolder.textStatus = (TextView) view
                    .findViewById(R.id.activity_googlecards_card_txtStatus);
            viewHolder.textGuid = (TextView) view
                    .findViewById(R.id.activity_googlecards_card_txtguid);


        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // position must be below jsonlist.size(); this holds because the messages task adds
        // exactly one item per map in the list.
        HashMap<String, String> stringStringHashMap = jsonlist.get(position);

        // The three labelled fields get a prefix, while the GUID is shown as it is.
        viewHolder.textName.setText("Serwis: "+stringStringHashMap.get(SERVICE_NAME_FIELD_KEY));
        viewHolder.textBody.setText("Treść: "+stringStringHashMap.get(BODY_KEY));
        viewHolder.textStatus.setText("Status: "+stringStringHashMap.get(QUEUES_STATUS_KEY));
        viewHolder.textGuid.setText(stringStringHashMap.get(MESSAGE_GUID_KEY));

        Typeface face = Typeface.createFromAsset(mContext.getApplicationContext().getAssets(),"Roboto-Light.otf");
        viewHolder.textName.setTypeface(face);
        viewHolder.textBody.setTypeface(face);
        viewHolder.textStatus.setTypeface(face);
        viewHolder.textGuid.setTypeface(face);


        return view;
    }


        }

/**
 * Kept non-static so it can reach the fragment's tools, jsonServices and getView.
 */
public class DownloadUnhandledMessagesPerService extends AsyncTask<Void, Void, Void> {

    Context c;
    Fragment invokingActivity;
    ProgressDialog dialog;
    int serviceId;
    boolean failed;

    public DownloadUnhandledMessagesPerService(AdministratorChatsActivity invokingActivity, int serviceId, Context context) {
        this.invokingActivity = invokingActivity;
        this.serviceId = serviceId;
        this.c = context;
    }

    @Override
    protected void onPreExecute() {
        // The shared list is emptied on the UI thread before the download; doInBackground then
        // appends to it. The old adapter reads that list, so the list view lets go of it first.
        ((ListView) getView().findViewById(R.id.activity_googlecards_chats)).setAdapter(null);
        jsonServices.clear();
        dialog = ProgressDialog.show(getActivity(), "Pobieram...", "Poczekaj...", true);
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        try {

            String vname;
            String vguid;
            String vqueuestatus;
            String vbody;

            HttpClient httpClient = new DefaultHttpClient();
            // The request address comes from Tools for this service id. The whole body is read
            // into text and the connection manager is shut down before the JSON is parsed.
            HttpResponse httpResponse = httpClient.execute(new HttpGet(tools.GetUnhandledMessages(serviceId)));
            final BufferedReader in = new BufferedReader(
                    new InputStreamReader(httpResponse.getEntity().getContent())
            );

            String jsonText = tools.readAll(in);
            httpClient.getConnectionManager().shutdown();
            JSONArray jsonArray = new JSONArray(jsonText);

            // getString throws on a missing field and ends the loop, but maps already added stay.
            // For example, with three elements where the second lacks Body, only the first is
            // listed and failed is set.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject c = jsonArray.getJSONObject(i);
                vname = c.getString(SERVICE_NAME_KEY);
                vqueuestatus = c.getString(QUEUES_STATUS_KEY);
                vbody = c.getString(BODY_KEY);
                vguid = c.getString(MESSAGE_GUID_KEY);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put(SERVICE_NAME_KEY, vname);
                map.put(MESSAGE_GUID_KEY, vguid);
                map.put(QUEUES_STATUS_KEY, vqueuestatus);
                map.put(BODY_KEY, vbody);

                jsonServices.add(map);
            }


        } catch (Exception ex) {
            // Network, HTTP or JSON failures end here; onPostExecute still runs, shows whatever
            // was collected, possibly nothing, and tells the user.
            String s = ex.getMessage();
            failed = true;

        }


        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

        // A fragment whose view is gone (the screen was turned or closed) has nothing to bind.
        if (getView() == null)
            return;
        if (failed)
            Toast.makeText(context, "Błąd pobierania", Toast.LENGTH_SHORT).show();
        ListView myList = (ListView) getView().findViewById(R.id.activity_googlecards_chats);

        // c is the application context passed in by the spinner listener, and jsonServices is the
        // same list the adapter will index into.
        mGoogleCardAdapter = new CardAdapter(c, jsonServices);
        SwingBottomInAnimationAdapter swingBottomInAnimationAdapter =
                new SwingBottomInAnimationAdapter(mGoogleCardAdapter);
        // The first card starts its entry animation after 300 ms. The wrapper also needs the list
        // view to drive its animations.
        swingBottomInAnimationAdapter.setInitialDelayMillis(300);
        swingBottomInAnimationAdapter.setAbsListView(myList);

        myList.setAdapter(swingBottomInAnimationAdapter);

        ArrayList<HashMap<String, String>> items = getItems();
        for (int i = 0; i < items.size(); ++i) {
            // One entry per message so the adapter count matches; getView reads from jsonlist
            mGoogleCardAdapter.add(items);
        }

        // Runs only when the view still exists; the early return above skips it.
        dialog.dismiss();
    }

}


/**
 * Loads the administrator's services for the spinner and wires each selection to a messages
 * download.
 */
public class DownloadServices extends AsyncTask<Void, Void, Void> {

    Context c;
    /**
     * Both fields hold the same fragment; the typed one is handed to the messages task, whose
     * constructor needs that type.
     */
    AdministratorChatsActivity activity;
    Fragment  invokingActivity;
    ProgressDialog dialog;
    int userId;
    Spinner spinner;
    boolean failed;


    public DownloadServices(AdministratorChatsActivity invokingActivity, int userId, Context context) {
        activity = invokingActivity;
        this.invokingActivity = invokingActivity;
        this.userId= userId;
        this.c = context;
    }

    @Override
    protected void onPreExecute() {
        // Both lists are emptied on the UI thread before doInBackground appends to them, so a
        // reload never mixes old and new services.
        serviceslist.clear();
        servicesIds.clear();
        dialog = ProgressDialog.show(getActivity(), "Pobieram...", "Poczekaj...", true);
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        try {

            String vname;
            String vid;

            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(new HttpGet(tools.GetServices(userId)));
            final BufferedReader in = new BufferedReader(
                    new InputStreamReader(httpResponse.getEntity().getContent())
            );

            String jsonText = tools.readAll(in);
            httpClient.getConnectionManager().shutdown();
            JSONArray jsonArray = new JSONArray(jsonText);

            // Name and id are both read before either add, so a thrown JSONException never leaves
            // the two lists with different lengths.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject c = jsonArray.getJSONObject(i);
                vname = c.getString(SERVICE_NAME_KEY);
                vid = c.getString(SERVICE_ID_KEY);

                serviceslist.add(vname);
                servicesIds.add(vid);
            }


        } catch (Exception ex) {
            String s = ex.getMessage();
            failed = true;
        }



        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

        if (getView() == null)
            return;
        if (failed)
            Toast.makeText(context, "Błąd pobierania", Toast.LENGTH_SHORT).show();
        spinner = (Spinner)getView().findViewById(R.id.service_spinner);


        // Spinner positions follow serviceslist order, which matches servicesIds index for index.
        android.widget.ArrayAdapter<String> dataAdapter = new android.widget.ArrayAdapter<String>(
                context, R.layout.spinner_item, serviceslist);

        spinner.setAdapter(dataAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // The position selects the id. For example, names ["A","B"] with ids ["5","9"]:
                // choosing B gives position 1, so id 9 is downloaded. Every selection starts a new
                // task.
                new DownloadUnhandledMessagesPerService(activity,Integer.parseInt(servicesIds.get(arg2)), getActivity().getApplicationContext()).execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });

        // Like the messages task, the dialog is closed only when the view was still there to bind.
        dialog.dismiss();
    }

}


}
