/*
 * Checks the welcome screen of MainActivity. The tests cover the ad banner and the tip toast, the
 * share and support-us actions and the intents or URIs they start, scrolling to the last button,
 * and the help screen's text. Each test starts from a fresh main activity through AppTestBase.
 */
package com.mineto.ace.asv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class WelcomeTest extends AppTestBase {

    @Test
    public void withANetworkTheBannerSitsInItsContainer() {
        startMain();
        ViewGroup ads = (ViewGroup) main.findViewById(R.id.ad_container);
        // The banner is added as the first child of ad_container, and the in-church tip toast is
        // shown at the same start.
        assertTrue(ads.getChildAt(0) instanceof AdView);
        assertEquals(main.getString(R.string.msg_in_church_tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareAppAndSupportUsSendTheirIntents() {
        startMain();
        click(main, R.id.btn_share_app);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(main.getString(R.string.msg_share_app_content), send.getStringExtra(Intent.EXTRA_TEXT));

        click(main, R.id.btn_more_app);
        // Support-us offers four choices: share, the market URL, a market link and the web site,
        // checked in that order below.
        assertEquals(4, shadowOf(dialog()).getItems().length);
        // Each clickItem call works on the dialog that dialog() returns at that moment, and every
        // choice starts exactly one activity.
        clickItem(dialog(), 0);
        send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.msg_share_app_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        clickItem(dialog(), 1);
        assertEquals(main.getString(R.string.title_app_market_url),
                shadowOf(main).getNextStartedActivity().getData().toString());
        clickItem(dialog(), 2);
        assertTrue(shadowOf(main).getNextStartedActivity().getData().getHost().startsWith("market"));
        clickItem(dialog(), 3);
        assertEquals(MainActivity.WEB_SITE_URL, shadowOf(main).getNextStartedActivity().getData().toString());
    }

    @Test
    public void theWelcomeScreenScrollsToItsLastButton() {
        startMain();
        View supportUs = main.findViewById(R.id.btn_more_app);
        ScrollView page = (ScrollView) main.findViewById(R.id.layout_welcome).getParent();
        // getBottom is measured within layout_welcome, so a value greater than the ScrollView's
        // height means the button starts off-screen.
        assertTrue(supportUs.getBottom() > page.getHeight()); // below the screen at first
        page.fullScroll(View.FOCUS_DOWN);
        // getLocalVisibleRect returns true once any part of the button lies inside the visible
        // area.
        assertTrue(supportUs.getLocalVisibleRect(new Rect()));
    }

    @Test
    public void helpShowsTheHelpText() {
        startMain();
        click(main, R.id.btn_welcome_help);
        HelpActivity help = child(main, HelpActivity.class);
        ViewGroup content = (ViewGroup) help.findViewById(android.R.id.content);
        // The help layout puts its TextView as the first child of the content view's first child.
        TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(help.getString(R.string.content_help), text.getText().toString());
    }
}
