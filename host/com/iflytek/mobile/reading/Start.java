// The start: runs the app in its host, Robolectric, as Android would, through the steps of the
// system property "steps" (README), and does the system's part that Robolectric leaves to its
// caller. The tests drive the app through it too.
package com.iflytek.mobile.reading;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import server.ArticleServer;

/**
 * PlaybackShadow is installed here so that player.getPlaybackParams() returns the speed the app
 * last set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.PlaybackShadow.class)
public class Start {
    /**
     * This is the activity launched last; the newintent, answer and call steps use it, so a launch
     * has to come before them.
     */
    ActivityController<? extends Activity> controller;
    /**
     * Set by the create listener that launch installs, so it always refers to the most recently
     * created player.
     */
    MediaPlayer player;
    /**
     * Holds each started service's intent in the order settle found it; its size serves as the
     * startId.
     */
    final List<Intent> services = new ArrayList<>();
    /**
     * Gets one entry for each pass of settle that sees a new toast.
     */
    final List<String> toasts = new ArrayList<>();

    @Test
    public void run() throws Exception {
        // Unless a base is given, an in-process server on a free port is started and used.
        if (System.getProperty("api.base") == null) {
            System.setProperty("api.base", new ArticleServer(0).base());
        }
        // An unset property gives a single empty step, which yields no words and is skipped.
        for (String step : System.getProperty("steps", "").split(";")) {
            List<String> words = new ArrayList<>();
            // A word is a run of non-blank characters in which a quoted part may hold spaces; the
            // quotes are then dropped, so text='a b' gives text=a b. An unpaired quote matches
            // neither branch and is skipped.
            for (Matcher m = Pattern.compile("(?:[^\\s']|'[^']*')+").matcher(step); m.find(); ) {
                words.add(m.group().replace("'", ""));
            }
            if (!words.isEmpty()) {
                System.out.println("> " + step.trim());
                step(words.get(0), words.subList(1, words.size()));
            }
        }
    }

    /**
     * Most verbs settle at the end; launch and call return early because they have already
     * settled.
     */
    void step(String verb, List<String> args) throws Exception {
        // Only key=value words become options, so a positional argument such as a class name is
        // not among them.
        Map<String, String> options = options(args);
        switch (verb) {
            case "launch":
                // The class is named relative to this package; for example, "launch MainActivity"
                // loads com.iflytek.mobile.reading.MainActivity.
                launch(Class.forName(getClass().getPackage().getName() + "." + args.get(0)).asSubclass(Activity.class), options);
                return;
            case "newintent":
                controller.newIntent(intent(options));
                break;
            case "call":
                Map<String, Object> arguments = new HashMap<>();
                // A value of digits alone becomes an Integer (duration=3000 gives 3000), while
                // anything else stays a String, so speed=1.5 is sent as "1.5".
                options.forEach((k, v) -> arguments.put(k, v.matches("-?\\d+") ? (Object) Integer.valueOf(v) : v));
                call(args.get(0), args.get(1), arguments);
                settle();
                // The player's state is printed only for methods whose name contains "audio" in
                // any case, and only once a player exists.
                if (player != null && args.get(1).toLowerCase().contains("audio")) {
                    ShadowMediaPlayer shadow = shadowOf(player);
                    System.out.println("player " + shadow.getState() + " at " + shadow.getCurrentPositionRaw() + " ms, speed " + player.getPlaybackParams().getSpeed());
                }
                return;
            case "grant":
                grant(args.toArray(new String[0]));
                break;
            case "answer":
                ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
                // A second argument overrides the request code, as in "answer denied 1"; when no
                // request was recorded, the permissions fall back to READ_EXTERNAL_STORAGE.
                answer(args.get(0).equals("granted"), args.size() > 1 ? Integer.parseInt(args.get(1)) : request.requestCode,
                        request == null ? new String[] {"android.permission.READ_EXTERNAL_STORAGE"} : request.requestedPermissions);
                break;
            case "battery":
                shadowOf(RuntimeEnvironment.getApplication().getSystemService(BatteryManager.class))
                        .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, Integer.parseInt(args.get(0)));
                break;
            case "audio":
                // The MediaInfo arguments are a duration in milliseconds and a preparation delay
                // of 0.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(args.get(0)), new ShadowMediaPlayer.MediaInfo(Integer.parseInt(args.get(1)), 0));
                break;
            case "audiofail":
                // A player given this path throws the IOException from setDataSource.
                ShadowMediaPlayer.addException(DataSource.toDataSource(args.get(0)), new IOException("cannot open " + args.get(0)));
                break;
            default:
                // An unknown verb ends the whole run at that step.
                throw new IllegalArgumentException("unknown step " + verb);
        }
        settle();
    }

    /** The options are key=value words: action, data and type set the intent's, the rest are string extras. */
    static Map<String, String> options(List<String> words) {
        Map<String, String> options = new HashMap<>();
        for (String word : words) {
            // The split limit of 2 keeps later '=' signs in the value, so data=a=b gives "a=b";
            // when a key repeats, the last value wins.
            String[] kv = word.split("=", 2);
            if (kv.length == 2) {
                options.put(kv[0], kv[1]);
            }
        }
        return options;
    }

    static Intent intent(Map<String, String> options) {
        // With no action option, the action is null.
        Intent intent = new Intent(options.get("action"));
        options.forEach((k, v) -> {
            if (!k.equals("action") && !k.equals("data") && !k.equals("type")) {
                intent.putExtra(k, v);
            }
        });
        if (options.containsKey("data")) {
            // The type is used only together with data, so a type given alone is ignored.
            intent.setDataAndType(Uri.parse(options.get("data")), options.get("type"));
        }
        return intent;
    }

    Activity launch(Class<? extends Activity> activity, Map<String, String> options) throws Exception {
        // The listener is static and is installed before the activity is built, so every player
        // created later replaces the field.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        // setClass makes the intent explicit; setup() takes the activity through create, start and
        // resume, and each launch replaces the controller.
        controller = Robolectric.buildActivity(activity, intent(options).setClass(RuntimeEnvironment.getApplication(), activity)).setup();
        settle();
        return controller.get();
    }

    /** The Dart side's call on a channel of the activity launched last; its answer is printed and kept. */
    Answer call(String channel, String method, Map<String, Object> arguments) throws Exception {
        // The text stays null until the handler replies, which may happen only later, for example
        // after a permission result.
        Answer answer = new Answer();
        ((io.flutter.embedding.android.FlutterActivity) controller.get()).getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .send(channel, new MethodCall(method, arguments), answer);
        return answer;
    }

    static void grant(String... permissions) {
        for (String permission : permissions) {
            // Names without a dot get the android.permission. prefix, so CAMERA becomes
            // android.permission.CAMERA.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.contains(".") ? permission : "android.permission." + permission);
        }
    }

    void answer(boolean granted, int requestCode, String[] permissions) {
        if (granted) {
            // Granting before dispatching makes later permission checks agree with the result.
            grant(permissions);
        }
        int[] results = new int[permissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The "@android:requestPermissions:" who-prefix makes Activity pass the extras to
        // onRequestPermissionsResult.
        shadowOf(controller.get()).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
    }

    /**
     * Runs the main looper, creates and starts each service that the app started and prints each
     * toast, until no thread that the app started is left running (10 seconds at most).
     */
    void settle() throws Exception {
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
            // Only threads whose class is declared in this package count as busy; this check runs
            // before idling, so a thread that ends lets the next pass finish.
            boolean busy = Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(thread -> thread.getClass().getName().startsWith(getClass().getPackage().getName()));
            // This runs tasks queued on the main looper, including those posted from background
            // threads.
            shadowOf(Looper.getMainLooper()).idle();
            // Starting a service forces another pass, since it may start threads or show toasts;
            // each service gets a fresh instance.
            for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; busy = true) {
                System.out.println("service " + service.getComponent().getShortClassName() + " " + service.getExtras());
                services.add(service);
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                        .create().startCommand(0, services.size());
            }
            // Comparing the counts records at most one toast per pass, namely the latest.
            if (ShadowToast.shownToastCount() > toasts.size()) {
                toasts.add(ShadowToast.getTextOfLatestToast());
                System.out.println("toast " + ShadowToast.getTextOfLatestToast());
            }
            // Settling stops after a pass that finds nothing busy, or at the deadline, without
            // raising an error.
            if (!busy || System.currentTimeMillis() > end) {
                return;
            }
        }
    }

    static class Answer implements MethodChannel.Result {
        /**
         * Holds the last reply, or null if none has arrived yet.
         */
        String text;

        @Override
        public void success(Object result) {
            say("success " + result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            say("error " + errorCode + " " + errorMessage);
        }

        @Override
        public void notImplemented() {
            say("not implemented");
        }

        private void say(String answer) {
            text = answer;
            System.out.println("answer: " + answer);
        }
    }

    /** The device's playback speed, which Robolectric's MediaPlayer doesn't keep. */
    @Implements(MediaPlayer.class)
    public static class PlaybackShadow extends ShadowMediaPlayer {
        /**
         * The default speed is 1, so printing the speed before any call to set it still works.
         */
        private PlaybackParams params = new PlaybackParams().setSpeed(1);

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }
    }
}
