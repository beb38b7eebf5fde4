/*
 * Checks the reader's display settings and its auto-start alarm. Each setting is changed through
 * the reader's options menu and the dialog it opens, then checked on a verse row or on the
 * scheduled alarm. Row 1 is used because row 0 of a book's first page holds the book name. The
 * colour and auto-start tests also destroy and restart the reader to show the setting outlasts it.
 */
package com.mineto.ace.asv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTestBase {

    @Test
    public void fontSizeDialogSetsTheVerseTextSize() {
        startReading();
        menu(main, R.id.menu_id_font_size);
        Dialog fontSize = ShadowDialog.getLatestDialog();
        // The seek bar's progress maps to size as progress + 10: an untouched bar at 12 gives 22,
        // and 14 gives 24. The demo text follows the bar at once, but verse rows change only on
        // OK.
        fontSize.findViewById(R.id.fs_ok).performClick(); // OK without a move keeps the size
        idle();
        assertEquals(22f, ((TextView) row(main, R.id.listcontents, 1)).getTextSize(), 0.01);
        menu(main, R.id.menu_id_font_size);
        fontSize = ShadowDialog.getLatestDialog();
        assertEquals(12, ((SeekBar) fontSize.findViewById(R.id.fs_seek)).getProgress());
        ((SeekBar) fontSize.findViewById(R.id.fs_seek)).setProgress(14);
        assertEquals(24f, ((TextView) fontSize.findViewById(R.id.fs_demo)).getTextSize(), 0.01);
        fontSize.findViewById(R.id.fs_ok).performClick();
        idle();
        assertEquals(24f, ((TextView) row(main, R.id.listcontents, 1)).getTextSize(), 0.01);
    }

    @Test
    public void fontColourReversesTheRowsAndIsKept() {
        startReading();
        // The default is a black background. Item 1 of the colour dialog swaps it to a white
        // background with black text, and the swap survives a restart.
        assertEquals(Color.BLACK, background(row(main, R.id.listcontents, 1)));
        menu(main, R.id.menu_id_font_color);
        clickItem(dialog(), 1);
        TextView verse = (TextView) row(main, R.id.listcontents, 1);
        assertEquals(Color.WHITE, background(verse));
        assertEquals(Color.BLACK, verse.getCurrentTextColor());

        mainController.pause().stop().destroy();
        startReading();
        assertEquals(Color.WHITE, background(row(main, R.id.listcontents, 1)));
    }

    @Test
    public void redLettersColourTheWordsOfTheRedLetterFile() {
        startReading();
        menu(main, R.id.menu_id_select_new);
        ListActivity books = child(main, SelectNtBookListActivity.class);
        books.getListView().performItemClick(null, 0, 0); // Matthew
        returnResult(main, books);
        // Matthew's first verse has no red text until the red-letter item is chosen. The item
        // toggles, so choosing it again clears the red.
        assertEquals("", redText(1));

        menu(main, R.id.menu_id_show_red_letters);
        assertEquals("The new bread", redText(1));
        menu(main, R.id.menu_id_show_red_letters);
        assertEquals("", redText(1));
    }

    @Test
    public void navigationButtonsToggle() {
        startReading();
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnpre).getVisibility());
        menu(main, R.id.menu_id_toggle_nav_buttons);
        // The toggle hides both buttons as GONE, not INVISIBLE, and a second toggle shows them
        // again.
        assertEquals(View.GONE, main.findViewById(R.id.btnpre).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btnnext).getVisibility());
        menu(main, R.id.menu_id_toggle_nav_buttons);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnnext).getVisibility());
    }

    @Test
    public void autoStartArmsTheAlarmForTomorrowAndTheReceiverStartsTheApp() {
        startMain();
        // Auto start is switched on before its time is set to 6:30 through the picker's positive
        // button. The alarm must still be scheduled after the reader is destroyed, for that time
        // on the next day.
        menu(main, R.id.menu_id_auto_start);
        menu(main, R.id.menu_id_set_auto_start_time);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(6, 30);
        click(picker, AlertDialog.BUTTON_POSITIVE);
        mainController.pause().stop().destroy();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(alarm.getTriggerAtMs());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), when.get(Calendar.DAY_OF_YEAR));
        assertEquals(6, when.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, when.get(Calendar.MINUTE));

        // Broadcasts the intent saved in the alarm's pending intent, as the alarm would. The
        // receiver must start the reader with FLAG_ACTIVITY_NEW_TASK, which Android requires when
        // an activity is started from a context that is not an activity.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(fired);
        idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Opening the app again cancels the armed alarm.
        startMain();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    /** The words of a verse row shown in red. */
    private String redText(int position) {
        // Joins, in span order, the text under the spans whose colour is exactly Color.RED.
        Spanned verse = (Spanned) ((TextView) row(main, R.id.listcontents, position)).getText();
        StringBuilder red = new StringBuilder();
        for (ForegroundColorSpan span : verse.getSpans(0, verse.length(), ForegroundColorSpan.class)) {
            if (span.getForegroundColor() == Color.RED) {
                red.append(verse, verse.getSpanStart(span), verse.getSpanEnd(span));
            }
        }
        return red.toString();
    }

    private static int background(View row) {
        // The row's background must be a ColorDrawable, or the cast throws ClassCastException.
        return ((ColorDrawable) row.getBackground()).getColor();
    }
}
