/*
 * Launcher activity that fills its content area with a ForumAccountFragment for the module set in
 * the settings. It lets the fragment's host rebuild the action bar menu, and it hands sign-in and
 * sign-up results on to that fragment under a single reload code.
 */
package com.wellaren.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.account.ForumAccountFragment;

/**
 * The launcher: shows the account screen of the forum module that the settings name.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs only on a first start. After recreation the fragment manager restores the
        // existing fragment, and replacing it here would throw away its state.
        if (savedInstanceState == null) {
            final Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID",
                    ((ApplicationContext) getApplication()).configManager.config.ModuleId);
            final ForumAccountFragment fragment = new ForumAccountFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment).commit();
        }
    }

    /**
     * Rebuilds the action bar's menu, so that it follows the sign-in state.
     */
    public void refreshNavigationMenu() {
        // The menu is built again from scratch, so a changed ActionBarBgColor is also picked up
        // for the icon colour.
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After sign-in (3) or sign-up (7) the account screen reloads its cards (111).
        if (requestCode == 3 || requestCode == 7) {
            // resultCode and data pass through unchanged and only the request code is replaced, so
            // the fragment handles both screens the same way.
            getSupportFragmentManager().findFragmentById(android.R.id.content)
                    .onActivityResult(111, resultCode, data);
        }
    }
}
