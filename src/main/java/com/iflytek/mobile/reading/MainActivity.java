package com.iflytek.mobile.reading;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class MainActivity extends FlutterActivity {
  private String shareUrl = "";
  /**
   * Day value from the latest push launch; getPushParams reads it but does not clear it.
   */
  private String pushDay = "";
  final AudioPlayer audioPlayer = new AudioPlayer();
  private String shareFilePath = "";
  /**
   * Opens the private "data" preferences file. setUserId writes its userId key, and the key is
   * read when shared text arrives.
   */
  SharedPreferences prefs;
  /**
   * Channel reply held open while the record-audio dialog is up. checkSpeechPermission sets it,
   * and the 1001 branch of onRequestPermissionsResult answers it and clears it.
   */
  private MethodChannel.Result pendingPermissionResult;
  private void requestRecordPermission() {
            // Request code 1001 is what onRequestPermissionsResult matches to answer the pending
            // speech check.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.RECORD_AUDIO}, 1001);
       }

  /**
   * Returns the charge percentage, or -1 when unknown, which the channel turns into an UNAVAILABLE
   * error.
   */
  private int getBatteryLevel() {
    int batteryLevel = -1;
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
      BatteryManager batteryManager = (BatteryManager) getSystemService(BATTERY_SERVICE);
      batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    } else {
      // Registering a null receiver returns the last sticky battery broadcast without subscribing
      // to updates.
      Intent intent = new ContextWrapper(getApplicationContext()).
              registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      // Scales the raw level to percent: level 45 on a scale of 50 gives 45 * 100 / 50 = 90.
      batteryLevel = (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100) /
              intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    }

    return batteryLevel;
  }

  /**
   * When the permission is already held, the answer is immediate. Otherwise the reply waits until
   * the user responds to the system dialog.
   */
  private void checkSpeechPermission(MethodChannel.Result result) {
    if (!hasRecordPermission()) {
      pendingPermissionResult = result;
      requestRecordPermission();
    } else {
      result.success(true);
    }
  }
  private boolean hasRecordPermission() {
    return ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // 获取Intent
    Intent intent=getIntent();
    System.out.println("当前获取的intent");
    System.out.println(intent.getStringExtra("android.intent.extra.TEXT"));
    //启动页面类型
    final String sharePage = "";
     //判断是否是推送启动
    String intentString = intent.toString();
    if (intent != null) {
      // A launch counts as a push when the intent's string form contains the push package name;
      // only then is the day extra kept.
      if (intentString.contains("com.getui.push")) {
        pushDay = intent.getStringExtra("day");
        Log.d("DemoActivity", "day = " + pushDay);
      }
      if (intent.getData() != null) {
        String dataString = intent.getData().toString();
        System.out.println(dataString);
        if (dataString.startsWith("content://")) {
          shareFilePath = dataString;
        }
      }
    }
    // Shared text on a push launch is ignored. Otherwise the activity closes and the text is saved
    // in the background.
    if (intent.getStringExtra("android.intent.extra.TEXT") != null && !intentString.contains("com.getui.push")) {
      //页面类型为分享的网文，则启动网文收藏
      finish();
      final Intent serviceIntent= new Intent(this,BgService.class);
      serviceIntent.putExtra("data", intent.getStringExtra("android.intent.extra.TEXT"));

      prefs=getSharedPreferences("data", MODE_PRIVATE);
      // Defaults to empty when setUserId was never called, which makes BgService show the
      // login-required toast instead of posting.
      final String userId = prefs.getString("userId","");
      System.out.println(userId);
      // The service is started from a worker thread after finish, with both the text and the user
      // id as extras.
      new Thread() {
        @Override
        public void run() {
          serviceIntent.putExtra("data", intent.getStringExtra("android.intent.extra.TEXT"));
          serviceIntent.putExtra("userId",userId);
          startService(serviceIntent);
        }
      }.start();
    }
    // Most branches reply at once. getSpeechPermission may reply later, from
    // onRequestPermissionsResult.
    new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "doxent/battery").setMethodCallHandler(
            new MethodChannel.MethodCallHandler() {
              @Override
              public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                if (call.method.equals("getBatteryLevel")) {
                  int batteryLevel = getBatteryLevel();

                  if (batteryLevel != -1) {
                    result.success(batteryLevel);
                  } else {
                    result.error("UNAVAILABLE", "Battery level not available.", null);
                  }
                } else if (call.method.equals("getShareUrl")) {
                  String url = shareUrl;
                  // Returns the current value and then resets it, so a given share URL is
                  // delivered only once.
                  if(!shareUrl.equals("")) {
                    shareUrl = "";
                  }
                  result.success(url);
                } else if (call.method.equals("getPushParams")) {
                  result.success(pushDay);
                  //获取分享的路径（文件路径）
                } else if (call.method.equals("getShareFilePath")) {
                  String url = shareFilePath;
                  shareFilePath = "";
                  result.success(url);
                  //音频播放
                } else if (call.method.equals("playAudio")) {
                  String url = call.argument("audioPath");
                  // The reply does not report load errors. AudioPlayer.play catches them itself
                  // and leaves no player, after which the other audio calls do nothing.
                  audioPlayer.play(url);
                  result.success("success");
                } else if (call.method.equals("audioStart")) {
                  audioPlayer.start();
                  result.success("success");
                } else if (call.method.equals("audioPause")) {
                  audioPlayer.pause();
                  result.success("success");
                }else if (call.method.equals("audioRelease")) {
                  audioPlayer.release();
                  result.success("success");
                } else if (call.method.equals("audioSeekTo")) {
                  // The duration argument is unboxed to int, so it must be present and sent as an
                  // integer. MediaPlayer.seekTo takes it as milliseconds.
                  int duration = call.argument("duration");
                  audioPlayer.seekTo(duration);
                  result.success("success");
                } else if (call.method.equals("audioSetSpeed")) {
                  // The speed is an int, so only whole-number rates such as 1 or 2 reach
                  // PlaybackParams.setSpeed.
                  int speed = call.argument("speed");
                  audioPlayer.setSpeed(speed);
                  result.success("success");
                } else if (call.method.equals("disabledKeyboard")) {
                  KeyboardHelper.disableKeyboard(MainActivity.this);
                  result.success("success");
                } else if (call.method.equals("setUserId")){
                  prefs=getSharedPreferences("data", MODE_PRIVATE);
                  SharedPreferences.Editor editor=prefs.edit();
                  String userId = call.argument("userId");
                  editor.putString("userId",userId);
                  // commit writes synchronously, so the id is stored before Flutter gets its reply
                  // and before any later share launch reads it.
                  editor.commit();
                  result.success("success");
                } else if (call.method.equals("getCameraPermission")){
                  // Replies "1" when the permission is granted and "0" otherwise.
                  String permission = PermissionChecker.checkCameraPermission(MainActivity.this);
                  result.success(permission);
                } else if (call.method.equals("getStoragePermission")){
                  String permission = PermissionChecker.checkStoragePermission(MainActivity.this);
                  result.success(permission);
                } else if (call.method.equals("getSpeechPermission")){
                  checkSpeechPermission(result);
                } else {
                  result.notImplemented();
                }
              }
            }
    );

    new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "doxent/sync").setMethodCallHandler(
            new MethodChannel.MethodCallHandler() {
              @Override
              public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                if (call.method.equals("getBatteryLevel")) {

                } else {
                  result.notImplemented();
                }
              }
            }
    );

    new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "doxent/note").setMethodCallHandler(
            new MethodChannel.MethodCallHandler() {
              @Override
              public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                if (call.method.equals("getBatteryLevel")) {

                } else {
                  result.notImplemented();
                }
              }
            }
    );

    new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "doxent/share").setMethodCallHandler(
            new MethodChannel.MethodCallHandler() {
              @Override
              public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                if (call.method.equals("pageType")) {
                  // Always the empty sharePage constant here. ReceiveShareActivity answers
                  // "ReceiveShare" on the same channel name, which lets Flutter tell the two
                  // launch paths apart.
                  result.success(sharePage);
                } else {
                  result.notImplemented();
                }
              }
            }
    );
    // 通道名和Flutter代码里的对应
    new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "doxent/flutterChannel1");
  }
  /**
   * Delivers later intents to this running instance. Unlike onCreate, any intent with a day extra
   * updates pushDay without the push check, and shared text is not handled here.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    if (intent.getData() != null) {
      String dataString = intent.getData().toString();
      if (dataString.startsWith("content://")) {
        shareFilePath = dataString;
      }
    }
    if ( intent != null && null != intent.getStringExtra("day")) {
      pushDay = intent.getStringExtra("day");
    }
  }


@Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        // A grant with mounted storage takes no further action; a denial shows a short toast.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          String state = Environment.getExternalStorageState();
          if (state.equals(Environment.MEDIA_MOUNTED)) {
            //用户同意使用write
          }
        } else {
          //用户不同意，向用户展示该权限作用
          MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(MainActivity.this,
                      "buxing", Toast.LENGTH_SHORT).show();
            }
          });
        }
        break;
        case 1001:
           if (pendingPermissionResult != null) {
             // An empty result array, as when the dialog is dismissed, counts as a denial and
             // answers false.
             if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               pendingPermissionResult.success(true);
             } else {
               pendingPermissionResult.success(false);
             }
             // Cleared so the reply is sent only once and a later request can store a new one.
             pendingPermissionResult = null;
           }
           break;
    }
    // Passed on to the parent for every request code, whether handled above or not.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

}
