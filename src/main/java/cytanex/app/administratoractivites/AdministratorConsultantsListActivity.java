/*
 * Downloads the consultants for the user id in the fragment's arguments as JSON, keeps the active
 * ones, and shows them as animated cards in a list with a long-press menu. onCreate reads the
 * argument, registers with GCM and starts DownloadConsultants. Its doInBackground fills the shared
 * jsonlist with one string map per consultant, and its onPostExecute binds that list through
 * CardAdapter inside an animation adapter. CardAdapter draws each map into a recycled card view.
 * The context menu reads the consultant id or telephone back from the pressed card's TextViews to
 * start AdminResponseNotification, a phone call or an SMS.
 */
package cytanex.app.administratoractivites;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.OnDismissCallback;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;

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

public class AdministratorConsultantsListActivity extends DialogFragment{
     /**
      * These constants are both the JSON field names read in doInBackground and the map keys read
      * in getView, so changing one changes the expected server field and the card lookup together.
      */
     private static final String VNAME = "Name";
    private static final String VSTATUSONLINE = "StatusOnline";
    private static final String VTELEPHONECONVERSATOIN = "TelephoneConversation";
    private static final String VLOGGEDIN = "LoggedIn";
    private static final String VLOGGEDOUT = "LoggedOut";
    private static final String VCONSULTANTID = "ConsultantID";
    private static final String VLASTNAME = "LastName";
    private static final String VTELEPHONE = "Telephone";


    public Tools tools;
    Context context;
    CardAdapter mGoogleCardAdapter;
    String name;
    String userID;
    public static final int PLEASE_WAIT_DIALOG=1;
    
    /**
     * Filled on the background thread by doInBackground and read on the UI thread in
     * onPostExecute; CardAdapter is given this same list reference.
     */
    public ArrayList<HashMap<String, String>> jsonlist = new ArrayList<HashMap<String, String>>();

    public AdministratorConsultantsListActivity() {

    }

  
    /**
     * Keeps its own reference to the fragment's list and reads rows from it by position in
     * getView, rather than using the ArrayAdapter's item storage.
     */
    private static class CardAdapter extends ArrayAdapter<ArrayList<HashMap<String, String>>> {

        ArrayList<HashMap<String, String>> jsonlist = new ArrayList<HashMap<String, String>>();
        private final Context mContext;

        private static class ViewHolder {
        	TextView textName;
            TextView textConversation;
            TextView textTelephone;
            TextView textconsultantID; 
            TextView textLoggedIn;
            TextView textLoggedOut;

            ImageView imageView;
        }
        /**
         * Shared across getView calls; each call reassigns it, from a new holder or the recycled
         * view's tag, before any use, so it always refers to the row being bound.
         */
        ViewHolder viewHolder;
        


        public CardAdapter(final Context context, ArrayList<HashMap<String, String>> jl ) {
            mContext = context;
            jsonlist=jl;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view = convertView;
            // Views are inflated only when the list has none to recycle. The holder is stored as
            // the view's tag so recycled views skip the findViewById lookups.
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.expendable, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.textName = (TextView) view.findViewById(R.id.activity_googlecards_card_txtNameSurname);
                view.setTag(viewHolder);
                viewHolder.textLoggedIn = (TextView) view.findViewById(R.id.activity_googlecards_card_txtLoggedIn);
                viewHolder.textLoggedOut = (TextView) view.findViewById(R.id.activity_googlecards_card_txtLoggedOut);
                viewHolder.textConversation =(TextView) view.findViewById(R.id.activity_googlecards_card_txtTelephoneConversation);
                viewHolder.imageView = (ImageView) view.findViewById(R.id.activity_googlecards_card_imageview);
                viewHolder.textconsultantID=(TextView) view.findViewById(R.id.activity_googlecards_card_consultantid);
                viewHolder.textTelephone=(TextView) view.findViewById(R.id.activity_googlecards_card_txttelephone);

            } else {
                viewHolder = (ViewHolder) view.getTag();

            }         

                // The position indexes jsonlist directly, so the list must not shrink while it is
                // shown.
                HashMap<String, String> stringStringHashMap=jsonlist.get(position);
                viewHolder.textName.setText(stringStringHashMap.get(VNAME));
               
                // Timestamps come in ISO form; show the 'T' separator as a space
                String login = stringStringHashMap.get(VLOGGEDIN);
                String logou =stringStringHashMap.get(VLOGGEDOUT);
                   // replace swaps every 'T' in the string, not only the first one.
                   if(login.contains("T")){
                   login=login.replace('T', ' ');
                   }
                   if(logou.contains("T")){
                       logou=logou.replace('T', ' ');
                       }          
                       viewHolder.textLoggedIn.setText("Ost. zalogowanie : "+login);
                       viewHolder.textLoggedOut.setText("Ost. wylogowanie: "+logou);
                       viewHolder.textconsultantID.setText(stringStringHashMap.get(VCONSULTANTID));
                       viewHolder.textTelephone.setText(stringStringHashMap.get(VTELEPHONE));
                       
                       // The font is loaded from assets again on each getView call, that is, once
                       // per row bind.
                       Typeface tf= Typeface.createFromAsset(mContext.getAssets(),"Roboto-Light.otf");
                       viewHolder.textconsultantID.setTypeface(tf);
                       viewHolder.textLoggedOut.setTypeface(tf);
                       viewHolder.textTelephone.setTypeface(tf);
                       viewHolder.textLoggedIn.setTypeface(tf);
                       viewHolder.textName.setTypeface(tf);
                       viewHolder.textConversation.setTypeface(tf);
                       
                       setTelephoneConversatoin(stringStringHashMap.get(VTELEPHONECONVERSATOIN),viewHolder);

                       setImageView(stringStringHashMap.get(VSTATUSONLINE),viewHolder);
          


            
            
            return view;
        }
        
        /**
         * Any value other than exactly "true", including "True" or an empty string, shows the free
         * line status.
         */
        private void setTelephoneConversatoin(String telephoneconversatoin, ViewHolder viewHolder){
            String telephoneStatus="";
                                        if(telephoneconversatoin.equals("true")){
                                            telephoneStatus="Rozmawia";
                                            }
                                            else{
                                            telephoneStatus="Wolny";
                                                
                                            }   
            viewHolder.textConversation.setText("Status lini: "+telephoneStatus);
        }
        
        private void setImageView(String status,ViewHolder viewHolder){
            int intst=0;
                                    
                                        // A value that is neither "true" nor "false" leaves intst
                                        // at 0, and setBackgroundResource(0) clears the
                                        // background, so a recycled card does not keep the
                                        // previous row's icon.
                                        if(status.equals("true")){
                                        intst=R.drawable.on;
                                        }
                                        else if(status.equals("false")){
                                            intst=R.drawable.off;
                                        }
                             
                                viewHolder.imageView.setBackgroundResource(intst);
       }
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_witches, container, false);
        final ListView lv = (ListView) rootView.findViewById(R.id.activity_googlecards_listview);
        // Registering the ListView makes a long press on a row open the menu built in
        // onCreateContextMenu, with the pressed row passed as the menu info's targetView.
        registerForContextMenu(lv);
        return rootView;
    }
    
    @Override                   
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {            
    if (v.getId()==R.id.activity_googlecards_listview)     {                     
        
     // The item ids are not used: onContextItemSelected matches on titles, so these strings must
     // equal its comparisons exactly.
     menu.add(0, 0, 0, "powiadom");

     menu.add(0, 1, 1, "zadzwoń");
     menu.add(0, 2, 2, "wyślij sms");
             }      
    } 
    
    @SuppressWarnings("null")
    @Override
    public boolean onContextItemSelected(MenuItem item) { 
    // Values are read back from the pressed card's TextViews, as getView bound them, rather than
    // from jsonlist.
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    View view =info.targetView;
    TextView textView; 
    if(item.getTitle().toString().equals("Odpowiedz"))
    {        
         textView = (TextView) view.findViewById(R.id.activity_googlecards_card_txtguid);
         String guidstring = textView.getText().toString();
         
         Intent intent = new Intent(getActivity(), AdminChatAnswering.class);
         intent.putExtra("name", name);
         intent.putExtra("userID", userID);
         intent.putExtra("guid",guidstring);
         startActivity(intent);

    }   
    else if(item.getTitle().toString().equals("powiadom"))
    {
        // Read from the hidden id field that getView fills with the ConsultantID value.
        textView = (TextView) view.findViewById(R.id.activity_googlecards_card_consultantid);
        String consultantid = textView.getText().toString();
        
         Intent intent = new Intent(getActivity(), AdminResponseNotification.class);
         intent.putExtra("consultantid", consultantid);
         startActivity(intent);
        
    }
    else if(item.getTitle().toString().equals("zadzwoń"))
    {

    
        textView=(TextView) view.findViewById(R.id.activity_googlecards_card_txttelephone);
        String tele=textView.getText().toString();
        // Drop a leading zero from the number
        boolean iszero=tele.startsWith("0");
        if(iszero){
        // Only one zero is removed, e.g. "00123" becomes "0123".
        tele=tele.substring(1);
        }
        // ACTION_CALL dials at once without a confirmation screen and needs the CALL_PHONE
        // permission.
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:"+tele));
        startActivity(callIntent);
    }
    else if(item.getTitle().toString().equals("wyślij sms"))
    {
        textView=(TextView) view.findViewById(R.id.activity_googlecards_card_txttelephone);
        String tele=textView.getText().toString();
        boolean iszero=tele.startsWith("0");
        if(iszero){
        tele=tele.substring(1);
        }
        
        // Opens the messaging app with the trimmed number as "address" and an empty body. The
        // number gets the same leading-zero trimming as in the call branch.
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setType("vnd.android-dir/mms-sms");
        smsIntent.putExtra("address",tele );
        smsIntent.putExtra("sms_body","");
        startActivity(smsIntent);
    }
    
    // Returns true for every item, including unmatched titles, so the selection is always treated
    // as handled.
    return true;          
    } 
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tools=new Tools();
        name=getArguments().getString("userID");
        userID=getArguments().getString("userID");
        context = getActivity().getApplicationContext();
        RegisterWithGCM();
        // Integer.parseInt throws if the userID argument is missing or not numeric, before the
        // download starts. The application context is passed so the task does not hold the
        // activity.
        new DownloadConsultants(this,Integer.parseInt(userID),context).execute();
     
    }
    
    /**
     * checkDevice throws if the device lacks GCM support; the list then shows without push
     * registration. checkManifest throws if the manifest is incomplete. Registration is requested
     * only when no id is stored yet.
     */
    private void RegisterWithGCM(){
        try {
            GCMRegistrar.checkDevice(context);
        } catch (UnsupportedOperationException ex) {
            return;
        }
        // Make sure the manifest was properly set
        GCMRegistrar.checkManifest(context);
        String regId = GCMRegistrar.getRegistrationId(context);
        if (regId.equals("")) { 
          // Registration is not present, register now with GCM        
          GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
        } else { // Device is already registered on GCM
            Log.v("Registration", "Already registered, regId: " + regId);

        }  
    }
    private ArrayList<HashMap<String, String>> getItems() {       
        return jsonlist;
    }
    

    
    

    /**
     * An inner class, so it reads and fills the fragment's jsonlist and uses tools, getActivity
     * and getView directly. It runs once per execute: onPreExecute, then doInBackground, then
     * onPostExecute.
     */
    public  class DownloadConsultants extends AsyncTask<Void, Void, Void> implements OnDismissCallback {
          ProgressDialog dialog;
          Fragment invokingActivity ;
         int userId;
         Context c;
         boolean failed;
        public DownloadConsultants(AdministratorConsultantsListActivity invokingActivity,int userId,Context context) {
      
          this.invokingActivity =invokingActivity;
          this.userId=userId;
          c=context;
          

        }
        
        @Override
        protected void onPreExecute() {
          // Indeterminate progress dialog on the hosting activity. It is dismissed at the end of
          // onPostExecute.
          dialog=ProgressDialog.show(getActivity(),"Pobieram...","Poczekaj...",true);
        }
        public void onCreateInBackground() {
      }

      @Override
      public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {
        for (int position : reverseSortedPositions) {
        }
      }
      @Override
      protected Void doInBackground(Void... arg0) {
        try {

              HttpClient httpClient = new DefaultHttpClient();
              // The request URL comes from tools.GetConsultants for this user id.
              HttpResponse response = httpClient.execute(new HttpGet(tools.GetConsultants(userId)));
              BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
              String jsonText = tools.readAll(in);
              // The connection manager is shut down only after readAll has consumed the whole
              // body.
              httpClient.getConnectionManager().shutdown();

               // The body must be a JSON array of objects. getString throws for any missing field,
               // which ends the loop in the catch. Rows added before that stay in jsonlist, and
               // failed is set.
               JSONArray jsonArray = new JSONArray(jsonText);
               for(int i = 0; i < jsonArray.length(); i++){
                  JSONObject c = jsonArray.getJSONObject(i);


                  String vname = c.getString(VNAME);
                  String vlastname=c.getString(VLASTNAME);
                  String vonline=c.getString(VSTATUSONLINE);
                  String vtelephoneconversation=c.getString(VTELEPHONECONVERSATOIN);
                  String vLogged_in=c.getString(VLOGGEDIN);
                  String vLogged_Out=c.getString(VLOGGEDOUT);
                  String vTelephoneConversation=c.getString(VTELEPHONECONVERSATOIN);
                  String vuserid=c.getString(VCONSULTANTID);
                  String vtelephone=c.getString(VTELEPHONE);
                  HashMap<String, String> map = new HashMap<String, String>();  
                  // First and last names are joined with one space, e.g. "first" and "last" give
                  // "first last".
                  map.put(VNAME, vname+" "+vlastname);
                  map.put(VSTATUSONLINE, vonline);
                  map.put(VTELEPHONECONVERSATOIN, vtelephoneconversation);
                  map.put(VLOGGEDIN, vLogged_in);
                  map.put(VLOGGEDOUT, vLogged_Out);
                  map.put(VTELEPHONECONVERSATOIN, vTelephoneConversation);
                  map.put(VCONSULTANTID,vuserid);
                  map.put(VTELEPHONE, vtelephone);
                  // Only active consultants are listed
                  String isActive=c.getString("IsActive");
                  // Only the exact string "true" keeps the row. Other rows are parsed and then
                  // dropped.
                  if(isActive.equals("true")){
                  jsonlist.add(map);
                  }
                  
               }            
              
       } catch (Exception e) {
                 String message = e.getMessage();
                 // Checked in onPostExecute to show the error toast.
                 failed = true;
       }


        
            return null;
      }
      @Override
      protected void onPostExecute(Void result) {
        // Runs on the UI thread after doInBackground, even when it ended in the catch, so an empty
        // or partial list is still bound, and the failure is told. A fragment whose view is gone
        // (the screen was turned or closed) has nothing to bind.
        if (getView() == null)
            return;
        if (failed)
            ShowToast("Błąd pobierania", Toast.LENGTH_SHORT);
        ListView myList = (ListView) getView().findViewById(R.id.activity_googlecards_listview);
        
        // The adapter gets the task's context, which is the application context, and the same
        // jsonlist the task filled.
        mGoogleCardAdapter = new CardAdapter(c,jsonlist);

        SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(
                mGoogleCardAdapter);
        // Cards animate in from the bottom after a 300 ms initial delay. setAbsListView gives the
        // animation adapter the list it animates.
        swingBottomInAnimationAdapter.setInitialDelayMillis(300);
        swingBottomInAnimationAdapter.setAbsListView(myList);
        myList.setAdapter(swingBottomInAnimationAdapter);

            ArrayList<HashMap<String, String>> items = getItems();
            for (int i = 0; i < items.size(); i++) {
                mGoogleCardAdapter.add(items);
            }

        dialog.dismiss();
      }



    }

    /**
     * Uses the context set in onCreate, which is the application context, for the toast.
     */
    public void ShowToast(final String message,final int duration){
        CharSequence text =message;
          Toast toast = Toast.makeText(context, text, duration);
          toast.show();
  }
    


}
