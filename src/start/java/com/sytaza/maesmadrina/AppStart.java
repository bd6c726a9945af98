/*
 * Drives the whole app inside Robolectric as one JUnit test: start binds two long-lived services
 * through the shadow application, launches the launcher activity, then performs each step from the
 * steps property and prints the screen's text after it. run is the only clock: every 100 ms slice
 * it delivers queued service starts and advances the main looper, so steps and timed UI changes
 * take effect only while it runs. The two nested shadows are registered in @Config:
 * ShadowBindingContext lets deliver skip binds, and ShadowRemovingActivity makes removeDialog
 * dismiss dialogs so print stops showing them.
 */
package com.sytaza.maesmadrina;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's start command. Robolectric is the device here: this launches the manifest's launcher
 * activity, plays the system's part for the services the app starts and binds, runs the steps
 * given in -Dsteps, prints what the screen shows and writes a PNG of it (-Dscreen).
 * Steps, comma separated: tap:ROW, click:VIEW_ID, menu:ITEM_ID, info:ROW (track info), seek:MS,
 * wait:SECONDS, rotate, relaunch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {AppStart.ShadowBindingContext.class, AppStart.ShadowRemovingActivity.class})
public class AppStart {
    /** A played file lasts this long, as the device would report it. */
    private static final int DURATION_MILLIS = 150_000;

    private final Application app = RuntimeEnvironment.getApplication();
    // One controller per service class, reused so repeated starts reach the same instance, as on a
    // device; IntentService subclasses are never kept here.
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private ActivityController<? extends Activity> controller;
    // Counts up across all deliveries, so each startCommand gets a new start id.
    private int startId;

    @Test
    public void start() throws Exception {
        // A device has its external storage mounted; Robolectric reports it removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source gets the same duration; the second argument is the preparation delay
        // in milliseconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MILLIS, 100));
        // Services the app binds run for the whole session, as the system keeps them.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        services.put(AudioService.class, player);
        // Binding hands back the binder of this already created controller, so the activity and
        // any later starts share one service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(new Intent()));
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class, cache);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(new Intent()));
        launch();
        // Two seconds lets the launch settle: binds connect, queued starts arrive and posted work
        // runs before the first step.
        run(Duration.ofSeconds(2));
        String steps = System.getProperty("steps", "");
        // An empty property gives no steps, since splitting "" would give one empty step.
        for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
            // The limit of 2 keeps colons in the argument; a step with no colon, such as "rotate",
            // gets "" as its argument.
            String[] parts = step.trim().split(":", 2);
            System.out.println("> " + step.trim());
            perform(parts[0], parts.length > 1 ? parts[1] : "");
            run(Duration.ofSeconds(1));
            print();
        }
        // Without steps the screen is printed once here; with steps it was already printed after
        // each.
        if (steps.isEmpty()) {
            print();
        }
        writeScreen(new File(System.getProperty("screen", "target/screen.png")));
    }

    private void launch() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
    }

    private void perform(String action, String argument) throws Exception {
        Activity activity = controller.get();
        switch (action) {
            case "tap":
                // findViewHolderForAdapterPosition only finds rows the list has laid out, so ROW
                // must be one currently on screen.
                row(Integer.parseInt(argument)).performClick();
                break;
            case "click":
                // Ids are given by resource name, as in click:play, and looked up through id.
                activity.findViewById(id(argument)).performClick();
                break;
            case "menu":
                shadowOf(activity).clickMenuItem(id(argument));
                break;
            case "info": {
                // A device prepares a managed dialog each time it is shown; Robolectric only when
                // it creates it.
                activity.removeDialog(2);
                // The row position becomes the menu item's id, in group 6, and goes straight to
                // onContextItemSelected without a context menu being opened.
                RoboMenuItem item = new RoboMenuItem(Integer.parseInt(argument));
                item.setGroupId(6);
                activity.onContextItemSelected(item);
                break;
            }
            case "seek": {
                SeekBar seekBar = activity.findViewById(id("seekbar"));
                shadowOf(seekBar).getOnSeekBarChangeListener()
                        .onProgressChanged(seekBar, Integer.parseInt(argument), true);
                break;
            }
            case "wait":
                run(Duration.ofSeconds(Long.parseLong(argument)));
                break;
            case "relaunch":
                // The old activity goes through pause, stop and destroy before a new one is built;
                // the services in services outlive it.
                controller.pause().stop().destroy();
                launch();
                break;
            case "rotate":
                controller.recreate();
                // A device shows a managed dialog again after the change; Robolectric does not.
                if (((Audio461351) controller.get()).showingTrackInfo) {
                    controller.get().showDialog(2);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown step: " + action);
        }
    }

    /** Delivers the service starts the app asked for and lets the clock and the threads run. */
    private void run(Duration duration) throws Exception {
        // The duration is cut into 100 ms slices: wait:3 gives 30 slices, each draining started
        // services, then advancing the main looper by 100 ms of virtual time.
        for (long spent = 0; spent < duration.toMillis(); spent += 100) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The short real sleep gives other threads time to run and post their results to the
            // main looper before the next slice.
            Thread.sleep(20);
        }
    }

    private void deliver(Intent intent) throws Exception {
        // An intent from bindService was already served by its bound controller; remove also keeps
        // the set from growing.
        if (ShadowBindingContext.bound.remove(intent)) {
            return;
        }
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // Each intent gets its own IntentService instance, destroyed once the work is done.
        if (IntentService.class.isAssignableFrom(cls)) {
            // The intent is handled on the service's worker thread.
            ServiceController<?> service = Robolectric.buildService(cls, intent).create().startCommand(0, ++startId);
            // Idling every looper but the main one runs the worker's queued work before destroy.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            service.destroy();
            return;
        }
        // Other services are created on their first start and kept, including the bound ones
        // created in start.
        ServiceController<?> service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls, intent).create();
            services.put(cls, service);
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private void print() {
        Activity activity = controller.get();
        System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(id("recycler"));
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows attached to the RecyclerView are printed, not every item in the adapter.
            System.out.println("Row " + i + ": " + String.join(" | ", texts(list.getChildAt(i), new ArrayList<>())));
        }
        // A refresh item with its action view expanded is reported as a refresh in progress.
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(id("refresh"));
        System.out.println("Playlist: " + Audio461351_PlaylistManager.getStatus(activity)
                + (refresh != null && refresh.isActionViewExpanded() ? ", refreshing" : ""));
        View play = activity.findViewById(id("play"));
        boolean timeShown = activity.findViewById(id("time_current")).getVisibility() == View.VISIBLE;
        // A hidden current-time view is printed as "blinking" while its text is still read; only
        // the play view's visibility decides between PLAY and PAUSE.
        System.out.println("Controls: " + text(activity, "track_title") + " [" + (timeShown ? "" : "blinking ")
                + text(activity, "time_current")
                + " / " + text(activity, "time_total") + "] "
                + (play.getVisibility() == View.VISIBLE ? "PLAY" : "PAUSE") + " button");
        // Only the latest dialog is printed, and only while showing, which is why
        // ShadowRemovingActivity dismisses removed dialogs.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + String.join(" | ",
                    texts(dialog.getWindow().getDecorView(), new ArrayList<>())));
        }
        // The latest toast is not cleared here, so once shown it is printed again after each later
        // step.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private View row(int position) {
        RecyclerView list = controller.get().findViewById(id("recycler"));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private String text(Activity activity, String name) {
        return String.valueOf(((TextView) activity.findViewById(id(name))).getText());
    }

    // Depth first in child order, skipping invisible or gone subtrees and empty text; out is
    // filled and returned.
    private static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private void writeScreen(File file) throws Exception {
        View decor = controller.get().getWindow().getDecorView();
        // Draws only the activity's window: dialogs have windows of their own, so they are not in
        // the PNG.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Creates the parent folder, such as target for the default path, when it does not exist
        // yet.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getAbsolutePath());
    }

    /** Tells binds apart from starts: Robolectric records both as started services. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ShadowBindingContext extends ShadowContextImpl {
        /**
         * Compared by identity, so an equal Intent from a real start is not taken for a bind.
         */
        static final Set<Intent> bound = Collections.newSetFromMap(new IdentityHashMap<>());

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            bound.add(intent);
            return super.bindService(intent, connection, flags);
        }
    }

    /** Dismisses a removed managed dialog, as a device does: Robolectric's activity only forgets it. */
    @Implements(Activity.class)
    public static class ShadowRemovingActivity extends ShadowActivity {
        @Implementation
        @Override
        protected void removeDialog(int id) {
            // Looked up before super forgets the dialog, so it can still be dismissed.
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                dialog.dismiss();
            }
            super.removeDialog(id);
        }
    }
}
