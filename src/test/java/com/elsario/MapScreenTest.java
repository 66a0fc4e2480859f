/*
 * Runs the map screen for one fixed account. Before each test it makes sure the server runs,
 * creates the account for NUMBER there, stores number and userpin, and launches so that automatic
 * sign-in opens the map. Tests read the WebView's last loaded URL through its shadow. They call
 * its WebViewClient, WebChromeClient and JavaScript bridge directly, as the page would. The drawer
 * helper draws frames between steps because the drawer only moves when drawn.
 */
package com.elsario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elsario.amaliadart.R;
import com.elsario.fragments.MapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

// The map screen of the test account: the page, the drawer, the info
// screen, Back and exit
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesOnDevice.class)
public class MapScreenTest {

    /**
     * Every test uses this number. Setup creates the account again each time and uses whatever PIN
     * the server's log last shows for it.
     */
    static final String NUMBER = "301234567890";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView page;
    String pin;

    @Before
    public void signedInOnTheMap() throws Exception {
        AppRunner.startServer();
        pin = AppRunner.accountOnServer(NUMBER, "test%40example.com");
        DataStorage storage = new DataStorage(RuntimeEnvironment.getApplication());
        storage.saveData("number", NUMBER);
        storage.saveData("userpin", pin);
        controller = AppRunner.launch();
        activity = controller.get();
        // The map's root view must exist as well as the fragment being shown, because the WebView
        // is looked up right after.
        AppRunner.waitUntil(() -> "MAP".equals(activity.getDisplayedFragment()) && activity.mapFragment.rootView != null);
        page = (WebView) activity.findViewById(R.id.webview);
    }

    String loaded() {
        return shadowOf(page).getLastLoadedUrl();
    }

    String pageUrl(String name) {
        // Every server page gets the same query: number, userpin, agent develop and language en.
        // Pages differ only in their path name.
        return "http://api.dispatch.example/develop/scripts/elsario2/client/" + name + "?number=" + NUMBER
                + "&userpin=" + pin + "&agent=develop&language=en";
    }

    @Test
    public void theMapPageLoadsAndTheCoverSlidesAwayOnceItHasLoaded() {
        assertEquals(pageUrl("map"), loaded());
        View cover = activity.findViewById(R.id.cover);
        assertEquals(R.drawable.welcome_en, shadowOf(((ImageView) cover).getDrawable()).getCreatedFromResId());
        // onPageFinished is called directly, as the WebView would call it. The cover stays visible
        // until 1.5 s of looper time pass, and then it is gone.
        shadowOf(page).getWebViewClient().onPageFinished(page, loaded());
        assertEquals(View.VISIBLE, cover.getVisibility());
        AppRunner.idleFor(1500);
        assertEquals(View.GONE, cover.getVisibility());
    }

    @Test
    public void telAndMailtoLinksOpenTheirAppsAndOnlyTheServersPagesStayAndGetTheLocation() {
        WebViewClient client = shadowOf(page).getWebViewClient();
        // tel and mailto links go to the dialer and a mail app. Links on the server's host load in
        // the WebView and start no intent. Other hosts open through a VIEW intent and leave the
        // page unchanged.
        client.shouldOverrideUrlLoading(page, "tel:+302101234567");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+302101234567", dial.getDataString());
        client.shouldOverrideUrlLoading(page, "mailto:office@example.com");
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        client.shouldOverrideUrlLoading(page, "http://api.dispatch.example/news");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("http://api.dispatch.example/news", loaded());
        client.shouldOverrideUrlLoading(page, "https://www.example.org/");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("http://api.dispatch.example/news", loaded());

        // Geolocation must be granted only to the server's origin; the callback records each
        // answer under its origin.
        final Map<String, Boolean> located = new HashMap<>();
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        for (String origin : new String[] {"http://api.dispatch.example/", "https://www.example.org/"}) {
            chrome.onGeolocationPermissionsShowPrompt(origin, (asked, allow, retain) -> located.put(asked, allow));
        }
        assertTrue(located.get("http://api.dispatch.example/"));
        assertFalse(located.get("https://www.example.org/"));
    }

    @Test
    public void aMapRecreatedByTheSystemKeepsItsPage() {
        // After a recreate the map must still be shown, with the same page URL.
        activity = controller.recreate().get();
        assertEquals("MAP", activity.getDisplayedFragment());
        assertEquals(pageUrl("map"), shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void thePageCanChangeTheMenuAndReloadsOnResume() throws Exception {
        // The page's JavaScript reaches the app through the interface registered as
        // AndroidFunction; changeMenu("2") loads the history page.
        MapFragment.MyJavaScriptInterface bridge = (MapFragment.MyJavaScriptInterface) shadowOf(page).getJavascriptInterface("AndroidFunction");
        bridge.changeMenu("2");
        assertEquals(pageUrl("history"), loaded());
        int reloads = shadowOf(page).getReloadInvocations();
        // Pausing and resuming the activity must reload the page exactly once.
        controller.pause().resume();
        assertEquals(reloads + 1, shadowOf(page).getReloadInvocations());
    }

    // Opens the drawer with the menu button and chooses an item, which closes it
    void choose(int item) {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        ListView menu = (ListView) activity.findViewById(R.id.navList);
        activity.findViewById(R.id.bt_menu).performClick();
        // Frames are drawn for 500 ms so the drawer finishes opening before it is checked.
        AppRunner.showFor(activity, 500);
        assertTrue(drawer.isDrawerOpen(menu));
        // Clicks the row at position item, with the same value as its id. The click must also
        // close the drawer.
        menu.performItemClick(menu.getChildAt(item), item, item);
        AppRunner.showFor(activity, 500);
        assertFalse(drawer.isDrawerOpen(menu));
    }

    @Test
    public void theDrawerLoadsItsPagesAndExitAsks() {
        // Drawer rows 0 to 4 load these pages in this order. Row 5 is exit, which asks the same
        // question as Back on the login screen.
        String[] pages = {"profile", "map", "history", "info", "help"};
        for (int item = 0; item < pages.length; item++) {
            choose(item);
            assertEquals(pages[item], pageUrl(pages[item]), loaded());
        }
        choose(5);
        assertEquals(activity.getString(R.string.exit_message) + activity.getString(R.string.app_name) + "?", AppRunner.alertText());
    }

    @Test
    public void withoutNetworkTheDrawerSaysSoAndKeepsThePage() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network, choosing a page must show the no_internet toast and leave the map page
        // loaded.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        choose(2);
        assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(pageUrl("map"), loaded());
    }

    @Test
    public void theInfoScreenLiesOverTheMapUntilBack() throws Exception {
        // The info button shows the INFO screen after 500 ms of looper time, with the version text
        // and the English info image.
        activity.findViewById(R.id.bt_info).performClick();
        AppRunner.idleFor(500);
        assertEquals("INFO", activity.getDisplayedFragment());
        assertEquals("2.9.3", ((TextView) activity.findViewById(R.id.tvVersion)).getText().toString());
        ImageView info = (ImageView) activity.findViewById(R.id.ivInfo);
        assertEquals(R.drawable.infoxoros_en, shadowOf(info.getDrawable()).getCreatedFromResId());

        // The licence dialog opens from the info screen as well, and its text is filled from the
        // server.
        activity.findViewById(R.id.btAgreement).performClick();
        final TextView licence = (TextView) AppRunner.latestDialog().findViewById(R.id.tvAgreement);
        AppRunner.waitUntil(() -> licence.length() > 0);

        activity.findViewById(R.id.bt_back).performClick();
        AppRunner.idleFor(500);
        assertEquals("MAP", activity.getDisplayedFragment());
    }

    @Test
    public void backOnTheMapAsksAndNoStays() {
        activity.onBackPressed();
        // On the map, Back asks whether to exit. The right button reads exit_no; clicking it
        // closes the dialog and leaves the map shown.
        assertEquals(activity.getString(R.string.exit_no), ((TextView) AppRunner.latestDialog().findViewById(R.id.bt_right)).getText().toString());
        AppRunner.latestDialog().findViewById(R.id.bt_right).performClick();
        assertFalse(AppRunner.latestDialog().isShowing());
        assertFalse(activity.isFinishing());
        assertEquals("MAP", activity.getDisplayedFragment());
    }
}
