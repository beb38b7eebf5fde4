/*
 * Renders each favorite list item as a green and a yellow field on one line and a third field
 * below, splitting the item text on runs of two or more whitespace characters.
 */
package com.mineto.ace.asv;

import android.app.Activity;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

public class Adapter4FavoriteList extends BaseAdapterNew {
    public Adapter4FavoriteList(Activity mainActivity) {
        super(mainActivity);
    }

    @Override
    protected void setListItemTextWithStyle(CharSequence markToString, TextView tv) {
        String[] tokens = markToString.toString().split("\\s{2,}");
        String volume, chaptersandsub;
        if (tokens.length > 0) {
            volume = tokens[0];
        } else {
            volume = " ";
        }

        if (tokens.length > 1) {
            chaptersandsub = tokens[1];
        } else {
            chaptersandsub = " ";
        }

        // Any missing field becomes a single space, so shorter items still render both lines.
        Spanned span = Html.fromHtml("<font color='#33CC33'>" + volume
                + "</FONT>  <font color='#FFFF00'>" + chaptersandsub
                + "</FONT><br/>"
                + (tokens.length > 2 ? tokens[2] : " "));

        tv.setText(span);
    }


}
