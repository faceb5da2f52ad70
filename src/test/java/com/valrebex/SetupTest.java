/*
 * Reaches SetupActivity the way a first launch does: it starts the launcher's main list and
 * follows the activity that list starts next. Tests then press three of Setup's buttons. They read
 * back what Setup started, such as the login and document picker requests with their request
 * codes, and feed results in with receiveResult. Each one checks whether Setup finishes and
 * whether the intro stays pending. resetStatics clears the static seeded flag and calls
 * MainApp.pauseMainList so the next test starts from the same static state.
 */
package com.valrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * First-run SetupActivity's other choices: the Feedly import, restoring a backup, and the terms
 * dialog. (Default feeds, no feeds and cancel are in MainListTest, from the launcher.)
 */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void resetStatics() {
        Provider.databaseSeeded = false;
        MainApp.pauseMainList();
    }

    /** Setup as the launcher opens it on the first run. */
    private SetupActivity setup() {
        // On a first run the list opened from the launcher intent is expected to start Setup, so
        // the list's next started activity is Setup's intent.
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        MainListActivity list = Robolectric.buildActivity(MainListActivity.class, launcher).setup().get();
        Intent next = shadowOf(list).getNextStartedActivity();
        // Building Setup from that exact intent keeps whatever extras the list put on it.
        return Robolectric.buildActivity(SetupActivity.class, next).setup().get();
    }

    @Test
    public void feedlyImportOpensTheLoginAndFinishesOnlyWhenLoggedIn() {
        SetupActivity setup = setup();
        // Choosing the import and pressing next starts the login for a result instead of finishing
        // Setup.
        setup.findViewById(R.id.button_with_feedly).performClick();
        setup.findViewById(R.id.button_next).performClick();

        ShadowActivity.IntentForResult login = shadowOf(setup).getNextStartedActivityForResult();
        assertEquals("com.valrebex.action.FEEDLY_EXT_LOGIN", login.intent.getAction());
        // receiveResult below matches this same intent to find the request code, which is why the
        // login intent itself is passed back.
        assertEquals(2, login.requestCode);
        // Resolving the action through the package manager checks that the manifest really
        // registers an activity for it.
        assertEquals("com.valrebex.feedly.FeedlyAuthActivity",
                ctx.getPackageManager().resolveActivity(login.intent, 0).activityInfo.name);

        // A login that stored no Feedly id leaves the choice open.
        shadowOf(setup).receiveResult(login.intent, Activity.RESULT_OK, null);
        // An OK result alone is not taken as a login; Setup waits for a stored id.
        assertFalse(setup.isFinishing());
        assertTrue(Settings.isIntroPending(ctx));

        // With an id stored, the same OK result counts as logged in: Setup turns sync on, clears
        // the pending intro, shows the success toast and opens the main list.
        Settings.setFeedlyId(ctx, "user-1");
        shadowOf(setup).receiveResult(login.intent, Activity.RESULT_OK, null);
        assertTrue(setup.isFinishing());
        assertTrue(Settings.isFeedlySync(ctx));
        assertFalse(Settings.isIntroPending(ctx));
        assertEquals(ctx.getString(R.string.toast_feedly_success), ShadowToast.getTextOfLatestToast());
        assertEquals(MainListActivity.class.getName(),
                shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void restoreOpensTheDocumentPicker() {
        SetupActivity setup = setup();
        setup.findViewById(R.id.button_restore).performClick();

        ShadowActivity.IntentForResult picker = shadowOf(setup).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("text/xml", picker.intent.getType());
        // The picker asks only for openable XML documents and comes back under request code 435.
        assertEquals(435, picker.requestCode);

        // A cancelled picker restores nothing and stays on Setup.
        shadowOf(setup).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertFalse(setup.isFinishing());
        assertTrue(Settings.isIntroPending(ctx));
    }

    @Test
    public void termsAcceptedAreKeptAndDeclinedCloseSetup() {
        SetupActivity setup = setup();
        setup.findViewById(R.id.button_view_terms).performClick();
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.terms_and_conditions), shadowOf(terms).getTitle().toString());
        // Accepting stores acceptedEula as true in the default preferences and leaves Setup open.
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's dismissal run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(terms.isShowing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("acceptedEula", false));
        assertFalse(setup.isFinishing());

        setup.findViewById(R.id.button_view_terms).performClick();
        // Declining on a second showing of the terms finishes Setup.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(setup.isFinishing());
    }
}
