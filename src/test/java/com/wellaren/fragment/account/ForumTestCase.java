package com.wellaren.fragment.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.studio.mobile.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.model.forum.ForumAccount;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

import forumserver.ForumServer;
import it.gmariotti.cardslib.library.view.CardViewNative;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runs the app against the forum server replacement on a free loopback port. Native graphics,
 * because Fresco decodes into the bitmaps of its pool, which only they honour.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = ForumTestCase.JvmApplicationContext.class)
public abstract class ForumTestCase {
    /** The app, with Fresco on its Java code: the JVM loads no Android native library. */
    public static final class JvmApplicationContext extends ApplicationContext {
        @Override
        public void onCreate() {
            // Fresco's library loader needs the folder that a device gives; Robolectric gives none.
            getApplicationInfo().nativeLibraryDir = getFilesDir().getPath();
            super.onCreate();
            Fresco.shutDown();
            Fresco.initialize(this,
                    ImagePipelineConfig.newBuilder(this).experiment().setNativeCodeDisabled(true).build());
        }
    }

    protected ForumServer server;
    protected ApplicationContext app;

    @Before
    public final void startServer() throws Exception {
        server = new ForumServer(0, Paths.get("stubs/forum-server/forum-data.txt"));
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.configManager.config.ServerUrl = "http://127.0.0.1:" + server.port();
    }

    @After
    public final void stopServer() {
        server.stop();
    }

    /** Runs the main looper until no background work is left. */
    protected static void settle() throws InterruptedException {
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int n = 0; n < 1000; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (pool.getActiveCount() == 0 && workersWaiting()
                    && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("background work did not finish");
    }

    /** A worker that has been handed a task but not yet taken it runs without counting as active. */
    private static boolean workersWaiting() {
        for (final Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("AsyncTask #") && thread.getState() != Thread.State.WAITING
                    && thread.getState() != Thread.State.TIMED_WAITING) {
                return false;
            }
        }
        return true;
    }

    protected void saveCredentials(final long moduleId, final String userName, final String password) {
        final ForumAccount account = app.accountStore.getAccount(moduleId);
        app.credentialStore.setUserName(account, userName);
        app.credentialStore.setPassword(account, password);
    }

    protected MainActivity launch(final long moduleId) throws InterruptedException {
        app.configManager.config.ModuleId = moduleId;
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    protected static CardViewNative card(final Activity activity, final int cardId) {
        return activity.findViewById(cardId);
    }

    protected static String headerTitle(final Activity activity, final int cardId) {
        return text(card(activity, cardId).getChildAt(0), R.id.card_header_title);
    }

    /** The labels of a card's rows, below its header. */
    protected static List<String> rows(final Activity activity, final int cardId) {
        return rowTexts(activity, cardId, R.id.row_label);
    }

    /** The text of one view of each of a card's rows, below its header. */
    protected static List<String> rowTexts(final Activity activity, final int cardId, final int textId) {
        final List<String> texts = new ArrayList<>();
        final CardViewNative card = card(activity, cardId);
        for (int n = 1; n < card.getChildCount(); n++) {
            texts.add(text(card.getChildAt(n), textId));
        }
        return texts;
    }

    protected static void tapRow(final Activity activity, final int cardId, final String label)
            throws InterruptedException {
        final CardViewNative card = card(activity, cardId);
        for (int n = 1; n < card.getChildCount(); n++) {
            if (text(card.getChildAt(n), R.id.row_label).equals(label)) {
                card.getChildAt(n).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    protected static String text(final View view, final int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
