package com.wellaren.activity.forum;

import android.support.v7.app.AppCompatActivity;

/**
 * Another part of the app, not in this project yet: a screen with its title only.
 */
public class ForumProfileActivity extends AppCompatActivity {
}
