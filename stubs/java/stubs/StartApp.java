package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valrebex.CommonUtil;
import com.valrebex.Feed;
import com.valrebex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: starts the app as its host does and shows its first screen. Robolectric
 * creates the application from the manifest; the stand-in servers run on 127.0.0.1 and the app's
 * server settings point at them; the launcher activity is resolved from the package manager
 * (MAIN/LAUNCHER) and started, followed to the screen that stays visible, and that screen is
 * printed (title and list rows) and drawn to target/start-screen.png.
 *
 * <p>On the first run the launcher opens Setup; "no feeds" is chosen there, so that no canned
 * feed of a public host is stored, and the stand-in's sample feeds are then added through the
 * app's own load path (Feed.loadContent stores a feed not stored yet, with its items).
 *
 * <p>Run on demand only (its name matches none of surefire's default includes):
 * {@code mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        FeedServer feeds = new FeedServer(0);
        ReadLaterServer readLater = new ReadLaterServer(0);
        FeedlyServer feedly = new FeedlyServer(0);
        try {
            feedly.addFeeds(feeds);
            Context ctx = RuntimeEnvironment.getApplication();
            PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                    .putString("feedly_base_url", feedly.base())
                    .putString("ril_base_url", readLater.base())
                    .commit();
            System.out.println("Stand-ins: feeds " + feeds.base() + ", Feedly " + feedly.base()
                    + ", read later " + readLater.base());

            Activity screen = launch(ctx);
            if (screen.findViewById(R.id.button_no_feeds) != null) {
                System.out.println("First run: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle()
                        + "\", choosing \"" + ((TextView) screen.findViewById(R.id.button_no_feeds)).getText() + "\"");
                screen.findViewById(R.id.button_no_feeds).performClick();
                screen.findViewById(R.id.button_next).performClick();
                screen = follow(screen);
            }
            for (String path : new String[] {"/rss2.xml", "/rss1.xml", "/atom.xml"}) {
                String url = feeds.base() + path;
                new Feed(url).loadContent(false, ctx, CommonUtil.createHttpClient(ctx), true);
            }
            // A later start of the app, as the host does it.
            screen = launch(ctx);
            ListView list = screen.findViewById(android.R.id.list);
            List<String> rows = waitForRows(screen, list);
            // Open every category, as a user taps its expand button.
            for (int p = list.getCount() - 1; p >= 0; p--) {
                View expander = row(list, p).findViewById(R.id.expander);
                if (expander != null && expander.getVisibility() == View.VISIBLE) {
                    expander.performClick();
                }
            }
            rows = waitForRows(screen, list);

            System.out.println("Visible screen: " + screen.getClass().getName());
            System.out.println("Title: " + screen.getTitle());
            for (String row : rows) {
                System.out.println("  | " + row);
            }
            File png = new File("target", "start-screen.png");
            draw(screen, png);
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            feeds.stop();
            readLater.stop();
            feedly.stop();
        }
    }

    /** Starts the activity the package manager gives for MAIN/LAUNCHER, and follows on from it. */
    static Activity launch(Context ctx) throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(ctx.getPackageName());
        ResolveInfo launcher = ctx.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return follow(start(main));
    }

    /** While an activity closes itself after starting another, the other one is what shows. */
    static Activity follow(Activity activity) throws Exception {
        while (activity.isFinishing()) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                break;
            }
            activity = start(next);
        }
        return activity;
    }

    static Activity start(Intent intent) throws Exception {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The rows' text, once the list's load (on a worker thread) has shown and stopped changing. */
    static List<String> waitForRows(Activity screen, ListView list) throws InterruptedException {
        List<String> last = null;
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            layout(screen);
            List<String> rows = new ArrayList<>();
            for (int p = 0; p < list.getCount(); p++) {
                rows.add(texts(row(list, p)));
            }
            if (!rows.isEmpty() && rows.equals(last)) {
                return rows;
            }
            last = rows;
            Thread.sleep(50);
        }
        return last;
    }

    /** The row as the list shows it (its child when laid out on screen). */
    static View row(ListView list, int position) {
        View child = list.getChildAt(position - list.getFirstVisiblePosition());
        return child != null ? child : list.getAdapter().getView(position, null, list);
    }

    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = texts(((ViewGroup) view).getChildAt(i));
                if (!t.isEmpty()) {
                    sb.append(sb.length() > 0 ? "  " : "").append(t);
                }
            }
        }
        return sb.toString();
    }

    static void layout(Activity screen) {
        View root = screen.getWindow().getDecorView();
        int w = screen.getResources().getDisplayMetrics().widthPixels;
        int h = screen.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
    }

    static void draw(Activity screen, File png) throws Exception {
        layout(screen);
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
