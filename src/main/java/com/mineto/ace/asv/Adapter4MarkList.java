/*
 * Draws a bookmark row with the parent's favorite-row styling, then appends the row's note on a
 * new line in its own colour, found as the text after the first three-space separator.
 */
package com.mineto.ace.asv;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

/**
 * Styles a bookmark row "bookname  c:v  verse   note" as a favorite row, with the note on a
 * line of its own.
 */
public class Adapter4MarkList extends Adapter4FavoriteList {
    public Adapter4MarkList(Activity mainActivity) {
        super(mainActivity);
    }

    @Override
    protected void setListItemTextWithStyle(CharSequence markToString, TextView tv) {
        super.setListItemTextWithStyle(markToString, tv);
        // The split limit of 2 keeps everything after the first separator as the note, even if it
        // holds more separators. A row without one gives length 1, so nothing is appended.
        String[] verseAndNote = markToString.toString().split(MarkActivity.SPACE_THREE, 2);
        if (verseAndNote.length > 1 && verseAndNote[1].trim().length() > 0) {
            SpannableString note = new SpannableString(verseAndNote[1].trim());
            note.setSpan(new ForegroundColorSpan(0xFF00CCFF), 0, note.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // Appending happens after the parent has set the text, so the coloured note always
            // follows whatever the parent drew.
            tv.append("\n");
            tv.append(note);
        }
    }
}
