/*
 * Base for Robolectric tests that drive the real activities. Each helper performs one UI action
 * and then idles the main looper, so posted work and dialogs settle before the assertions.
 * AsyncTasks run inline through the overridden executor. startMain launches MainActivity, accepts
 * the licence dialog when it appears, and takes the first activity it started. child and
 * returnResult share lastRequest, so returnResult must follow the child call for the same
 * activity.
 */
package com.mineto.ace.asv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app as a user does, behind the licence agreement, and drives its screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<MainActivity> mainController;
    protected MainActivity main;
    /** The voice-data check that MainActivity starts with a network. */
    protected Intent ttsCheckRequest;
    /**
     * Set by child and read by returnResult, so a result is delivered against the request that
     * started that child.
     */
    private Intent lastRequest;

    @Before
    public void runBackgroundWorkInline() {
        // Runnable::run does background work at once on the calling thread, so a click that starts
        // an AsyncTask has its result after idle() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    protected static void idle() {
        // Runs every task posted to the paused main looper, including dialog shows and
        // onPostExecute callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts MainActivity and accepts the licence agreement if it asks. */
    protected MainActivity startMain() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        idle();
        AlertDialog eula = dialog();
        // The title check makes sure only the licence dialog is accepted, not some other dialog
        // that happens to be the latest.
        if (eula != null && eula.isShowing()
                && main.getString(R.string.eula_title).equals(shadowOf(eula).getTitle().toString())) {
            click(eula, AlertDialog.BUTTON_POSITIVE);
        }
        // Taking the next started activity removes it from the queue, so later child calls see
        // only activities the test itself triggered. It may be null.
        ttsCheckRequest = shadowOf(main).getNextStartedActivity();
        return main;
    }

    /** Starts the app and opens the reader with "Continue". */
    protected MainActivity startReading() {
        startMain();
        main.findViewById(R.id.btn_welcome_continue).performClick();
        idle();
        return main;
    }

    protected static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    protected static void clickItem(AlertDialog dialog, int position) {
        shadowOf(dialog).clickOnItem(position);
        idle();
    }

    protected static void click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
    }

    protected static void menu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    protected static List<String> rows(Activity activity, int listId) {
        // Casts to BaseAdapterNew, so it works only for lists whose adapter is that class or a
        // subclass.
        return ((BaseAdapterNew) ((ListView) activity.findViewById(listId)).getAdapter()).getContentList();
    }

    /** The row view of a list as its adapter draws it. */
    protected static View row(Activity activity, int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        // A null convertView forces a fresh inflate, so the row reflects the adapter's current
        // data.
        return list.getAdapter().getView(position, null, list);
    }

    /** Picks an item of the context menu of a list row, as a long press does. */
    protected static boolean contextItem(Activity activity, int listId, int position, int itemId) {
        // Builds the menu info a long press would attach, with position as both index and id to
        // match getItemId.
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
                row(activity, listId, position), position, position);
        // RoboMenuItem carries no menu info of its own, so the override hands the activity the row
        // info it reads through getMenuInfo.
        boolean handled = activity.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        idle();
        return handled;
    }

    /** Starts the activity that parent started last, with its intent. */
    protected <T extends Activity> T child(Activity parent, Class<T> type) {
        lastRequest = shadowOf(parent).getNextStartedActivity();
        // Fails at once if parent started a different activity from the one expected.
        assertEquals(type.getName(), lastRequest.getComponent().getClassName());
        // setup drives create, start and resume with the parent's intent, so extras arrive as in a
        // real launch.
        T started = Robolectric.buildActivity(type, lastRequest).setup().get();
        idle();
        return started;
    }

    /** Hands the result of a finished child back to the activity that started it. */
    protected void returnResult(Activity parent, Activity child) {
        // Passes the child's recorded result code and intent to the parent's onActivityResult for
        // lastRequest.
        shadowOf(parent).receiveResult(lastRequest, shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        idle();
    }
}
