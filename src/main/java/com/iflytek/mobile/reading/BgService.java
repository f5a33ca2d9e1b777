/*
 * Saves text shared into the app to a remote article list in the background, then reports the
 * outcome with a toast. onStartCommand reads the shared text and a user id from the start intent
 * and runs saveArticle on a new thread. That thread never touches the UI directly; it posts a code
 * to messageHandler, which shows the toast on the main thread. Each job ends by calling stopSelf
 * with its own start id.
 */
package com.iflytek.mobile.reading;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BgService extends Service {
    public BgService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        System.out.println("BgService.onBind");
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        System.out.println("BgService.onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        System.out.println("BgService.onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        System.out.println("BgService.onUnbind");
        return super.onUnbind(intent);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
       System.out.println("BgService.onStartCommand");

        System.out.println("--onStartCommand()--");
        // A sticky restart after process death delivers no intent, so there is nothing to save.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The network post blocks, so it runs off the main thread, using the intent and startId
        // captured from this call.
        new Thread() {
            @Override
            public void run() {
                String content = intent.getStringExtra("data");
                String userId = intent.getStringExtra("userId");

                // An empty id is what the share activities pass when no user id was ever stored,
                // so code 3 selects the login-required toast without contacting the server.
                if(userId == null || userId.length() == 0){
                    messageHandler.sendEmptyMessage(3);
                    stopSelf(startId);
                    return;
                }
                try {
                    boolean result = saveArticle(userId, content);
                    // Codes 1 and 2 map to the success and failure toasts. An exception shows the
                    // failure toast too.
                    messageHandler.sendEmptyMessage(result ? 1: 2);
                } catch (Exception e) {
                    System.out.println(e);
                    messageHandler.sendEmptyMessage(2);
                }
                // stopSelf with a start id stops the service only if no later start has arrived,
                // so one job finishing does not end another that is still running.
                stopSelf(startId);
            }
        }.start();

        // The inherited result is START_STICKY on current platforms, which is the restart case the
        // null-intent check above covers.
        return super.onStartCommand(intent, flags, startId);
    }

    // 返回文本中最后一个匹配到的网址，没有则返回空串
    public static String extractUrl(String text) {
        Pattern p = Pattern.compile("((http|https)://)(([a-zA-Z0-9\\._-]+\\.[a-zA-Z]{2,})|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))(:[0-9]{1,4})*(/[a-zA-Z0-9\\&%_\\./-~-]*)?", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(text);
        String url = "";
        while (m.find()) {
            url = m.group();
        }
        return url;
    }

    /**
     * A found URL replaces the whole text and is posted to the add endpoint as url. Otherwise the
     * raw text is posted with a subtitle and summary cut from its start. A null content throws
     * inside extractUrl, and onStartCommand's catch turns that into the failure toast.
     */
    private boolean saveArticle(String userId, String content) throws Exception {
        String url = extractUrl(content);
        String type = "1";
        if(url.length() != 0){
            type = "0";
            content = url;
        }

        Map<String,String> params = new HashMap();
        Map<String,String> headers = new HashMap();
        params.put("userId", userId);
        params.put("source", "android");
        String result = "";

        if(type == "0"){
            params.put("url", content);
            // The base address comes from the api.base system property and falls back to the fixed
            // default.
            String api_url = System.getProperty("api.base", "https://api.example") + "/xbew-webapi/article/add.action";
            result = HttpUtil.post(api_url, params, headers);
        }else{
            params.put("text", content);
            // For a 120-character text the subtitle is characters 0 to 49 and the summary is all
            // 120; texts of 50 characters or fewer are used whole for both.
            String subtitle = content.substring(0,(content.length() <= 50 ? content.length(): 50));
            params.put("subtitle", subtitle);
            String summary = content.substring(0,(content.length() <= 200 ? content.length(): 200));
            params.put("summary", summary);
            String api_url = System.getProperty("api.base", "https://api.example") + "/xbew-webapi/article/addText.action";
            result = HttpUtil.post(api_url, params, headers);
        }

        // Success is decided only by whether the response body contains the substring 200
        // anywhere.
        return result.contains("200");
    }

    /**
     * The framework builds the service on the main thread, so this no-argument Handler binds to
     * the main looper and its toasts run there.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    showToast("保存失败");
                    break;
                case 1:
                    showToast("保存成功");
                    break;
                default:
                    // Any code other than 1 and 2 lands here; only 3 is sent above.
                    showToast("未登录时无法收藏网文，请前往飞阅登录");
                    break;
            }
        }
    };

    private void showToast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }


}
