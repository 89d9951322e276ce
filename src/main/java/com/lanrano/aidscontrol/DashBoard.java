/*
 * Shows dashboard counts (registered, due, missed, defaulters, regular on treatment) fetched by
 * POST from the app's dashboard.php endpoint, and copies them into PreferenceManager so the same
 * screen can be rebuilt offline. onCreateView wires the views, calls getDashBoardData for the
 * user's own figures, then attaches spinnerListener; choosing a centre runs getCentreWiseData
 * against the same URL with a centre id added. The server's "global" flag decides whether the
 * centre spinner or a fixed centre label is shown. Both requests share requestqueue, progress and
 * TAG, and onStop cancels them, tears the queue down and dismisses any open dialog.
 */
package com.lanrano.aidscontrol;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DashBoard extends Fragment {
    PreferenceManager prefs;
    RequestQueue requestqueue;
    StringRequest stringrequest;
    /**
     * Shared by both loaders; each call replaces it with a new dialog, and onStop dismisses
     * whichever one was made last if it is still showing.
     */
    ProgressDialog progress = null;
    TextView txtPlhiv, txtDueList, txtMiss, txtDefaulter, txtRegularTreatment, txtCentre, txtDateason;
    Spinner spinner;
    CustomSpinnerAdapter customSpinnerAdapter;
    /**
     * Centre id parsed from the server reply or the cached value; the spinner position is this
     * plus one because position 0 is not a centre.
     */
    int centrePosition;
    /**
     * Set by spinnerListener just before getCentreWiseData and read back in that request's
     * getParams.
     */
    String selectedCentreId;
    String Url;
    public static final String TAG = "MyTag";
    public static final String KEY_REFERENCE_ID = "id";
    public static final String KEY_CENTRE_ID = "centreid";
    /**
     * Maps spinner position p to centre id ids[p-1]; entry k is the decimal text of k, so position
     * 1 gives "0" and position 24 gives "23".
     */
    String[] ids={"0","1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17","18","19","20","21","22","23"};

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_dash_board, container, false);
        prefs = new PreferenceManager(getActivity());
        ((HomeActivity) getActivity()).setActionBarTitle("Home");
        txtPlhiv = view.findViewById(R.id.txtplhivRegister);
        txtDueList = view.findViewById(R.id.txtduelist);
        txtMiss = view.findViewById(R.id.txtmiss);
        txtDefaulter = view.findViewById(R.id.txtdefaulters);
        txtRegularTreatment = view.findViewById(R.id.txtRegularTreatment);
        txtCentre = view.findViewById(R.id.txtDashBoardCentreName);
        txtDateason = view.findViewById(R.id.txtdateason);
        spinner = view.findViewById(R.id.spinDashboard);
        customSpinnerAdapter = new CustomSpinnerAdapter(getActivity(), getResources().getStringArray(R.array.centres));
        spinner.setAdapter(customSpinnerAdapter);
        // Both loaders post to this one endpoint and differ only in whether a "centreid" parameter
        // is sent along with "id".
        Url=prefs.getAppUrl()+"dashboard.php";
        getDashBoardData();
        spinner.setOnItemSelectedListener(spinnerListener);
        return view;
    }

    public AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
            // Position 0 sends no request. Otherwise, for example, position 3 gives ids[2] = "2";
            // when offline only a toast shows and the counts on screen stay as they were.
            if(position!=0){
                selectedCentreId = ids[position-1];
                if(isNetworkAvailable(getActivity())){
                    getCentreWiseData();
                }else{
                    Toast.makeText(getActivity(),"Please connect to internet",Toast.LENGTH_LONG).show();
                }

            }


        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };


    //to get the dashboard data when the centre is selected from the spinner
    private void getCentreWiseData() {
        // Not cancelable, so the cancel listener is not reached by back presses. The dialog stays
        // until onResponse, the error listener or onStop dismisses it.
        progress = ProgressDialog.show(getActivity(), "", "Please wait...");
        progress.setCancelable(false);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                progress.dismiss();
            }
        });
        progress.show();
        // A fresh request is built on every call and stored in stringrequest, replacing the
        // previous reference.
        stringrequest = new StringRequest(Request.Method.POST, Url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progress.dismiss();
                System.out.println("The response for the server in CentreWiseData is....." + response);
                try {
                    // All nine fields are read before any view or preference is written, so a
                    // missing key throws JSONException and leaves both screen and cache unchanged;
                    // a status other than "success" likewise changes nothing.
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");
                    if (status.trim().equals("success")) {
                        String plhivRegisteredCount = jsonObject.getString("phv");
                        String dueList = jsonObject.getString("expected");
                        String missCases = jsonObject.getString("missed");
                        String defaulters = jsonObject.getString("defaulters");
                        String regularTreatment = jsonObject.getString("treated");
                        String date = jsonObject.getString("date");
                        String global = jsonObject.getString("global").trim();
                        String centreId = jsonObject.getString("centreid").trim();
                        String centreName = jsonObject.getString("centrename").trim();
                        // The same values go to the views and to prefs, which getDashBoardData
                        // reads back when the device is offline.
                        txtPlhiv.setText(plhivRegisteredCount);
                        txtDueList.setText(dueList);
                        txtMiss.setText(missCases);
                        txtDefaulter.setText(defaulters);
                        txtRegularTreatment.setText(regularTreatment);
                        txtDateason.setText("Data as on date : " + date);
                        prefs.setPlhivRegistered(plhivRegisteredCount);
                        prefs.setDueList(dueList);
                        prefs.setMissedCases(missCases);
                        prefs.setDefaulters(defaulters);
                        prefs.setRegularOnTreatment(regularTreatment);
                        prefs.setDate(date);
                        // For a global user the spinner is shown but its selection is not moved
                        // here, so it keeps the centre just picked; centrePosition is still
                        // updated from the reply.
                        if (global.equals("1")) { // user has accessed to all centres
                            centrePosition = Integer.parseInt(centreId);
                            spinner.setVisibility(View.VISIBLE);
                        } else {
                            txtCentre.setVisibility(View.VISIBLE);
                            txtCentre.setText("ART Centre : " + centreName);
                        }
                        System.out.println("The setting centre Id is..." + centreId);
                        // These overwrite the centre id, flag and name stored by getDashBoardData,
                        // so the next offline start restores the centre last loaded here.
                        prefs.setCentreId(centreId);
                        prefs.setGlobalValue(global);
                        prefs.setCentreName(centreName);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                // Only timeout and no-connection errors show a toast here.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    if (!error.equals(null)) {
                        Toast.makeText(getActivity(), "Network connection error", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                System.out.println("The centre id is*******" + selectedCentreId);
                params.put(KEY_CENTRE_ID, selectedCentreId);
                params.put(KEY_REFERENCE_ID, prefs.getRefrenceId());
                return params;
            }
        };
        // A 20000 ms timeout with 0 retries means a single attempt; a server that does not answer
        // surfaces after about 20 s as TimeoutError, which shows the toast.
        stringrequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag lets onStop cancel every request from this fragment with one call.
        stringrequest.setTag(TAG);
        // One queue serves every request until onStop cancels its tagged requests and stops it.
        if (requestqueue == null) {
            requestqueue = Volley.newRequestQueue(getActivity());
        }
        requestqueue.add(stringrequest);
    }

    /**
     * Online, posts only the reference id; offline, refills every view from the values the last
     * successful response cached in prefs.
     */
    private void getDashBoardData() {
        if (isNetworkAvailable(getActivity())) {
            progress = ProgressDialog.show(getActivity(), "", "Please wait...");
            progress.setCancelable(false);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    progress.dismiss();
                }
            });
            progress.show();
            stringrequest = new StringRequest(Request.Method.POST, Url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    progress.dismiss();
                    System.out.println("The response for the server in getDashBoardData is....." + response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String status = jsonObject.getString("status");
                        if (status.trim().equals("success")) {
                            String plhivRegisteredCount = jsonObject.getString("phv");
                            String dueList = jsonObject.getString("expected");
                            String missCases = jsonObject.getString("missed");
                            String defaulters = jsonObject.getString("defaulters");
                            String regularTreatment = jsonObject.getString("treated");
                            String date = jsonObject.getString("date");
                            String global = jsonObject.getString("global").trim();
                            String centreId = jsonObject.getString("centreid").trim();
                            String centreName = jsonObject.getString("centrename").trim();
                            txtPlhiv.setText(plhivRegisteredCount);
                            txtDueList.setText(dueList);
                            txtMiss.setText(missCases);
                            txtDefaulter.setText(defaulters);
                            txtRegularTreatment.setText(regularTreatment);
                            txtDateason.setText("Data as on date : " + date);
                            prefs.setPlhivRegistered(plhivRegisteredCount);
                            prefs.setDueList(dueList);
                            prefs.setMissedCases(missCases);
                            prefs.setDefaulters(defaulters);
                            prefs.setRegularOnTreatment(regularTreatment);
                            prefs.setDate(date);
                            if (global.equals("1")) {
                                centrePosition = Integer.parseInt(centreId);
                                spinner.setVisibility(View.VISIBLE);
                                // Maps the centre id back to its spinner position, the inverse of
                                // ids[position-1]: centreid "4" selects position 5.
                                spinner.setSelection(centrePosition + 1);
                            } else {
                                txtCentre.setVisibility(View.VISIBLE);
                                txtCentre.setText("ART Centre : " + centreName);
                            }
                            System.out.println("The centre id from server is...." + centreId);
                            prefs.setCentreId(centreId);
                            prefs.setGlobalValue(global);
                            prefs.setCentreName(centreName);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progress.dismiss();
                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        if (!error.equals(null)) {
                            Toast.makeText(getActivity(), "Network connection error", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    System.out.println("The reference id is...." + prefs.getRefrenceId());
                    params.put(KEY_REFERENCE_ID, prefs.getRefrenceId());
                    return params;
                }
            };
            stringrequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            stringrequest.setTag(TAG);
            if (requestqueue == null) {
                requestqueue = Volley.newRequestQueue(getActivity());
            }
            requestqueue.add(stringrequest);
        } else {
            // Rebuilds the same layout choice from the cached global flag and centre id; for
            // example cached "1" and "4" show the spinner at position 5.
            if(prefs.getGlobalValue().equals("1")){ // the user has accessed to all centres
                centrePosition = Integer.parseInt(prefs.getCentreId());
                System.out.println("The centre ID is...."+centrePosition);
                spinner.setVisibility(View.VISIBLE);
                spinner.setSelection(centrePosition + 1);
            }else{
                txtCentre.setVisibility(View.VISIBLE);
                txtCentre.setText("ART Centre : "+prefs.getCentreName());
            }

            txtPlhiv.setText(prefs.getPlhivRegistered());
            txtDueList.setText(prefs.getDueList());
            txtMiss.setText(prefs.getMissedCases());
            txtDefaulter.setText(prefs.getDefaulters());
            txtRegularTreatment.setText(prefs.getRegularOnTreatment());
            // Same prefix as the online path, so cached and fresh data look alike apart from the
            // date value.
            txtDateason.setText("Data as on date : "+prefs.getDate());
        }
    }


    //to check the connectivity of device to the  internet
    public boolean isNetworkAvailable(Context context) {
        // Returns true only when a ConnectivityManager exists, it reports an active network, and
        // that network is connected; every other case falls through to false.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            {
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if (info != null) {
                    if (info.isConnected()) {
                        return true; // the device is connected  to the internet
                    }
                }
            }
        }

        return false; // the device is not connected to the internet
    }

    @Override
    public void onStop() {
        super.onStop();
        if (requestqueue != null) {
            System.out.println("The request cancelled..");
            // Volley delivers no response for a cancelled request, so neither listener runs
            // afterwards to touch views of a stopped fragment.
            requestqueue.cancelAll(TAG);
            // Its threads end too. The next request starts a new queue.
            requestqueue.stop();
            requestqueue = null;
        }
        // A cancelled request never reaches the dismiss calls in its listeners, so a dialog still
        // open at this point would otherwise stay on screen.
        if (progress != null) {
            if (progress.isShowing()) {
                progress.dismiss();
            }
        }
    }


    /**
     * Spinner adapter over the R.array.centres strings. Position i shows centres[i], and the item id
     * is the position itself.
     */
    public class CustomSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {


        private final Context activity;
        private String[] centres;


        // Constructor
        public CustomSpinnerAdapter(Context context, String[] centres) {
            this.centres = centres;
            activity = context;

        }


        /**
         * Counts every entry of the array, including the one at position 0 that spinnerListener
         * ignores.
         */
        public int getCount() {
            return centres.length;
        }

        @Override
        public Object getItem(int i) {
            return centres[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        // Drop Down View
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // A new TextView is built on each call and convertView is not reused; open-list rows
            // use black text at size 18.
            TextView txt = new TextView(getActivity());
            txt.setPadding(16, 16, 16, 16);
            txt.setTextSize(18);
            txt.setGravity(Gravity.CENTER_VERTICAL);
            txt.setText(centres[position]);
            txt.setTextColor(Color.parseColor("#000000"));
            return txt;
        }

        // Spinner Closed
        @Override
        public View getView(int position, View view, ViewGroup viewgroup) {

            // The closed spinner shows centred black text at size 16 with the ic_down drawable at
            // its right end.
            TextView txt = new TextView(getActivity());
            txt.setGravity(Gravity.CENTER);
            txt.setPadding(16, 16, 16, 16);
            txt.setTextSize(16);
            txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_down, 0);
            txt.setText(centres[position]);
            txt.setTextColor(Color.parseColor("#000000"));
            return txt;

        }


    }


}
