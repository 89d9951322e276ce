/*
 * Runs the OTP entry screen. onCreate shows the stored mobile number with all but the digits after
 * its seventh character hidden. On submit, a non-blank OTP is POSTed with that number to the
 * server's sendotp.php. A success status stores the returned reference id, user name, centre name
 * and centre id, marks the user logged in and replaces this screen with HomeActivity. The progress
 * dialog and request queue fields are shared by submitOtp and onStop, which cancels pending
 * requests, discards the queue and closes the dialog.
 */
package com.lanrano.aidscontrol;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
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

public class Otp extends AppCompatActivity{

    /**
     * All globle field decalration for activity
     */
    TextView txtview;
    EditText edtOtp;
    Button btnSubmit;
    /**
     * Trimmed OTP captured in onClick; getParams reads it when Volley builds the request body, so
     * it must be set before submitOtp runs.
     */
    String strOtp;
    PreferenceManager prefs;
    String Url;
    String registerUrl;
    /**
     * Null until the first submit; each submit replaces it with a new dialog, so onStop checks it
     * for null before use.
     */
    ProgressDialog progress = null;
    StringRequest stringrequest;
    RequestQueue requestqueue;

    /*
    * Context of require values in php file
     */
    public static final String KEY_OTP = "otp";
    public static final String KEY_MOBILE = "mobile";
    /**
     * Set on every request so that onStop can cancel exactly these requests with cancelAll.
     */
    public static final String TAG = "MyTag";


    // Submit Button Listner
    public View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Blank or whitespace-only input stops here; validateOtp has already focused the field
            // and shown the toast.
            if (!validateOtp()) {
                return;
            } else {
                strOtp = edtOtp.getText().toString().trim();
                submitOtp();
            }


        }
    };

    /**
     * onCreate method
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);

        prefs = new PreferenceManager(this);
        // getAppUrl has a value here because the PreferenceManager constructor writes it before
        // returning.
        Url = prefs.getAppUrl() + "sendotp.php";
        txtview = findViewById(R.id.otptxt);
        edtOtp = findViewById(R.id.edtOtp);
        btnSubmit = findViewById(R.id.btnOtpSubmit);
        btnSubmit.setOnClickListener(submitListener);

        // The stored mobile must already be set and hold at least seven characters; for example
        // "9876543210" gives "210" and the text ends " *******210".
        String subnum = prefs.getMobile().substring(7);
        txtview.setText(getString(R.string.strenterOtp) + " *******" + subnum);

    }
    /**
     * submitOtp method which send the otp as a string to the server
     */

    private void submitOtp() {
        // Offline, only a toast is shown: no dialog opens and no request is queued.
        if (isNetworkAvailable(this)) {
            progress = ProgressDialog.show(this, "", "Please wait...");
            // Back cannot dismiss the dialog. It is closed by the response, an error, or onStop.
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
                    System.out.println("The response for the server is....." + response);

                    /**
                     *Here Json decoding to Object
                     */
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // getString throws JSONException when "status" is absent; any value other
                        // than exactly "success" falls to the wrong-OTP toast.
                        if (jsonObject.getString("status").equals("success")) {
               /*
                string variable for decoding json object
                 */
                            String referenceId = jsonObject.getString("id");
                            String centreName = jsonObject.getString("centrename");
                            jsonObject.getString("mobile");
                            String username = jsonObject.getString("name");
                            String centreId = jsonObject.getString("centreid");

                            System.out.println("Refernece id from serve....." + referenceId);
                            prefs.setRefrenceId(referenceId);
                            prefs.setUserName(username);
                            prefs.setCentreName(centreName);
                            prefs.setCentreId(centreId);
                            // The user details are stored before the login flag is set.
                            prefs.LoginIn();
                    /*
                     This line next activity after login page
                      */
                            Intent i = new Intent(Otp.this,HomeActivity.class);
                               startActivity(i);
                          /*
                         finish method for closing login page
                          */
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), "Please enter correct OTP", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        // The dialog was already dismissed above, so a malformed response ends
                        // silently with no message to the user.
                        e.printStackTrace();
                    }



                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    /*
                    Takes different type of error And get the message for handling error
                     */
                    progress.dismiss();
                    // Only timeouts and missing connections produce a toast; other Volley errors
                    // such as server error codes just close the dialog.
                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        String msg = error.toString();
                        if (!msg.equals(null)) {
                            Toast.makeText(Otp.this, "Network connection error", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }) {


                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put(KEY_OTP, strOtp);
                    params.put(KEY_MOBILE, prefs.getMobile());
                    return params;
                }
            };
            // 20000 ms timeout with 0 retries means one attempt; if it runs out, the error
            // listener receives a TimeoutError.
            stringrequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            stringrequest.setTag(TAG);
            // One queue serves every submit until onStop cancels its requests and stops it.
            if (requestqueue == null) {
                requestqueue = Volley.newRequestQueue(this);
            }
            requestqueue.add(stringrequest);
        } else {
            Toast.makeText(this, "Please connect to the internet", Toast.LENGTH_LONG).show();
        }


    }



    /**
     * Method to validate OTP
     * Check OTP filed is Empty or Not
     */
    private boolean validateOtp() {
        // trim makes input such as "   " count as empty.
        if (edtOtp.getText().toString().trim().isEmpty()) {
            requestFocus(edtOtp);
            Toast.makeText(getApplicationContext(), "Please enter correct OTP", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    // request focus method to control editText field
    private void requestFocus(View view) {
        // The soft keyboard is forced open only when the field actually took focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * isNetworkAvailable method for checks mobile is connected to internet or not
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
            // A null manager or no active network gives false; an active network that is not yet
            // connected also gives false.
            if (activeNetwork != null && activeNetwork.isConnected()) {
                return true;
            }
        }
        return false;
    }


    /*
    On Stop method used to cancel all requests and progressdialog before destroyed activity
     */
    @Override
    public void onStop() {
        super.onStop();
        if (requestqueue != null) {
            System.out.println("The request cancelled..");
            // Cancelled requests deliver neither the response nor the error callback, so the
            // dialog must be closed below rather than by those listeners.
            requestqueue.cancelAll(TAG);
            // Its threads end too. The next submit starts a new queue.
            requestqueue.stop();
            requestqueue = null;
        }
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }
}
