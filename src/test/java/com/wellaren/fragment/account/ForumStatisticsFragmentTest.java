package com.wellaren.fragment.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.studio.mobile.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class ForumStatisticsFragmentTest extends ForumTestCase {
    @Test
    public void statisticsRowShowsTheForumsCountsAndRefreshes() throws Exception {
        saveCredentials(1, "alice", "wonderland");
        final MainActivity main = launch(1);
        tapRow(main, R.id.card_forum, "Statistics");
        final Intent intent = shadowOf(app).getNextStartedActivity();
        final ForumStatisticsActivity activity = Robolectric.buildActivity(ForumStatisticsActivity.class, intent)
                .setup().get();
        settle();
        assertEquals("Statistics", headerTitle(activity, R.id.card_statistics_stats));
        assertEquals(Arrays.asList("Total threads", "Total posts", "Total members", "Active members",
                "Total online"), rows(activity, R.id.card_statistics_stats));
        assertEquals(Arrays.asList("2", "3", "2", "2", "1"),
                rowTexts(activity, R.id.card_statistics_stats, R.id.row_value));

        for (int n = 0; n < 1000; n++) {
            server.add("post|1|102|bob|Agreed.");
        }
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        settle();
        assertEquals(Arrays.asList("2", "1,003", "2", "2", "1"),
                rowTexts(activity, R.id.card_statistics_stats, R.id.row_value));

        tapRow(activity, R.id.card_statistics_stats, "Total posts");
        assertEquals("1,003", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownModuleShowsTheEmptyViewAndTheServersMessage() throws Exception {
        final ForumStatisticsActivity activity = Robolectric.buildActivity(ForumStatisticsActivity.class,
                new Intent().putExtra("ARG_MODULE_ID", 9L)).setup().get();
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.card_statistics_stats).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals("Unknown forum module 9", ShadowToast.getTextOfLatestToast());
    }
}
