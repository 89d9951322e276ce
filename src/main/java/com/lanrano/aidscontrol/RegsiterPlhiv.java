/*
 * Collects a registration record (ART number, patient id, Aadhaar, visit date, mobile) and either
 * posts it to the server or saves it in the local database when no network is active. onCreateView
 * wires the fields, fills the date with today and shows the stored centre name read-only. The
 * submit listener runs the validators in order and stops at the first failure, copies the trimmed
 * text into the str fields, then calls submitData, whose getParams reads those fields. A success
 * reply, a server error message and an offline save each end by replacing the container with a
 * fresh instance of this screen. onStop cancels tagged requests, stops the queue and dismisses the
 * progress dialog.
 */
package com.lanrano.aidscontrol;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SpinnerAdapter;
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

import org.json.JSONException;
import org.json.JSONObject;

public class RegsiterPlhiv extends Fragment
{
	/**
	 * Index 0 is a prompt entry; centreListener reads ids[position] only for positions above 0, so
	 * position 3 yields "3".
	 */
	String[] ids={"--Select Ids--","1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17","18","19","20","21","22"};
	Button btnSubmit;
	EditText edtCentre;
	CustomSpinnerAdapter spinnerAdapter;
	PreferenceManager prefs;
	int selectedCentrePosition;
	int centrePosition;
	String strCentre;
	FragmentManager mFragmentManager;
	FragmentTransaction mFragmentTransaction;
	public static final String TAG = "MyTag";
	 RequestQueue requestqueue;
	String Url;
    StringRequest stringrequest;
    ProgressDialog progress=null;
	DatabaseHandler databaseHandler;
	 SweetAlertDialog sweetAlertDialog;
	 /**
	  * Form field names of the POST body built in getParams; KEY_INSERT is always sent as "1".
	  */
	 public static final String KEY_ART_NUMBER = "artno";
	 public static final String KEY_PATIENT_ID = "pid";
	 public static final String KEY_AADHAR = "aadhaar";
	 public static final String KEY_DATE_OF_VISIT = "dateofvisit";
	 public static final String KEY_MOBILE = "mobile";
	 public static final String KEY_CENTRE = "centre";
	 public static final String KEY_INSERT = "insert";
	 public static final String KEY_REFERENCE_ID = "id";
	    
	


	EditText edtArt;
	EditText edtPatientId;
	EditText edtAadhar;
	/**
	 * Static so the static populateSetDate, reached from the static MyDatePicker, can write the
	 * picked date; it holds the field of the most recently created instance of this screen.
	 */
	static EditText edtCalendar;
	EditText edtMobile;
	/**
	 * Set to the current time before each read, so the default date here and the picker's default
	 * are the day the screen or picker opens.
	 */
	static final Calendar today = Calendar.getInstance();
	/**
	 * month comes from Calendar and is zero-based, which is why it is shown as month + 1.
	 */
	int year,month,day;
	/**
	 * Filled by submitListener only after every validator passes; getParams and the offline save
	 * read these values, so they must be set before submitData runs.
	 */
	String strArtNum,strPatientId,strAadhar,strDate,strMobile;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.activity_regsiter_plhiv, container, false);
		((HomeActivity) getActivity()).setActionBarTitle("Register PLHIV");
		prefs=new PreferenceManager(getActivity());
		databaseHandler=new DatabaseHandler(getActivity());
		// The stored base address and "details.php" are joined with nothing in between.
		Url=prefs.getAppUrl()+"details.php";
		
		
		edtCalendar=view.findViewById(R.id.edtRegdate);
		edtArt=view.findViewById(R.id.edtRegArt);
		edtPatientId=view.findViewById(R.id.edtRegpatientId);
		edtAadhar=view.findViewById(R.id.edtRegAadhar);
		edtMobile=view.findViewById(R.id.edtRegmobile);
		edtCentre=view.findViewById(R.id.edtREGcenter);
		edtCentre.setText(prefs.getCentreName());
		// The centre cannot be edited here; validateCentre still rejects the form when the stored
		// name is empty.
		edtCentre.setEnabled(false);
		btnSubmit=view.findViewById(R.id.btnSubmitRegDetails);
		spinnerAdapter = new CustomSpinnerAdapter(getActivity(), getResources().getStringArray(R.array.centres));
		selectedCentrePosition=prefs.getCentrePosition();
		btnSubmit.setOnClickListener(submitListener);
		
		//***Populate current date on text view on start up***//
		today.setTimeInMillis(System.currentTimeMillis());
		year = today.get(Calendar.YEAR);
		month = today.get(Calendar.MONTH);
		day = today.get(Calendar.DAY_OF_MONTH);
	 	// For day 5 and month index 2 this shows "05/03/" followed by the year, since formatDate
	 	// pads values below 10.
	 	edtCalendar.setText(formatDate(day)+"/"+formatDate(month + 1)+"/"+year);
		edtCalendar.setOnClickListener(dateListener);
		edtCalendar.clearFocus();

		
		return view;
	}


	@Override
	public void onResume() {
		super.onResume();

		// Back clears this field's focus and returns false so the key is not consumed here; the
		// same pattern repeats for each field below.
		edtArt.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int i, KeyEvent keyEvent) {
				if(i==keyEvent.KEYCODE_BACK){
					edtArt.clearFocus();
				}
				return false;
			}
		});
		edtPatientId.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int i, KeyEvent keyEvent) {
				if(i==keyEvent.KEYCODE_BACK){
					edtPatientId.clearFocus();
				}
				return false;
			}
		});
		edtAadhar.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int i, KeyEvent keyEvent) {
				if(i==keyEvent.KEYCODE_BACK){
					edtAadhar.clearFocus();
				}
				return false;
			}
		});
		edtCalendar.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int i, KeyEvent keyEvent) {
				if(i==keyEvent.KEYCODE_BACK){
					System.out.println("In calendar function...");
					edtCalendar.clearFocus();
				}
				return false;
			}
		});
		edtMobile.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int i, KeyEvent keyEvent) {
				if(i==keyEvent.KEYCODE_BACK){
					edtMobile.clearFocus();
				}
				return false;
			}
		});

		// The root view is made focusable in touch mode and takes focus so its own key listener
		// can receive back presses when no field holds focus.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener( new View.OnKeyListener()  {
			@Override
			public boolean onKey( View v, int keyCode, KeyEvent event )  {
				if( keyCode == KeyEvent.KEYCODE_BACK )   {
					// Only the key-up half navigates and returns true, so one press gives one
					// replace; the down event falls through to return false.
					if(event.getAction()==KeyEvent.ACTION_UP)
					{
                       System.out.println("Clicked on back button....");
						//***Go back to the dashboard**//
						mFragmentManager = getActivity().getSupportFragmentManager();
						mFragmentTransaction = mFragmentManager.beginTransaction();
						mFragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
						// The replace goes on the back stack under "home", so popping the stack
						// brings this screen back.
						mFragmentTransaction.addToBackStack("home");
						mFragmentTransaction.replace(R.id.containerView, new DashBoard()).commit();
						
						return true;
					}

				}
				return false;
			}
		} );
	}

	public View.OnClickListener submitListener = new View.OnClickListener() {
		@Override
		public void onClick(View view)
		{
			
			// The && chain stops at the first false, so only the first failing field gets focus
			// and a toast.
			if(validateART()&&validatePatientId()&&validateCentre()&&validateAadhar()&&validateDateofLatVisit()&&validateMobile())
			{
				// Copies the validated, trimmed text so the request and the offline save send
				// exactly what passed the checks.
				strArtNum=edtArt.getText().toString().trim();
				strPatientId=edtPatientId.getText().toString().trim();
				strAadhar=edtAadhar.getText().toString().trim();
				strDate=edtCalendar.getText().toString().trim();
				strMobile=edtMobile.getText().toString().trim();
				System.out.println("The Art centre  is..."+prefs.getCentreId());
				submitData();
					
			}

		}
	};

	public AdapterView.OnItemSelectedListener centreListener = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			centrePosition=position;
			// Position 0 is the prompt; choosing it leaves strCentre at its previous value.
			if(position!=0)
			{
				strCentre=ids[position];
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	private void submitData()
	{
		if(isNetworkAvailable(getActivity()))
		{
			progress = ProgressDialog.show(getActivity(),"","Please wait...");
	       	progress.setCancelable(false);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					progress.dismiss();
				}
			});
			progress.show();
			// Volley delivers onResponse and onErrorResponse on the main thread, so they may touch
			// views and dialogs directly.
			stringrequest = new StringRequest(Request.Method.POST, Url, new Response.Listener<String>(){

				@Override
				public void onResponse(String response) 
				{
					// Dismissed before parsing so the dialog closes even when the body is not
					// valid JSON.
					progress.dismiss();
					System.out.println("The response for the server is....."+response);
					try 
					{
						JSONObject jsonObject=new JSONObject(response);
						// getString throws JSONException when "status" is missing; the catch below
						// only prints it, so no dialog is shown and the form stays as typed.
						String status=jsonObject.getString("status");
						if(status.equals("success"))
						{
							sweetAlertDialog=new SweetAlertDialog(getActivity(),SweetAlertDialog.SUCCESS_TYPE);
							sweetAlertDialog.setTitleText("Registered sucessfully");
							sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sweetAlertDialog) {
									sweetAlertDialog.dismissWithAnimation();
									//Reload the registration screen //
									mFragmentManager = getActivity().getSupportFragmentManager();
									mFragmentTransaction = mFragmentManager.beginTransaction();
									mFragmentTransaction.addToBackStack("home");
									// A fresh instance clears the form for the next registration.
									mFragmentTransaction.replace(R.id.containerView, new RegsiterPlhiv()).commit();
								}

							}).show();							
						}
						else
						{
							// The server's "message" becomes the error title; a reply without it
							// also ends in the JSONException catch.
							String msg=jsonObject.getString("message");
							sweetAlertDialog=new SweetAlertDialog(getActivity(),SweetAlertDialog.ERROR_TYPE);
							sweetAlertDialog.setTitleText(msg);
							sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sweetAlertDialog) {
									sweetAlertDialog.dismissWithAnimation();
									//Reload the registration screen //
									mFragmentManager = getActivity().getSupportFragmentManager();
									mFragmentTransaction = mFragmentManager.beginTransaction();
									mFragmentTransaction.addToBackStack("home");
									mFragmentTransaction.replace(R.id.containerView, new RegsiterPlhiv()).commit();
								}

							}).show();	
							
						}
					} 
					catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					progress.dismiss();
					// Only timeouts and no-connection errors show a toast; any other VolleyError
					// just closes the progress dialog.
					if (error instanceof TimeoutError||error instanceof NoConnectionError) {
						String errorMessage = error.toString();
						if (!errorMessage.equals(null)) {
							Toast.makeText(getActivity(), "Network connection error",
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			) {@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put(KEY_PATIENT_ID, strPatientId);
				params.put(KEY_ART_NUMBER, strArtNum);
				params.put(KEY_DATE_OF_VISIT, strDate);
				params.put(KEY_MOBILE, strMobile);
				params.put(KEY_AADHAR, strAadhar);
				params.put(KEY_CENTRE, prefs.getCentreId());
				System.out.println("Reference id is...."+prefs.getRefrenceId());
				params.put(KEY_REFERENCE_ID, prefs.getRefrenceId());
				params.put(KEY_INSERT, "1");
				return params;
			}};

			// 20-second timeout with 0 retries, so Volley never resends the POST after a timeout;
			// the backoff multiplier then has no effect.
			stringrequest.setRetryPolicy(new DefaultRetryPolicy(
					20000, 0,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			// One queue serves every submit until onStop stops it. The TAG lets onStop's
			// cancelAll(TAG) find this request.
			if (requestqueue == null) {
				requestqueue = Volley.newRequestQueue(getActivity());
			}
			stringrequest.setTag(TAG);
			requestqueue.add(stringrequest);
		}
		else
		{
			// With no active network the record goes to the local database together with the
			// stored centre id and reference id.
			databaseHandler.saveRegisterData(strArtNum,strPatientId,prefs.getCentreId(),strAadhar,strDate,strMobile,prefs.getRefrenceId());
			sweetAlertDialog=new SweetAlertDialog(getActivity(),SweetAlertDialog.SUCCESS_TYPE);
			sweetAlertDialog.setTitleText("Registered locally");
			sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					sweetAlertDialog.dismissWithAnimation();
					//Reload the registration screen //
					mFragmentManager = getActivity().getSupportFragmentManager();
					mFragmentTransaction = mFragmentManager.beginTransaction();
					mFragmentTransaction.addToBackStack("home");
					mFragmentTransaction.replace(R.id.containerView, new RegsiterPlhiv()).commit();
				}

			}).show();
		}
	}

	private boolean validateART() {
		boolean valid=false;
		// Fails when empty or when any character is outside letters, digits, '.', '?' and space:
		// "AB 12" passes, "AB-12" fails.
		if (edtArt.getText().toString().trim().isEmpty())
		{
			requestFocus(edtArt);
			Toast.makeText(getActivity(), "Please enter ART number", Toast.LENGTH_LONG).show();
		}
		else if(!edtArt.getText().toString().trim().matches("[a-zA-Z0-9.? ]*"))
		{
			requestFocus(edtArt);
			Toast.makeText(getActivity(), "ART number should contain alphabets and numbers only", Toast.LENGTH_LONG).show();
		}
		else
			valid = true;
		return valid;
	}

	private boolean validatePatientId() {
		boolean valid=false;
		// Same rule as validateART: letters, digits, '.', '?' and space only.
		if (edtPatientId.getText().toString().trim().isEmpty())
		{
			requestFocus(edtPatientId);
			Toast.makeText(getActivity(), "Please enter patient id", Toast.LENGTH_LONG).show();
		}
		else if(!edtPatientId.getText().toString().trim().matches("[a-zA-Z0-9.? ]*"))
		{
			requestFocus(edtPatientId);
			Toast.makeText(getActivity(), "Patient id should contain alphabets and numbers only", Toast.LENGTH_LONG).show();
		}
		else
			valid = true;
		return valid;
	}

	private boolean validateCentre() {
		boolean valid=true;
		if (edtCentre.getText().toString().trim().isEmpty()) {
			requestFocus(edtCentre);
			Toast.makeText(getActivity(), "Please enter centre name", Toast.LENGTH_LONG).show();
			valid=false;
		}
		return valid;
	}

	private boolean validateAadhar()
	{
		boolean valid=true;
		String aadh=edtAadhar.getText().toString().trim();
		// Only the trimmed length is checked, with no upper bound or digit check: 12 characters
		// pass, 11 fail.
		if (edtAadhar.getText().toString().trim().isEmpty()||aadh.length()<12) {
			requestFocus(edtAadhar);
			Toast.makeText(getActivity(), "Please enter valid aadhar number", Toast.LENGTH_LONG).show();
			valid=false;
		}
		return valid;
	}

	private boolean validateDateofLatVisit() {
		boolean valid=true;
		if (edtCalendar.getText().toString().trim().isEmpty()) 
		{
			requestFocus(edtCalendar);
			Toast.makeText(getActivity(), "Please enter date", Toast.LENGTH_LONG).show();
			valid=false;
		}
		return valid;
	}


	private boolean validateMobile() {
		boolean valid=true;
		String num=edtMobile.getText().toString().trim();
		// Only the trimmed length is checked: 9 characters fail, 10 or more pass.
		if (edtMobile.getText().toString().trim().isEmpty()||num.length()<10) {
			requestFocus(edtMobile);
			Toast.makeText(getActivity(), "Please enter mobile number", Toast.LENGTH_LONG).show();
			valid=false;
		}
		return valid;
	}

	/**
	 * Forces the soft keyboard visible only when the view actually took focus.
	 */
	private void requestFocus(View view) {
		if (view.requestFocus())
		{
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	/**
	 * Each row is a new TextView with black text; convertView is ignored, so no row is reused, and
	 * the closed view shows a down arrow. getItemId is the position.
	 */
	public class CustomSpinnerAdapter extends BaseAdapter implements SpinnerAdapter
	{
		private final Context activity;
		private String [] centres;

		public CustomSpinnerAdapter(Context context ,String[] centres) {
			this.centres=centres;
			activity = context;
		}

		public int getCount()
		{
			return centres.length;
		}
		public Object getItem(int i)
		{
			return centres[i];
		}
		public long getItemId(int i)
		{
			return i;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			TextView txt = new TextView(getActivity());
			txt.setPadding(16, 16, 16, 16);
			txt.setTextSize(18);
			txt.setGravity(Gravity.CENTER_VERTICAL);
			txt.setText(centres[position]);
			txt.setTextColor(Color.parseColor("#000000"));
			return txt;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView txt = new TextView(getActivity());
			txt.setGravity(Gravity.CENTER);
			txt.setPadding(16, 16, 16, 16);
			txt.setTextSize(16);
			txt.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_down,0);
			txt.setText(centres[position]);
			txt.setTextColor(Color.parseColor("#000000"));
			return txt;
		}
	}
	
	/**
	 * Opens a date picker set to today; onDateSet converts the picker's zero-based month before
	 * calling populateSetDate.
	 */
	public static class MyDatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener 
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// Use the current date as the default date in the picker
			today.setTimeInMillis(System.currentTimeMillis());
			int yy = today.get(Calendar.YEAR);
			int mm = today.get(Calendar.MONTH);
			int dd = today.get(Calendar.DAY_OF_MONTH);


			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, yy, mm, dd);
		}

		public void onDateSet(DatePicker view, int yy, int mm,int dd)
		{
			// The picker's month is zero-based, so January (0) is passed as 1 and shown as "01".
			populateSetDate(yy, mm+1, dd);

		}
	}

	/**
	 * Expects a 1-based month: day 7, month 11 gives "07/11/" followed by the year.
	 */
	public static void populateSetDate(int year, int month, int day)
	{
		edtCalendar.setText(formatDate(day)+"/"+formatDate(month)+"/"+year);
	}

	/**
	 * Returns a String for values below 10 and an Integer otherwise; both read the same when
	 * joined with +, so 9 gives "09" and 12 gives "12".
	 */
	public static Object formatDate(int date)
	{
		if(date<10)
			return "0"+date;
		else
			return date;
	}

	/**
	 * Each tap shows a new MyDatePicker through the activity's fragment manager under the tag
	 * "datePicker".
	 */
	public View.OnClickListener dateListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			DialogFragment newFragment = new MyDatePicker();
			newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
		}
	};


	/**
	 * True only when the service exists and an active network is connected; this reflects the
	 * device's link, not whether the server answers, so an unreachable server still reaches the
	 * error listener.
	 */
	public boolean isNetworkAvailable(Context applicationContext)
	{
		ConnectivityManager connectivityManager=(ConnectivityManager)applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connectivityManager!= null)
		{
			NetworkInfo activenetworkinfo=connectivityManager.getActiveNetworkInfo();

			if(activenetworkinfo!= null)
			{
				if(activenetworkinfo.isConnected())
				{
					return true;

				}
				else
				{
					return false;
				}

			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}


	@Override
	public void onDetach() {
		super.onDetach();
	}




	@Override
	 public void onStop() {
		super.onStop();
		if (requestqueue != null) {
			System.out.println("The request cancelled..");
	        // Volley calls no listener for cancelled requests, so the progress dialog would
	        // otherwise stay up; it is dismissed below.
	        requestqueue.cancelAll(TAG);
			// Its threads end too. The next submit starts a new queue.
			requestqueue.stop();
			requestqueue = null;
	    }
		if (progress!=null&&progress.isShowing()) {
			progress.dismiss();
		}
	 }

}
