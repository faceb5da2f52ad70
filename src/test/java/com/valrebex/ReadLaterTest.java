/*
 * Tests saving articles for reading later, end to end under Robolectric. Each test starts a local
 * feed server and a local read-later server holding the account ada/quay, and points the app's
 * "ril_base_url" preference at the read-later server. It then presses the save buttons of the list
 * and fullscreen readers, or calls PocketSaver.save directly. With no working credentials stored,
 * the reader starts PocketLoginActivity for a result; the test fills that form, hands the login's
 * result back to the reader with receiveResult, and waits for the toast that reports the outcome.
 */
package com.valrebex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.valrebex.pocket.PocketLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import pocket.PocketSaver;
import stubs.FeedServer;
import stubs.ReadLaterServer;

/**
 * "Read it later" from both readers against the read-later stand-in: the login screen the first
 * time, straight saves later, a wrong password, and the toast for each answer of the service.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadLaterTest {
    Application app;
    FeedServer feeds;
    ReadLaterServer readLater;
    /**
     * Every activity controller built by this class or by the shared openList helper; tearDown
     * passes the list to ListReaderTest.closeReaders.
     */
    final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The flag is static, so it is set here and cleared in tearDown; left set, it would carry
        // into later test classes.
        Provider.databaseSeeded = true;
        FeedLoadingTest.forgetFeedMeta();
        // Port 0, so the address is never fixed and is always read back through base().
        feeds = new FeedServer(0);
        readLater = new ReadLaterServer(0);
        readLater.addAccount("ada", "quay");
        // commit writes synchronously, so the base URL is in place before any reader is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ril_base_url", readLater.base()).commit();
    }

    @After
    public void tearDown() throws Exception {
        // Readers are closed first, while both servers still answer; then the servers stop and the
        // static flag is reset.
        ListReaderTest.closeReaders(controllers);
        feeds.stop();
        readLater.stop();
        Provider.databaseSeeded = false;
    }

    static void awaitToast() throws InterruptedException {
        // Waits until any toast exists at all, so callers reset ShadowToast beforehand; otherwise
        // an earlier toast would end the wait at once.
        MainListTest.await(() -> ShadowToast.getLatestToast() != null);
    }

    /** The login screen the reader started for its result. */
    PocketLoginActivity loginScreen(Activity reader) {
        // The reader must have started the login for a result with request code 555; receiveResult
        // later routes the login's result back by matching this request.
        assertEquals(555, shadowOf(reader).getNextStartedActivityForResult().requestCode);
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(PocketLoginActivity.class.getName(), intent.getComponent().getClassName());
        // The recorded intent is built into a running PocketLoginActivity, so its fields and
        // buttons can be driven.
        ActivityController<PocketLoginActivity> c = Robolectric.buildActivity(PocketLoginActivity.class, intent);
        controllers.add(c);
        return c.setup().get();
    }

    /** The row's fullscreen button, then the activity it starts. */
    FullscreenReaderActivity openFullscreen(ScrollListReaderActivity list, int position) throws Exception {
        // The position indexes the list's child views, so the row must be on screen; the click
        // only records the started intent.
        list.listView.getChildAt(position).findViewById(R.id.button_fullscreen).performClick();
        ActivityController<FullscreenReaderActivity> c = Robolectric.buildActivity(FullscreenReaderActivity.class,
                shadowOf(list).getNextStartedActivity());
        controllers.add(c);
        FullscreenReaderActivity f = c.setup().get();
        // The article arrives asynchronously, and returning before currentArticle is set would let
        // the drawer button act on no article.
        MainListTest.await(() -> f.currentArticle != null);
        return f;
    }

    /**
     * Passes empty or blank values through unchanged, because the tests check that the login
     * screen itself refuses them.
     */
    static void save(PocketLoginActivity login, String name, String password) {
        ((EditText) login.findViewById(R.id.entry_userid)).setText(name);
        ((EditText) login.findViewById(R.id.entry_password)).setText(password);
        login.findViewById(R.id.button_save).performClick();
    }

    @Test
    public void firstSaveAsksForTheAccountThenLaterSavesGoStraightThrough() throws Exception {
        ScrollListReaderActivity list = FullscreenReaderTest.openList(feeds, "/rss2.xml", 3, controllers);
        list.listView.getChildAt(0).findViewById(R.id.button_save_to_pocket).performClick();

        PocketLoginActivity login = loginScreen(list);
        // An empty name is refused, and so is a password of one space, so a blank password counts
        // as empty and the screen stays open.
        save(login, "", "quay");
        assertEquals(app.getString(R.string.login_empty), ShadowToast.getTextOfLatestToast());
        save(login, "ada", " ");
        assertEquals(app.getString(R.string.password_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // Cleared so that awaitToast below waits for the save's toast, not for a refusal toast.
        ShadowToast.reset();
        save(login, "ada", "quay");
        assertTrue(login.isFinishing());
        // Delivers the login's result code and data to the list as the system would, so the list
        // can carry out the pending save with the new account.
        shadowOf(list).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        awaitToast();
        assertEquals(app.getString(R.string.ril_success), ShadowToast.getTextOfLatestToast());
        // The server records each save as url then title; row 0 is the ferry article.
        assertEquals(feeds.base() + "/articles/ferry", readLater.saved("ada").get(0)[0]);
        assertEquals("Ferry timetable changes", readLater.saved("ada").get(0)[1]);

        // from the fullscreen reader's drawer, no login any more
        ShadowToast.reset();
        // Row 1 of the same list: the account the login stored now lets the save go through with
        // no login screen, which gives a second entry.
        FullscreenReaderActivity f = openFullscreen(list, 1);
        f.findViewById(R.id.button_read_it_later).performClick();
        awaitToast();
        assertEquals(app.getString(R.string.ril_success), ShadowToast.getTextOfLatestToast());
        assertEquals(2, readLater.saved("ada").size());
        assertEquals(feeds.base() + "/articles/podcast-1", readLater.saved("ada").get(1)[0]);
    }

    @Test
    public void aWrongPasswordShowsTheBadLoginToastAndTheLoginAgain() throws Exception {
        // A known account with a password the server rejects, so the first save gets a bad-login
        // answer instead of a login screen.
        Settings.setRilAccountName(app, "ada");
        Settings.setRilAccountPass(app, "wrong");
        FullscreenReaderActivity f = openFullscreen(FullscreenReaderTest.openList(feeds, "/rss2.xml", 3, controllers), 0);
        f.findViewById(R.id.button_read_it_later).performClick();
        awaitToast();
        assertEquals(app.getString(R.string.ril_bad_login), ShadowToast.getTextOfLatestToast());
        assertTrue(readLater.saved("ada").isEmpty());

        // After the bad-login toast, the fullscreen reader opens the login itself, prefilled with
        // the stored pair.
        PocketLoginActivity login = loginScreen(f);
        assertEquals("wrong", ((EditText) login.findViewById(R.id.entry_password)).getText().toString());
        save(login, "ada", "quay");
        ShadowToast.reset();
        shadowOf(f).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        awaitToast();
        assertEquals(feeds.base() + "/articles/ferry", readLater.saved("ada").get(0)[0]);
    }

    @Test
    public void eachAnswerOfTheServiceHasItsToast() throws Exception {
        Settings.setRilAccountName(app, "ada");
        Settings.setRilAccountPass(app, "quay");
        // A bare Activity is enough for PocketSaver.save, and it lets the test check that no login
        // screen is started.
        Activity reader = Robolectric.buildActivity(Activity.class).setup().get();
        // Statuses and toasts pair by index: 403 gives limit exceeded, 400 bad request, 503 server
        // down, and 500 falls to the generic error carrying "500" as text.
        int[] statuses = {403, 400, 503, 500};
        String[] toasts = {app.getString(R.string.ril_limit_exceeded), app.getString(R.string.ril_bad_request),
                app.getString(R.string.ril_server_down), app.getString(R.string.ril_error, "500")};
        for (int i = 0; i < statuses.length; i++) {
            ShadowToast.reset();
            readLater.answerNext(statuses[i]);
            PocketSaver.save(reader, "Title", "http://example.org/a");
            awaitToast();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        assertTrue(readLater.saved("ada").isEmpty());
        // None of these answers starts the login screen, unlike the bad-login answer.
        assertNull(shadowOf(reader).getNextStartedActivity());

        ShadowToast.reset();
        // With no active network, the toast is read right after the call with no wait, so this
        // answer comes synchronously, before any request.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PocketSaver.save(reader, "Title", "http://example.org/a");
        assertEquals(app.getString(R.string.error_network_unavailable), ShadowToast.getTextOfLatestToast());
    }
}
