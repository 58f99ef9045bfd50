/*
 * The start command's entry (see README): starts the backend stand-in, launches the app as the
 * device would, waits for the first page and prints the action bar title and the list's rows,
 * then the types of the analytics events that reached the queue.
 * Run through Robolectric, which stands in for Android: mvn test -Dtest=StartApp [-Dquery=...].
 */
package com.rallatro.host;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.microsoft.azure.storage.queue.CloudQueue;
import com.microsoft.azure.storage.queue.CloudQueueMessage;
import com.rallatro.backend.RecipeBackend;
import com.rallatro.basicapp.R;
import com.rallatro.basicapp.Recipe;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        RecipeBackend backend = RecipeBackend.start();
        try {
            CloudQueue queue = AppHost.analyticsQueue();
            String query = System.getProperty("query");
            AppCompatActivity activity = (AppCompatActivity) AppHost
                    .launch(query == null || query.isEmpty() ? null : query).get();
            ListView list = activity.findViewById(R.id.recipe_list_view);
            TextView noItem = activity.findViewById(R.id.no_item_text);
            AppHost.waitFor(() -> list.getCount() > 0 || noItem.getVisibility() == View.VISIBLE);
            System.out.println(activity.getSupportActionBar().getTitle());
            for (int i = 0; i < list.getCount(); i++) {
                Recipe recipe = (Recipe) list.getItemAtPosition(i);
                System.out.println((i + 1) + ". " + recipe.rTitle + "  [" + recipe.imgUrl + "]");
            }
            if (noItem.getVisibility() == View.VISIBLE) {
                System.out.println(noItem.getText());
            }
            Thread.sleep(1000);
            List<String> events = new ArrayList<String>();
            for (CloudQueueMessage message : queue.peekMessages(32)) {
                JSONArray batch = new JSONArray(message.getMessageContentAsString());
                for (int i = 0; i < batch.length(); i++) {
                    events.add(batch.getJSONObject(i).getString("typ"));
                }
            }
            System.out.println("Analytics queue '" + queue.getName() + "': " + events);
        } finally {
            backend.stop();
        }
    }
}
