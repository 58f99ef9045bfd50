/*
 * Runs DataManager's fetches against a JsonServer on port 18080. Missing or null list fields must
 * give empty lists with no error. A fetch made while offline must answer -1009 at once without
 * reaching the server.
 */
package com.rallatro.basicapp;

import com.rallatro.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    private JsonServer server;
    private final List<Object[]> results = new ArrayList<Object[]>();

    @Before
    public void startServer() throws Exception {
        server = new JsonServer(18080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void fetchBoth() throws Exception {
        results.clear();
        // Both fetches start before the wait, so they run together and each listener appends its
        // own result.
        DataManager.fetchRecipes(AppCase.context(), "dinner", 10, 0, (recipes, error) -> results.add(new Object[] {recipes, error}));
        DataManager.fetchApps(AppCase.context(), (apps, error) -> results.add(new Object[] {apps, error}));
        assertTrue(AppHost.waitFor(() -> results.size() == 2));
    }

    @Test
    public void missingOrNullFieldsGiveEmptyLists() throws Exception {
        // Both fetches get the same body. Whether the fields are absent or explicitly null, each
        // result is an empty list rather than null, with no error.
        for (String body : new String[] {"{}", "{\"blobUrl\":null,\"recipes\":null,\"entries\":null}"}) {
            server.body = body;
            fetchBoth();
            for (Object[] result : results) {
                assertEquals(0, ((List<?>) result[0]).size());
                assertNull(result[1]);
            }
        }
    }

    @Test
    public void offlineAnswersNoConnectionAtOnce() throws Exception {
        // Drains AsyncTask's pool, then cuts the network.
        AppCase.goOffline();
        DataManager.fetchRecipeDetails(AppCase.context(), "r01", (details, error) -> results.add(new Object[] {details, error}));
        // The check runs straight after the call, without waiting, so the no-connection answer is
        // delivered synchronously inside fetchRecipeDetails.
        assertEquals(1, results.size());
        assertNull(results.get(0)[0]);
        assertEquals(-1009, ((ServiceException) results.get(0)[1]).getCode());
        // The server counted no request at all.
        assertEquals(0, server.requests);
    }
}
