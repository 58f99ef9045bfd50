/*
 * Tests Utilities.handleError on a bare Activity, with no backend or AppCase setup. A
 * ServiceException with code 301 opens the "Update to continue" dialog and shows no toast, while
 * 404, standing for other codes, shows the connection-problem toast instead.
 */
package com.rallatro.basicapp;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void code301ShowsTheUpdateDialogAndOtherCodesTheToast() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With code 301 the result is a dialog and no toast.
        Utilities.handleError(activity, new ServiceException("Moved", 301));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Update to continue", shadowOf(dialog).getTitle().toString());
        assertNull(ShadowToast.getLatestToast());

        Utilities.handleError(activity, new ServiceException("Not Found", 404));
        assertEquals("Please check your internet connection!", ShadowToast.getTextOfLatestToast());
    }
}
