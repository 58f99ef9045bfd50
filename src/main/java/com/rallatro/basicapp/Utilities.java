/*
 * Static helpers shared by the app's screens. One shows a non-cancellable update dialog for
 * ServiceException code 301 and a connection toast for any other code. Others report whether
 * mobile or Wi-Fi is connected, the screen size in pixels and whether a package is installed. The
 * last returns the Analytics tracker held by the App application object.
 */
package com.rallatro.basicapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.norbenex.Analytics;

/**
 * Common utilities used by the app here
 */

public class Utilities {

    /**
     * Only code 301 opens the dialog. Every other code shows the same toast about the internet
     * connection. It shows UI, so it must be called on the main thread.
     */
    public static void handleError(Context context, ServiceException exception) {
        if (exception.getCode() == 301) {
            AlertDialog.Builder alert = new AlertDialog.Builder(
                    context).setTitle(
                    "Update to continue").setMessage(
                    "A new version is available. Please update to continue.").setPositiveButton(
                    "Update",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            // Opens the store page for a fixed package id through a market URI.
                            Intent intent = new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.example.recipeapp"));
                            context.startActivity(intent);
                        }
                    }).setCancelable(false);
            alert.show();
        } else {
            Toast.makeText(context, "Please check your internet connection!",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only a connected mobile or Wi-Fi network counts. Any other connected network reports false.
     * Any exception is logged and also yields false.
     */
    public static boolean checkInternetConnection(Context activity) {
        boolean status = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) activity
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
     * Reads the pixel width and height from the current display metrics into a new Point.
     */
    public static Point sizeOfScreen(Context context){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        Point size = new Point();
        size.x = width;
        size.y = height;

        return size;
    }

    /**
     * Only NameNotFoundException counts as not installed; other exceptions propagate.
     */
    public static boolean appInstalled(Context ctx, String packageName)
    {
        PackageManager pm = ctx.getPackageManager();
        boolean app_installed = false;
        try
        {
            // The GET_ACTIVITIES flag is passed, but only whether the lookup succeeds matters.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            app_installed = false;
        }

        return app_installed;
    }

    /**
     * Casts the activity's Application to App, which fails with ClassCastException for any other
     * Application class.
     */
    public static Analytics getTracker(Activity activity) {
        App application = (App) activity.getApplication();
        return application.getTracker();
    }

}
