/*
 * Stands in for a device so the app can be started from the command line, driven entirely by
 * system properties. start builds the first intent, then alternates between drive, which launches
 * every activity the app starts and answers the system's pickers until nothing more happens, and
 * taps found by their text. The topmost activity is tracked throughout, because the screenshot
 * draws only its windows. The application subclass and the end of start copy the app's data folder
 * in and out, so settings and the database carry over between runs.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.QueuedWork;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.ixrorix.txdw.TXD_Tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start command (see README): the host's part of starting the app. It launches the manifest's launcher
 * activity, or sends the VIEW intent for -Dstart.file the way a file manager's "open with" does; starts the
 * activities the app starts; answers the system's document and folder pickers with -Dstart.pick; taps the buttons
 * named in -Dstart.tap (separated by ';'), in turn; then saves a screenshot of the windows to -Dstart.out (default
 * start.png). With -Dstart.data, the app's data (its settings and database) is kept in that folder between runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartApp.Installed.class)
public class StartApp {

    /** The app's own application, on the data a previous run kept, so that it reads them from its start. */
    public static class Installed extends TXD_Tool {
        @Override
        public void onCreate() {
            // With no -Dstart.data, data() is null and copy returns at once; otherwise the kept
            // files land before super.onCreate starts anything.
            copy(data(), getDataDir());
            super.onCreate();
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String file = System.getProperty("start.file", "");
        Intent intent;
        if (file.isEmpty()) {
            // No file given: the same launcher intent the home screen uses.
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        } else {
            // MimeTypeMap finds the type from the file's extension; an unknown one falls back to
            // application/octet-stream.
            Uri uri = Uri.fromFile(new File(file).getAbsoluteFile());
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type != null ? type : "application/octet-stream");
            // The resolved activity is set as the component, because launch needs a class name to
            // build it.
            ResolveInfo handler = app.getPackageManager().resolveActivity(intent, 0);
            if (handler == null) {
                throw new IllegalStateException("No activity of the app opens " + file);
            }
            intent.setComponent(new ComponentName(handler.activityInfo.packageName, handler.activityInfo.name));
        }
        Activity top = drive(app, launch(intent));
        // An empty or missing property splits into one empty name, which is skipped; "Open;OK"
        // taps Open, drives, then taps OK.
        for (String name : System.getProperty("start.tap", "").split(";")) {
            if (!name.isEmpty()) {
                View button = find(name);
                if (button == null) {
                    throw new IllegalStateException("Nothing to tap shows " + name);
                }
                button.performClick();
                // Each tap may start activities or pickers, so drive runs again and may change the
                // top activity.
                top = drive(app, top);
            }
        }
        screenshot(new File(System.getProperty("start.out", "start.png")), top);
        // Writes that SharedPreferences apply left pending finish before the data folder is copied
        // out.
        QueuedWork.waitToFinish();
        if (data() != null) {
            copy(app.getDataDir(), data());
        }
    }

    /** Starts the activities the app starts and answers the system's pickers, until nothing more happens. */
    private static Activity drive(Application app, Activity top) throws Exception {
        // At most 50 rounds of about 1 s each; the loop ends early only after round 15, so even a
        // quiet start takes 17 rounds, about 17 s.
        for (int round = 0; round < 50; round++) {
            settle();
            Intent next = shadowOf(app).getNextStartedActivity();
            // A finishing activity's requests are neither read nor answered.
            ShadowActivity.IntentForResult forResult = top.isFinishing() ? null : shadowOf(top).getNextStartedActivityForResult();
            // An activity's own start is listed among its requests for a result too (code -1): only the system's
            // pickers (no component) are answered, the app's activities are started.
            if (forResult != null && forResult.intent.getComponent() == null) {
                answer(top, forResult);
            } else if (next != null && next.getComponent() != null) {
                // An app activity is built and becomes the new top.
                top = launch(next);
            } else if (round > 15) {
                break;
            }
        }
        return top;
    }

    /** The shown button or text with this text (any case), in the uppermost window that has one. */
    private static View find(String text) {
        List<View> windows = windows();
        // The list is sorted bottom to top, so walking it backwards tries the uppermost window
        // first.
        for (int i = windows.size() - 1; i >= 0; i--) {
            ArrayList<View> found = new ArrayList<>();
            // findViewsWithText matches any text containing the name in any case, so the exact
            // equalsIgnoreCase check keeps "OK" from hitting "OK, later".
            windows.get(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            for (View view : found) {
                if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equalsIgnoreCase(text)) {
                    return view;
                }
            }
        }
        return null;
    }

    private static List<View> windows() {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // Windows are listed in the order they were added; a higher window type lies above a lower one.
        windows.sort(Comparator.comparingInt(window -> ((WindowManager.LayoutParams) window.getLayoutParams()).type));
        return windows;
    }

    private static File data() {
        String folder = System.getProperty("start.data", "");
        // An empty property means no data folder, so nothing is copied in either direction.
        return folder.isEmpty() ? null : new File(folder);
    }

    private static void copy(File from, File to) {
        // A null source, or one that is not a folder, makes files null and the copy does nothing,
        // not even creating the target.
        File[] files = from == null ? null : from.listFiles();
        if (files == null) {
            return;
        }
        to.mkdirs();
        for (File file : files) {
            try {
                if (file.isDirectory()) {
                    copy(file, new File(to, file.getName()));
                } else {
                    // Existing files are overwritten; files found only in the target are left as
                    // they are.
                    Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The component's class is loaded by name; asSubclass throws ClassCastException if it is
        // not an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes it through create, start, resume and visible, so it draws and takes clicks.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        return controller.get();
    }

    /** The system's pickers give the file or folder the user named; any other request is left unanswered. */
    private static void answer(Activity activity, ShadowActivity.IntentForResult request) {
        String action = request.intent.getAction();
        String pick = System.getProperty("start.pick", "");
        boolean picker = Intent.ACTION_OPEN_DOCUMENT.equals(action) || Intent.ACTION_OPEN_DOCUMENT_TREE.equals(action)
                || Intent.ACTION_GET_CONTENT.equals(action) || Intent.ACTION_CREATE_DOCUMENT.equals(action);
        if (!picker) {
            return;
        }
        if (pick.isEmpty()) {
            // No -Dstart.pick: the picker is cancelled, as if the user backed out.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        } else {
            // Every picker kind, folder pickers included, gets the same file Uri of the absolute
            // path.
            Intent data = new Intent().setData(Uri.fromFile(new File(pick).getAbsoluteFile()));
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        }
    }

    /** Lets the main looper and the background work it waits for run until both are quiet. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            // 20 rounds of 50 ms, about 1 s: idling runs queued main-thread work, and the sleep
            // gives background threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Draws the top activity's windows, bottom to top (the activities below it are hidden, with their dialogs); a dialog
     * window is centred over the dimmed screen, as Android shows it.
     */
    private static void screenshot(File out, Activity top) throws Exception {
        List<View> windows = windows();
        // After the sort the lowest window type comes first, and the picture takes its size, e.g.
        // 720 x 1280 px if it fills the 360 x 640 dp screen at xhdpi's density 2.
        View base = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows) {
            // Hidden windows and windows never laid out are skipped.
            if (window.getVisibility() != View.VISIBLE || window.getWidth() == 0) {
                continue;
            }
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            // Application windows (below FIRST_SUB_WINDOW) with another token belong to activities
            // below the top one, dialogs included; sub-windows and system windows are always
            // drawn.
            if (params.type < WindowManager.LayoutParams.FIRST_SUB_WINDOW && params.token != top.getWindow().getAttributes().token) {
                continue;
            }
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                // Dims everything drawn so far with black at dimAmount as alpha: 0.6 gives
                // round(153) << 24, 0x99000000.
                canvas.drawColor(Math.round(params.dimAmount * 255) << 24);
            }
            canvas.save();
            // Centres the window: a 600 px wide dialog over 720 px starts at x = 60, and a
            // full-size window gets no offset.
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
