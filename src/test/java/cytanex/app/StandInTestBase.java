package cytanex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTypeface;

import cytanex.app.loginactivity.LoginActivity;
import server.ApiServer;

/**
 * Starts a fresh API stand-in for each test and points the app's Tools at it.
 */
public abstract class StandInTestBase {

    protected ApiServer server;

    /** AsyncTasks run one at a time, as on the device, and are counted until they end. */
    private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor();
    private static final AtomicInteger running = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            SERIAL.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
        server = ApiServer.start(0);
        System.setProperty("cytanex.server", server.url());
    }

    @After
    public void stopServer() {
        settle();
        server.stop();
    }

    /** The view of the main screen's page at index. */
    public static View page(Activity activity, int index) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    /** Types the login and password into the login screen and presses its button. */
    public static void logIn(LoginActivity activity, String login, String password) {
        ((EditText) activity.findViewById(R.id.etLogin)).setText(login);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        settle();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** What the stand-in answers to api/apimobile/ and the given path and query. */
    protected String get(String path) throws IOException {
        try (InputStream in = new URL(server.url() + "api/apimobile/" + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper until the app's AsyncTasks and what they post are done. */
    public static void settle() {
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while ((running.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()) && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String fontOf(Typeface typeface) {
        return ((ShadowTypeface) Shadow.extract(typeface)).getFontDescription().getFamilyName();
    }
}
