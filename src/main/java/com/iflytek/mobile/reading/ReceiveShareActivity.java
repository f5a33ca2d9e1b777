/*
 * Handles text shared into the app by passing the text and the stored user id to BgService and
 * then closing itself. It also answers the doxent/share channel with "ReceiveShare", so the
 * Flutter side knows which page launched. Without shared text, the activity stays open and only
 * serves that channel.
 */
package com.iflytek.mobile.reading;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class ReceiveShareActivity extends FlutterActivity {
  SharedPreferences prefs;
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    System.out.println("开始调用");
    // 获取Intent
    Intent intent = getIntent();
    System.out.println("当前获取的intent");
    System.out.println(intent.getStringExtra("android.intent.extra.TEXT"));
    if (intent.getStringExtra("android.intent.extra.TEXT") != null) {
      //页面类型为分享的网文，则启动网文收藏
      final Intent serviceIntent = new Intent(this, BgService.class);
      serviceIntent.putExtra("data", intent.getStringExtra("android.intent.extra.TEXT"));

      prefs = getSharedPreferences("data", MODE_PRIVATE);
      // Empty when no user id was saved through MainActivity's setUserId, which makes BgService
      // show the login-required toast.
      final String userId = prefs.getString("userId", "");
      System.out.println(userId);
      new Thread() {
        @Override
        public void run() {
          serviceIntent.putExtra("data", intent.getStringExtra("android.intent.extra.TEXT"));
          serviceIntent.putExtra("userId", userId);
          startService(serviceIntent);
          // Unlike in MainActivity, the activity finishes only after startService, and it does so
          // from the worker thread.
          finish();
        }
      }.start();

    }
    //启动页面的方法调用
    new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "doxent/share").setMethodCallHandler(
            new MethodChannel.MethodCallHandler() {
              @Override
              public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                System.out.println("开始调用1");
                if (call.method.equals("pageType")) {
                  // Fixed page type, not read from the intent.
                  result.success("ReceiveShare");
                } else {
                  result.notImplemented();
                }
              }
            }
    );
  }
}
