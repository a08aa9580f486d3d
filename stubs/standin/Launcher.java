package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import hu.jalvenix.gombos.hazmester.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Stand-in for the phone that runs the app (its host here is Robolectric). It starts the stand-in
 * home server with the readings file that -Dreadings names (else stubs/sample-readings.csv),
 * launches the app's launcher activity, then performs the actions that -Dactions lists: the id
 * name of a view to tap, or of a menu item (home is the toolbar's back arrow). It opens the
 * activity that a tap starts and goes back when the current one finishes. After the launch and
 * after each action it prints the screen's title and texts, and writes a screenshot under target/.
 *
 * Run: mvn -q test -Dtest=Launcher -Dreadings=FILE -Dactions="fab version_menu"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    static final List<Runnable> held = new ArrayList<>();
    static final AtomicInteger running = new AtomicInteger();
    static boolean holding;

    @Test
    public void run() throws Exception {
        HttpsServer server = startServer(Path.of(System.getProperty("readings", "stubs/sample-readings.csv")));
        try {
            // The user allowed phone-state access when the phone asked.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            Deque<Activity> screens = new ArrayDeque<>();
            screens.push(launch(RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())));
            print(screens.peek(), 0, "start");
            String[] actions = System.getProperty("actions", "").trim().split("\\s+");
            for (int step = 1; step <= actions.length && !actions[step - 1].isEmpty(); step++) {
                Activity current = screens.peek();
                tap(current, actions[step - 1]);
                Intent started = shadowOf(current).getNextStartedActivity();
                if (started != null)
                    screens.push(launch(started));
                settle();
                if (screens.peek().isFinishing())
                    screens.pop();
                print(screens.peek(), step, actions[step - 1]);
            }
        } finally {
            server.stop(0);
        }
    }

    /** Starts the stand-in home server at the port of internet_hostbase. */
    public static HttpsServer startServer(Path readings) throws Exception {
        int port = new URL(RuntimeEnvironment.getApplication().getString(R.string.internet_hostbase)).getPort();
        return HomeServer.start(port, readings, Path.of(System.getProperty("javax.net.ssl.trustStore")),
                System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
    }

    /**
     * Starts the intent's activity. As on a phone, the requests that it makes reach the network
     * only once its screen is laid out; their answers are delivered before this returns.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) throws Exception {
        holding = true;
        // On Android, AsyncTask.execute passes each task to one serial executor as soon as it is
        // called. Here, a task submitted while holding is set waits in held until settle. Every
        // task then runs on a thread of its own, so requests can overlap.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            Runnable counted = () -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            };
            synchronized (held) {
                if (holding)
                    held.add(counted);
                else
                    new Thread(counted).start();
            }
        });
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Lets the held and running requests finish, then delivers their answers and a second of time. */
    public static void settle() throws InterruptedException {
        synchronized (held) {
            holding = false;
            held.forEach(task -> new Thread(task).start());
            held.clear();
        }
        long end = System.currentTimeMillis() + 10000;
        while (running.get() > 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps the view with this id name on the screen, or else picks the menu item. */
    public static void tap(Activity activity, String name) {
        int id = name.equals("home") ? android.R.id.home
                : activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id == 0)
            throw new IllegalArgumentException("no view or menu item named " + name);
        View view = activity.findViewById(id);
        if (view != null)
            view.performClick();
        else
            shadowOf(activity).clickMenuItem(id);
    }

    static void print(Activity activity, int step, String action) throws Exception {
        System.out.println("== " + action + ": " + activity.getTitle());
        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        // Drawn by the hardware renderer, as on a phone, where each view draws on a canvas of its
        // own size.
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware");
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        PixelCopy.request(activity.getWindow(), bitmap, result -> {}, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        File file = new File("target/screens/" + step + "-" + action + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    static void printTexts(View view) {
        if (view instanceof TextView && view.getId() != View.NO_ID && view.isShown())
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + "="
                    + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
