/*
 * Handles the first login step. It requires at least ten characters in the mobile field, posts the
 * number as form field "mobile" with Volley, and on a "success" status stores the number, opens
 * Otp and finishes itself. Server messages and network errors appear as toasts. onStop cancels
 * pending requests and closes the please-wait dialog, so no callback runs against a stopped
 * screen.
 */
package com.lanrano.aidscontrol;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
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

/**
 * Launcher screen. A logged-in user goes straight to HomeActivity; otherwise the mobile number is
 * posted to login.php, which sends an OTP, and the Otp screen opens for it.
 */
public class Login extends AppCompatActivity {

    EditText edtMobile;
    Button btnLogin;
    /**
     * The trimmed number captured on click; both the request parameters and the success path read
     * it, so it is set before sendMobile runs.
     */
    String strMobile;
    PreferenceManager prefs;
    String Url;
    ProgressDialog progress = null;
    StringRequest stringrequest;
    /**
     * Created lazily on the first send and dropped in onStop, so a send after the screen returns
     * builds a new queue.
     */
    RequestQueue requestqueue;

    public static final String KEY_MOBILE = "mobile";
    /**
     * Every login request carries this tag so onStop can cancel them all in one call.
     */
    public static final String TAG = "MyTag";

    public View.OnClickListener loginListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (validateMobile()) {
                strMobile = edtMobile.getText().toString().trim();
                sendMobile();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new PreferenceManager(this);
        // A stored login skips this screen entirely; the early return also skips setContentView,
        // so no views exist on that path.
        if (prefs.isLogin()) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        // Built once here, so every send uses the endpoint address in effect when the activity was
        // created.
        Url = prefs.getAppUrl() + "login.php";
        edtMobile = findViewById(R.id.edtLoginMobile);
        btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(loginListener);
    }

    private void sendMobile() {
        if (isNetworkAvailable(this)) {
            progress = ProgressDialog.show(this, "", "Please wait...");
            // Not cancellable, so a second request cannot start while one runs; only the two
            // listeners and onStop close it.
            progress.setCancelable(false);
            stringrequest = new StringRequest(Request.Method.POST, Url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    progress.dismiss();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A reply without a "status" or "message" key throws JSONException, which
                        // is only printed; the dialog is already dismissed, so the screen stays
                        // usable.
                        if (jsonObject.getString("status").equals("success")) {
                            // Otp reads the stored number, so it is stored before Otp opens.
                            prefs.setMobile(strMobile);
                            startActivity(new Intent(Login.this, Otp.class));
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progress.dismiss();
                    // Other Volley errors, such as an HTTP error status, only close the dialog and
                    // show no message.
                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        Toast.makeText(Login.this, "Network connection error", Toast.LENGTH_LONG).show();
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put(KEY_MOBILE, strMobile);
                    return params;
                }
            };
            // A 20000 ms timeout with zero retries gives one attempt; after 20 seconds with no
            // reply the error listener gets a TimeoutError.
            stringrequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            stringrequest.setTag(TAG);
            if (requestqueue == null) {
                requestqueue = Volley.newRequestQueue(this);
            }
            requestqueue.add(stringrequest);
        } else {
            Toast.makeText(this, "Please connect to the internet", Toast.LENGTH_LONG).show();
        }
    }

    private boolean validateMobile() {
        String num = edtMobile.getText().toString().trim();
        // Only length is checked: "98765" (5 characters) is refused, while any trimmed input of
        // ten or more characters passes.
        if (num.length() < 10) {
            if (edtMobile.requestFocus()) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            Toast.makeText(getApplicationContext(), "Please enter mobile number", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
            // No ConnectivityManager, or no active network, counts as offline, as does an active
            // network that is not yet connected.
            if (activeNetwork != null && activeNetwork.isConnected()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling by tag keeps the listeners from firing after the stop; nulling the queue
        // makes sendMobile create a fresh one next time.
        if (requestqueue != null) {
            requestqueue.cancelAll(TAG);
            requestqueue.stop();
            requestqueue = null;
        }
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }
}
