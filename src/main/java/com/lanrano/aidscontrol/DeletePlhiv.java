/*
 * A screen that looks up one record by the number typed into edtArt and then deletes it, through
 * two POSTs to the same endpoint (the app URL from prefs plus "delete.php"). Tapping btnSubmitArt
 * runs validateART, then getArtData, which sends fetch=1. On success, setVisible reveals the
 * read-only detail fields and swaps the submit button for btnDelete, whose listener calls
 * deleteART with delete=1. Both request paths reuse the same progress, stringrequest,
 * sweetAlertDialog and requestqueue fields. The queue is created lazily and torn down in onStop,
 * and onResume installs the back-key handling that returns to DashBoard.
 */
package com.lanrano.aidscontrol;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by HomeActivity, because onCreateView casts the activity to it to set the title.
 * The activity layout must also contain R.id.containerView, since both the post-delete reset and
 * the back press replace the fragment there.
 */
public class DeletePlhiv extends Fragment
{
    /**
     * Set on every request of both kinds, so all requests from this screen can be cancelled
     * together with RequestQueue.cancelAll(TAG).
     */
    public static final String TAG = "MyTag";
    /**
     * The parameter names posted in the getParams methods.
     */
    public static final String KEY_ART_NUMBER = "artno";
    /**
     * The two flags choose the server action: getArtData sends fetch=1 and deleteART sends
     * delete=1. Each request also carries artno and id, and neither request sends both flags.
     */
    public static final String KEY_FETCH = "fetch";
    public static final String KEY_DELETE = "delete";
    public static final String KEY_REFERENCE_ID = "id";

    /**
     * Holds whichever dialog the latest request opened; each request's response and error
     * listeners dismiss it through this field.
     */
    ProgressDialog progress = null;

    /**
     * Null until the first request and null again after onStop, so every send checks it first.
     */
    RequestQueue requestqueue;
    StringRequest stringrequest;
    String Url;

    FragmentManager mFragmentManager;
    FragmentTransaction mFragmentTransaction;

    /**
     * Supplies both the base URL used for Url and the reference id posted as "id".
     */
    PreferenceManager prefs;
    SweetAlertDialog sweetAlertDialog;

    /**
     * Only edtArt is typed by the user; the other five fields are filled from the fetch response
     * and then disabled.
     */
    EditText edtArt,edtPatientid,edtCentre,edtAadhar,edtDate,edtMobile;
    TextView txtArt,txtPatientId,txtCentre,txtAadhar,txtDate,txtMobile;
    Button btnSubmitArt,btnDelete;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v=inflater.inflate(R.layout.activity_delete_plhiv,container,false);
        ((HomeActivity)getActivity()).setActionBarTitle("Delete PLHIV");

        prefs=new PreferenceManager(getActivity());
        // The two strings are joined with no separator, so the value from getAppUrl must already
        // end with a slash for the path to come out right.
        Url=prefs.getAppUrl()+"delete.php";

        edtArt=v.findViewById(R.id.edtArtDelete);
        edtPatientid=v.findViewById(R.id.edtpatientIdDelete);
        edtCentre=v.findViewById(R.id.edtcenterDelete);
        edtAadhar=v.findViewById(R.id.edtAadharDelete);
        edtDate=v.findViewById(R.id.edtdateDelete);
        edtMobile=v.findViewById(R.id.edtmobileNumDelete);

        txtPatientId=v.findViewById(R.id.txtpatientIdDelete);
        txtCentre=v.findViewById(R.id.txtcentreDelete);
        txtAadhar=v.findViewById(R.id.txtaadharDelete);
        txtDate=v.findViewById(R.id.txtdateDelete);
        txtMobile=v.findViewById(R.id.txtmobileDelete);

        btnDelete=v.findViewById(R.id.btnSubmitDetailsDelete);
        btnSubmitArt=v.findViewById(R.id.btnSubmitArtDelete);

        btnSubmitArt.setOnClickListener(artSubmitListener);
        btnDelete.setOnClickListener(deleteListener);

        return v;
    }
    /**
     * Runs no validation of its own and relies on edtArt having been locked to the number that was
     * just fetched.
     */
    public View.OnClickListener deleteListener= new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            deleteART();
        }
    };
    /**
     * Sends the delete request for the current edtArt text, or shows a "No Internet" dialog and
     * queues nothing when no connected network is reported.
     */
    private void deleteART()
    {
        if(isNetworkAvailable(getActivity()))
        {
            // The dialog is not cancelable, so the screen stays blocked until one of the two
            // Volley listeners dismisses it.
            progress = ProgressDialog.show(getActivity(), "", "Please wait...");
            progress.setCancelable(false);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface arg0)
                {
                    progress.dismiss();
                }
            });
            progress.show();
            // Volley delivers both listeners on the main thread, which is why they can touch
            // dialogs and views directly.
            stringrequest = new StringRequest(Request.Method.POST, Url, new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    progress.dismiss();
                    System.out.println("The response for the server is....." + response);

                    try
                    {
                        // The body must be a JSON object with a "status" key. If it is missing or
                        // the body is not JSON, a JSONException is only printed and the user sees
                        // no dialog, although the progress dialog has already been dismissed.
                        JSONObject jobj = new JSONObject(response);
                        if (jobj.getString("status").equals("success"))
                        {
                            sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE);
                            sweetAlertDialog.setTitleText("Delete Success");
                            sweetAlertDialog.setContentText("ART number deleted successfully.");
                            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
                            {
                                @Override
                                public void onClick(SweetAlertDialog sDialog)
                                {

                                    sDialog.dismissWithAnimation();

                                    // Confirming replaces this fragment with a fresh DeletePlhiv,
                                    // so the form comes back empty with the lookup button showing,
                                    // ready for the next number.
                                    mFragmentManager = getActivity().getSupportFragmentManager();
                                    mFragmentTransaction = mFragmentManager.beginTransaction();
                                    mFragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
                                    mFragmentTransaction.addToBackStack("home");
                                    mFragmentTransaction.replace(R.id.containerView, new DeletePlhiv()).commit();

                                }
                            })
                                    .show();
                        }
                        else
                        {
                            // Any status other than "success" lands here, and "message" must then
                            // be present; otherwise the JSONException path is taken and no dialog
                            // appears.
                            String message = jobj.getString("message");
                            sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE);
                            sweetAlertDialog.setTitleText("Deletion Failed");
                            sweetAlertDialog.setContentText(message);
                            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
                            {
                                @Override
                                public void onClick(SweetAlertDialog sDialog)
                                {

                                    sDialog.dismissWithAnimation();
                                }
                            })
                                    .show();
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    progress.dismiss();
                    // Only timeouts and lost connections produce a toast; other Volley errors,
                    // such as an HTTP error status, just close the progress dialog.
                    if (error instanceof TimeoutError || error instanceof NoConnectionError)
                    {
                        if (!error.equals(null))
                        {
                            Toast.makeText(getActivity(), "Network connection error", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            })
            {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();

                    String strArt = edtArt.getText().toString().trim();
                    params.put(KEY_ART_NUMBER,strArt);
                    params.put(KEY_REFERENCE_ID,prefs.getRefrenceId());
                    params.put(KEY_DELETE,"1");

                    return params;
                }
            };
            // Volley's retry policy here means a 20 s timeout and zero retries, so each POST,
            // including the delete, is sent only once. The backoff multiplier has no effect
            // without retries.
            stringrequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            stringrequest.setTag(TAG);
            // One queue serves every tap until onStop stops its threads.
            if (requestqueue == null) {
                requestqueue = Volley.newRequestQueue(getActivity());
            }
            // Adding the request starts it; the outcome arrives later in one of the two listeners
            // above.
            requestqueue.add(stringrequest);
        }
        else
        {
            // Offline branch: nothing is sent and the progress dialog is never opened, so there is
            // nothing to dismiss.
            sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE);
            sweetAlertDialog.setTitleText("No Internet");
            sweetAlertDialog.setContentText("Please connect to internet.");
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
            {
                @Override
                public void onClick(SweetAlertDialog sDialog)
                {
                    sDialog.dismissWithAnimation();
                }
            })
                    .show();
        }
    }
    /**
     * The lookup only goes out if validateART accepts the typed number.
     */
    public View.OnClickListener artSubmitListener= new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(validateART())
            {
                getArtData();
            }
        }
    };
    /**
     * Mirrors deleteART but sends fetch=1. On success it fills and locks the detail fields, which
     * turns the screen into delete mode.
     */
    private void getArtData()
    {
        if(isNetworkAvailable(getActivity()))
        {
            progress = ProgressDialog.show(getActivity(), "", "Please wait...");
            progress.setCancelable(false);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    progress.dismiss();
                }
            });
            progress.show();
            stringrequest = new StringRequest(Request.Method.POST, Url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    progress.dismiss();

                    try {
                        JSONObject jobj = new JSONObject(response);
                        if (jobj.getString("status").equals("success")) {

                            // The details form and the Delete button are shown before the array is
                            // parsed. An empty "aprdetails" leaves them visible with empty fields.
                            // The ART number is locked, so the delete sends the one just fetched.
                            setVisible();
                            edtArt.setEnabled(false);

                            JSONArray jArry = jobj.getJSONArray("aprdetails");
                            // Every record writes into the same five fields, so if the array holds
                            // several records, only the last one stays visible. For example, with
                            // two records the form shows the second record's values.
                            for (int j = 0; j < jArry.length(); j++)
                            {
                                JSONObject record = jArry.getJSONObject(j);

                                // Each record must have all five keys. A missing key throws
                                // mid-loop, leaving the form visible with whatever earlier records
                                // wrote.
                                String centre=record.getString("centrename");
                                String patientId=record.getString("patientid");
                                String aadhaar=record.getString("aadhaar");
                                String mobile=record.getString("phoneno");
                                String date=record.getString("date");

                                edtPatientid.setText(patientId);
                                edtCentre.setText(centre);
                                edtAadhar.setText(aadhaar);
                                edtMobile.setText(mobile);
                                edtDate.setText(date);

                                edtPatientid.setEnabled(false);
                                edtCentre.setEnabled(false);
                                edtAadhar.setEnabled(false);
                                edtMobile.setEnabled(false);
                                edtDate.setEnabled(false);
                            }
                        } else {
                            String message = jobj.getString("message");
                            sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE);
                            sweetAlertDialog.setTitleText("Invalid ART");
                            sweetAlertDialog.setContentText(message);
                            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {

                                    sDialog.dismissWithAnimation();
                                }
                            })
                                    .show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progress.dismiss();
                    // Same error handling as the delete request: only a timeout or a lost
                    // connection shows a toast.
                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        if (!error.equals(null)) {
                            Toast.makeText(getActivity(), "Network connection error", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();

                    String strArt = edtArt.getText().toString().trim();
                    params.put(KEY_ART_NUMBER,strArt);
                    params.put(KEY_REFERENCE_ID,prefs.getRefrenceId());
                    // Marks this POST as a lookup, so the server returns details instead of
                    // deleting.
                    params.put(KEY_FETCH,"1");
                    return params;
                }
            };
            // Same single-attempt, 20-second policy as the delete request.
            stringrequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            stringrequest.setTag(TAG);
            if (requestqueue == null) {
                requestqueue = Volley.newRequestQueue(getActivity());
            }
            requestqueue.add(stringrequest);
        }
        else
        {
            sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE);
            sweetAlertDialog.setTitleText("No Internet");
            sweetAlertDialog.setContentText("Please connect to internet.");
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
            {
                @Override
                public void onClick(SweetAlertDialog sDialog)
                {
                    sDialog.dismissWithAnimation();
                }
            })
                    .show();
        }
    }
    /**
     * Returns true only for a non-empty trimmed number that contains just letters, digits, dots,
     * question marks or spaces. For example, "AB12 34" passes, "AB-12" fails with a toast, and "
     * " trims to empty and fails with a dialog. The empty check has to come first, because the
     * pattern ends in "*" and would otherwise accept an empty string.
     */
    private boolean validateART()
    {
        boolean result =false;
        if(edtArt.getText().toString().trim().isEmpty())
        {
            requestFocus(edtArt);
            sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE);
            sweetAlertDialog.setTitleText("Invalid ART");
            sweetAlertDialog.setContentText("Please enter valid ART number.");
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
            {
                @Override
                public void onClick(SweetAlertDialog sDialog)
                {

                    sDialog.dismissWithAnimation();
                }
            })
                    .show();
        }
        else if(!edtArt.getText().toString().trim().matches("[a-zA-Z0-9.? ]*"))
        {
            requestFocus(edtArt);
            Toast.makeText(getActivity(), "ART number should contain alphabets and numbers only", Toast.LENGTH_LONG).show();
        }
        else
        {
            result=true;
        }
        return result;
    }
    /**
     * Forces the soft keyboard to show only when the view actually took focus, so the user can
     * correct the entry at once.
     */
    private void requestFocus(View view)
    {
        if (view.requestFocus())
        {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
    /**
     * Returns true only when a ConnectivityManager exists and reports an active, connected
     * network. This is checked once before each request, and a drop after that point surfaces in
     * the Volley error listener instead.
     */
    public boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager connectivitymanager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        if (connectivitymanager != null)
        {
            NetworkInfo activeNetworkInfo = connectivitymanager.getActiveNetworkInfo();
            if ((activeNetworkInfo != null) && (activeNetworkInfo.isConnected()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Switches the screen from lookup mode to delete mode. After this, only btnDelete can send a
     * request until the fragment is replaced.
     */
    private void setVisible()
    {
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
        btnDelete.setVisibility(View.VISIBLE);
        btnSubmitArt.setVisibility(View.GONE);
    }

    /**
     * The listeners are installed here, after onCreateView, so getView() is already non-null.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        edtArt.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
            {
                // Returning false lets the back event continue after focus is cleared, so the root
                // view's handler below can still act on it.
                if(keyCode == KeyEvent.KEYCODE_BACK)
                {
                    edtArt.clearFocus();
                }
                return false;
            }
        });
        // The root view must be focusable in touch mode and hold focus, or its OnKeyListener would
        // not receive key events.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        // Back press returns to the dashboard
        getView().setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Acting only on ACTION_UP runs the transaction once per press rather than on both
                // down and up. Returning true consumes the event, so the activity's default back
                // handling does not also run.
                if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK )
                {
                    System.out.println("Clicked on back button....");

                    mFragmentManager=getActivity().getSupportFragmentManager();
                    mFragmentTransaction=mFragmentManager.beginTransaction();
                    mFragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
                    // Recording the transaction on the back stack lets a later back press pop back
                    // to this screen.
                    mFragmentTransaction.addToBackStack("home");
                    mFragmentTransaction.replace(R.id.containerView, new DashBoard()).commit();
                    return true;
                }

                return false;
            }
        } );
    }

    /**
     * Runs whenever the screen leaves view, which includes the replacements triggered after a
     * delete and on back press.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // The queue's threads end with the screen. The next request starts a new queue.
        if (requestqueue != null)
        {
            requestqueue.stop();
            requestqueue = null;
        }
    }
}
