/*
 * Hosts ForumStatisticsFragment full-screen for the module named in the intent that started it.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.fragment.account.ForumStatisticsFragment;

/**
 * Shows the statistics of the forum module given as ARG_MODULE_ID.
 */
public class ForumStatisticsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            final ForumStatisticsFragment fragment = new ForumStatisticsFragment();
            // The whole extras bundle becomes the fragment's arguments, so ARG_MODULE_ID reaches
            // it unchanged. With no extras the arguments are null.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment).commit();
        }
    }
}
