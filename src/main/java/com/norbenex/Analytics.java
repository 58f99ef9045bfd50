/*
 * Builds JSON analytics events, such as launches, views, clicks, ad views and clicks, installed
 * apps, feedback and failures. Each event carries common app and device fields and is added to a
 * pending JSON array that SessionManager stores. When mobile or Wi-Fi is connected and mStoreOnly
 * is off, pending is cleared and the whole array is posted as one message to an Azure Storage
 * queue from a background AsyncTask. setUpTracker creates the single instance and getTracker
 * returns it, which is null before setUpTracker runs. A send that fails puts its batch back ahead
 * of newer events, and the failure is then stored as an exception event without a new send.
 */
package com.norbenex;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.example.mocioun.norbenex.R;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.queue.CloudQueue;
import com.microsoft.azure.storage.queue.CloudQueueClient;
import com.microsoft.azure.storage.queue.CloudQueueMessage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Analytics {

    /**
     * Built once in the constructor from the account name and key. It is parsed again on every
     * send.
     */
    private String STORAGE_CONNECTION_STRING;
    private String QUEUE;
    /**
     * The one shared tracker. Each setUpTracker call replaces it.
     */
    private static Analytics mAnalytics;
    private Context mContext;
    // Set while a failed send is logged, so that the failure is stored with the kept batch and not
    // sent at once, which would fail and be logged again without end.
    private boolean mStoreOnly;

    /**
     * Must run before getTracker is used. A later call swaps in a new tracker, so later events go
     * to the new account and queue.
     */
    public static void setUpTracker(Context context, String account, String key, String queue) {
        mAnalytics =  new Analytics(context, account, key, queue);
    }

    public static Analytics getTracker() {
        return mAnalytics;
    }

    /**
     * The value of how becomes "mode" in the launch data, next to the device make, language, time
     * zone, country and network.
     */
    public void appLaunched(String how) {
        sendAnalytics(AnalyticsType.AnalyticsTypeLaunch, how);
    }

    /**
     * Log showing own view
     */
    public void viewShowed(String name, String details) {
        sendAnalytics(AnalyticsType.AnalyticsTypeView, name, details);
    }

    /**
     * Log clicked button
     */
    public void buttonClicked(String title, String details) {
        sendAnalytics(AnalyticsType.AnalyticsTypeClick, title, details);
    }

    /**
     * Passes appId as "info", adText as "desc" and mode as "mode".
     */
    public void adViewed(String appId, String adText, String mode) {
        sendAnalytics(AnalyticsType.AnalyticsTypeAdView, appId, adText, mode);
    }

    public void adClicked(String appId, String adText, String mode) {
        sendAnalytics(AnalyticsType.AnalyticsTypeAdClick, appId, adText, mode);

    }

    /**
     * Each string becomes one element of the "apps" array. With no arguments the array is empty.
     */
    public void installedApps(String... strings) {
        sendAnalytics(AnalyticsType.AnalyticsTypeAppsInstalled, strings);
    }

    public void sendFeedback(String feedback, String email) {
        sendAnalytics(AnalyticsType.AnalyticsTypeFeedback, feedback, email);
    }

    /**
     * Private, so instances come only from setUpTracker. For example, account "acc" and key "k"
     * give "DefaultEndpointsProtocol=https;AccountName=acc;AccountKey=k".
     */
    private Analytics(Context context, String account, String key, String queue) {
        STORAGE_CONNECTION_STRING =
                "DefaultEndpointsProtocol=https;"
                        + "AccountName=" + account + ";"
                        + "AccountKey=" + key;
        QUEUE = queue;
        mContext = context;
    }

    /**
     * Runs on a worker thread. The batch left pending when it was scheduled, so events stored
     * meanwhile stay pending whatever the outcome. IllegalArgumentException drops the batch, and
     * any other failure puts it back ahead of them for a later attempt.
     */
    private void sendAzureStorage(String toSend) {
        // Created up front so that the catch block can write the batch back to pending.
        SessionManager sessionManager = new SessionManager(mContext);
        try {
            // Retrieve storage account from connection-string.
            CloudStorageAccount storageAccount =
                    CloudStorageAccount.parse(STORAGE_CONNECTION_STRING);

            // Create the queue client.
            CloudQueueClient queueClient = storageAccount.createCloudQueueClient();

            // Retrieve a reference to a queue.
            CloudQueue queue = queueClient.getQueueReference(QUEUE);

            // Create a message and add it to the queue.
            CloudQueueMessage message = new CloudQueueMessage(toSend);
            // addMessage makes a blocking network call, which is why this method runs only from
            // doInBackground.
            queue.addMessage(message);
        }
        catch (Exception e)
        {
            // IllegalArgumentException drops the batch, which left pending when it was scheduled.
            // Any other failure keeps the data pending for a later attempt.
            if (!(e instanceof IllegalArgumentException)) {
                keepPending(sessionManager, toSend);
            }
            // The full stack trace is captured as text and sent as the "stack" field of the
            // exception event.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            // The failure is logged as another event through sendAnalytics. It is stored after the
            // batch just written back, and both go out with the next event logged online.
            mStoreOnly = true;
            sendAnalytics(AnalyticsType.AnalyticsTypeException, e.getLocalizedMessage(), sw.toString());
            mStoreOnly = false;
            // The trace is also printed to the log, apart from the stored event.
            e.printStackTrace();
        }
    }

    /**
     * Puts a batch that was not sent back into pending, ahead of the events stored since.
     */
    private void keepPending(SessionManager sessionManager, String batch) {
        try {
            // The failed batch goes first. For example, batch [A,B] and pending [C] give [A,B,C].
            JSONArray kept = new JSONArray(batch);
            JSONArray meanwhile = new JSONArray(sessionManager.getAnalyticsPending());
            for (int i = 0; i < meanwhile.length(); i++) {
                kept.put(meanwhile.get(i));
            }
            sessionManager.setAnalyticsPending(kept.toString());
        } catch (JSONException e) {
            // If either array fails to parse, pending becomes the batch alone and replaces
            // whatever was stored meanwhile.
            sessionManager.setAnalyticsPending(batch);
            e.printStackTrace();
        }
    }

    /**
     * The strings are read by position, so callers must pass enough of them: launch needs 1; view,
     * click, feedback and exception need 2; ad view and ad click need 3.
     */
    private void sendAnalytics(AnalyticsType type, String... strings) {
        // Below API 15 nothing is stored or sent, and the event is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            SessionManager sessionManager = new SessionManager(mContext);
            String jsonArrayStr = sessionManager.getAnalyticsPending();
            JSONArray dataToSend;
            try {
                // Unreadable pending text is replaced by an empty array, so older stored events
                // are dropped.
                dataToSend = new JSONArray(jsonArrayStr);
            } catch (JSONException e) {
                dataToSend = new JSONArray();
                e.printStackTrace();
            }
            // Basic object that is common for all types
            JSONObject toSend = new JSONObject();
            try {
                toSend.put("app", mContext.getPackageName());
                // If the package lookup throws NameNotFoundException, the catch below drops this
                // event and leaves pending unchanged.
                toSend.put("appv", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0).versionName);
                TelephonyManager telephonyManager = ((TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE ));
                // getDeviceId may return null, so the code falls back to the Settings.Secure
                // ANDROID_ID.
                String deviceId = telephonyManager.getDeviceId();
                if(deviceId == null) {
                    deviceId = Settings.Secure.getString(mContext.getContentResolver(),Settings.Secure.ANDROID_ID);
                }
                toSend.put("did", deviceId);
                toSend.put("time", System.currentTimeMillis());
                toSend.put("os", "a");
                toSend.put("osv", Build.VERSION.RELEASE);
                // The analytics_version resource must hold a decimal integer for Integer.valueOf
                // to parse.
                toSend.put("ver", Integer.valueOf(mContext.getResources().getString(R.string.analytics_version)));
                // Set type and data differently depending on the type
                switch (type) {

                    case AnalyticsTypeLaunch:
                        toSend.put("typ", "launch");
                        JSONObject dataObj = new JSONObject();
                        dataObj.put("mode", strings[0]);
                        dataObj.put("ph_make", getDeviceName());
                        dataObj.put("ph_lan", getDeviceLanguage());
                        dataObj.put("ph_tz", getDeviceTimeZone());
                        dataObj.put("ph_ctry", getDeviceCountry());
                        dataObj.put("ph_net", getDeviceNetwork());
                        toSend.put("data", dataObj);
                        break;
                    case AnalyticsTypeView:
                        toSend.put("typ", "view");
                        JSONObject dataObj2 = new JSONObject();
                        dataObj2.put("info", strings[0]);
                        dataObj2.put("desc", strings[1]);
                        toSend.put("data", dataObj2);
                        break;
                    case AnalyticsTypeClick:
                        toSend.put("typ", "bclick");
                        JSONObject dataObj3 = new JSONObject();
                        dataObj3.put("info", strings[0]);
                        dataObj3.put("desc", strings[1]);
                        toSend.put("data", dataObj3);
                        break;
                    case AnalyticsTypeAdClick:
                        toSend.put("typ", "adclick");
                        JSONObject dataObj4 = new JSONObject();
                        dataObj4.put("info", strings[0]);
                        dataObj4.put("desc", strings[1]);
                        dataObj4.put("mode", strings[2]);
                        toSend.put("data", dataObj4);
                        break;
                    case AnalyticsTypeAdView:
                        toSend.put("typ", "adview");
                        JSONObject dataObj5 = new JSONObject();
                        dataObj5.put("info", strings[0]);
                        dataObj5.put("desc", strings[1]);
                        dataObj5.put("mode", strings[2]);
                        toSend.put("data", dataObj5);
                        break;
                    case AnalyticsTypeAppsInstalled:
                        toSend.put("typ", "apps");
                        JSONArray apps = new JSONArray();
                        for(String app: strings) {
                            apps.put(app);
                        }
                        JSONObject dataObj6 = new JSONObject();
                        dataObj6.put("apps", apps);
                        toSend.put("data", dataObj6);
                        break;
                    case AnalyticsTypeFeedback:
                        toSend.put("typ", "feedback");
                        JSONObject dataObj7 = new JSONObject();
                        dataObj7.put("feedback", strings[0]);
                        dataObj7.put("email", strings[1]);
                        toSend.put("data", dataObj7);
                        break;
                    case AnalyticsTypeException:
                        toSend.put("typ", "exc");
                        JSONObject dataObj8 = new JSONObject();
                        dataObj8.put("error", strings[0]);
                        dataObj8.put("stack", strings[1]);
                        toSend.put("data", dataObj8);
                        break;

                }
                // The new event goes after any older pending events, so the order of logging is
                // kept.
                dataToSend.put(toSend);
                // Pending is cleared before the background send, so events logged meanwhile start
                // a new batch. The worker puts the batch back if it is not sent.
                if (checkInternetConnection() && !mStoreOnly) {
                    // Send everything if connected
                    sessionManager.setAnalyticsPending("[]");
                    // The thread-pool executor lets several batches go out in parallel rather than
                    // one after another. The batch is passed as its JSON text.
                    new SendAzureStorage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataToSend.toString());
                } else {
                    // Store everything for later
                    sessionManager.setAnalyticsPending(dataToSend.toString());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the default time zone's display name, or "" if it is null.
     */
    private String getDeviceTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        String timeZone = tz.getDisplayName();
        return timeZone != null ? timeZone : "";
    }

    @SuppressWarnings("deprecation")
    private String getDeviceCountry() {
        // Reads the country code of the configured locale. The code may be an empty string.
        String locale = mContext.getResources().getConfiguration().locale.getCountry();
        return locale != null ? locale : "";
    }

    /**
     * Joins the type, subtype and extra info of the active network with "-". For example, type
     * "MOBILE", subtype "LTE" and no extra info give "MOBILE-LTE". With no active network it
     * returns "No network".
     */
    private String getDeviceNetwork(){
        String network = "";
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if(netInfo != null) {
            String netName = netInfo.getTypeName();
            String netSubName = netInfo.getSubtypeName();
            String extraInfo = netInfo.getExtraInfo();
            if (netName != null) network += netName;
            if (netSubName != null) network += "-" + netSubName;
            if (extraInfo != null) network += "-" + extraInfo;
        } else {
            network = "No network";
        }
        return network;
    }

    private String getDeviceLanguage() {
        String language = Locale.getDefault().getLanguage();
        return language != null ? language : "";
    }

    /**
     * If the model starts with the manufacturer, only the capitalized model is returned. Otherwise
     * the result is the capitalized manufacturer, a space and the model. For example, "maker" and
     * "Z5" give "Maker Z5". The startsWith check is case-sensitive.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Null or empty input gives "". Only the first character is changed.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Same check as Utilities.checkInternetConnection: only mobile and Wi-Fi count.
     */
    private boolean checkInternetConnection() {
        boolean status = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Mobile is checked first, and Wi-Fi is checked only when mobile is not connected.
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null
                    && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                status = true;
            } else {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                if (netInfo != null
                        && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                    status = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * A non-static inner class, so it can call sendAzureStorage and keepPending on its tracker.
     */
    class SendAzureStorage extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... toSend) {
            // Connectivity is checked again on the worker. If it was lost in between, the batch
            // is put back into pending.
            if (checkInternetConnection()) {
                sendAzureStorage(toSend[0]);
            } else {
                keepPending(new SessionManager(mContext), toSend[0]);
            }
            return null;
        }

        /**
         * Does nothing beyond the superclass, so no work happens on the main thread after a send.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Each constant selects one case of the switch in sendAnalytics and its "typ" value.
     */
    private enum AnalyticsType {
        AnalyticsTypeLaunch,
        AnalyticsTypeView,
        AnalyticsTypeClick,
        AnalyticsTypeAdClick,
        AnalyticsTypeAdView,
        AnalyticsTypeAppsInstalled,
        AnalyticsTypeFeedback,
        AnalyticsTypeException
    }
}
