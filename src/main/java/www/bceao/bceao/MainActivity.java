/*
 * Shows the splash screen and, while it is up, obtains a Firebase messaging token, stores it in
 * default shared preferences and posts it to the server before opening AccueilActivity. onCreate
 * starts the chain through checkNotificationPermission, which asks for the notification permission
 * (resuming in onRequestPermissionsResult), fetches the token, or starts SplashTask at once. The
 * token travels through the static registrationId field to subscribeOrFetchToken and
 * saveTokenAndContinue, and postTokenToServer starts SplashTask on both success and error.
 * SplashTask waits about three seconds off the main thread, then starts AccueilActivity and
 * finishes this screen unless it was cancelled in onDestroy.
 */
package www.bceao.bceao;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import www.bceao.object.AppController;

public class MainActivity extends AppCompatActivity {
    /**
     * Holds the most recently started timer so onDestroy can cancel it; each path that starts a
     * timer replaces it with a new instance.
     */
    SplashTask splashTask;
    ImageView spinnerImage;
    ImageView logoImage;

    /**
     * Shared by fetchToken, subscribeOrFetchToken and saveTokenAndContinue; being static, it keeps
     * a token fetched by an earlier instance of this screen, and the empty string means no token
     * yet.
     */
    static String registrationId = "";

    private BroadcastReceiver registrationReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Firebase is initialised before checkNotificationPermission, just below, can reach
        // FirebaseMessaging.
        FirebaseApp.initializeApp(this);
        setContentView(R.layout.splash_activity);
        // Its token fetch and timer finish through callbacks that run after onCreate has returned,
        // so the animations below are already running when the splash ends.
        checkNotificationPermission();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        spinnerImage = findViewById(R.id.spinnerImage);
        logoImage = findViewById(R.id.logoImage);
        Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        logoImage.startAnimation(slideUp);
        spinnerImage.setBackgroundResource(R.drawable.spinner_anim);
        // The background set from spinner_anim is cast to AnimationDrawable, so that resource has
        // to be a frame animation or the cast throws.
        AnimationDrawable frameAnimation = (AnimationDrawable) spinnerImage.getBackground();
        frameAnimation.start();

        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        String pref_appLanguage = "fr";
        // French is applied first; the saved value is then forced to "fr" and read back, so the
        // check below sees "fr" and applies French again.
        DrawerActivity.setAppLocale(getApplicationContext(), pref_appLanguage);

        SharedPreferences.Editor editor = appSharedPrefs.edit();
        editor.putString(getString(R.string.saved_language), "fr");
        editor.commit();

        pref_appLanguage = appSharedPrefs.getString(getApplicationContext().getString(R.string.saved_language), "");
        // An empty stored value leaves the locale as set above; any value other than "fr" selects
        // English.
        if (pref_appLanguage.length() != 0) {
            if (pref_appLanguage.equals("fr")) {
                DrawerActivity.setAppLocale(getApplicationContext(), "fr");
            } else {
                DrawerActivity.setAppLocale(getApplicationContext(), "en");
            }
        }

    }

    @Override
    public void onDestroy() {
        // Cancelling makes isCancelled true, so openAccueil does not launch AccueilActivity after
        // this screen is gone.
        if (splashTask != null) {
            splashTask.cancel(true);
        }

        super.onDestroy();
        finish();
    }

    public class SplashTask extends AsyncTask<Void, Integer, String> {

        protected void onPreExecute() {
        }

        int elapsedTicks = 0;

        /**
         * Sleeps 30 ms per tick for 100 ticks, about 3 seconds in all (100 × 30 ms), on the
         * background thread; the empty result is only handed on to openAccueil.
         */
        protected String waitSplash(Void... unused) {
            String result = "";
            while (true) {
                SystemClock.sleep(30);
                elapsedTicks++;
                if (elapsedTicks >= 100) {
                    break;
                }
            }
            return result;
        }

        protected void openAccueil(String result) {
            Intent intent;
            // Runs on the main thread after the wait; finishing the splash removes it from the
            // back stack, so Back from AccueilActivity does not return here.
            if (!isCancelled()) {
                intent = new Intent(getApplicationContext(), AccueilActivity.class);

                startActivity(intent);
                finish();
            }
        }

        protected void onProgress(Integer... values) {
        }

        @Override
        protected String doInBackground(Void... params) {
            return waitSplash(params);
        }

        @Override
        protected void onPostExecute(String result) {
            openAccueil(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            onProgress(values);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 21 is the one requestPermission uses; fetchToken runs whether the permission was
        // granted or refused, and without the Play services check made on the other paths.
        if (requestCode == 21) {
            fetchToken();
        }
    }

    /**
     * Returns true only when the permission is already held; otherwise it starts the system
     * request with code 21 and returns false, and the flow continues in
     * onRequestPermissionsResult.
     */
    private boolean requestPermission(String permissionName) {
        boolean permissionGranted = true;

        String permission[] = {permissionName};
        List<String> permissionsToRequest = new ArrayList<>();
        for (String s : permission) {
            if (ContextCompat.checkSelfPermission(this, s)
                    != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                permissionsToRequest.add(s);
                permissionGranted = false;
            }
        }

        if (!permissionsToRequest.isEmpty()) {
            requestPermissions(permissionsToRequest.toArray(new String[0]), 21);
        }
        return permissionGranted;
    }

    private void checkNotificationPermission() {
        // Notification permission is requested at runtime only from API 33 (TIRAMISU). Older
        // versions go straight to the Play services check. Without Play services there is no
        // token to fetch, and the splash timer starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // A false result means the request dialog is now up, so nothing else is started here.
            if (requestPermission(Manifest.permission.POST_NOTIFICATIONS)) {
                if (isPlayServicesAvailable(getApplicationContext())) {
                    fetchToken();
                } else {
                    splashTask = new SplashTask();
                    splashTask.execute();
                }
            }
        } else if (isPlayServicesAvailable(getApplicationContext())) {
            fetchToken();
        } else {
            splashTask = new SplashTask();
            splashTask.execute();
        }
    }


    /**
     * Any exception from the availability check is treated the same as Play services being
     * missing.
     */
    boolean isPlayServicesAvailable(Context context) {
        try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * The token arrives asynchronously; both branches of the listener call onTokenFetched, so the
     * splash flow continues whether or not the fetch succeeds.
     */
    public void fetchToken() {

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // When task.isSuccessful() is false (e.g. no network) registrationId keeps its previous
                // value and the flow goes on with it, waiting for the registration broadcast if empty.
                if (!task.isSuccessful()) {
                    onTokenFetched(MainActivity.this);
                } else {
                    String token = task.getResult();

                    registrationId = token;
                    onTokenFetched(MainActivity.this);
                }
            }
        });
    }


    /**
     * Runs once the token fetch completes, after fetchToken stores the new token in registrationId
     * (a failed fetch leaves it as it was), so subscribeOrFetchToken sees that value.
     */
    static void onTokenFetched(MainActivity act) {
        act.subscribeOrFetchToken();
    }

    /**
     * Static entry used by the registration receiver to resume on the activity instance that
     * registered it.
     */
    static void continueAfterRegistration(MainActivity act) {
        act.saveTokenAndContinue();
    }

    private void saveTokenAndContinue() {
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = appSharedPrefs.edit();
        // The token is saved even when empty, overwriting any value stored earlier with "".
        editor.putString(getString(R.string.code_app_reg_id), registrationId);
        editor.commit();
        // With a token, the timer is started by postTokenToServer's callbacks instead, so the
        // splash lasts at least the server round trip.
        if (!TextUtils.isEmpty(registrationId)) {
            postTokenToServer(registrationId);
        } else {
            splashTask = new SplashTask();
            splashTask.execute();
        }
    }

    /**
     * A non-empty registrationId subscribes to "global" and goes to saveTokenAndContinue, which stores
     * and posts it. With an empty one, saveTokenAndContinue stores the empty value and starts the
     * timer. The receiver registered after that call can later run continueAfterRegistration.
     */
    private void subscribeOrFetchToken() {
        if (registrationId.length() == 0) {
            registrationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals("registrationComplete")) {
                        FirebaseMessaging.getInstance().subscribeToTopic("global");
                        continueAfterRegistration(MainActivity.this);
                    }
                }
            };
            FirebaseMessaging.getInstance().subscribeToTopic("global");
            saveTokenAndContinue();
            // The same receiver is also registered for "pushNotification", but onReceive acts only
            // on "registrationComplete", where it subscribes again and runs saveTokenAndContinue,
            // which can start a second timer.
            LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver, new IntentFilter("registrationComplete"));
            LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver, new IntentFilter("pushNotification"));
        } else {
            FirebaseMessaging.getInstance().subscribeToTopic("global");
            saveTokenAndContinue();
        }
    }

    private void postTokenToServer(final String newToken) {
        String urlServer = getString(R.string.code_app_url_server);

        String extensionUrl = "mobile-api/post_save_api_mobile";

        // The URL is the server base and folder from string resources followed by the fixed API
        // path.
        String url = urlServer + getString(R.string.code_app_ext_folder) + extensionUrl;
        Log.e("url", "url=" + url);
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e("Response", response);
                // The response body is only logged; success and failure both go on to the timer,
                // so a failed post does not hold the splash.
                splashTask = new MainActivity.SplashTask();
                splashTask.execute();


            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                splashTask = new MainActivity.SplashTask();
                splashTask.execute();


            }
        }) {

            /**
             * Form parameters sent with the POST request
             */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Sent as form fields: the token under reg_id and the constant "1" under mobile.
                params.put("reg_id", newToken);
                params.put("mobile", "1");
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "tag_json_arry");
    }

}
