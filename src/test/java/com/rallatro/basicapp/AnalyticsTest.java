/*
 * Checks the tracker end to end against the storage queue that AppHost provides. A launch must
 * send launch and view events with the expected envelope fields. Events tracked offline must wait
 * in the pending batch and leave in one message with the next online event. A refused send must
 * keep the batch, add an "exc" event and not retry at once. messages polls the queue and removes
 * what it reads; find searches the events of every batch.
 */
package com.rallatro.basicapp;

import com.microsoft.azure.storage.queue.CloudQueue;
import com.microsoft.azure.storage.queue.CloudQueueMessage;
import com.norbenex.Analytics;
import com.norbenex.SessionManager;
import com.rallatro.host.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AnalyticsTest extends AppCase {

    /** Waits for the queue's messages, each a JSON array of events, and takes them off it. */
    private static List<JSONArray> messages(CloudQueue queue, int count) throws Exception {
        List<JSONArray> batches = new ArrayList<JSONArray>();
        // Polls for up to 10 seconds and returns whatever has arrived by then, so callers assert
        // the count themselves. One pass can take several messages, so the list can grow past
        // count.
        long end = System.currentTimeMillis() + 10000;
        while (batches.size() < count && System.currentTimeMillis() < end) {
            for (CloudQueueMessage message : queue.retrieveMessages(32)) {
                batches.add(new JSONArray(message.getMessageContentAsString()));
                // Deleting each message stops a later poll, or a later test, from seeing it again.
                queue.deleteMessage(message);
            }
            Thread.sleep(50);
        }
        return batches;
    }

    private static JSONObject find(List<JSONArray> batches, String type) throws Exception {
        for (JSONArray batch : batches) {
            for (int i = 0; i < batch.length(); i++) {
                if (batch.getJSONObject(i).getString("typ").equals(type)) {
                    return batch.getJSONObject(i);
                }
            }
        }
        // The message lists every batch received, so a failure shows what did arrive.
        throw new AssertionError("no " + type + " event in " + batches);
    }

    @Test
    public void launchEventsReachTheQueue() throws Exception {
        CloudQueue queue = AppHost.analyticsQueue();
        // Clearing first means messages from earlier tests are not counted.
        queue.clear();
        launch(null);
        // The launch and view events may arrive in separate messages, so the test waits for two
        // and find searches across both.
        List<JSONArray> batches = messages(queue, 2);
        JSONObject launch = find(batches, "launch");
        assertEquals("com.rallatro.basicapp", launch.getString("app"));
        assertEquals("1.5", launch.getString("appv"));
        assertEquals("a", launch.getString("os"));
        assertEquals(1, launch.getInt("ver"));
        for (String key : new String[] {"did", "time", "osv"}) {
            assertTrue(key, launch.has(key));
        }
        assertEquals("normal", launch.getJSONObject("data").getString("mode"));
        assertEquals("Recipe List", find(batches, "view").getJSONObject("data").getString("info"));
    }

    @Test
    public void offlineEventsWaitAndLeaveWithTheNextOnlineOne() throws Exception {
        CloudQueue queue = AppHost.analyticsQueue();
        queue.clear();
        // goOffline lets any send under way finish first, so the pending batch is not emptied
        // after the events below are counted.
        goOffline();
        Analytics.getTracker().buttonClicked("First", "");
        Analytics.getTracker().buttonClicked("Second", "");
        assertEquals(2, new JSONArray(pendingEvents()).length());

        // Resetting the shadow restores Robolectric's default connected network.
        ShadowConnectivityManager.reset();
        Analytics.getTracker().buttonClicked("Third", "");
        // The pending batch is already empty straight after the online call, before the message is
        // seen on the queue.
        assertEquals("[]", pendingEvents());
        List<JSONArray> batches = messages(queue, 1);
        assertEquals(1, batches.size());
        // All three events travel in one message in tracking order, so "Third" sits at index 2.
        assertEquals(3, batches.get(0).length());
        assertEquals("Third", batches.get(0).getJSONObject(2).getJSONObject("data").getString("info"));
    }

    @Test
    public void aFailedSendKeepsTheBatchAndIsNotRetriedAtOnce() throws Exception {
        // A local server that answers every request with 403.
        JsonServer refusing = new JsonServer(0);
        try {
            refusing.status = 403;
            // Points the tracker's queue endpoint at the refusing server. The real key is kept and
            // the queue is named "analytics".
            Analytics.setUpTracker(context(), "devstoreaccount1;QueueEndpoint=http://127.0.0.1:" + refusing.port()
                    + "/devstoreaccount1", context().getString(R.string.analytics_key), "analytics");
            Analytics.getTracker().buttonClicked("Kept", "");
            // The failure is recorded in the background, so the test waits until the pending batch
            // contains the "exc" event.
            assertTrue(AppHost.waitFor(() -> new SessionManager(context()).getAnalyticsPending().contains("exc")));
            JSONArray pending = new JSONArray(pendingEvents());
            assertEquals("Kept", pending.getJSONObject(0).getJSONObject("data").getString("info"));
            // The pending batch is now [Kept, exc]: the failed batch is kept and an event
            // describing the failure is appended.
            assertEquals("exc", pending.getJSONObject(1).getString("typ"));
            Thread.sleep(300);
            // After 300 ms the server has still seen only the one request, so the failed send was
            // not repeated at once.
            assertEquals(1, refusing.requests);
        } finally {
            refusing.stop();
        }
    }
}
