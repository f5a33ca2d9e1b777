/*
 * Shares text into ReceiveShareActivity against a fresh loopback ArticleServer, then checks what
 * was saved through the toasts recorded by the Start host and the articles the server kept. Each
 * test stores a userId in the "data" preferences, launches with the text as EXTRA_TEXT, and relies
 * on Start.settle to run the started service and its threads before the assertions.
 */
package com.iflytek.mobile.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ArticleServer;

@RunWith(RobolectricTestRunner.class)
public class BgServiceTest {
    /**
     * Used without its run() method, only for launch, settle and the recorded services and toasts.
     */
    private final Start host = new Start();
    private ArticleServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 takes a free port; api.base must be set before the launch so the service posts to
        // this server.
        server = new ArticleServer(0);
        System.setProperty("api.base", server.base());
    }

    private void share(String userId, String text) throws Exception {
        // commit() writes synchronously, so the userId is stored before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).edit().putString("userId", userId).commit();
        host.launch(ReceiveShareActivity.class, Map.of(Intent.EXTRA_TEXT, text));
    }

    @Test
    public void urlTextSavesItsLastUrl() throws Exception {
        // Of the two URLs in the text, only the second is expected in the saved form.
        share("u1", "read https://a.example/x then https://b.example/y");
        assertEquals(List.of("保存成功"), host.toasts);
        assertEquals(Map.of("userId", "u1", "source", "android", "url", "https://b.example/y"), server.articles.get(0));
    }

    @Test
    public void plainTextIsSavedWithSubtitleAndSummaryCut() throws Exception {
        // 250 characters, so the expected subtitle is the first 50 and the summary the first 200.
        String text = "0123456789".repeat(25);
        share("u1", text);
        assertEquals(List.of("保存成功"), host.toasts);
        assertEquals(Map.of("userId", "u1", "source", "android", "text", text, "subtitle", text.substring(0, 50),
                "summary", text.substring(0, 200)), server.articles.get(0));
    }

    @Test
    public void refusedTextShowsFailure() throws Exception {
        share("u1", "");
        assertEquals(List.of("保存失败"), host.toasts);
        assertTrue(server.articles.isEmpty());
    }

    @Test
    public void missingUserIdShowsLoginPromptAndReachesNoServer() throws Exception {
        share("", "hello");
        assertEquals(List.of("未登录时无法收藏网文，请前往飞阅登录"), host.toasts);
        assertTrue(server.articles.isEmpty());
    }

    @Test
    public void unreachableServerShowsFailure() throws Exception {
        // Nothing listens on port 1, so the post fails; the service still counts as started once.
        System.setProperty("api.base", "http://127.0.0.1:1");
        share("u1", "hello");
        assertEquals(1, host.services.size());
        assertEquals(List.of("保存失败"), host.toasts);
    }

    @Test
    public void stickyRestartWithoutIntentDoesNotCrash() throws Exception {
        Throwable[] crash = new Throwable[1];
        // Catches a crash on any thread, including ones the service starts, which the test thread
        // would not see.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        // A null intent with START_FLAG_RETRY imitates a restart after the process was killed;
        // settle then lets any thread this starts run to its end.
        Robolectric.buildService(BgService.class).create().get().onStartCommand(null, Service.START_FLAG_RETRY, 1);
        host.settle();
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertNull(crash[0]);
    }
}
