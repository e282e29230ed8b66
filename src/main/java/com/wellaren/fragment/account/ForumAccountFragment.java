/*
 * Shows a forum module's account screen as two card views (one with account actions that depend on
 * sign-in state, one with forum features) and adds search to the options menu. onActivityCreated
 * reads the module id, fetches the ForumAccount, hides both cards and runs LoadCardsTask. That
 * task refreshes the module config and the account if needed, then builds new AccountCard and
 * ForumInfoCard instances, shows them, rebuilds the options menu and fades out the progress bar.
 * The refresh menu item, a result with request code 111, and sign-out through ClearSessionTask all
 * run LoadCardsTask again. The menu, the cards and both tasks share the single forumAccount field,
 * and sign-out sets its user to null.
 */
package com.wellaren.fragment.account;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.BaseFragment;
import com.wellaren.model.forum.ForumAccount;
import com.wellaren.task.AsyncLoadTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.studio.mobile.R;

import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own SearchView listener, so query submission and close events arrive in the
 * overrides below only when onCreateOptionsMenu reaches the branch that registers it.
 */
public final class ForumAccountFragment extends BaseFragment
        implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
    /**
     * Set in onCreate by casting the application context, so the app's Application class must be
     * ApplicationContext or that cast throws ClassCastException.
     */
    protected ApplicationContext applicationContext;
    /**
     * Read from the ARG_MODULE_ID argument and passed on unchanged as ARG_MODULE_ID to every forum
     * activity that this fragment starts.
     */
    protected long moduleId;
    /**
     * Assigned in both branches of onCreateOptionsMenu; onQueryTextSubmit collapses it, and that
     * only happens in the branch where it is visible and has the listener attached.
     */
    protected MenuItem searchMenuItem = null;
    private SearchView searchView;
    /**
     * Holds the most recent load so that the refresh item can check its status; onActivityResult
     * and ClearSessionTask replace it without checking.
     */
    private LoadCardsTask loadTask;
    /**
     * Shared mutable state: the card builders read it each time cards are rebuilt, loadAccount
     * fills in config and user, and the sign-out dialog sets user to null.
     */
    private ForumAccount forumAccount;
    /**
     * Both card views come from the activity's view tree rather than the fragment's own view, so
     * their ids must resolve in the hosting activity.
     */
    private CardViewNative accountCardView;
    private CardViewNative forumCardView;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked, and search and refresh would not appear.
        setHasOptionsMenu(true);
        applicationContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * Only the exact string "DARK" picks the dark layout; any other PrimaryBgColor value,
     * including a lowercase "dark", falls through to the light layout.
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // Select layout based on theme
        if (applicationContext.configManager.config.PrimaryBgColor.equals("DARK")) {
            return inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_account_light, null);
        }
    }

    /**
     * Runs once per view creation and starts the first load; the cards stay GONE until
     * LoadCardsTask.onPostExecute fills them in, so nothing half-built is shown.
     */
    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get Module Id
        final Bundle args = getArguments();
        // The fragment must be created with an arguments Bundle. getArguments returning null would
        // throw here, and a missing key gives the Bundle default of 0.
        moduleId = args.getLong("ARG_MODULE_ID");

        // Get Forum Account
        forumAccount = applicationContext.accountStore.getAccount(moduleId);

        // Init Account Card
        accountCardView = (CardViewNative) getActivity().findViewById(R.id.card_account);
        // Hidden here and made VISIBLE only after a load completes; later reloads keep them
        // visible and only replace the card content.
        accountCardView.setVisibility(View.GONE);

        // Init Forum Card
        forumCardView = (CardViewNative) getActivity().findViewById(R.id.card_forum);
        forumCardView.setVisibility(View.GONE);

        // Load
        loadTask = new LoadCardsTask();
        // The first load runs before the user can press refresh, so the refresh guard in
        // onOptionsItemSelected sees this task until it finishes.
        loadTask.execute();
    }

    /**
     * May run more than once, because LoadCardsTask calls supportInvalidateOptionsMenu after each
     * load, so search visibility and icons follow the latest account state.
     */
    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            // Search is hidden when guest search is off and nobody is signed in, or when the host
            // is not MainActivity, because && binds tighter than ||. Example: guest search off,
            // user signed in, host MainActivity gives false || false, so search is shown.
            final MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);

            // Setup search button
            if (!forumAccount.isGuestSearchEnabled() && !forumAccount.isSignedIn()
                    || !(getActivity() instanceof MainActivity)) {
                searchMenuItem = menu.findItem(R.id.menu_search);
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem = menu.findItem(R.id.menu_search);
                searchMenuItem.setVisible(true);

                // Only the visible branch configures the SearchView and the icons; the hidden
                // branch leaves the refresh icon as the menu resource defines it.
                searchView = (SearchView) searchMenuItem.getActionView();

                try {
                    final SearchManager searchManager = (SearchManager) applicationContext
                            .getSystemService(Context.SEARCH_SERVICE);
                    // This inner try keeps a SearchView setup failure from skipping the icon
                    // colouring that follows; the error is logged instead.
                    searchView.setIconifiedByDefault(true);
                    searchView.setQueryHint(getString(R.string.search_hint));
                    // Searchable info is looked up for the host activity's component, so the
                    // SearchView takes its configuration from that activity's searchable metadata
                    // when there is some.
                    if (searchManager != null) {
                        final SearchableInfo info = searchManager
                                .getSearchableInfo(getActivity().getComponentName());
                        searchView.setSearchableInfo(info);
                    }

                    // Registering here is what makes onQueryTextSubmit and onClose reach this
                    // fragment.
                    searchView.setOnQueryTextListener(this);
                    searchView.setOnCloseListener(this);
                } catch (final Exception ex) {
                    ErrorLogger.log(ex);
                }

                // Set icon color
                if (ColorUtils.getContrastColor(
                        Color.parseColor(applicationContext.configManager.config.ActionBarBgColor)) == Color.WHITE) {
                    // The icon colour follows the contrast colour of ActionBarBgColor: a white
                    // contrast gets white icons, any other result gets black. A colour string that
                    // Color.parseColor rejects throws, and the outer catch logs it with the icons
                    // left unset.
                    refreshMenuItem.setIcon(R.drawable.ic_refresh_white_24dp);
                    searchMenuItem.setIcon(R.drawable.ic_search_white_24dp);
                } else {
                    refreshMenuItem.setIcon(R.drawable.ic_refresh_black_24dp);
                    searchMenuItem.setIcon(R.drawable.ic_search_black_24dp);
                }
            }
        } catch (final Exception ex) {
            // Catches failures anywhere in menu setup, such as a null forumAccount or a bad colour
            // string, so the menu still inflates.
            ErrorLogger.log(ex);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A new load starts only when none exists or the last one reports FINISHED, so
                // repeated taps while loading do not start overlapping loads; the tap is then
                // ignored.
                if (loadTask == null || loadTask.status == AsyncLoadTask.Status.FINISHED) {
                    loadTask = new LoadCardsTask();
                    loadTask.execute();
                }
                break;
            default:
                break;
        }
        // Every item is still passed to the superclass after the switch, so its return value
        // decides whether the selection counts as consumed.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refresh Account
        if (requestCode == 111) {
            // Any result carrying request code 111 reloads the cards whatever the result code,
            // with no check on a load already running.
            loadTask = new LoadCardsTask();
            loadTask.execute();
        }
    }

    @Override
    public final boolean onClose() {
        // Returning false lets the SearchView do its default close handling.
        return false;
    }

    @Override
    public final boolean onQueryTextSubmit(final String query) {
        // The query and the module id go to ForumSearchActivity, which is started from the
        // application context rather than the activity.
        final Intent intent = new Intent(applicationContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        applicationContext.startActivity(intent);
        // Collapsing the action view after the search starts returns the toolbar to its normal
        // state for when the user comes back.
        searchMenuItem.collapseActionView();
        // Returning true marks the submit as handled, so the SearchView does not start its own
        // search intent.
        return true;
    }

    @Override
    public final boolean onQueryTextChange(final String newText) {
        // Returning false lets the SearchView apply its default behaviour to each keystroke.
        return false;
    }

    /**
     * Card with forum-wide entries. Its overrides a(), b(), c(), a(item, view) and d() supply the
     * header, the row list, row binding and the row layout for the card library base class.
     */
    public final class ForumInfoCard extends it.gmariotti.cardslib.library.prototypes.a_2 {
        /**
         * A new list is built on each c() call, so every card instance reflects forumAccount as it
         * was when that call ran.
         */
        private List<it.gmariotti.cardslib.library.prototypes.a_2.c_2> items;

        public ForumInfoCard(final Context context) {
            super(context);
        }

        @Override
        protected final it.gmariotti.cardslib.library.a.i a() {
            // The header is built with the card's v field as its context, and its A gets the
            // translated "forum" title, which ForumInfoHeader.a(view) later writes into the title
            // view.
            final ForumInfoHeader header = new ForumInfoHeader(v);
            header.A = ForumAccountFragment.this.getString(R.string.forum);
            return header;
        }

        @Override
        protected final void b() {
            a(false);
        }

        @Override
        protected final List<it.gmariotti.cardslib.library.prototypes.a_2.c_2> c() {
            // The list holds one or two rows: People is conditional and Statistics is always
            // added, so it is never empty.
            items = new ArrayList<>();

            // People: needs the forum config, and either guest access or a signed-in user
            if (forumAccount.config != null && !forumAccount.isPeopleDisabled()
                    && ("1".equals(forumAccount.config.guestPeopleEnabled) || forumAccount.isSignedIn())) {
                // People is shown only with a loaded config, with people not disabled, and either
                // guestPeopleEnabled exactly "1" or a signed-in user. Example: config loaded,
                // people enabled, guestPeopleEnabled "0", signed out gives no People row.
                final ForumInfoItem item = new ForumInfoItem(this);
                item.label = ForumAccountFragment.this.getString(R.string.people);
                item.action = "PEOPLE";
                item.iconRes = R.drawable.ic_group_grey600_48dp;
                items.add(item);
            }

            // Statistics
            final ForumInfoItem item = new ForumInfoItem(this);
            // Statistics has no condition, so it appears even when forumAccount.config is still
            // null after a failed refresh.
            item.label = ForumAccountFragment.this.getString(R.string.statistics);
            item.action = "STATISTICS";
            item.iconRes = R.drawable.ic_view_list_grey600_18dp;
            items.add(item);

            return items;
        }

        /**
         * Binds one row into convertView. The layout from d() must contain row_label, row_value
         * and icon, or findViewById returns null and the setters throw.
         */
        @Override
        public final View a(final it.gmariotti.cardslib.library.prototypes.a_2.c_2 contentItem,
                final View convertView) {
            // Retrieve elements
            final TextView label = (TextView) convertView.findViewById(R.id.row_label);
            final TextView value = (TextView) convertView.findViewById(R.id.row_value);
            final ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

            final ForumInfoItem item = (ForumInfoItem) contentItem;

            label.setText(item.label);
            // value is never assigned for these rows, so the value TextView is given null, which
            // TextView shows as empty.
            value.setText(item.value);
            icon.setImageResource(item.iconRes);
            // Every row icon gets the same tint: red 60, green 178, blue 239 at alpha 200 of 255,
            // about 78 percent opaque.
            icon.setColorFilter(Color.argb(200, 60, 178, 239));

            return convertView;
        }

        /**
         * Picks the row layout by the same exact "DARK" test as the fragment layout, keeping rows
         * consistent with the screen theme.
         */
        @Override
        public final int d() {
            if (applicationContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        /**
         * One row of ForumInfoCard. action is the key that the click handler matches, and label,
         * value and iconRes are read by the row binding above.
         */
        public final class ForumInfoItem extends it.gmariotti.cardslib.library.prototypes.a_2.a_3 {
            public String action;
            public String label;
            public String value;
            public int iconRes;

            public ForumInfoItem(final it.gmariotti.cardslib.library.a.b_2 parentCard) {
                super(parentCard);
                // The handler dispatches on the action string; only STATISTICS and PEOPLE are
                // handled, so any other action does nothing on click.
                this.a(new it.gmariotti.cardslib.library.prototypes.a_2.d_2() {
                    @Override
                    public final void a(final it.gmariotti.cardslib.library.prototypes.a_2.c_2 card) {
                        final ForumInfoItem itemCard = (ForumInfoItem) card;
                        // action is set for every row this card creates; a row with a null action
                        // would throw here on equals.
                        if (itemCard.action.equals("STATISTICS")) {
                            final Intent intent = new Intent(applicationContext,
                                    ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            applicationContext.startActivity(intent);
                        } else if (itemCard.action.equals("PEOPLE")) {
                            final Intent intent = new Intent(applicationContext,
                                    ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            applicationContext.startActivity(intent);
                        }
                    }
                });
            }
        }

        /**
         * Header for ForumInfoCard, inflated from the shared cardwithlist header layout, with an
         * optional avatar and a themed title.
         */
        public final class ForumInfoHeader extends it.gmariotti.cardslib.library.a.i {
            public String avatarUrl;

            public ForumInfoHeader(final Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public final void a(final View view) {
                // A null view is ignored, so the method does nothing rather than throwing.
                if (view == null) {
                    return;
                }

                final SimpleDraweeView avatarImageView = (SimpleDraweeView) view
                        .findViewById(R.id.card_header_ico);
                // If it has header image
                if (avatarImageView != null) {
                    // ForumInfoCard's a() never sets avatarUrl, so for this card the icon view is
                    // always hidden; a URL would load it through Fresco.
                    if (TextUtils.isEmpty(avatarUrl)) {
                        avatarImageView.setVisibility(View.GONE);
                    } else {
                        try {
                            final Uri uri = Uri.parse(avatarUrl);
                            // setOldController hands Fresco the view's current controller so it
                            // can be reused, and animations are not auto-played, so animated
                            // avatars show still.
                            avatarImageView.setController(Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(uri).build())
                                    .setAutoPlayAnimations(false)
                                    .setOldController(avatarImageView.getController())
                                    .build());
                        } catch (final Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }
                }

                final TextView titleView = (TextView) view.findViewById(R.id.card_header_title);
                if (titleView != null) {
                    titleView.setText(A);
                    // Title color
                    if (applicationContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                        // The title colour follows the same "DARK" theme test as the layouts, so
                        // text stays readable on the selected background.
                        titleView.setTextColor(applicationContext.getResources()
                                .getColor(R.color.theme_dark_title));
                    } else {
                        titleView.setTextColor(applicationContext.getResources()
                                .getColor(R.color.theme_light_title));
                    }
                }
            }
        }
    }

    /**
     * Card with per-user actions. The row set is chosen entirely by forumAccount's sign-in state
     * and capabilities at the time c() runs.
     */
    public final class AccountCard extends it.gmariotti.cardslib.library.prototypes.a_2 {
        private List<it.gmariotti.cardslib.library.prototypes.a_2.c_2> items;

        public AccountCard(final Context context) {
            super(context);
        }

        @Override
        protected final it.gmariotti.cardslib.library.a.i a() {
            final AccountHeader header = new AccountHeader(v);
            // The user name becomes the title and the avatar source only when signed in with a
            // non-empty name. Example: signed in with userName "" falls back to the "account"
            // string and no avatar URL, so AccountHeader shows the default avatar.
            if (forumAccount.isSignedIn() && !TextUtils.isEmpty(forumAccount.user.userName)) {
                header.A = forumAccount.user.userName;
                header.avatarUrl = forumAccount.user.avatarUrl;
            } else {
                header.A = ForumAccountFragment.this.getString(R.string.account);
            }
            return header;
        }

        @Override
        protected final void b() {
            a(false);
        }

        @Override
        protected final List<it.gmariotti.cardslib.library.prototypes.a_2.c_2> c() {
            // Signed out gives Sign In plus an optional Sign Up (one or two rows); signed in gives
            // optional Messages and Conversations plus Profile and Sign Out (two to four rows).
            // The list order is the order of the blocks below.
            items = new ArrayList<>();

            // Sign In
            if (!forumAccount.isSignedIn()) {
                final AccountItem item = new AccountItem(this);
                item.label = ForumAccountFragment.this.getString(R.string.sign_in);
                item.action = "SIGNIN";
                item.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(item);
            }

            // Sign Up
            if (!forumAccount.isSignedIn() && forumAccount.config != null
                    && "1".equals(forumAccount.config.signUpEnabled)) {
                // Sign Up also needs a loaded config with signUpEnabled exactly "1"; a null
                // config, as after a failed module refresh, hides it.
                final AccountItem item = new AccountItem(this);
                item.label = ForumAccountFragment.this.getString(R.string.sign_up);
                item.action = "SIGNUP";
                item.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(item);
            }

            // Private Messages
            if (forumAccount.isSignedIn() && forumAccount.supportsMessages()) {
                // Messages and Conversations have separate capability checks, so one, both or
                // neither row may appear for a signed-in user.
                final AccountItem item = new AccountItem(this);
                item.label = ForumAccountFragment.this.getString(R.string.messages);
                item.action = "MESSAGE";
                item.iconRes = R.drawable.ic_message_grey600_18dp;
                items.add(item);
            }

            // Conversations
            if (forumAccount.isSignedIn() && forumAccount.supportsConversations()) {
                final AccountItem item = new AccountItem(this);
                item.label = ForumAccountFragment.this.getString(R.string.conversations);
                item.action = "CONVERSATION";
                item.iconRes = R.drawable.ic_message_grey600_18dp;
                items.add(item);
            }

            // Profile
            if (forumAccount.isSignedIn()) {
                // Profile relies on forumAccount.user being set while signed in, since its click
                // handler reads userName and userId from it.
                final AccountItem item = new AccountItem(this);
                item.label = ForumAccountFragment.this.getString(R.string.profile);
                item.action = "PROFILE";
                item.iconRes = R.drawable.ic_account_circle_grey600_48dp;
                items.add(item);
            }

            // Sign Out
            if (forumAccount.isSignedIn()) {
                // Sign Out is the only path in this fragment that clears the user and the stored
                // credentials; it asks for confirmation first.
                final AccountItem item = new AccountItem(this);
                item.label = ForumAccountFragment.this.getString(R.string.sign_out);
                item.action = "SIGNOUT";
                item.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(item);
            }

            return items;
        }

        /**
         * Same binding as ForumInfoCard's rows, so the item layout must provide row_label,
         * row_value and icon, and value is left null.
         */
        @Override
        public final View a(final it.gmariotti.cardslib.library.prototypes.a_2.c_2 contentItem,
                final View convertView) {
            // Retrieve elements
            final TextView label = (TextView) convertView.findViewById(R.id.row_label);
            final TextView value = (TextView) convertView.findViewById(R.id.row_value);
            final ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

            final AccountItem item = (AccountItem) contentItem;
            label.setText(item.label);
            value.setText(item.value);
            icon.setImageResource(item.iconRes);
            // Uses the same tint as the forum card so both cards' icons match.
            icon.setColorFilter(Color.argb(200, 60, 178, 239));

            return convertView;
        }

        /**
         * Same theme-based row layout choice as ForumInfoCard.d().
         */
        @Override
        public final int d() {
            if (applicationContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        /**
         * One row of AccountCard; its click handler covers more action strings than
         * AccountCard.c() creates, and unmatched strings do nothing.
         */
        public final class AccountItem extends it.gmariotti.cardslib.library.prototypes.a_2.a_3 {
            public String action;
            public String label;
            public String value;
            public int iconRes;

            public AccountItem(final it.gmariotti.cardslib.library.a.b_2 parentCard) {
                super(parentCard);
                // Each branch starts its activity with the module id; sign-in and sign-up go
                // through the host activity's startActivityForResult, the others through the
                // application context.
                this.a(new it.gmariotti.cardslib.library.prototypes.a_2.d_2() {
                    @Override
                    public final void a(final it.gmariotti.cardslib.library.prototypes.a_2.c_2 card) {
                        final AccountItem itemCard = (AccountItem) card;
                        if (itemCard.action.equals("MESSAGE")) {
                            final Intent intent = new Intent(applicationContext,
                                    ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            applicationContext.startActivity(intent);
                        } else if (itemCard.action.equals("CONVERSATION")) {
                            final Intent intent = new Intent(applicationContext,
                                    ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            applicationContext.startActivity(intent);
                        } else if (itemCard.action.equals("SETTINGS")) {
                            final Intent intent = new Intent(applicationContext,
                                    ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            applicationContext.startActivity(intent);
                        } else if (itemCard.action.equals("PEOPLE")) {
                            final Intent intent = new Intent(applicationContext,
                                    ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            applicationContext.startActivity(intent);
                        } else if (itemCard.action.equals("PROFILE")) {
                            // The sign-in state can change between building the card and the tap,
                            // so Profile is skipped when signed out to avoid reading a null user.
                            if (!forumAccount.isSignedIn()) {
                                return;
                            }

                            final Intent intent = new Intent(applicationContext,
                                    ForumProfileActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            intent.putExtra("ARG_USER_NAME", forumAccount.user.userName);
                            intent.putExtra("ARG_USER_ID", forumAccount.user.userId);
                            applicationContext.startActivity(intent);
                        } else if (itemCard.action.equals("SIGNIN")) {
                            final Intent intent = new Intent(applicationContext,
                                    ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Sign-in is started by the host activity with request code 3, so that
                            // result is delivered to the activity's onActivityResult.
                            ForumAccountFragment.this.getActivity().startActivityForResult(intent, 3);
                        } else if (itemCard.action.equals("SIGNUP")) {
                            final Intent intent = new Intent(applicationContext,
                                    ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Sign-up uses request code 7 through the host activity in the same
                            // way.
                            ForumAccountFragment.this.getActivity().startActivityForResult(intent, 7);
                        } else if (itemCard.action.equals("SIGNOUT")) {
                            // Nothing is cleared unless the user confirms; the negative button has
                            // no listener and only dismisses the dialog.
                            new AlertDialog.Builder(ForumAccountFragment.this.getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(ForumAccountFragment.this.getString(R.string.sign_out_prompt))
                                    .setPositiveButton(ForumAccountFragment.this.getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Clearing the user first means the reload that
                                            // ClearSessionTask triggers sees user == null and goes
                                            // through loadAccount's sign-in branch.
                                            forumAccount.user = null;
                                            applicationContext.credentialStore.setUserName(forumAccount,
                                                    null);
                                            applicationContext.credentialStore.setPassword(forumAccount,
                                                    null);
                                            // The server-side sign-out and the session reset run
                                            // in ClearSessionTask, which then reloads the cards
                                            // when it finishes.
                                            new ClearSessionTask().execute();
                                            // The navigation menu is refreshed only in
                                            // MainActivity and right away, before ClearSessionTask
                                            // has finished.
                                            if (ForumAccountFragment.this.getActivity() instanceof MainActivity) {
                                                ((MainActivity) ForumAccountFragment.this.getActivity())
                                                        .refreshNavigationMenu();
                                            }
                                        }
                                    })
                                    .setNegativeButton(ForumAccountFragment.this.getString(R.string.no), null)
                                    .show();
                        }
                    }
                });
            }
        }

        /**
         * Header for AccountCard. Unlike ForumInfoHeader it always shows an avatar, using a themed
         * default when avatarUrl is empty.
         */
        public final class AccountHeader extends it.gmariotti.cardslib.library.a.i {
            public String avatarUrl;

            public AccountHeader(final Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            /**
             * Returns early on a null view; otherwise fills the avatar and the title from
             * avatarUrl and A.
             */
            @Override
            public final void a(final View view) {
                if (view == null) {
                    return;
                }

                final SimpleDraweeView avatarImageView = (SimpleDraweeView) view
                        .findViewById(R.id.card_header_ico);
                // If it has header image
                if (avatarImageView != null) {
                    try {
                        // An empty or null avatarUrl loads a bundled default avatar by resource
                        // id, the dark or light drawable chosen by the same "DARK" test.
                        if (TextUtils.isEmpty(avatarUrl)) {
                            if (applicationContext.configManager.config.PrimaryBgColor
                                    .equals("DARK")) {
                                avatarImageView.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark)
                                                .build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(avatarImageView.getController())
                                        .build());
                            } else {
                                avatarImageView.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light)
                                                .build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(avatarImageView.getController())
                                        .build());
                            }
                        } else {
                            // Uri.parse does not validate the string; loading failures show up in
                            // Fresco, and exceptions thrown while building the controller are
                            // caught and logged below.
                            final Uri uri = Uri.parse(avatarUrl);
                            avatarImageView.setController(Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(uri).build())
                                    .setAutoPlayAnimations(false)
                                    .setOldController(avatarImageView.getController())
                                    .build());
                        }
                    } catch (final Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }

                // The title comes from A as set in AccountCard.a(): the user name when signed in,
                // otherwise the "account" string.
                final TextView titleView = (TextView) view.findViewById(R.id.card_header_title);
                if (titleView != null) {
                    titleView.setText(A);
                    // Title color
                    if (applicationContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                        titleView.setTextColor(applicationContext.getResources()
                                .getColor(R.color.theme_dark_title));
                    } else {
                        titleView.setTextColor(applicationContext.getResources()
                                .getColor(R.color.theme_light_title));
                    }
                }
            }
        }
    }

    /**
     * Loads module and account state in doInBackground, then rebuilds both cards in onPostExecute.
     * Every reload path in the fragment goes through this class.
     */
    private final class LoadCardsTask extends AsyncLoadTask {
        @Override
        protected final Object doInBackground() {
            // The Boolean from loadAccount becomes the task result; onPostExecute builds the cards
            // whether the load succeeded or not.
            return loadAccount();
        }

        /**
         * Returns true when every step completes and false when any step throws; an exception ends
         * the steps early and is logged.
         */
        private Boolean loadAccount() {
            try {
                // Refresh Account Module
                if (forumAccount.config == null) {
                    // The module is refreshed only while config is null, so once a config has
                    // loaded, later reloads keep it.
                    applicationContext.accountStore.refreshModule(moduleId);
                }

                // Try to login if not signed in
                if (forumAccount.user == null) {
                    // Auto SignIn if signed in before
                    if (!applicationContext.accountStore.hasCredentials()) {
                        // Saved credentials are copied into the account store only when it has
                        // none, so credentials the store already holds are kept.
                        final String savedUserName = applicationContext.credentialStore
                                .getUserName(forumAccount);
                        final String savedPassword = applicationContext.credentialStore
                                .getPassword(forumAccount);
                        applicationContext.accountStore.setCredentials(savedUserName, savedPassword);
                    }
                    // Refresh Account
                    applicationContext.accountStore.refreshAccount(moduleId);
                }
                // Reached after the module and account refreshes, or at once when a user is
                // already present, in which case the account is not refreshed.
                return true;
            } catch (final Exception ex) {
                // The error is logged and false returned, so a network or parse failure still
                // leads to onPostExecute rebuilding cards from whatever state forumAccount has.
                ErrorLogger.log(ex);
                return false;
            }
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The task can finish after the fragment is detached; getString and getActivity calls
            // below would fail then, so the result is dropped.
            if (!isAdded()) {
                return;
            }

            // A new card is built on every load, so the rows and header reflect forumAccount as it
            // is now rather than a cached list.
            final AccountCard accountCard = new AccountCard(applicationContext);
            // Set card in the cardView
            accountCard.w();
            // The first load gives the view its card through setCard; later loads pass the new
            // card to the view's a() method instead.
            if (accountCardView.getCard() == null) {
                accountCardView.setCard(accountCard);
            } else {
                accountCardView.a(accountCard);
            }
            accountCardView.setVisibility(View.VISIBLE);

            final ForumInfoCard forumCard = new ForumInfoCard(applicationContext);
            // Set card in the cardView
            forumCard.w();
            // Same first-or-later handling for the forum card as for the account card above.
            if (forumCardView.getCard() == null) {
                forumCardView.setCard(forumCard);
            } else {
                forumCardView.a(forumCard);
            }
            forumCardView.setVisibility(View.VISIBLE);

            // The search item follows the config and the sign-in state that were just loaded.
            getActivity().supportInvalidateOptionsMenu();

            // Fade out progress bar
            if (getView() != null) {
                // The fade runs only when the fragment view exists; a missing progress view or a
                // failed animation load is logged rather than stopping the card update.
                try {
                    final ProgressBar progressBar = (ProgressBar) getView()
                            .findViewById(R.id.progress);

                    final Animation fadeOutAnimation = AnimationUtils
                            .loadAnimation(getActivity(), R.anim.fade_out_fast);
                    // The listener sets the bar to GONE when the fade ends.
                    fadeOutAnimation.setAnimationListener(new ProgressAnimationListener(progressBar));
                    progressBar.startAnimation(fadeOutAnimation);
                } catch (final Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
        }

        @Override
        protected final void onPreExecute() {
            // getView() can be null if the task starts before the view exists; the exception is
            // caught and logged, leaving the bar as it was.
            try {
                final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                progressBar.setVisibility(View.VISIBLE);
            } catch (final Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        /**
         * Cancellation needs no cleanup because the cards are only changed in onPostExecute.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Clear user session task.
     */
    private final class ClearSessionTask extends AsyncLoadTask {
        /**
         * Holds the result of accountStore.signOut; nothing in this class reads it after it is
         * set.
         */
        private boolean signedOut;

        @Override
        protected final Object doInBackground() {
            // signOut is called first, and only afterwards are the stored cookies and session id
            // cleared.
            signedOut = applicationContext.accountStore.signOut(moduleId);
            // Drop the stored session
            applicationContext.accountStore.sessionCookies = null;
            // After both fields are null, later account requests start without a stored session.
            applicationContext.accountStore.sessionId = null;
            return null;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            try {
                // The detach check is inside the try, so a failure while starting the reload is
                // logged rather than thrown.
                if (!isAdded()) {
                    return;
                }
                // Rebuild the cards for the signed-out account.
                loadTask = new LoadCardsTask();
                loadTask.execute();
            } catch (final Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        /**
         * No cleanup is needed on cancel or before execution, because all work happens in
         * doInBackground and onPostExecute.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPreExecute() {
        }
    }

    /**
     * Hides the progress bar once its fade finishes; a view animation does not change the view's
     * own visibility, so without this the bar would reappear at the end of the fade.
     */
    final class ProgressAnimationListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public ProgressAnimationListener(final ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public final void onAnimationEnd(final Animation animation) {
            // GONE rather than INVISIBLE, so the bar also stops taking up layout space.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(final Animation animation) {
        }

        @Override
        public final void onAnimationStart(final Animation animation) {
        }
    }
}
