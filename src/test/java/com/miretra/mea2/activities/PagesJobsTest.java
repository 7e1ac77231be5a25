/*
 * Tests pages, sponsors, news, the in-app browser, videos and images by reaching each screen from
 * the landing screen's buttons through AppSteps. Each test then checks titles, tab lists, list
 * rows and what a click starts. Tab helpers read a ViewPager's FragmentPagerAdapter for titles and
 * fragments, rows renders every adapter position to read its text, and detailsWebView finds the
 * Details tab's WebView, whose loaded HTML is read through its Robolectric shadow. Some tests edit
 * the bundled store through FreshProcess before the first press so the screens read the edited
 * data. The last part builds MotionEvents and a recording Canvas to check ZoomableImageView's
 * fitting, pinch zoom, panning and zoom limit by the rectangle its bitmap is drawn into.
 */
package com.miretra.mea2.activities;

import com.miretra.mea2.AppSteps;
import static com.miretra.mea2.AppSteps.follow;
import static com.miretra.mea2.AppSteps.landing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.FreshProcess;
import com.miretra.mea2.activities.fragments.NewsItemFragmentAdapter;
import com.miretra.mea2.activities.fragments.VideosFragment;
import com.miretra.mea2.activities.fragments.WebViewFragment;
import com.miretra.mea2.views.SlideshowLayout;
import com.miretra.mea2.views.ZoomableImageView;
import com.miretra.util.MD5;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

/**
 * Pages, sponsors, news, the in-app browser, videos and images, reached as a user reaches them:
 * through the landing screen's buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesJobsTest {

    private Context context;

    @Before
    public void setUp() {
        FreshProcess.reset();
        // Background loads run at once; their results still reach the UI thread through its queue.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        context = RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** From the launcher: the splash, the landing screen, then a press on the button with this function. */
    private Activity pressLandingButton(String function) {
        return AppSteps.pressLandingButton(landing(context), function);
    }

    private static List<String> tabTitles(ViewPager pager) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(pager.getAdapter().getPageTitle(i).toString());
        }
        return titles;
    }

    private static Fragment tab(ViewPager pager, int index) {
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index);
    }

    private static ListView tabList(ViewPager pager, int index) {
        // Casts to ListFragment, so it is only used on tabs that hold a list.
        return ((ListFragment) tab(pager, index)).getListView();
    }

    /** Each row's text: a section header's name or an item's title. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A fresh row is built for each position with no view to recycle, so rows not on
            // screen are read too.
            View row = adapter.getView(i, null, list);
            TextView title = (TextView) row.findViewById(R.id.page_title);
            // Item rows hold a page_title view; a row without one is taken as a section header
            // that is itself a TextView, which puts headers and titles in one list.
            rows.add((title != null ? title : (TextView) row).getText().toString());
        }
        return rows;
    }

    private static void selectTab(Activity activity, int index) {
        // The first child of the titles view holds one clickable view per tab in pager order;
        // clicking one and idling lets the pager move to that page.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.titles)).getChildAt(0);
        tabs.getChildAt(index).performClick();
        idle();
    }

    /** The Details tab's web view, inside the scroll view the fragment makes. */
    private static WebView detailsWebView(ViewPager pager) {
        View view = tab(pager, 0).getView();
        // The loop descends through first children only, since the fragment wraps the WebView in a
        // scroll view; it needs a WebView on that first-child path.
        while (!(view instanceof WebView)) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        return (WebView) view;
    }

    private static String loadedHtml(WebView webView) {
        // Pages are loaded as HTML data with a base URL, not by URL, so the data of the last such
        // load is the page's HTML.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void j6_pageListTabsSectionsSearchFavouriteStarAndARowOpensThePage() throws Exception {
        PageListActivity list = follow(pressLandingButton("page-list"), PageListActivity.class);
        assertEquals("Artists", list.getTitle().toString());
        ViewPager pager = (ViewPager) list.findViewById(R.id.pager);
        assertEquals(Arrays.asList("All", "Favourites", "Visitors"), tabTitles(pager));
        ListView all = tabList(pager, 0);
        // Sections by first letter; the unpublished page is left out.
        assertEquals(Arrays.asList("A", "Accessibility", "F", "Food and Drink", "P", "Paper Lantern Collective",
                "T", "The Night Orchestra"), rows(all));

        // Search: the menu item shows the bar; typing narrows the list; Back leaves the search.
        shadowOf(list).clickMenuItem(R.id.menu_search);
        EditText searchBar = (EditText) list.findViewById(R.id.search_bar);
        assertEquals(View.VISIBLE, searchBar.getVisibility());
        // The query matches without regard to case: the upper-case LANTERN still finds Paper
        // Lantern Collective, and its section header stays with it.
        searchBar.setText("LANTERN");
        assertEquals(Arrays.asList("P", "Paper Lantern Collective"), rows(all));
        // Back first closes the open search instead of finishing the activity, and the list
        // returns to all 8 rows: 4 headers and 4 pages.
        list.onBackPressed();
        assertEquals(View.GONE, searchBar.getVisibility());
        assertFalse(list.isFinishing());
        assertEquals(8, all.getAdapter().getCount());

        // The star on a row makes the page a favourite, shown in the Favourites tab.
        View orchestraRow = all.getAdapter().getView(7, null, all);
        // Row 7 is The Night Orchestra, the last of the 8 rows; its star works even on a row built
        // by the adapter rather than one on screen.
        orchestraRow.findViewById(R.id.pagelist_favourite_star).performClick();
        selectTab(list, 1);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(Arrays.asList("T", "The Night Orchestra"), rows(tabList(pager, 1)));
        // The button's filter tab.
        selectTab(list, 2);
        // The third tab shows only the pages the button's filter lets through: Accessibility and
        // Food and Drink.
        assertEquals(Arrays.asList("A", "Accessibility", "F", "Food and Drink"), rows(tabList(pager, 2)));

        // A row opens its page; a header opens nothing.
        all.performItemClick(null, 4, 4);
        // Position 4 is the P header, so no activity starts; position 5 is Paper Lantern
        // Collective.
        assertNull(shadowOf(list).getNextStartedActivity());
        all.performItemClick(null, 5, 5);
        PageDetailsActivity details = follow(list, PageDetailsActivity.class);
        assertEquals("Paper Lantern Collective", details.getTitle().toString());
    }

    @Test
    public void j6_aPageWithAnEmptyTitleIsListedWithoutASection() throws Exception {
        JSONObject store = FreshProcess.bundledStore(context);
        // The page at index 2 is Food and Drink; its title is blanked in both en and fr.
        JSONObject food = store.getJSONArray("pages").getJSONObject(2);
        food.getJSONObject("en").put("title", "");
        food.getJSONObject("fr").put("title", "");
        FreshProcess.installStore(context, store);
        PageListActivity list = follow(pressLandingButton("page-list"), PageListActivity.class);
        // The untitled page comes first as a row of its own with no header before it, the F
        // section is gone, and the list has 7 rows instead of 8.
        assertEquals(Arrays.asList("", "A", "Accessibility", "P", "Paper Lantern Collective", "T", "The Night Orchestra"),
                rows(tabList((ViewPager) list.findViewById(R.id.pager), 0)));
    }

    @Test
    public void j7_pageDetailsSingleWithItsTabsAndHeader() throws Exception {
        PageDetailsActivity details = follow(pressLandingButton("page"), PageDetailsActivity.class);
        assertEquals("The Night Orchestra", details.getTitle().toString());
        // A single page: no sequence buttons.
        assertEquals(View.GONE, details.findViewById(R.id.page_buttons_top).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.page_buttons_bottom).getVisibility());
        ViewPager pager = (ViewPager) details.findViewById(R.id.pager);
        // One photo makes the header, not a Photos tab.
        assertEquals(Arrays.asList("Details", "Events"), tabTitles(pager));
        assertEquals(View.VISIBLE, details.findViewById(R.id.image_header).getVisibility());
        WebView body = detailsWebView(pager);
        assertTrue(loadedHtml(body).contains("Forty musicians who only play after dark."));
        // A web link in the page opens the in-app browser.
        shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "https://events.example/festival/595/site/");
        // The link is fed straight to the page's WebViewClient, and the started intent shows it
        // goes to WebBrowserActivity with the URL under URL_KEY.
        Intent link = shadowOf(details).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("https://events.example/festival/595/site/", link.getStringExtra(WebBrowserActivity.URL_KEY));
        // The share, map place, notes and email controls are all visible for this page, while the
        // phone number is hidden.
        for (int id : new int[] {R.id.share_page, R.id.page_map_place, R.id.page_notes, R.id.page_email}) {
            assertEquals(View.VISIBLE, details.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, details.findViewById(R.id.page_phone_number).getVisibility());

        details.findViewById(R.id.favourite_page).performClick();
        // Two separate AppState instances read the user and the loaded data, so the favourite must
        // be visible through state built after the click; 201 is this page's id.
        assertTrue(new AppState(context).getUser().isFavouritePage(new AppState(context).loadData().findPageById(201)));

        // The Events tab lists the page's events by title; a row opens the event.
        ListView events = tabList(pager, 1);
        assertEquals(2, events.getAdapter().getCount());
        events.performItemClick(null, 0, 0);
        Intent event = shadowOf(details).getNextStartedActivity();
        assertEquals(CalendarDetailsActivity.class.getName(), event.getComponent().getClassName());
    }

    @Test
    public void j7_sequentialPagesStepWithPreviousAndNext() throws Exception {
        JSONObject store = FreshProcess.bundledStore(context);
        // The button entry at index 2 gets ordering sequential; afterwards the page-list press
        // opens a PageDetailsActivity rather than a PageListActivity.
        store.getJSONArray("buttons").getJSONObject(2).getJSONObject("config").put("ordering", "sequential");
        FreshProcess.installStore(context, store);

        PageDetailsActivity first = follow(pressLandingButton("page-list"), PageDetailsActivity.class);
        // The festival puts the buttons at the bottom; the screen takes the sequence's title.
        assertEquals("Artists", first.getTitle().toString());
        View buttons = first.findViewById(R.id.page_buttons_bottom);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.page_buttons_top).getVisibility());
        // The first page's title is kept so the test can check that Previous on the second page
        // comes back to it; the first page itself has no Previous.
        String firstTitle = ((TextView) buttons.findViewById(R.id.sequence_page_title)).getText().toString();
        assertEquals(View.GONE, buttons.findViewById(R.id.previous_page_button).getVisibility());

        buttons.findViewById(R.id.next_page_button).performClick();
        // Next replaces the current page: the first activity finishes as the second starts.
        assertTrue(first.isFinishing());
        PageDetailsActivity second = follow(first, PageDetailsActivity.class);
        View secondButtons = second.findViewById(R.id.page_buttons_bottom);
        assertEquals(View.VISIBLE, secondButtons.findViewById(R.id.previous_page_button).getVisibility());
        secondButtons.findViewById(R.id.previous_page_button).performClick();
        PageDetailsActivity back = follow(second, PageDetailsActivity.class);
        assertEquals(firstTitle, ((TextView) back.findViewById(R.id.page_buttons_bottom)
                .findViewById(R.id.sequence_page_title)).getText().toString());

        // The last page of the sequence has no Next.
        long[] ids = second.getIntent().getLongArrayExtra(PageDetailsActivity.EXTRA_PAGE_ID_LIST);
        // The sequence carries all 4 page ids in the intent; the last page is built directly from
        // a copy of that intent with EXTRA_PAGE_ID set to ids[3].
        assertEquals(4, ids.length);
        Intent last = new Intent(second.getIntent()).putExtra(PageDetailsActivity.EXTRA_PAGE_ID, ids[3]);
        PageDetailsActivity lastPage = Robolectric.buildActivity(PageDetailsActivity.class, last).setup().get();
        // Idling runs the work the new activity queued before its buttons are checked.
        idle();
        assertEquals(View.GONE, lastPage.findViewById(R.id.page_buttons_bottom)
                .findViewById(R.id.next_page_button).getVisibility());
    }

    @Test
    public void j8_formValuesThroughTheMeaBridgeAreKeptPerPage() throws Exception {
        PageDetailsActivity orchestra = follow(pressLandingButton("page"), PageDetailsActivity.class);
        WebView webView = detailsWebView((ViewPager) orchestra.findViewById(R.id.pager));
        // The page comes after zepto (with its events module) and before the glue that binds its
        // fields to the bridge.
        String html = loadedHtml(webView);
        // The order checks compare indexOf positions: the zepto definition, then the $.fn.on
        // events module, then the page's favourite_song field, then the MEA.getValue glue; a
        // missing part gives -1 and fails.
        int body = html.indexOf("name=\"favourite_song\"");
        int zepto = html.indexOf("var Zepto = (function");
        assertTrue(zepto >= 0 && html.indexOf("$.fn.on = function") > zepto && body > html.indexOf("$.fn.on = function"));
        assertTrue(html.indexOf("MEA.getValue") > body);

        // The bridge is the object the fragment registered under the name MEA, reached through the
        // shadow so its methods can be called as the page's script would.
        WebViewFragment.MEAJavascript mea = (WebViewFragment.MEAJavascript) shadowOf(webView).getJavascriptInterface("MEA");
        assertEquals("", mea.getValue("favourite_song"));
        mea.setValue("favourite_song", "Moonrise");
        // Two writes to the same field keep only the last value.
        mea.setValue("favourite_song", "Harbour Waltz");
        assertEquals("Harbour Waltz", mea.getValue("favourite_song"));

        // Another page has its own values; the first keeps its own after a restart.
        Intent other = new Intent(orchestra.getIntent()).putExtra(PageDetailsActivity.EXTRA_PAGE_ID, 202L);
        // Page 202 is opened from a copy of the first intent with only the page id changed.
        PageDetailsActivity lanterns = Robolectric.buildActivity(PageDetailsActivity.class, other).setup().get();
        idle();
        WebView otherView = detailsWebView((ViewPager) lanterns.findViewById(R.id.pager));
        WebViewFragment.MEAJavascript otherMea = (WebViewFragment.MEAJavascript) shadowOf(otherView).getJavascriptInterface("MEA");
        assertEquals("", otherMea.getValue("favourite_song"));
        // After the reset a new AppState reloads the data; page 201's value surviving shows it was
        // stored, not only kept in the bridge.
        FreshProcess.reset();
        AppState restarted = new AppState(context);
        restarted.loadData();
        assertEquals("Harbour Waltz", restarted.getUser().getPageValue(201, "favourite_song"));

        // Reset clears them.
        otherMea.reset();
        // Reset is called on page 202's bridge, yet page 201's value reads empty too, so reset
        // clears values beyond the page it was called from.
        assertEquals("", mea.getValue("favourite_song"));
    }

    @Test
    public void j9_sponsorsListInWeightOrderARowOpensTheSponsor() throws Exception {
        SponsorListActivity list = follow(pressLandingButton("sponsors"), SponsorListActivity.class);
        assertEquals("Sponsors", list.getTitle().toString());
        ViewPager pager = (ViewPager) list.findViewById(R.id.pager);
        ListView sponsors = tabList(pager, 0);
        // The rows follow the sponsors' weights, as the test's name says.
        assertEquals(Arrays.asList("Northwind Energy", "Bluebird Bakery"), rows(sponsors));

        // The row view's own click opens the sponsor here, unlike the page list, whose rows are
        // clicked through performItemClick.
        sponsors.getAdapter().getView(1, null, sponsors).performClick();
        SponsorActivity sponsor = follow(list, SponsorActivity.class);
        assertEquals("Bluebird Bakery", sponsor.getTitle().toString());
        assertEquals(View.VISIBLE, sponsor.findViewById(R.id.image_header).getVisibility());
        ViewPager details = (ViewPager) sponsor.findViewById(R.id.pager);
        // The sponsor has a single Details tab, its text read from that tab's web view.
        assertEquals(Arrays.asList("Details"), tabTitles(details));
        assertTrue(loadedHtml(detailsWebView(details)).contains("Fresh bread every festival morning."));
    }

    @Test
    public void j10_newsListInTheUsersLanguageAndAnItemWithReadMore() throws Exception {
        NewsItemListActivity list = follow(pressLandingButton("news"), NewsItemListActivity.class);
        ListView items = (ListView) list.findViewById(R.id.newsitems_List);
        assertEquals(Arrays.asList("Programme announced"), rows(items));

        items.getAdapter().getView(0, null, items).performClick();
        NewsItemActivity item = follow(list, NewsItemActivity.class);
        assertEquals("News", item.getTitle().toString());
        String html = loadedHtml((WebView) item.findViewById(R.id.newsitem_description));
        assertTrue(html.contains("The full programme of the Harbour Lights Festival is out."));
        // The item's text is followed by a Read more link to its URL on the festival site.
        assertTrue(html.contains("<a href=\"https://events.example/festival/595/news/601\">Read more</a>"));

        // The item as a pager of tabs: one Details tab with the same text.
        ViewPager pager = new ViewPager(item);
        // FragmentPagerAdapter needs its container to have an id, so the hand-built pager gets
        // R.id.pager before the adapter is set.
        pager.setId(R.id.pager);
        item.setContentView(pager);
        pager.setAdapter(new NewsItemFragmentAdapter(item.getSupportFragmentManager(), item,
                new AppState(context).loadData().findNewsItemById(601)));
        idle();
        assertEquals(Arrays.asList("Details"), tabTitles(pager));
        html = loadedHtml(detailsWebView(pager));
        assertTrue(html.contains("The full programme of the Harbour Lights Festival is out."));
        assertTrue(html.contains("<a href=\"https://events.example/festival/595/news/601\">Read more</a>"));
    }

    @Test
    public void aNewsItemNoLongerInTheDataClosesItsScreen() {
        // 9999 is an id no news item in the data has, so the screen finishes itself once it finds
        // nothing.
        Intent intent = new Intent(context, NewsItemActivity.class).putExtra("newsItemId", 9999L);
        NewsItemActivity item = Robolectric.buildActivity(NewsItemActivity.class, intent).setup().get();
        idle();
        assertTrue(item.isFinishing());
    }

    @Test
    public void searchOnAPageListTurnedSidewaysBeforeItsDataLoadedDoesNothing() {
        // Sideways the list hands over to the slideshow and loads no data.
        RuntimeEnvironment.setQualifiers("+land");
        // The intent says the list has a slideshow; with the landscape qualifier the list
        // therefore loads no data, and search must not open on it.
        Intent intent = new Intent(context, PageListActivity.class).putExtra(SlideshowLayout.BUNDLE_KEY_HAS_SLIDESHOW, true);
        PageListActivity list = Robolectric.buildActivity(PageListActivity.class, intent).setup().get();
        shadowOf(list).clickMenuItem(R.id.menu_search);
        // The search bar stays hidden and the activity stays open rather than failing on data that
        // never loaded.
        assertEquals(View.GONE, list.findViewById(R.id.search_bar).getVisibility());
        assertFalse(list.isFinishing());
    }

    @Test
    public void j12_inAppBrowserForALinkAdmissionInfoDocumentsMailAndCalls() throws Exception {
        WebBrowserActivity link = follow(pressLandingButton("link"), WebBrowserActivity.class);
        WebView linkView = (WebView) link.findViewById(R.id.infoWebView);
        // A link button loads its URL straight into the browser's WebView.
        assertEquals("https://events.example/festival/595/programme/", shadowOf(linkView).getLastLoadedUrl());
        assertEquals(View.GONE, link.findViewById(R.id.ticket_phone_button).getVisibility());
        assertEquals(View.GONE, link.findViewById(R.id.ticket_url_button).getVisibility());

        // The state is reset between the three screens so each is reached as from a new start.
        FreshProcess.reset();
        // The telephony feature is declared so the phone button can place a call, an ACTION_CALL
        // intent with a tel URI.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        WebBrowserActivity admission = follow(pressLandingButton("admission"), WebBrowserActivity.class);
        assertTrue(loadedHtml((WebView) admission.findViewById(R.id.infoWebView)).contains("Day pass $20"));
        admission.findViewById(R.id.ticket_phone_button).performClick();
        Intent call = shadowOf(admission).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call URI keeps the number's spaces as written.
        assertEquals("tel:+1 514 555 0100", call.getDataString());
        admission.findViewById(R.id.ticket_url_button).performClick();
        assertEquals("https://events.example/festival/595/tickets/", shadowOf(admission).getNextStartedActivity().getDataString());

        FreshProcess.reset();
        WebBrowserActivity info = follow(pressLandingButton("info"), WebBrowserActivity.class);
        WebView infoView = (WebView) info.findViewById(R.id.infoWebView);
        ShadowWebView shadow = shadowOf(infoView);
        assertTrue(loadedHtml(infoView).contains("About the festival"));
        // A document opens in the documents viewer, inside the browser.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(infoView, "https://events.example/festival/595/docs/programme.pdf"));
        // For a document link the client returns true and loads the viewer URL built by
        // buildGoogleDocsViewerUrl in the same WebView.
        assertEquals(WebBrowserActivity.buildGoogleDocsViewerUrl("https://events.example/festival/595/docs/programme.pdf"),
                shadow.getLastLoadedUrl());
        // mail and call links go to their apps; a web page stays in the browser.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(infoView, "mailto:info@events.example"));
        Intent mail = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@events.example", mail.getDataString());
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(infoView, "callto:+15145550100"));
        // A callto link is rewritten to a tel URI before it is started.
        assertEquals("tel:+15145550100", shadowOf(info).getNextStartedActivity().getDataString());
        // false leaves an ordinary web page to the WebView itself.
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(infoView, "https://events.example/festival/595/site/"));
    }

    @Test
    public void j13_videosPhotosGridZoomableImageAndHeaderImage() throws Exception {
        // The second photo (not the header) on the local server, which resizes it for the grid.
        JSONObject store = FreshProcess.bundledStore(context);
        // The second photo of the page at index 1 is the one the grid loads from the local server;
        // its new URL is the server address, files/, the MD5 of the old URL and .png.
        JSONObject photo = store.getJSONArray("pages").getJSONObject(1).getJSONArray("photos").getJSONObject(1);
        photo.put("url", LocalServer.ensureStarted().getAddress() + "files/" + MD5.encode(photo.getString("url")) + ".png");
        FreshProcess.installStore(context, store);
        PageListActivity list = follow(pressLandingButton("page-list"), PageListActivity.class);
        // Position 5 in the All tab is Paper Lantern Collective, whose page has videos and photos.
        tabList((ViewPager) list.findViewById(R.id.pager), 0).performItemClick(null, 5, 5);
        PageDetailsActivity lanterns = follow(list, PageDetailsActivity.class);
        ViewPager pager = (ViewPager) lanterns.findViewById(R.id.pager);
        assertEquals(Arrays.asList("Details", "Events", "Videos", "Photos"), tabTitles(pager));

        selectTab(lanterns, 3);
        // Tab 3 is Photos; selecting it first makes its fragment create the grid looked up here.
        GridView photos = (GridView) tab(pager, 3).getView().findViewById(R.id.images_grid);
        assertEquals(2, photos.getAdapter().getCount());
        // Its thumbnail comes from the server at the size the grid asked for.
        View cell = photos.getChildAt(1);
        assertEquals(cell.getLayoutParams().height, ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.image_thumbnail))
                .getDrawable()).getBitmap().getHeight());
        photos.getAdapter().getView(1, null, photos).performClick();
        ImageDetailsActivity image = follow(lanterns, ImageDetailsActivity.class);
        // The image title is the page title, a dash and Photo with the 1-based position, 2 for
        // index 1.
        assertEquals("Paper Lantern Collective - Photo 2", image.getTitle().toString());
        // The bundled photo is shown in the zoomable view once loaded.
        View zoomable = image.findViewById(R.id.image_view);
        assertEquals(View.VISIBLE, zoomable.getVisibility());
        // drawnImage is non-null only when the view drew a bitmap, and the progress bar is gone
        // once loading finished.
        assertNotNull(drawnImage(zoomable));
        assertEquals(View.GONE, image.findViewById(R.id.progress_bar).getVisibility());

        selectTab(lanterns, 2);
        GridView videos = (GridView) tab(pager, 2).getView().findViewById(R.id.video_thumbnails_grid);
        assertEquals(1, videos.getAdapter().getCount());
        videos.getAdapter().getView(0, null, videos).performClick();
        Intent video = shadowOf(lanterns).getNextStartedActivity();
        // The video tap starts VideoDetailsActivity, built here from that intent so its web view
        // can be read.
        assertEquals(VideoDetailsActivity.class.getName(), video.getComponent().getClassName());
        VideoDetailsActivity player = Robolectric.buildActivity(VideoDetailsActivity.class, video).setup().get();
        assertEquals("Paper Lantern Collective - Video 1", player.getTitle().toString());
        // The video is played by loading its URL into a WebView.
        assertEquals("https://events.example/festival/595/videos/lanterns.mp4",
                shadowOf((WebView) player.findViewById(R.id.video_web_view)).getLastLoadedUrl());
        // A page's video counts for no event.
        assertFalse(readFile("stats_595.json").contains(":detail:0:"));

        // The header image opens ImageDetailsActivity titled with the header_image_title string
        // rather than a numbered photo title.
        lanterns.findViewById(R.id.image_header).performClick();
        ImageDetailsActivity header = follow(lanterns, ImageDetailsActivity.class);
        assertEquals(lanterns.getString(R.string.header_image_title), header.getTitle().toString());
    }

    @Test
    public void j13_aVideosTabForAPageNoLongerInTheDataShowsItsEmptyText() throws Exception {
        PageDetailsActivity details = follow(pressLandingButton("page"), PageDetailsActivity.class);
        // 999 names a page absent from the data, so the fragment shows its empty text.
        VideosFragment videos = VideosFragment.newFragmentInstanceForPage(999);
        // The fragment is added over the page's content and the pending transaction runs at once
        // so its view exists for the check.
        details.getSupportFragmentManager().beginTransaction().add(android.R.id.content, videos).commit();
        details.getSupportFragmentManager().executePendingTransactions();
        assertEquals(View.VISIBLE, videos.getView().findViewById(R.id.videos_empty_text).getVisibility());
    }

    private static MotionEvent touch(int action, float... xs) {
        // One PointerProperties and one PointerCoords per x, with pointer ids 0, 1 and so on; all
        // fingers share y 200, pressure 1 and size 1.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Down time 0 and event time now; the fixed arguments are meta state 0, button state 0, x
        // and y precision 1, device 0, edge flags 0, source 0 and flags 0.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Where the view draws its bitmap, in view coordinates; null when it draws none. */
    private static RectF drawnImage(View view) {
        final RectF[] drawn = new RectF[1];
        // Only the drawBitmap overload with a Matrix is overridden, so only bitmaps drawn through
        // it are seen; their bounds are mapped through that matrix, and the last call wins.
        view.draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
                drawn[0] = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
                matrix.mapRect(drawn[0]);
            }
        });
        return drawn[0];
    }

    /** Two fingers either side of the centre: the pinch starts when they are startSpan apart. */
    private static void pinch(View view, float startSpan, float endSpan) {
        // The fingers land 50 px closer than startSpan, so the first move already changes the
        // span; for startSpan 250 they land at 100 and 300, move to 75 and 325, then to the ends
        // of endSpan around x 200.
        float down = (startSpan - 50) / 2;
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 200 - down));
        // The second finger goes down as pointer index 1, encoded in the action with
        // ACTION_POINTER_INDEX_SHIFT.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200 - down, 200 + down));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 200 - startSpan / 2, 200 + startSpan / 2));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 200 - endSpan / 2, 200 + endSpan / 2));
        // Lifting pointer index 1 first and then the last finger ends the gesture the way two
        // fingers leave the screen.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200 - endSpan / 2, 200 + endSpan / 2));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 200 - endSpan / 2));
    }

    private static void drag(View view, float from, float to) {
        // A single finger at y 200 moves along x by to minus from.
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, from));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, to));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, to));
    }

    @Test
    public void j13_zoomableImagePinchZoomsAroundTheFingersAndPansWithinTheImage() {
        ZoomableImageView view = new ZoomableImageView(context);
        // A 400 by 400 layout gives the view the size that the fitting and clamping below are
        // measured against.
        view.layout(0, 0, 400, 400);
        // Fitted to the view and centred.
        view.setBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // A 200 by 100 bitmap fits at scale min(400/200, 400/100) = 2, so it is 400 by 200 and
        // centred vertically: top (400 - 200) / 2 = 100.
        assertEquals(new RectF(0, 100, 400, 300), drawnImage(view));

        // Fingers 250 then 500 px apart: twice the size, around the point between them.
        pinch(view, 250, 500);
        // 500 / 250 doubles the scale around x 200, y 200: width 800, left 200 - 200 × 2 = -200,
        // top 200 - 100 × 2 = 0.
        assertEquals(new RectF(-200, 0, 600, 400), drawnImage(view));

        // A drag moves the zoomed image; its edge stops at the view's edge.
        drag(view, 100, 250);
        // The 150 px drag moves the left edge from -200 to -50; the image still covers the view,
        // so nothing is clamped.
        assertEquals(new RectF(-50, 0, 750, 400), drawnImage(view));
        drag(view, 100, 600);
        // A 500 px drag would put the left edge at 450; it is held at 0, so the image's left edge
        // meets the view's.
        assertEquals(new RectF(0, 0, 800, 400), drawnImage(view));

        // No more than four times the fitted size.
        pinch(view, 250, 2500);
        // A tenfold pinch would make it 20 times the fitted 400 px width; it is capped at 4 × 400
        // = 1600.
        assertEquals(1600, drawnImage(view).width(), 0);

        // A failed load shows nothing.
        view.setBitmap(null);
        // With a null bitmap the view makes no drawBitmap call, so drawnImage returns null.
        assertNull(drawnImage(view));
    }

    private String readFile(String name) throws Exception {
        // The whole file is read as UTF-8 and the stream is closed in finally even when reading
        // throws; a missing file makes openFileInput throw FileNotFoundException.
        java.io.InputStream in = context.openFileInput(name);
        try {
            return new String(com.miretra.util.IOUtils.readFullBytes(in), "UTF-8");
        } finally {
            in.close();
        }
    }
}
