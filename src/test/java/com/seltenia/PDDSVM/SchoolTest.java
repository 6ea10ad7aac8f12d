package com.seltenia.PDDSVM;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Paths;

import school.SchoolServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a fresh school server stand-in on a free port, the app pointed at it, and
 * AsyncTasks that run as soon as they are executed; settle() then delivers their results. The user
 * has already granted the storage permission that Login asks for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SchoolTest {

    protected SchoolServer server;

    @Before
    public void startServer() throws Exception {
        server = new SchoolServer(0, Paths.get("stubs"));
        server.http.start();
        Common.Url = "http://localhost:" + server.port() + "/";
        Common.FileUrl = Common.Url + "files/";
        Common.ImgUrlEditing = Common.Url + "image";
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() {
        server.http.stop(0);
    }

    protected static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity activity, int wrapperId, String text) {
        ((TextInputLayout) activity.findViewById(wrapperId)).getEditText().setText(text);
    }

    /** Logs in through the real Login screen and returns the screen it started, or null. */
    protected static Intent login(Class<? extends Login> screen, String username, String password) {
        Login login = Robolectric.buildActivity(screen).setup().get();
        type(login, R.id.usernameWrapper, username);
        type(login, R.id.passwordWrapper, password);
        login.findViewById(R.id.btnLogin).performClick();
        settle();
        return shadowOf(login).getNextStartedActivity();
    }

    /** The text of a view inside a row or screen, "" where there is no such view. */
    protected static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /** A list's row as its adapter makes it. */
    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The body of a GET, as a downloader or browser would fetch it. */
    protected static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Stops the school's server, runs a reload that then fails, and checks that the list was told of
     * its adapter's change: a list that was not throws at its next layout.
     */
    protected void reloadFails(ListView list, Runnable reload) {
        server.http.stop(0);
        reload.run();
        settle();
        assertEquals(list.getAdapter().getCount(), list.getCount());
    }

    /** Logs the first seed student in, as a test of a later screen needs. */
    protected static void loginStudent() {
        login(Login.class, "asha", "asha123");
    }
}
