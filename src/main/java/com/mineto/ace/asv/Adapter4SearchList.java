/*
 * Styles a search result list item. When chapterPattern matches, the text is broken onto a new
 * line after the match and everything up to it is colored green. Then the search string is
 * highlighted in yellow, or failing that its longer words.
 */
package com.mineto.ace.asv;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Adapter4SearchList extends BaseAdapterNew {
    /**
     * Text to highlight. It is set once at construction and must be non-null, since indexOf and
     * length are called on it.
     */
    private String searchString;

    Adapter4SearchList(Activity mainActivity, String target) {
        super(mainActivity);
        searchString = target;
    }

    @Override
    protected void setListItemTextWithStyle(CharSequence charSequence, TextView tv) {
        String ori = charSequence.toString();
        SpannableStringBuilder sb = new SpannableStringBuilder(ori);
        Matcher mat = chapterPattern.matcher(charSequence);
        if (mat.find()) {
            int start = mat.start();
            int end = mat.end();
            String pre = ori.substring(0, start);
            String ci = ori.substring(start, end);
            String post = ori.substring(end);
            // post is trimmed, so the whitespace after the match is replaced by one newline and
            // later offsets refer to this reshaped text.
            ori = pre + ci + "\n" + post.trim();
            sb = new SpannableStringBuilder(ori);
            try {
                // The green span starts at 0, so it covers pre as well as the match; end still
                // fits because pre and ci keep their lengths.
                sb.setSpan(new ForegroundColorSpan(Color.rgb(0x00, 0xBB, 0x00)), 0, end,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // An exact, case-sensitive hit is tried first, and only its first occurrence is
        // highlighted.
        int index = ori.indexOf(searchString);
        int length = searchString.length();
        if (index <= -1) {
            // Without an exact hit, each word longer than two characters is matched literally,
            // ignoring case. Only its first match in the text is highlighted.
            String[] all = searchString.trim().split("\\s+");
            for (int i = 0; i < all.length; i++) {
                if (all[i].length() > 2) {
                    Matcher match = Pattern.compile(Pattern.quote(all[i]), Pattern.CASE_INSENSITIVE).matcher(ori);
                    if (match.find()) {
                        int start = match.start();
                        int end = match.end();
                        try {
                            sb.setSpan(new ForegroundColorSpan(Color.rgb(0xFF, 0xFF, 0x00)), start, end,
                                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            tv.setText(sb);
            return;
        }
        try {
            sb.setSpan(new ForegroundColorSpan(Color.rgb(0xFF, 0xFF, 0x00)), index, index + length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        tv.setText(sb);
        // Only the exact-hit path sets a movement method; the fallback returns before reaching it.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
