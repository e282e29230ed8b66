/*
 * Robolectric tests that drive ForumAccountFragment through MainActivity, and once through a plain
 * host, against the test server. They check the account and forum cards, the options menu and the
 * screens that rows start. The tests rely on helpers inherited from ForumTestCase, such as launch,
 * rows, tapRow, saveCredentials and settle. The asserts expect that on module 1 alice signs in
 * with wonderland and has user id "11", while rabbit is refused.
 */
package com.wellaren.fragment.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.drawable.FadeDrawable;
import com.facebook.drawee.view.SimpleDraweeView;
import com.studio.mobile.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.model.forum.ForumAccount;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.util.Arrays;

public class ForumAccountFragmentTest extends ForumTestCase {
    /** The layer of a drawee's image hierarchy that holds the loaded image. */
    private static final int ACTUAL_IMAGE_LAYER = 2;

    /**
     * Default settings give the light avatar and title colour. Setting PrimaryBgColor to "DARK"
     * and launching again gives the dark ones, so the config field is read at each launch. Guests
     * on module 1 see Sign In and Sign Up, plus People and Statistics.
     */
    @Test
    public void startShowsGuestCardsInLightAndDarkLayouts() throws Exception {
        MainActivity activity = launch(1);
        assertEquals("Account", headerTitle(activity, R.id.card_account));
        assertEquals(Arrays.asList("Sign In", "Sign Up"), rows(activity, R.id.card_account));
        assertEquals(Arrays.asList("People", "Statistics"), rows(activity, R.id.card_forum));
        assertTrue(avatar(activity).sameAs(BitmapFactory.decodeResource(activity.getResources(), R.drawable.default_avatar_light)));
        assertEquals(activity.getColor(R.color.theme_light_title), rowLabel(activity).getCurrentTextColor());

        app.configManager.config.PrimaryBgColor = "DARK";
        activity = launch(1);
        assertEquals(Arrays.asList("Sign In", "Sign Up"), rows(activity, R.id.card_account));
        assertTrue(avatar(activity).sameAs(BitmapFactory.decodeResource(activity.getResources(), R.drawable.default_avatar_dark)));
        assertEquals(activity.getColor(R.color.theme_dark_title), rowLabel(activity).getCurrentTextColor());
    }

    @Test
    public void savedMemberIsSignedInWithAvatarAndTheForumsRows() throws Exception {
        // Credentials saved before launch are enough to sign in during the first load, without the
        // sign-in screen.
        saveCredentials(1, "alice", "wonderland");
        final MainActivity activity = launch(1);
        assertEquals("alice", headerTitle(activity, R.id.card_account));
        assertEquals(Arrays.asList("Messages", "Profile", "Sign Out"), rows(activity, R.id.card_account));
        // The avatar is compared pixel for pixel with alice.png under stubs/forum-server.
        assertTrue(avatar(activity).sameAs(BitmapFactory.decodeStream(new FileInputStream("stubs/forum-server/alice.png"))));
    }

    @Test
    public void wrongSavedPasswordLeavesTheUserSignedOut() throws Exception {
        // A saved password the server refuses leaves the same header and rows as having nothing
        // saved.
        saveCredentials(1, "alice", "rabbit");
        final MainActivity activity = launch(1);
        assertEquals("Account", headerTitle(activity, R.id.card_account));
        assertEquals(Arrays.asList("Sign In", "Sign Up"), rows(activity, R.id.card_account));
    }

    @Test
    public void peopleRowNeedsGuestPeopleOrSignInAndIsOffWhenDisabled() throws Exception {
        // On modules 2 and 3 guests see no People row.
        assertEquals(Arrays.asList("Statistics"), rows(launch(2), R.id.card_forum));
        assertEquals(Arrays.asList("Statistics"), rows(launch(3), R.id.card_forum));
        saveCredentials(2, "carol", "secret");
        final MainActivity activity = launch(2);
        // On module 2 a member gets Conversations instead of Messages, and People appears once
        // signed in.
        assertEquals(Arrays.asList("Conversations", "Profile", "Sign Out"), rows(activity, R.id.card_account));
        assertEquals(Arrays.asList("People", "Statistics"), rows(activity, R.id.card_forum));
    }

    @Test
    public void signInThroughItsScreenTurnsTheCardToTheMembersRows() throws Exception {
        final MainActivity activity = launch(1);
        // The search item is hidden for a guest on module 1.
        assertFalse(searchItem(activity).isVisible());
        tapRow(activity, R.id.card_account, "Sign Up");
        // Sign Up is started for result with code 7 and Sign In with code 3, the two codes
        // MainActivity forwards.
        assertStartedForResult(activity, ForumSignUpActivity.class, 7);
        tapRow(activity, R.id.card_account, "Sign In");
        final Intent intent = assertStartedForResult(activity, ForumSignInActivity.class, 3);

        // The sign-in screen is built from the intent that was actually sent, so it reads the same
        // ARG_MODULE_ID.
        final ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        signInWith(signIn, "alice", "rabbit");
        // A refused attempt shows the failure toast, keeps the screen open and stores nothing.
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        assertFalse(signIn.isFinishing());
        assertNull(app.credentialStore.getUserName(app.accountStore.getAccount(1)));

        signInWith(signIn, "alice", "wonderland");
        assertTrue(signIn.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        final ForumAccount account = app.accountStore.getAccount(1);
        assertEquals("alice", app.credentialStore.getUserName(account));
        assertEquals("wonderland", app.credentialStore.getPassword(account));

        // Delivering RESULT_OK to MainActivity runs its onActivityResult, which passes code 111 to
        // the fragment. After settle the card shows alice and the search item appears.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        settle();
        assertEquals("alice", headerTitle(activity, R.id.card_account));
        assertEquals(Arrays.asList("Messages", "Profile", "Sign Out"), rows(activity, R.id.card_account));
        assertTrue(searchItem(activity).isVisible());
    }

    /**
     * Every row starts its screen with ARG_MODULE_ID 1, checked inside assertStarted. Profile also
     * carries the signed-in user's name and the id "11" from the sign-in answer.
     */
    @Test
    public void rowsStartTheirScreensWithTheirExtras() throws Exception {
        saveCredentials(1, "alice", "wonderland");
        final MainActivity activity = launch(1);
        tapRow(activity, R.id.card_account, "Messages");
        assertStarted(ForumMessageActivity.class);
        tapRow(activity, R.id.card_forum, "People");
        assertStarted(ForumPeopleActivity.class);
        tapRow(activity, R.id.card_forum, "Statistics");
        assertStarted(ForumStatisticsActivity.class);
        tapRow(activity, R.id.card_account, "Profile");
        final Intent profile = assertStarted(ForumProfileActivity.class);
        assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
        assertEquals("11", profile.getStringExtra("ARG_USER_ID"));
    }

    @Test
    public void signOutEndsTheSessionOnlyOnYes() throws Exception {
        saveCredentials(1, "alice", "wonderland");
        final MainActivity activity = launch(1);
        final ForumAccount account = app.accountStore.getAccount(1);

        tapRow(activity, R.id.card_account, "Sign Out");
        // Answering No keeps the rows and the stored name.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("Messages", "Profile", "Sign Out"), rows(activity, R.id.card_account));
        assertEquals("alice", app.credentialStore.getUserName(account));
        // totalOnline still reads 1, so the server session is alive. getStatistics runs here on
        // the test thread with the store's own cookie.
        assertEquals(1L, (long) app.accountStore.getStatistics(1).data.totalOnline);

        tapRow(activity, R.id.card_account, "Sign Out");
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Sign In", "Sign Up"), rows(activity, R.id.card_account));
        assertNull(app.credentialStore.getUserName(account));
        assertNull(app.credentialStore.getPassword(account));
        // After Yes both stored values are gone and totalOnline falls to 0.
        assertEquals(0L, (long) app.accountStore.getStatistics(1).data.totalOnline);
        assertFalse(searchItem(activity).isVisible());

        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        settle();
        // A refresh after sign-out still shows the guest rows, because no credentials are left to
        // sign in with.
        assertEquals(Arrays.asList("Sign In", "Sign Up"), rows(activity, R.id.card_account));
    }

    @Test
    public void signOutWorksInAnotherHost() throws Exception {
        saveCredentials(1, "alice", "wonderland");
        // The host is a plain AppCompatActivity, so the cards must update on sign-out without
        // MainActivity.
        final AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", 1);
        final ForumAccountFragment fragment = new ForumAccountFragment();
        fragment.setArguments(args);
        // commitNow attaches the fragment at once, so its views exist before settle.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        settle();

        tapRow(host, R.id.card_account, "Sign Out");
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Sign In", "Sign Up"), rows(host, R.id.card_account));
    }

    @Test
    public void guestSearchSubmitsTheQueryToTheSearchScreen() throws Exception {
        // Module 2 shows search to guests.
        final MainActivity activity = launch(2);
        final MenuItem search = searchItem(activity);
        assertTrue(search.isVisible());
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("welcome", true);
        final Intent intent = assertStarted(ForumSearchActivity.class, 2);
        assertEquals("welcome", intent.getStringExtra("ARG_SEARCH_QUERY"));
        // The search view is collapsed again after submitting.
        assertFalse(search.isActionViewExpanded());
    }

    @Test
    public void menuIconsContrastWithTheActionBar() throws Exception {
        final MainActivity activity = launch(2);
        // The default action bar colour gives white icons.
        assertEquals(R.drawable.ic_refresh_white_24dp, iconOf(activity, R.id.menu_refresh));
        assertEquals(R.drawable.ic_search_white_24dp, iconOf(activity, R.id.menu_search));

        // #FFEB3B has a brightness of about 221, which is at least 128, so after the rebuild the
        // icons are black.
        app.configManager.config.ActionBarBgColor = "#FFEB3B";
        activity.refreshNavigationMenu();
        settle();
        assertEquals(R.drawable.ic_refresh_black_24dp, iconOf(activity, R.id.menu_refresh));
        assertEquals(R.drawable.ic_search_black_24dp, iconOf(activity, R.id.menu_search));
    }

    @Test
    public void refreshRebuildsTheCardsFromTheServersData() throws Exception {
        saveCredentials(1, "erin", "secret");
        final MainActivity activity = launch(1);
        // erin's saved pair is refused at launch, so the header still reads Account.
        assertEquals("Account", headerTitle(activity, R.id.card_account));

        // Once the test server has an entry carrying erin's name and password, the refresh item
        // signs in again with the saved pair.
        server.add("member|1|13|erin|secret|");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        settle();
        assertEquals("erin", headerTitle(activity, R.id.card_account));
        assertEquals(Arrays.asList("Messages", "Profile", "Sign Out"), rows(activity, R.id.card_account));
    }

    /** The account header's image, once the image library has loaded it. */
    private static Bitmap avatar(final Activity activity) throws InterruptedException {
        final SimpleDraweeView view = card(activity, R.id.card_account).getChildAt(0)
                .findViewById(R.id.card_header_ico);
        // Polls up to 500 times, 10 ms apart, idling the main looper each time so the image
        // library can deliver to the view. It gives up after about five seconds of sleeping.
        for (int n = 0; n < 500; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Drawable image = ((FadeDrawable) view.getTopLevelDrawable().getCurrent()).getDrawable(ACTUAL_IMAGE_LAYER);
            // A forwarding drawable returns the drawable it wraps from getCurrent, while a plain
            // one returns itself, so the loop stops at the innermost drawable.
            while (image.getCurrent() != image) {
                image = image.getCurrent();
            }
            // Until loading ends the layer holds no bitmap, so the loop waits and tries again.
            if (image instanceof BitmapDrawable) {
                return ((BitmapDrawable) image).getBitmap();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the avatar did not load");
    }

    private static TextView rowLabel(final Activity activity) {
        // Child 0 of the account card is its header, so child 1 is the first row.
        return (TextView) card(activity, R.id.card_account).getChildAt(1).findViewById(R.id.row_label);
    }

    private static MenuItem searchItem(final MainActivity activity) {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search);
    }

    private static int iconOf(final MainActivity activity, final int itemId) {
        // Answers the drawable resource the icon was created from, so the white and black variants
        // are told apart by id, not by pixels.
        return shadowOf(shadowOf(activity).getOptionsMenu().findItem(itemId).getIcon()).getCreatedFromResId();
    }

    private static void signInWith(final ForumSignInActivity signIn, final String userName, final String password)
            throws InterruptedException {
        ((EditText) signIn.findViewById(R.id.user_name)).setText(userName);
        ((EditText) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.sign_in).performClick();
        // settle lets SignInTask finish and its onPostExecute run before the caller asserts.
        settle();
    }

    private static void answerDialog(final int button) throws InterruptedException {
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Checking the message first makes sure the sign-out confirmation is the dialog being
        // answered.
        assertEquals("Sign out of this forum?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        settle();
    }

    private Intent assertStarted(final Class<? extends Activity> screen) {
        // Defaults to module 1, the module most of these tests launch.
        return assertStarted(screen, 1);
    }

    private Intent assertStarted(final Class<? extends Activity> screen, final long moduleId) {
        // Each call consumes one started intent, so it pairs with the tap just before it.
        final Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(moduleId, intent.getLongExtra("ARG_MODULE_ID", 0));
        return intent;
    }

    private static Intent assertStartedForResult(final MainActivity activity,
            final Class<? extends Activity> screen, final int requestCode) {
        final IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        // The module is always checked as 1, so this helper fits only module 1 launches.
        assertEquals(1L, started.intent.getLongExtra("ARG_MODULE_ID", 0));
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }
}
