/*
 * Shows a forum account's statistics as one card with a list of label and value rows, picking dark
 * or light layouts from the configured primary background colour. The fragment reads a module id
 * from its arguments, looks up the account, hides the card and the empty view, then starts a
 * StatisticsLoadTask. The refresh menu item and an activity result with request code 111 start
 * that task again. The task's loadStatistics fetches a ServiceResult, and onPostExecute turns each
 * non-null count into a StatisticsRow, hands the rows to a new StatisticsListCard and shows either
 * the card or the empty view. StatisticsListCard builds a header card and one StatisticsRowCard
 * per row, and FadeOutListener hides the progress bar once its fade ends.
 */
package com.wellaren.fragment.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.Toast;

import com.wellaren.context.ApplicationContext;
import com.wellaren.data.StatisticsRow;
import com.wellaren.model.forum.ForumAccount;
import com.wellaren.data.forum.ForumStatistics;
import com.wellaren.manager.AccountStore;
import com.wellaren.task.AsyncLoadTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.studio.mobile.R;

import it.gmariotti.cardslib.library.a.i;
import it.gmariotti.cardslib.library.prototypes.a_2;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The fields below are set in onActivityCreated and read by the load task and the card classes, so
 * no task may start before that method has run.
 */
public final class ForumStatisticsFragment extends Fragment {

    /**
     * Read from the ARG_MODULE_ID argument. Bundle.getLong gives 0 when the key is absent. The
     * same id keys the account lookup, the account refresh and the statistics call.
     */
    protected long moduleId;
    protected ApplicationContext applicationContext;
    /**
     * Kept so the refresh item can check whether the current load has reached FINISHED.
     */
    private StatisticsLoadTask statisticsTask;
    /**
     * Starts hidden and is shown only when at least one row is bound.
     */
    private CardViewNative statisticsCard;
    private ForumAccount forumAccount;
    /**
     * Shown instead of the card when the load fails or yields no rows.
     */
    private TextView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the framework calls onCreateOptionsMenu and the refresh item appears.
        setHasOptionsMenu(true);
        // The cast gives access to configManager and accountStore, which the other methods and the
        // inner classes read.
        applicationContext = (ApplicationContext)getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // This is an exact, case-sensitive match on "DARK", so any other value, such as "dark",
        // gets the light layout. The same test picks the row layouts and the header colours below.
        if (applicationContext.configManager.config.PrimaryBgColor.equals("DARK")) {
            return inflater.inflate(R.layout.forum_statistics_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_statistics_light, null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // get incoming
        Bundle args = getArguments();
        moduleId = args.getLong("ARG_MODULE_ID");
        forumAccount = applicationContext.accountStore.getAccount(moduleId);

        // cards
        statisticsCard = (CardViewNative)getActivity().findViewById(R.id.card_statistics_stats);
        // Both views start hidden, and onPostExecute decides which one to show.
        statisticsCard.setVisibility(View.GONE);

        //empty
        emptyView = (TextView)getActivity().findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        // load stats
        statisticsTask = new StatisticsLoadTask();
        // The first load starts only here, after the account and both views above are set, because
        // the task reads forumAccount, moduleId and both views.
        statisticsTask.execute();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu resource must contain menu_refresh. If it does not, findItem returns null and
        // setIcon throws, and the catch below only logs it.
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);

        try {
            //refresh
            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            // The contrast colour comes from the action bar background, so the chosen icon stays
            // visible against it.
            int actionbarFontColor = ColorUtils.getContrastColor(Color.parseColor(applicationContext.configManager.config.ActionBarBgColor));
            // A white contrast colour gets the white icon. A colour string that fails to parse is
            // logged, and the menu keeps the icon from the menu resource.
            if (actionbarFontColor == Color.WHITE) {
                refreshMenuItem.setIcon(R.drawable.ic_refresh_white_24dp);
            } else {
                refreshMenuItem.setIcon(R.drawable.ic_refresh_black_24dp);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // reload stats
                if (statisticsTask == null || statisticsTask.status == AsyncLoadTask.Status.FINISHED) {
                    statisticsTask = new StatisticsLoadTask();
                    statisticsTask.execute();
                }
                break;
            default:
                break;
        }

        // The refresh case still returns the superclass result rather than returning true itself.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // reload stats
        if (requestCode == 111) {
            statisticsTask = new StatisticsLoadTask();
            statisticsTask.execute();
        }
    }


    /**
     * rows is assigned in onPostExecute before w() is called. c() iterates it, so a null rows list
     * would throw NullPointerException.
     */
    public class StatisticsListCard extends a_2 {

        List<StatisticsRow> rows;
        private List<a_2.c_2> cards;

        public StatisticsListCard(Context context) {
            super(context);
        }

        @Override
        protected i a() {
            StatisticsHeaderCard header = new StatisticsHeaderCard(v);
            // The title comes from the statistics string resource. iconUrl is not set here, so the
            // header hides its icon.
            header.A = getString(R.string.statistics);
            return header;
        }

        @Override
        protected void b() {
            a(false);
        }

        @Override
        protected List<a_2.c_2> c() {
            // Builds a fresh list on every call, so a rebuild does not duplicate entries. The
            // entries keep the order of rows, which onPostExecute fills in a fixed order.
            cards = new ArrayList<a_2.c_2>();

            // cards
            for (StatisticsRow row : rows) {
                StatisticsRowCard card = new StatisticsRowCard(this);
                card.label = row.label;
                card.value = row.value;
                // Every entry gets the same list icon, which a(card, convertView) tints.
                card.iconRes = R.drawable.ic_view_list_grey600_18dp;

                cards.add(card);
            }

            return cards;
        }

        @Override
        public View a(a_2.c_2 card, View convertView) {
            // convertView must contain row_label, row_value and icon. A missing id yields null,
            // and the setText or setImageResource below throws.
            TextView rowLabel = (TextView) convertView
                    .findViewById(R.id.row_label);
            TextView rowValue = (TextView) convertView
                    .findViewById(R.id.row_value);
            ImageView icon = (ImageView) convertView
                    .findViewById(R.id.icon);
            StatisticsRowCard cardinfo = (StatisticsRowCard) card;

            rowLabel.setText(cardinfo.label);
            // Values longer than 20 characters are cut to their first 19 plus "...". For example,
            // a 25-character value shows as 22 characters, while a value of exactly 20 characters
            // shows unchanged.
            if (cardinfo.value.length() > 20) {
                rowValue.setText(cardinfo.value.substring(0, 19) + "...");
            } else {
                rowValue.setText(cardinfo.value);
            }

            icon.setImageResource(cardinfo.iconRes);
            // A fixed tint with alpha 200 of 255, so the icon is drawn about 78% opaque.
            icon.setColorFilter(Color.argb(200, 60, 178, 239));

            return convertView;
        }

        @Override
        public int d() {
            // Uses the same DARK test as onCreateView, so the rows match the screen theme.
            if (applicationContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_statistics_cardwithlist_item_dark;
            } else {
                return R.layout.forum_statistics_cardwithlist_item_light;
            }
        }

        /**
         * One list entry. label and value are copied from a StatisticsRow in c(), and iconRes
         * holds a drawable resource id.
         */
        public class StatisticsRowCard extends a_2.a_3 {

            public String value;
            public String label;
            public int iconRes;

            public StatisticsRowCard(it.gmariotti.cardslib.library.a.b_2 parentCard) {
                // Required
                super(parentCard);

                // Set the OnClick listener
                a(new a_2.d_2() {

                    @Override
                    public void a(a_2.c_2 card) {
                        final StatisticsRowCard statCard = (StatisticsRowCard) card;
                        // The toast shows the untruncated value, so a row cut short on screen can
                        // still be read in full.
                        Toast.makeText(applicationContext, statCard.value, Toast.LENGTH_LONG)
                                .show();
                    }
                });
            }
        }

        /**
         * Binds the header view. It expects the card_header_ico and card_header_title ids from the
         * forum_statistics_cardwithlist_header_info layout.
         */
        public class StatisticsHeaderCard extends i {

            public String iconUrl;

            public StatisticsHeaderCard(Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public void a(View view) {
                if (view != null) {
                    SimpleDraweeView icon = (SimpleDraweeView) view
                            .findViewById(R.id.card_header_ico);
                    if (icon != null) {
                        // A null or empty iconUrl hides the icon view altogether instead of
                        // loading anything.
                        if (TextUtils.isEmpty(iconUrl)) {
                            icon.setVisibility(View.GONE);
                        } else {
                            try {
                                // Passing the old controller lets Fresco reuse it when the view is
                                // bound again. A URL or pipeline error is logged, and the icon
                                // keeps its previous state.
                                icon.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl)).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(icon.getController()).build());
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    TextView headerTitle = (TextView) view
                            .findViewById(R.id.card_header_title);
                    if (headerTitle != null) {
                        // The colour is taken from theme resources, so dark and light screens
                        // share this one header layout.
                        headerTitle.setText(A);
                        if (applicationContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                            headerTitle.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            headerTitle.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }
    }


    /**
     * Loads the statistics for moduleId and binds them. doInBackground only calls loadStatistics,
     * and all view changes happen in onPreExecute and onPostExecute.
     */
    private final class StatisticsLoadTask extends AsyncLoadTask {

        @Override
        protected void onPreExecute() {
            try {
                // getView() can be null here. The resulting exception is only logged, and the load
                // goes on without a visible spinner.
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                progressBar.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground() {
            return loadStatistics();
        }

        private AccountStore.ServiceResult<ForumStatistics> loadStatistics() {
            AccountStore.ServiceResult<ForumStatistics> result = null;
            try {
                // An account with no user is refreshed before the statistics call. A null
                // forumAccount throws here, and the load then ends with a null result.
                if (forumAccount.user == null) {
                    applicationContext.accountStore.refreshAccount(moduleId);
                }
                result = applicationContext.accountStore.getStatistics(moduleId);

            } catch(Exception ex) {
                // Any failure is logged and yields null, which onPostExecute treats as a failed
                // load with no toast.
                ErrorLogger.log(ex);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object resultObject) {
            @SuppressWarnings("unchecked")
            AccountStore.ServiceResult<ForumStatistics> result =
                    (AccountStore.ServiceResult<ForumStatistics>) resultObject;

            // Skips all view work once the fragment is detached, because getString and getActivity
            // need an attached fragment.
            if (isAdded()) {
                if (result != null && result.success && result.data != null) { // bind data
                    // A default-locale DecimalFormat adds grouping, so 1234567 becomes "1,234,567"
                    // in an English locale. Fractions are rounded to at most three digits.
                    DecimalFormat df = new DecimalFormat();
                    List<StatisticsRow> rows = new ArrayList<StatisticsRow>();

                    // Each non-null count adds one row, in this order: threads, posts, members,
                    // active members, online, guests. For example, if only totalPosts and
                    // totalOnline are set, the card gets two rows, with posts first.
                    if (result.data.totalThreads != null) {
                        StatisticsRow row = new StatisticsRow();
                        row.label = getString(R.string.total_threads);
                        row.value = df.format(result.data.totalThreads);
                        rows.add(row);
                    }
                    if (result.data.totalPosts != null) {
                        StatisticsRow row = new StatisticsRow();
                        row.label = getString(R.string.total_posts);
                        row.value = df.format(result.data.totalPosts);
                        rows.add(row);
                    }
                    if (result.data.totalMembers != null) {
                        StatisticsRow row = new StatisticsRow();
                        row.label = getString(R.string.total_members);
                        row.value = df.format(result.data.totalMembers);
                        rows.add(row);
                    }
                    if (result.data.activeMembers != null) {
                        StatisticsRow row = new StatisticsRow();
                        row.label = getString(R.string.active_members);
                        row.value = df.format(result.data.activeMembers);
                        rows.add(row);
                    }
                    if (result.data.totalOnline != null) {
                        StatisticsRow row = new StatisticsRow();
                        row.label = getString(R.string.total_online);
                        row.value = df.format(result.data.totalOnline);
                        rows.add(row);
                    }
                    if (result.data.guestOnline != null) {
                        StatisticsRow row = new StatisticsRow();
                        row.label = getString(R.string.guest_online);
                        row.value = df.format(result.data.guestOnline);
                        rows.add(row);
                    }

                    // top stats card
                    // A successful result with every field null still counts as empty and shows
                    // the empty view.
                    if (rows.size() > 0) {
                        StatisticsListCard statisticsListCard = new StatisticsListCard(applicationContext);
                        statisticsListCard.rows = rows;
                        statisticsListCard.w();

                        // The first successful load attaches the card with setCard. Later loads
                        // pass the new card to the view's a() instead.
                        if (statisticsCard.getCard() == null) {
                            statisticsCard.setCard(statisticsListCard);
                        } else {
                            statisticsCard.a(statisticsListCard);
                        }

                        statisticsCard.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        statisticsCard.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A null result, success false or null data all lead here.
                    statisticsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);

                    // A toast appears only for a non-empty message, so a null result or a blank
                    // message shows the empty view alone.
                    if (result != null && result.message != null && result.message.length() > 0) {
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    }
                }

                try {
                    // The progress bar fades out instead of disappearing at once. FadeOutListener
                    // sets it to GONE when the fade ends.
                    if (getView() != null) {
                        ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                        final Animation out = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                	    out.setAnimationListener(new FadeOutListener(progressBar));
                	    progressBar.startAnimation(out);
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
        }
    }


    final class FadeOutListener implements Animation.AnimationListener {

    	private ProgressBar progressBar;

    	public FadeOutListener(ProgressBar progressBar){
    		this.progressBar = progressBar;
    	}

    	@Override
    	public void onAnimationStart(Animation animation) {

    	}

    	@Override
    	public void onAnimationRepeat(Animation animation) {

    	}

    	@Override
    	public void onAnimationEnd(Animation animation) {
    		// Without this line the bar would show again after the fade, because a view animation
    		// changes only how the view is drawn, not its visibility.
    		progressBar.setVisibility(View.GONE);
    	}
    };
}
