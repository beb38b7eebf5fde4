/*
 * Checks reading aloud through Robolectric's TextToSpeech shadow. The spoken texts gather in the
 * shadow's spoken-text list, which the tests compare with the verse rows. Before anything can be
 * spoken, the voice-data check that the reader starts as an activity request must be answered as
 * passed and the new engine reported as initialised. Reading moves on from verse to verse through
 * utterance completions, which take effect only after idle(). The last test covers the dialog
 * shown for missing voice data and the preference that stops it asking.
 */
package com.mineto.ace.asv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

public class ReadAloudTest extends AppTestBase {

    @Test
    public void readSpeaksThePageVerseByVerseAndStops() {
        ShadowTextToSpeech tts = startReadingWithVoice();
        // The context item on row 2 speaks that verse alone.
        contextItem(main, R.id.listcontents, 2, MainActivity.CCM_READ);
        assertEquals(Arrays.asList(verseText(2)), tts.getSpokenTextList());
        menu(main, R.id.menu_id_read_tts);
        // The book-name row is passed over; each completed utterance speaks the next verse, until
        // the page ends.
        assertEquals(Arrays.asList(verseText(2), verseText(1), verseText(2)), tts.getSpokenTextList());
        assertTrue(tts.isStopped());

        // The second page has no book-name row, so its position 0 is a verse.
        click(main, R.id.btnnext);
        shadowOf(main).clickMenuItem(R.id.menu_id_read_tts);
        // The second press comes before the queued completion runs, so idling adds only the first
        // verse: the list grows from 3 to 4 entries and no further verse follows.
        shadowOf(main).clickMenuItem(R.id.menu_id_read_tts); // Stop, before the verse completes
        idle();
        assertEquals(Arrays.asList(verseText(0)), tts.getSpokenTextList().subList(3, 4));
        assertEquals(4, tts.getSpokenTextList().size());
        assertTrue(tts.isStopped());
    }

    @Test
    public void anUtteranceCompletedOnTheEnginesThreadGoesOnOnTheUiThread() throws Exception {
        ShadowTextToSpeech tts = startReadingWithVoice();
        shadowOf(main).clickMenuItem(R.id.menu_id_read_tts); // speaks verse 1, its completion still queued
        // The completion arrives on another thread. Right after join nothing more has been spoken,
        // so the next verse waits for the main looper, and idle() then speaks verse 2, the last on
        // the page.
        Thread engine = new Thread(() -> main.onUtteranceCompleted("engine"));
        engine.start();
        engine.join();
        assertEquals(Arrays.asList(verseText(1)), tts.getSpokenTextList());
        idle();
        assertEquals(Arrays.asList(verseText(1), verseText(2)), tts.getSpokenTextList());
        assertTrue(tts.isStopped());
    }

    @Test
    public void missingVoiceDataOffersTheDownloadAndCanStopAsking() {
        startReading();
        // Answering the check as missing data makes the reader ask where to download voice data.
        shadowOf(main).receiveResult(ttsCheckRequest, TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA,
                new Intent());
        AlertDialog voiceData = dialog();
        assertEquals(main.getString(R.string.title_where_to_download_voice_data),
                shadowOf(voiceData).getTitle().toString());
        // The positive button starts the engine's install-data action.
        click(voiceData, AlertDialog.BUTTON_POSITIVE);
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA,
                shadowOf(main).getNextStartedActivity().getAction());

        click(voiceData, AlertDialog.BUTTON_NEGATIVE);
        // Declining brings a second dialog, and its negative button sets the preference. The
        // voice-data menu item clears it again.
        click(dialog(), AlertDialog.BUTTON_NEGATIVE); // stop asking
        assertTrue(downloadDisabled());
        menu(main, R.id.menu_id_tts_voice_data);
        assertFalse(downloadDisabled());
    }

    private boolean downloadDisabled() {
        // Reads the flag from the reader's own preference file and gives false when it is absent.
        return main.getSharedPreferences(main.getString(R.string.preference_name), 0)
                .getBoolean(MainActivity.TTS_DATA_DOWNLOAD_DISABLED, false);
    }

    /**
     * Registers English as available before the reader starts. It then confirms that the request
     * the reader launched is the voice-data check, answers it as passed, and reports SUCCESS to
     * the newest engine instance's listener. The last idle() lets the posted start-up work run
     * before the shadow is returned.
     */
    private ShadowTextToSpeech startReadingWithVoice() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        startReading();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, ttsCheckRequest.getAction());
        shadowOf(main).receiveResult(ttsCheckRequest, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        return tts;
    }

    private String verseText(int position) {
        String row = rows(main, R.id.listcontents).get(position);
        // Keeps the row from its first space on, so a row "1:1 text" gives " text", leading space
        // included. This is the form the spoken texts are compared in.
        return row.substring(row.indexOf(" "));
    }
}
