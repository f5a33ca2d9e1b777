/*
 * Checks the activities' answers to method calls sent through the stub messenger, with Start
 * launching activities, running started services and feeding permission results. Most calls go
 * over the "doxent/battery" channel, and call() turns key/value pairs into the arguments and
 * returns the reply text. The audio tests register media sources on ShadowMediaPlayer before
 * launching, and PlaybackShadow keeps the speed the app sets.
 */
package com.iflytek.mobile.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import server.ArticleServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.PlaybackShadow.class)
public class MainActivityTest {
    /**
     * Despite its name, this channel carries the push, share, audio, keyboard and permission calls
     * as well as the battery one.
     */
    private static final String BATTERY = "doxent/battery";
    private final Start host = new Start();

    /**
     * The arguments alternate key and value, so an odd count throws; the result is null if the
     * handler has not replied yet.
     */
    private String call(String channel, String method, Object... arguments) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < arguments.length; i += 2) {
            // Keys must be Strings or the cast fails.
            map.put((String) arguments[i], arguments[i + 1]);
        }
        return host.call(channel, method, map).text;
    }

    @Test
    public void manifestJoinsLauncherAndShareTarget() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.iflytek.mobile.reading");
        assertEquals(MainActivity.class.getName(), pm.resolveActivity(launcher, 0).activityInfo.name);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.iflytek.mobile.reading");
        assertEquals(ReceiveShareActivity.class.getName(), pm.resolveActivity(share, 0).activityInfo.name);
    }

    @Test
    public void sharedTextStartsBgServiceWithStoredUserId() throws Exception {
        System.setProperty("api.base", new ArticleServer(0).base());
        host.launch(MainActivity.class, Map.of());
        // The handler replies with the string "success", which Answer prefixes with "success ".
        assertEquals("success success", call(BATTERY, "setUserId", "userId", "u1"));
        // The second launch, carrying shared text, finishes at once and starts the service with
        // the userId stored by the first.
        assertTrue(host.launch(MainActivity.class, Map.of(Intent.EXTRA_TEXT, "note")).isFinishing());
        assertEquals("note", host.services.get(0).getStringExtra("data"));
        assertEquals("u1", host.services.get(0).getStringExtra("userId"));
    }

    @Test
    public void receiveShareStartsBgServiceAndAnswersItsPageType() throws Exception {
        System.setProperty("api.base", new ArticleServer(0).base());
        RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).edit().putString("userId", "u2").commit();
        assertTrue(host.launch(ReceiveShareActivity.class, Map.of(Intent.EXTRA_TEXT, "note")).isFinishing());
        assertEquals("note", host.services.get(0).getStringExtra("data"));
        assertEquals("u2", host.services.get(0).getStringExtra("userId"));
        assertEquals("success ReceiveShare", call("doxent/share", "pageType"));
    }

    @Test
    public void pushDayIsServedAndReplacedByANewIntent() throws Exception {
        // With the push action, the day extra is served and neither finishing nor a service
        // follows, even though EXTRA_TEXT is present.
        Activity activity = host.launch(MainActivity.class, Map.of("action", "com.getui.push.open", "day", "5", Intent.EXTRA_TEXT, "note"));
        assertFalse(activity.isFinishing());
        assertTrue(host.services.isEmpty());
        assertEquals("success 5", call(BATTERY, "getPushParams"));
        // The new intent replaces the served day, so 5 becomes 6.
        host.controller.newIntent(new Intent().putExtra("day", "6"));
        assertEquals("success 6", call(BATTERY, "getPushParams"));
    }

    @Test
    public void shareFilePathAndShareUrlAreHandedOutOnce() throws Exception {
        // A content URI is handed out once and then comes back empty; an https URI is not served
        // by getShareFilePath, while a later content URI is.
        host.launch(MainActivity.class, Map.of("data", "content://files/1"));
        assertEquals("success content://files/1", call(BATTERY, "getShareFilePath"));
        assertEquals("success ", call(BATTERY, "getShareFilePath"));
        host.controller.newIntent(new Intent(null, Uri.parse("https://files/2")));
        assertEquals("success ", call(BATTERY, "getShareFilePath"));
        host.controller.newIntent(new Intent(null, Uri.parse("content://files/3")));
        assertEquals("success content://files/3", call(BATTERY, "getShareFilePath"));
        assertEquals("success ", call(BATTERY, "getShareUrl"));
    }

    @Test
    public void batteryLevelOrUnavailable() throws Exception {
        host.launch(MainActivity.class, Map.of());
        // A capacity of 45 is answered as is, while -1 makes the app report the level as
        // unavailable.
        host.step("battery", List.of("45"));
        assertEquals("success 45", call(BATTERY, "getBatteryLevel"));
        host.step("battery", List.of("-1"));
        assertEquals("error UNAVAILABLE Battery level not available.", call(BATTERY, "getBatteryLevel"));
    }

    @Test
    public void audioCallsDriveOnePlayer() throws Exception {
        // Registered before launch so the app's players can prepare these paths, each 9000 ms
        // long; /bad.mp3 throws when it is set as a data source.
        host.step("audio", List.of("/a.mp3", "9000"));
        host.step("audio", List.of("/b.mp3", "9000"));
        host.step("audiofail", List.of("/bad.mp3"));
        host.launch(MainActivity.class, Map.of());
        assertEquals("success success", call(BATTERY, "playAudio", "audioPath", "/a.mp3"));
        // The first player is kept to check that it ends once another path is played.
        ShadowMediaPlayer first = shadowOf(host.player);
        assertEquals(State.STARTED, first.getState());
        call(BATTERY, "audioPause");
        assertEquals(State.PAUSED, first.getState());
        call(BATTERY, "audioSeekTo", "duration", 3000);
        // The position is read only after settling the looper.
        host.settle();
        assertEquals(3000, first.getCurrentPositionRaw());
        call(BATTERY, "audioSetSpeed", "speed", 2);
        // This relies on PlaybackShadow; the stock shadow does not keep the speed.
        assertEquals(2f, host.player.getPlaybackParams().getSpeed(), 0);
        call(BATTERY, "audioStart");
        assertEquals(State.STARTED, first.getState());
        call(BATTERY, "playAudio", "audioPath", "/b.mp3");
        // A new path ends the old player, and host.player now refers to the new one.
        assertEquals(State.END, first.getState());
        assertEquals(State.STARTED, shadowOf(host.player).getState());
        call(BATTERY, "audioRelease");
        assertEquals(State.END, shadowOf(host.player).getState());
        call(BATTERY, "playAudio", "audioPath", "/bad.mp3");
        // A path that fails leaves the new player ended, yet audioStart still answers success.
        assertEquals(State.END, shadowOf(host.player).getState());
        assertEquals("success success", call(BATTERY, "audioStart"));
    }

    @Test
    public void disabledKeyboardHidesTheSoftKeyboardAndKeepsItHidden() throws Exception {
        Activity activity = host.launch(MainActivity.class, Map.of());
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        // The keyboard is shown first so the call has something to hide.
        imm.showSoftInput(activity.getWindow().getDecorView(), 0);
        assertEquals("success success", call(BATTERY, "disabledKeyboard"));
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN,
                activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);
    }

    @Test
    public void cameraAndStoragePermissionsAnswerOneOrZero() throws Exception {
        host.launch(MainActivity.class, Map.of());
        // Only the camera permission is granted, so camera answers 1 and storage 0.
        Start.grant("CAMERA");
        assertEquals("success 1", call(BATTERY, "getCameraPermission"));
        assertEquals("success 0", call(BATTERY, "getStoragePermission"));
    }

    @Test
    public void speechPermissionIsRequestedAndAnsweredWithItsResult() throws Exception {
        Activity activity = host.launch(MainActivity.class, Map.of());
        Start.Answer denied = host.call(BATTERY, "getSpeechPermission", Map.of());
        // No reply arrives until the permission result does; the request uses code 1001.
        assertNull(denied.text);
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        // answer takes the code and permissions from the last request.
        host.step("answer", List.of("denied"));
        assertEquals("success false", denied.text);
        Start.Answer granted = host.call(BATTERY, "getSpeechPermission", Map.of());
        host.step("answer", List.of("granted"));
        assertEquals("success true", granted.text);
        // Once the permission is granted, a third call answers at once without a new request.
        assertEquals("success true", call(BATTERY, "getSpeechPermission"));
    }

    @Test
    public void deniedStorageResultShowsToast() throws Exception {
        host.launch(MainActivity.class, Map.of());
        // The code is given explicitly; with no recorded request, answer falls back to
        // READ_EXTERNAL_STORAGE.
        host.step("answer", List.of("denied", "1"));
        assertEquals(List.of("buxing"), host.toasts);
    }

    @Test
    public void pageTypeIsEmptyAndOtherMethodsAreNotImplemented() throws Exception {
        host.launch(MainActivity.class, Map.of());
        // MainActivity's page type is empty, unlike ReceiveShareActivity's, and unknown methods on
        // either channel answer not implemented.
        assertEquals("success ", call("doxent/share", "pageType"));
        assertEquals("not implemented", call(BATTERY, "unknown"));
        assertEquals("not implemented", call("doxent/note", "unknown"));
    }
}
