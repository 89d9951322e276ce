/*
 * Wraps one private SharedPreferences file named userdetails. It holds the login flag, the server
 * base URL, the user's mobile, name and reference id, the chosen centre, the FCM token and several
 * server-supplied strings. Every setter writes through a single shared editor and commits
 * synchronously before returning. String getters return null for a key that was never written,
 * getCentrePosition returns -1 and isLogin returns false.
 */
package com.lanrano.aidscontrol;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {

    private final static String APPLICATION_URL="app";
    private final static String IS_LOGIN="islogin";
    private static final String KEY_CENTRE_NAME = "centrename";
    private static final String KEY_REFRENCE_ID = "referenceid";
    private static final String USER_DETAILS="userdetails";
    private static final String KEY_USER_NAME = "username";
    private static final String KEY_CENTRES_JSON = "centrejson";
    private static final String KEY_MOBILE = "mobile";
    private static final String KEY_CENTRE_ID = "centreid";
    private static final String KEY_DUE_LIST = "duelist";
    private static final String KEY_MISSED_CASES = "missed";
    private static final String KEY_DEFAULTERS = "defaulters";
    /**
     * Unlike the other keys this is an int; the setter and getter pass it through String.valueOf,
     * so the stored key is the string "-1".
     */
    private static final int KEY_CENTRE_POSITION = -1;
    private static final String KEY_DATE = "date";
    private static final String KEY_PLHIV_REGISTERED = "plhiv";
    private static final String KEY_REGULAR_ON_TREATMENT ="regularontreatment";
    private static final String KEY_FCM_TOKEN = "fcmtoken";
    private static final String KEY_GLOBAL_VALUE ="global";
    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    int PRIVATE_MODE = Context.MODE_PRIVATE;
    Context _context;
    SharedPreferences prefs;
    /**
     * Created once in the constructor and reused by every setter; each commit flushes whatever
     * changes are pending on it.
     */
    SharedPreferences.Editor editor;

    public PreferenceManager(Context contex)
    {
        this._context=contex;
        prefs = _context.getSharedPreferences(USER_DETAILS,PRIVATE_MODE);
        editor = prefs.edit();
        // The base URL is rewritten each time an instance is built, replacing whatever was stored
        // before. The system property aidscontrol.url, when set, points it at another server.
        editor.putString(APPLICATION_URL,System.getProperty("aidscontrol.url","https://data.example/aidscontrol/"));
        // commit writes synchronously, so getAppUrl called right after construction already sees
        // the new URL.
        editor.commit();

    }

    /*
  * Logout method here
   */
    public void Logout()
    {
        // Only the flag is cleared; mobile, user name, centre details and cached server values
        // stay stored after logout.
        editor.putBoolean(IS_LOGIN,false);
        editor.commit();
    }
    /*
    * LoginIn method for store boolean value
     */
    public void LoginIn()
    {
        // Otp calls this only after storing the reference id, user name, centre name and centre
        // id.
        editor.putBoolean(IS_LOGIN,true);
        editor.commit();
    }
    /*
    * isLogin method
     */
    public boolean isLogin()
    {
       // Defaults to false, so a fresh install reports the user as logged out.
       return prefs.getBoolean(IS_LOGIN,false);

    }

    /*
    * To store the centres regular on treatment count
     */

    public void setRegularOnTreatment(String regularOnTreatment)
    {
        editor.putString(KEY_REGULAR_ON_TREATMENT,regularOnTreatment);
        editor.commit();
    }

    public String getRegularOnTreatment()
    {
        return prefs.getString(KEY_REGULAR_ON_TREATMENT,null);
    }

    /*
   * To store the global value to fetch the data from server
     */
    public void setGlobalValue(String globalValue)
    {
        editor.putString(KEY_GLOBAL_VALUE,globalValue);
        editor.commit();
    }
    public String  getGlobalValue()
    {
        return prefs.getString(KEY_GLOBAL_VALUE,null);
    }


    public void setCentreId(String centreId)
    {
        editor.putString(KEY_CENTRE_ID,centreId);
        editor.commit();
    }

    public String getCentreId()
    {
        return prefs.getString(KEY_CENTRE_ID,null);
    }

    public void setCentrePosition(int centrePosition)
    {
        editor.putInt(String.valueOf(KEY_CENTRE_POSITION),centrePosition);
        editor.commit();
    }
    public int getCentrePosition()
    {
        // -1 is returned when no position has ever been saved.
        return prefs.getInt(String.valueOf(KEY_CENTRE_POSITION),-1);
    }
    public void setDate(String date)
    {
        editor.putString(KEY_DATE,date);
        editor.commit();
    }
    public String getDate()
    {
        return prefs.getString(KEY_DATE,null);
    }
    public void setPlhivRegistered(String plhivRegistered)
    {
        editor.putString(KEY_PLHIV_REGISTERED,plhivRegistered);
        editor.commit();
    }
   public String getPlhivRegistered()
   {
       return prefs.getString(KEY_PLHIV_REGISTERED,null);
   }
    public  void setDueList(String dueList)
    {
        editor.putString(KEY_DUE_LIST,dueList);
        editor.commit();
    }
    public String getDueList()
    {
        return prefs.getString(KEY_DUE_LIST,null);
    }


    public  void setMissedCases(String missedCases)
    {
        editor.putString(KEY_MISSED_CASES,missedCases);
        editor.commit();
    }
    public String getMissedCases()
    {
        return prefs.getString(KEY_MISSED_CASES,null);
    }

    public  void setDefaulters(String defaulters)
    {
        editor.putString(KEY_DEFAULTERS,defaulters);
        editor.commit();
    }
    public String getDefaulters()
    {
        return prefs.getString(KEY_DEFAULTERS,null);
    }

    public void setCentreName(String centre)
    {
        editor.putString(KEY_CENTRE_NAME,centre);
        editor.commit();
    }
    public String getCentreName()
    {
        return prefs.getString(KEY_CENTRE_NAME,null);
    }

    public void setUserName(String username)
    {
        editor.putString(KEY_USER_NAME,username);
        editor.commit();
    }
    public String getUserName()
    {
        return prefs.getString(KEY_USER_NAME,null);
    }

    public void setCentresJson(String json)
    {
        editor.putString(KEY_CENTRES_JSON,json);
        editor.commit();
    }
    public String getCentreJson()
    {
        return prefs.getString(KEY_CENTRES_JSON,null);
    }

    public void setMobile(String mobile)
    {
        editor.putString(KEY_MOBILE,mobile);
        editor.commit();
    }
    public String getMobile()
    {
        // Null until setMobile is called; Otp takes a substring of this value, so it must be set
        // before that screen opens.
        return prefs.getString(KEY_MOBILE,null);
    }

    public void setFcmToken(String token)
    {
        editor.putString(KEY_FCM_TOKEN,token);
        editor.commit();
    }
    public String getFcmToken()
    {
        return prefs.getString(KEY_FCM_TOKEN,null);
    }


    public String getAppUrl()
    {
        // Never null once the constructor has run, since the constructor writes this key.
        return prefs.getString(APPLICATION_URL,null);
    }
    public void setRefrenceId(String refrenceId) {

        editor.putString(KEY_REFRENCE_ID, refrenceId);
        editor.commit();
    }

    public String getRefrenceId()
    {
        return prefs.getString(KEY_REFRENCE_ID,null);
    }

}
