/*
 * Looks up the account for its ARG_MODULE_ID in the shared AccountStore. Each tap of the sign-in
 * button runs a new SignInTask, which hands the typed pair to AccountStore and signs in off the
 * main thread. Back on the main thread the task judges the outcome only by whether that same
 * ForumAccount now has a user. The credentials reach CredentialStore only after a success; a
 * failure shows a toast and leaves the screen open for another try.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.studio.mobile.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.model.forum.ForumAccount;
import com.wellaren.task.AsyncLoadTask;
import com.wellaren.util.ErrorLogger;

/**
 * Signs in to the forum module given as ARG_MODULE_ID; on success the user name and password
 * are saved and the screen finishes with RESULT_OK.
 */
public class ForumSignInActivity extends AppCompatActivity {
    private ApplicationContext applicationContext;
    private ForumAccount forumAccount;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        applicationContext = (ApplicationContext) getApplicationContext();
        // With no extra the module id is 0. getAccount returns the store's own instance, which is
        // why the user that refreshAccount sets is visible to onPostExecute.
        forumAccount = applicationContext.accountStore
                .getAccount(getIntent().getLongExtra("ARG_MODULE_ID", 0));
        findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The fields are read at the moment of the tap, and each tap builds a new task.
                new SignInTask(((EditText) findViewById(R.id.user_name)).getText().toString(),
                        ((EditText) findViewById(R.id.password)).getText().toString()).execute();
            }
        });
    }

    private final class SignInTask extends AsyncLoadTask {
        private final String userName;
        private final String password;

        SignInTask(final String userName, final String password) {
            this.userName = userName;
            this.password = password;
        }

        @Override
        protected Object doInBackground() {
            try {
                // The credentials go into the store first because refreshAccount signs in with the
                // pair the store holds, not with arguments.
                applicationContext.accountStore.setCredentials(userName, password);
                applicationContext.accountStore.refreshAccount(forumAccount.moduleId);
            } catch (final Exception ex) {
                // Errors are only logged. refreshAccount clears the user before it calls the
                // server, so a thrown error reaches onPostExecute as a signed-out account.
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Object result) {
            // The shared account's user is the only signal of success; the task's result is always
            // null.
            if (!forumAccount.isSignedIn()) {
                Toast.makeText(ForumSignInActivity.this, R.string.sign_in_failed, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            // The pair is stored only here, so a refused password is never saved.
            applicationContext.credentialStore.setUserName(forumAccount, userName);
            applicationContext.credentialStore.setPassword(forumAccount, password);
            setResult(RESULT_OK);
            finish();
        }
    }
}
