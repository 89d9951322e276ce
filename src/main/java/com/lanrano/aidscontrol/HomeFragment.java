/*
 * Provides a form for updating one patient record: it finds the record by ART number in cached
 * server data, lets the user edit it, and then submits it. On creation, getData posts a fetch
 * request and stores the raw reply in preferences. The ART button validates the number, and
 * getArtData searches that cached JSON, fills the other fields and reveals them. The submit button
 * validates all six fields and copies them into string fields. submiData then posts them when a
 * network is connected, or saves them through DatabaseHandler when it is not; both paths end by
 * replacing the screen with a fresh HomeFragment. Both requests share one lazily created queue and
 * one progress dialog, and onStop releases both.
 */
package com.lanrano.aidscontrol;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    /**
     * Lookup key and the editable detail fields; setVisible shows the detail fields and the submit
     * button after a matching ART lookup.
     */
    EditText edtArt,edtPatientid,edtCentre,edtAadhar,edtMobile;
    /**
     * Static so the static date-picker callback can reach it through populateSetDate; it holds the
     * view of whichever instance ran onCreateView most recently.
     */
    static EditText edtDate;
    TextView txtPatientId,txtCentre,txtAadhar,txtDate,txtMobile;
    Button btnSubmit,btnArtSubmit;
    /**
     * Shared by getData and submiData; the response and error handlers and onStop each dismiss it.
     */
    ProgressDialog progress = null;
    DatabaseHandler databaseHandler;
    public static final String TAG = "MyTag";
    PreferenceManager prefs;
    /**
     * Built in onCreateView from the stored app URL plus "details.php"; both fetch and save post
     * here and differ only by the KEY_FETCH or KEY_SAVE parameter.
     */
    String Url;
    StringRequest stringrequest;
    /**
     * Created on first use by either request and set back to null in onStop, so a request made
     * after a stop builds a new queue.
     */
    RequestQueue requestqueue;
    /**
     * Trimmed snapshot of the form taken by submitListener; the save request's getParams reads
     * these when Volley builds the body, so they must be filled before submiData runs.
     */
    String strArt,strPatientId,strCentre,strAadhar,strDate,strMobile;
    SweetAlertDialog sweetAlertDialog;
    /**
     * Set true when getArtData finds a matching record and read after its loop to decide whether
     * to show the invalid-number dialog.
     */
    boolean isArtAvailable = false;

    FragmentManager mFragmentManager;
    FragmentTransaction mFragmentTransaction;
    /**
     * POST form parameter names sent to details.php.
     */
    public static final String KEY_REFERENCE_ID = "id";
    public static final String KEY_SAVE = "save";
    public static final String KEY_PATIENT_ID = "pid";
    public static final String KEY_ART_NUMBER = "artno";
    public static final String KEY_DATE_OF_VISIT = "dateofvisit";
    public static final String KEY_MOBILE = "mobile";
    public static final String KEY_AADHAR = "aadhaar";
    public static final String KEY_FETCH = "fetch";
    public static final String KEY_ART_NUM = "artno";

    /**
     * Set to the current time each time the picker opens, so the picker's default is that day.
     */
    static final Calendar today = Calendar.getInstance();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment host adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.activity_home_fragment, container, false);
        ((HomeActivity) getActivity()).setActionBarTitle("Update PLHIV");
        databaseHandler = new DatabaseHandler(getActivity());
        prefs = new PreferenceManager(getActivity());
        // Preferences must be created before this line, since the URL comes from them.
        Url = prefs.getAppUrl() + "details.php";

        edtArt = view.findViewById(R.id.edtArt);
        edtPatientid = view.findViewById(R.id.edtpatientId);
        edtCentre = view.findViewById(R.id.edtcenter);
        edtAadhar= view.findViewById(R.id.edtAadhar);
        edtDate = view.findViewById(R.id.edtdate);
        edtMobile = view.findViewById(R.id.edtmobileNum);

        txtPatientId = view.findViewById(R.id.txtpatientId);
        txtCentre = view.findViewById(R.id.txtcentre);
        txtAadhar= view.findViewById(R.id.txtaadhar);
        txtDate = view.findViewById(R.id.txtdate);
        txtMobile = view.findViewById(R.id.txtmobile);

        btnSubmit = view.findViewById(R.id.btnSubmitDetails);
        btnArtSubmit = view.findViewById(R.id.btnSubmitArt);
        // Wires the two buttons and the date field; the date field opens a picker instead of
        // relying on typing.
        btnSubmit.setOnClickListener(submitListener);
        btnArtSubmit.setOnClickListener(artSubmitListener);
        edtDate.setOnClickListener(dateListener);

        edtArt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() >= 6){

                }
            }
        });

        // Runs last so prefs, Url and edtArt are ready; it refreshes the cached JSON that
        // getArtData reads.
        getData();

        return view;
    }

    /**
     * Shows the picker as a dialog fragment on the activity's manager, tagged "datePicker".
     */
    public View.OnClickListener dateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogFragment newFragment = new MyDatePicker();
            newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
        }
    };

    /**
     * Nested as a static class, so it holds no reference to the fragment; it passes the chosen
     * date back only through the static populateSetDate.
     */
    public static class MyDatePicker extends DialogFragment implements
            DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            today.setTimeInMillis(System.currentTimeMillis());
            // Calendar.MONTH is zero-based, which is the form DatePickerDialog expects, so it is
            // passed unchanged.
            int yy = today.get(Calendar.YEAR);
            int mm = today.get(Calendar.MONTH);
            int dd = today.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, yy, mm, dd);
        }

        /**
         * The picker reports a zero-based month, so one is added before display: a picked month
         * value of 2 is shown as 03.
         */
        public void onDateSet(DatePicker view, int yy, int mm, int dd) {
            populateSetDate(yy, mm + 1, dd);

        }
    }

    /*Set the current selected date to edit text view*/
    public static void populateSetDate(int year, int month, int day) {
        // Writes day/month/year with a padded day and month, e.g. day 5, month 3 gives "05/03/"
        // followed by the four-digit year.
        edtDate.setText(formatDate(day) + "/" + formatDate(month)
                + "/" + year);
    }

    /* Add zero in front  of single digit day*/
    public static Object formatDate(int date) {
        // Returns a String for values below 10 and the Integer otherwise; both concatenate the
        // same way, e.g. 7 gives "07" and 12 gives "12".
        return date<10? "0"+date: date;
    }

    /**
     * Looks up the record only after the ART number passes validation.
     */
    public View.OnClickListener artSubmitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(validateART()){
                getArtData();
            }

        }
    };

    public View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The && chain stops at the first failing check, so only one toast appears, and focus
            // moves to the first bad field in the order ART, patient id, centre, Aadhaar, date,
            // mobile.
            if(validateART() && validatePatientId() && validateCentre() && validateAadhar() && validateDateofLatVisit() && validateMobile()){
                // Values are trimmed here, so surrounding spaces never reach the server or the
                // local database.
                strArt = edtArt.getText().toString().trim();
                strPatientId = edtPatientid.getText().toString().trim();
                strCentre = edtCentre.getText().toString().trim();
                strAadhar = edtAadhar.getText().toString().trim();
                strDate = edtDate.getText().toString().trim();
                strMobile = edtMobile.getText().toString().trim();

                submiData();
            }

        }
    };

    /**
     * Sends the snapshot taken in submitListener, or stores it locally when there is no
     * connection.
     */
    private void submiData() {

        // Checks only the device's connectivity, not whether the server is reachable; a connected
        // device with an unreachable server goes down the network path and fails there.
        if(isNetworkAvailable(getActivity())){

            // ProgressDialog.show already displays the dialog; because it is not cancelable, the
            // user cannot dismiss it, so only the callbacks or onStop close it.
            progress = ProgressDialog.show(getActivity(), "", "Please wait...");
            progress.setCancelable(false);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    progress.dismiss();
                }
            });
            progress.show();

            stringrequest = new StringRequest(Request.Method.POST, Url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Dismissed before parsing, so the dialog closes even when the body is
                            // not valid JSON.
                            progress.dismiss();
                            System.out.println("The response for the server is....." + response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // Only the exact string "success" counts as success; any other
                                // status shows the failure dialog, and a missing "status" key
                                // throws JSONException into the catch below.
                                if (jsonObject.getString("status").equals("success")) {
                                    sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE);
                                    sweetAlertDialog.setTitleText("Successfully updated the data");
                                    sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();

                                            // Replacing the screen with a new HomeFragment clears
                                            // the form and triggers a new fetch; addToBackStack
                                            // lets back return to this screen.
                                            mFragmentManager = getActivity().getSupportFragmentManager();
                                            mFragmentTransaction = mFragmentManager.beginTransaction();
                                            mFragmentTransaction.addToBackStack("home");
                                            mFragmentTransaction.replace(R.id.containerView, new HomeFragment()).commit();
                                        }
                                    }).show();
                                } else {
                                    sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE);
                                    sweetAlertDialog.setTitleText("Failed to update the data");
                                    sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();

                                            mFragmentManager = getActivity().getSupportFragmentManager();
                                            mFragmentTransaction = mFragmentManager.beginTransaction();
                                            mFragmentTransaction.addToBackStack("home");
                                            mFragmentTransaction.replace(R.id.containerView, new HomeFragment()).commit();
                                        }
                                    }).show();

                                }
                            } catch (JSONException e) {
                                // A malformed reply is only printed, so the user sees no dialog
                                // after the progress dialog closes.
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progress.dismiss();

                            // Only timeouts and missing connections show a toast; other Volley
                            // errors, such as server error statuses, just close the progress
                            // dialog.
                            if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                                if (!error.equals(null)) {
                                    Toast.makeText(getActivity(), "Network connection error", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }) {
                // Volley calls this while building the POST body, so it reads the str fields at
                // send time; the centre is not among the posted values.
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();

                    System.out.println("Reference id is...."+prefs.getRefrenceId());

                    // The "save" flag set to "1" tells the shared endpoint that this is an update,
                    // as opposed to the fetch sent by getData.
                    params.put(KEY_SAVE, "1");
                    params.put(KEY_PATIENT_ID, strPatientId);
                    params.put(KEY_ART_NUMBER, strArt);
                    params.put(KEY_DATE_OF_VISIT, strDate);
                    params.put(KEY_MOBILE, strMobile);
                    params.put(KEY_AADHAR, strAadhar);
                    // The reference id comes from preferences and is sent with both save and fetch
                    // requests.
                    params.put(KEY_REFERENCE_ID, prefs.getRefrenceId());

                    return params;
                }
            };
            // A 20-second timeout with zero retries gives one attempt; a timeout goes to the error
            // listener instead of resending the save.
            stringrequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // The tag lets onStop cancel every request from this fragment with one cancelAll call.
            stringrequest.setTag(TAG);
            // Reuses the queue while the fragment is started; onStop nulls it, and the next call
            // rebuilds it.
            if (requestqueue == null) {
                requestqueue = Volley.newRequestQueue(getActivity());
            }
            requestqueue.add(stringrequest);
        } else {

            // Arguments are positional: ART, patient id, centre, date, Aadhaar, mobile, then
            // reference id. Their order must match saveData's parameter order.
            databaseHandler.saveData(strArt,strPatientId,strCentre,strDate,strAadhar,strMobile,prefs.getRefrenceId());

            // The local-save path ends with the same screen reset as a server success.
            sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE);
            sweetAlertDialog.setTitleText("Saved locally");
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();

                    mFragmentManager = getActivity().getSupportFragmentManager();
                    mFragmentTransaction = mFragmentManager.beginTransaction();
                    mFragmentTransaction.addToBackStack("home");
                    mFragmentTransaction.replace(R.id.containerView,new HomeFragment()).commit();
                }
            }).show();

        }
    }

    /**
     * Rejects blank input first, then anything outside letters, digits, '.', '?' and space; "AB
     * 12" passes and "AB-12" fails. The pattern's * would also match empty text, which is why
     * blank input is checked first.
     */
    private boolean validateART() {
        boolean validate = false;
        if (edtArt.getText().toString().trim().isEmpty()) {
            requestFocus(edtArt);
            Toast.makeText(getActivity(),"Please enter ART number",Toast.LENGTH_LONG).show();
        }else if(!edtArt.getText().toString().trim().matches("[a-zA-Z0-9.? ]*")){
            requestFocus(edtArt);
            Toast.makeText(getActivity(),"ART number should contain alphabets and numbers only",Toast.LENGTH_LONG).show();
        } else {
            validate = true;
        }
        return validate;
    }

    /**
     * Uses the same two-step rule and character set as validateART.
     */
    private boolean validatePatientId() {
        boolean validate = false;
        if (edtPatientid.getText().toString().trim().isEmpty()) {
            requestFocus(edtPatientid);
            Toast.makeText(getActivity(),"Please enter patient id",Toast.LENGTH_LONG).show();
        }else if(!edtPatientid.getText().toString().trim().matches("[a-zA-Z0-9.? ]*")){
            requestFocus(edtPatientid);
            Toast.makeText(getActivity(),"Patient id should contain alphabets and numbers only",Toast.LENGTH_LONG).show();
        } else {
            validate = true;
        }
        return validate;
    }

    /**
     * The centre only needs to be non-blank after trimming; its characters are not checked.
     */
    private boolean validateCentre() {
        boolean validate = true;
        if (edtCentre.getText().toString().trim().isEmpty()) {
            requestFocus(edtCentre);
            Toast.makeText(getActivity(),"Please enter centre",Toast.LENGTH_LONG).show();

            validate = false;
        }
        return validate;
    }

    /**
     * Checks only length after trimming: 12 or more characters pass and 11 fail, whatever the
     * characters are.
     */
    private boolean validateAadhar() {
        boolean validate = true;
        String aadh = edtAadhar.getText().toString().trim();
        if (edtAadhar.getText().toString().trim().isEmpty() || aadh.length() < 12) {
            requestFocus(edtAadhar);
            Toast.makeText(getActivity(),"Please enter valid aadhar number",Toast.LENGTH_LONG).show();

            validate = false;
        }
        return validate;
    }

    private boolean validateDateofLatVisit() {
        boolean validate = true;
        if (edtDate.getText().toString().trim().isEmpty()) {
            requestFocus(edtDate);
            Toast.makeText(getActivity(),"Please enter date",Toast.LENGTH_LONG).show();

            validate = false;
        }
        return validate;
    }

    /**
     * Checks only length after trimming: 10 or more characters pass and 9 fail.
     */
    private boolean validateMobile() {
        boolean validate = true;
        String num = edtMobile.getText().toString().trim();
        if (edtMobile.getText().toString().trim().isEmpty() || num.length() < 10) {
            requestFocus(edtMobile);
            Toast.makeText(getActivity(),"Please enter mobile number",Toast.LENGTH_LONG).show();
            validate = false;
        }
        return validate;
    }

    /**
     * Shows the keyboard only when the view actually took focus; the soft input mode stays set on
     * the activity's window after this.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Works offline because it reads the JSON that getData stored earlier, not a fresh reply.
     */
    private void getArtData() {
        // Null means no fetch has ever been stored, which leads to the "No ART Data!" dialog
        // below.
        if(prefs.getCentreJson() != null) {
            String response = prefs.getCentreJson();
            try {
                JSONObject jsonObject = new JSONObject(response);
                // If the stored status is not "success", nothing is shown and the form stays
                // unchanged.
                if (jsonObject.getString("status").equals("success")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("aprdetails");
                    // The loop does not stop at the first match; if several records share the ART
                    // number, the last one's values stay in the fields.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject record = jsonArray.getJSONObject(i);

                        // Matching is an exact, case-sensitive comparison of the trimmed stored
                        // value and the trimmed input.
                        String art = record.getString("art").trim();
                        if (art.equals(edtArt.getText().toString().trim())) {

                            String centre = record.getString("centrename");
                            String patientId = record.getString("patientid");
                            String aadhaar = record.getString("aadhaar");
                            String mobile = record.getString("phoneno");
                            String date = record.getString("date");

                            // Reveals the detail fields and disables the ART and centre fields, so
                            // the submission carries the looked-up ART number and centre.
                            setVisible();
                            edtArt.setEnabled(false);
                            edtCentre.setEnabled(false);

                            edtCentre.setText(centre);
                            edtPatientid.setText(patientId);
                            edtAadhar.setText(aadhaar);
                            edtMobile.setText(mobile);
                            edtDate.setText(date);

                            // Clears focus from every field so none is left focused after the
                            // programmatic fill.
                            edtArt.clearFocus();
                            edtCentre.clearFocus();
                            edtPatientid.clearFocus();
                            edtAadhar.clearFocus();
                            edtMobile.clearFocus();
                            edtDate.clearFocus();

                            isArtAvailable = true;
                        }
                    }

                    // Reached only when no record in the loop matched and no earlier lookup set
                    // the flag.
                    if (!isArtAvailable) {
                        sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE);
                        sweetAlertDialog.setTitleText("Invalid ART Number");
                        sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                            }
                        }).show();

                        isArtAvailable = false;
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Tells the user that a fetch must succeed once, while online on this screen, before
            // offline lookups work.
            sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE);
            sweetAlertDialog.setTitleText("No ART Data!");
            sweetAlertDialog.setContentText("Atleast once connect to internet and visit back to Update PLHIV screen");
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            }).show();
        }
    }

    /**
     * Swaps the lookup button for the submit button, so a successful lookup is required before
     * submitting.
     */
    private void setVisible() {
        txtPatientId.setVisibility(View.VISIBLE);
        txtCentre.setVisibility(View.VISIBLE);
        txtAadhar.setVisibility(View.VISIBLE);
        txtDate.setVisibility(View.VISIBLE);
        txtMobile.setVisibility(View.VISIBLE);

        edtPatientid.setVisibility(View.VISIBLE);
        edtCentre.setVisibility(View.VISIBLE);
        edtAadhar.setVisibility(View.VISIBLE);
        edtDate.setVisibility(View.VISIBLE);
        edtMobile.setVisibility(View.VISIBLE);

        btnSubmit.setVisibility(View.VISIBLE);
        btnArtSubmit.setVisibility(View.GONE);
    }

    /**
     * Sends only when connected; offline it does nothing, so any previously stored JSON stays in
     * place for getArtData.
     */
    private void getData() {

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

            stringrequest = new StringRequest(Request.Method.POST, Url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            progress.dismiss();

                            // The raw body is stored before parsing, so any reply, even one that
                            // is not JSON, replaces the cache that getArtData reads.
                            prefs.setCentresJson(response);

                            try {

                                // Parsing here only logs the record count; getArtData parses the
                                // cached copy later.
                                JSONObject jsonObject = new JSONObject(response);
                                JSONArray jsonArray = jsonObject.getJSONArray("aprdetails");
                                System.out.println("The response for the server is....." + jsonArray.length());


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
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
                // The fetch sends only the "fetch" flag and the reference id; the ART text is read
                // only for the log line.
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();

                    String strArt = edtArt.getText().toString().trim();
                    System.out.println("The Art is....." + strArt);

                    // The "fetch" flag set to "1" makes the shared endpoint return records rather
                    // than save them.
                    params.put(KEY_FETCH, "1");
                    params.put(KEY_REFERENCE_ID, prefs.getRefrenceId());

                    return params;
                }
            };
            // Same single-attempt 20-second policy and tag as the save request, so onStop cancels
            // it too.
            stringrequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            stringrequest.setTag(TAG);
            if (requestqueue == null) {
                requestqueue = Volley.newRequestQueue(getActivity());
            }
            requestqueue.add(stringrequest);
        }
    }

    /**
     * Returns true only when a ConnectivityManager exists and reports an active, connected
     * network; otherwise it returns false.
     */
    public boolean isNetworkAvailable(Context applicationContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Key listeners are re-registered on every resume, replacing the ones set before.
     */
    @Override
    public void onResume() {
        super.onResume();

        edtArt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Back on a field only clears its focus; returning false lets the event keep
                // propagating to other handlers.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    edtArt.clearFocus();
                }
                return false;
            }
        });

        edtPatientid.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    edtPatientid.clearFocus();
                }
                return false;
            }
        });

        edtCentre.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    edtCentre.clearFocus();
                }
                return false;
            }
        });

        edtAadhar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    edtAadhar.clearFocus();
                }
                return false;
            }
        });

        edtDate.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    edtDate.clearFocus();
                }
                return false;
            }
        });

        edtMobile.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    edtMobile.clearFocus();
                }
                return false;
            }
        });

        // The root view must be focusable and focused to receive key events; its listener runs
        // only while no child field holds focus.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP gives one transaction per press, since each back press
                // delivers both a down and an up event.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    System.out.println("Clicked on back button....");
                    mFragmentManager = getActivity().getSupportFragmentManager();
                    mFragmentTransaction = mFragmentManager.beginTransaction();
                    mFragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right,R.anim.enter_from_right,R.anim.exit_to_left);
                    mFragmentTransaction.addToBackStack("home");
                    // Back from this screen opens DashBoard with slide animations and consumes the
                    // event by returning true.
                    mFragmentTransaction.replace(R.id.containerView, new DashBoard()).commit();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling by tag keeps response callbacks from running after the fragment has stopped,
        // where they would touch dialogs and views.
        if (requestqueue != null) {
            System.out.println("The request cancelled..");
            requestqueue.cancelAll(TAG);
            // Its threads end too. The next request starts a new queue.
            requestqueue.stop();
            requestqueue = null;
        }
        // Dismisses the dialog here because cancelled requests never reach the listeners that
        // would otherwise dismiss it.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }
}
