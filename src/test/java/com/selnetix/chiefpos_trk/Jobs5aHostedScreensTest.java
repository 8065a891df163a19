/*
 * Opens each hosted screen through host and drives its embedded web page by calling the WebView
 * client's onPageFinished and shouldOverrideUrlLoading directly. It checks what the app hands back
 * through evaluateJavascript, the dialogs it shows, the maps and markers it builds, and the
 * intents it starts. ScriptLog, a WebView shadow, records every script into one static list that
 * is cleared before each test. payload finds the newest call to a page function and decodes its
 * argument with URL decoding, then TripleDESUtils, then URL decoding again. The run field is set
 * only by memberLoggedIn, so each test must call it before host or any other helper that uses run.
 */
package com.selnetix.chiefpos_trk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.selnetix.chiefpos_trk.GlobalUtils.TripleDESUtils;
import com.selnetix.chiefpos_trk.InfoItem.CounterInfoItem;
import com.selnetix.chiefpos_trk.PageFragmentCounterInfo.CounterInfoFragment;
import com.selnetix.chiefpos_trk.PageFragmentCounterInfo.CounterInfoWebViewFragment;
import com.selnetix.chiefpos_trk.PageFragmentCouterMap.CounterMapFragment;
import com.selnetix.chiefpos_trk.PageFragmentEvent.EventFragent;
import com.selnetix.chiefpos_trk.PageFragmentFavorite.FavoriteFragment;
import com.selnetix.chiefpos_trk.PageFragmentFloorInfo.FloorInfoFragment;
import com.selnetix.chiefpos_trk.PageFragmentFood.FoodFragment;
import com.selnetix.chiefpos_trk.PageFragmentLuckyGame.LuckyGameFragment;
import com.selnetix.chiefpos_trk.PageFragmentLuckyGame.LuckyGameItemFragment;
import com.selnetix.chiefpos_trk.PageFragmentMerchantInfo.MerchantInfoFragment;
import com.selnetix.chiefpos_trk.PageFragmentMerchantInfo.MerchantInfoWebViewFragment;
import com.selnetix.chiefpos_trk.PageFragmentMerchantInfo.MerchantMapFragment;
import com.selnetix.chiefpos_trk.PageFragmentWeather.WeatherFragment;
import com.selnetix.chiefpos_trk.ShakeDetector.ShakeService;
import com.selnetix.chiefpos_trk.TabFragment.ParkingFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import posservice.PosServer;

/**
 * The screens no code opens (floors to lucky game), each hosted by MainActivity through
 * its own changeFragment after the launcher start, a member logged in. Pages that talk to their
 * web page are driven as the page would: the page finishing to load, and the URLs it loads.
 */
@RunWith(RobolectricTestRunner.class)
// The GIF view's decoder is a native library built for devices; instrumented, its native calls do
// nothing on the host and the slot's light is a plain image.
@Config(shadows = Jobs5aHostedScreensTest.ScriptLog.class, instrumentedPackages = "pl.droidsonroids.gif")
public class Jobs5aHostedScreensTest {

    /** WebView as on a device, keeping every script the app hands to its page (evaluateJavascript). */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        /**
         * The list is static, so it collects from every WebView, including the favourites pages
         * opened on the side. It is synchronized, and script() locks it while scanning.
         */
        static final List<String> SCRIPTS = Collections.synchronizedList(new ArrayList<String>());

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The script is recorded before the normal shadow behaviour runs, so it is kept even
            // if that call fails.
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private AppRun run;

    @Before
    public void clearScripts() {
        // Without this, scripts recorded in one test would show up in the next test's script() and
        // payload lookups.
        ScriptLog.SCRIPTS.clear();
    }

    /** The launcher started, the stored member logged in by the splash, the home page shown. */
    private void memberLoggedIn() {
        // An empty map keeps every catalogue value that PosServer.reset sets.
        memberLoggedIn(Collections.<String, String>emptyMap());
    }

    /** As above, with the service's catalogue values (PosServer.reset) replaced first. */
    private void memberLoggedIn(Map<String, String> catalogue) {
        run = AppRun.withServer().storedMember("0912345678", "1234");
        // The catalogue is reset before launch, so the values the app fetches on start-up already
        // include the replacements.
        PosServer.reset(catalogue);
        run.launch();
    }

    @Test
    public void floorGuideSearchesBrandsAndKeepsABrandFavourite() throws Exception {
        memberLoggedIn();
        FloorInfoFragment page = host(new FloorInfoFragment(), null);
        assertEquals(string(R.string.url_floor_info), shadowOf(page.webView).getLastLoadedUrl());
        // Three seconds covers the page's timed steps after loading, so the ChungYoInit call has
        // been made before payload reads it.
        pageFinished(page.webView, Duration.ofSeconds(3));
        assertTrue(payload("ChungYoInit").contains("精品咖啡"));

        pageLoads(page.webView, "app://searchFloorBrand=" + enc("咖啡"));
        // The search answer is URL-encoded inside the script itself, so it is decoded once before
        // the brand names are checked.
        String found = URLDecoder.decode(script("UpdateSearchResult"), "utf-8");
        assertTrue(found, found.contains("晨光咖啡"));
        assertFalse(found, found.contains("好食麵館"));

        // The brand's favourite tag, tapped once (added) and, back on the guide, again (removed).
        String brand = "app://getFavoriteItemTag=" + enc(enc("<T4214><T421401>C001</T421401></T4214>"));
        pageLoads(page.webView, brand);
        assertTrue(favouritesListed().contains("C001"));
        // Opening the favourites page moved away from the guide, so a back press must return to
        // the same FloorInfoFragment instance before the tag is tapped again.
        run.main().onBackPressed();
        run.settle();
        assertTrue(run.page() == page);
        pageLoads(page.webView, brand);
        assertFalse(favouritesListed().contains("C001"));
    }

    @Test
    public void floorGuideOpensABrandsDetailWithoutWaitingOnTheUiThread() throws Exception {
        memberLoggedIn();
        FloorInfoFragment page = host(new FloorInfoFragment(), null);
        String brand = enc(enc("<T4214><T421401>C001</T421401></T4214>"));
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "app://redirectApi_2-19=" + brand + "&floor_detail");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the link waited for the answer", string(R.string.url_floor_info), shadowOf(page.webView).getLastLoadedUrl());
        run.settle();
        assertEquals(string(R.string.url_floor_detail), shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void floorGuideAddsASecondBrandThatItsPageReportsAsNoFavourite() throws Exception {
        memberLoggedIn();
        FloorInfoFragment page = host(new FloorInfoFragment(), null);
        pageLoads(page.webView, "app://getFavoriteItemTag=" + enc(enc("<T4214><T421401>C001</T421401></T4214>")));
        // The page reports no favourite between the two taps, so the second tag must be added
        // instead of toggling the first one off.
        pageLoads(page.webView, "app://getInitFavoriteStatus=0");
        pageLoads(page.webView, "app://getFavoriteItemTag=" + enc(enc("<T4214><T421401>C002</T421401></T4214>")));
        assertTrue(favouritesListed().contains("C002"));
    }

    @Test
    public void floorGuideOpensASecureLinkAfterAskingAndDialsNoOtherLink() throws Exception {
        memberLoggedIn();
        FloorInfoFragment page = host(new FloorInfoFragment(), null);
        pageLoads(page.webView, "app://searchFloorBrand=hotel");
        pageLoads(page.webView, "https://test.pos-test.example:7080/counter/c001.html");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.settle();
        assertEquals(1, run.external.size());
        assertEquals(Intent.ACTION_VIEW, run.external.get(0).getAction());
        assertEquals("https://test.pos-test.example:7080/counter/c001.html", run.external.get(0).getDataString());
    }

    /** What the service holds as the member's favourites, as My favourites hands it to its page. */
    private String favouritesListed() throws Exception {
        // A fresh FavoriteFragment is hosted each time, which replaces the current page; callers
        // that go on using an earlier page must navigate back to it first.
        FavoriteFragment favourites = host(new FavoriteFragment(), null);
        pageFinished(favourites.webView, Duration.ofSeconds(3));
        return payload("ChungYoInit");
    }

    @Test
    public void foodGuideOpensFromTheFloorGuideWithItsFourLists() throws Exception {
        memberLoggedIn();
        FloorInfoFragment floor = host(new FloorInfoFragment(), null);
        // jumpToSidebarPage=2 must replace the floor guide with the food guide without calling
        // host.
        pageLoads(floor.webView, "app://jumpToSidebarPage=2");
        FoodFragment food = (FoodFragment) run.page();
        // The food page's URL is loaded after a delay, so a second must pass before it is read.
        run.settle(Duration.ofSeconds(1));
        assertEquals(string(R.string.url_food), shadowOf(food.webView).getLastLoadedUrl());
        pageFinished(food.webView, Duration.ofSeconds(3));
        assertTrue(payload("getRestaurant").contains("好食麵館"));
        assertTrue(payload("getCoffee").contains("晨光咖啡"));
        assertTrue(payload("getFoodCourt").contains("美食廣場"));
        String vegan = payload("getVegan");
        assertTrue(vegan.contains("綠蔬食堂"));
        // The vegan list is checked to exclude 晨光咖啡, which the coffee list does include, so the
        // lists are not simply the same data.
        assertFalse(vegan.contains("晨光咖啡"));

        // The vegan list page, like the other list pages, shows the member card button and is not handed the lists again.
        ScriptLog.SCRIPTS.clear();
        View card = run.current().findViewById(R.id.bt_member_card);
        // The card is hidden first, so VISIBLE afterwards shows that the vegan page's finish
        // turned it on.
        card.setVisibility(View.GONE);
        // The URL's food part is replaced with vegan to stand for the vegan list page finishing
        // inside the same web view.
        shadowOf(food.webView).getWebViewClient().onPageFinished(food.webView, string(R.string.url_food).replace("food", "vegan"));
        run.settle(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, card.getVisibility());
        assertTrue(ScriptLog.SCRIPTS.toString(), ScriptLog.SCRIPTS.isEmpty());
    }

    @Test
    public void myFavouritesAddsAndRemovesAMessage() throws Exception {
        memberLoggedIn();
        FavoriteFragment page = host(new FavoriteFragment(), null);
        assertEquals(string(R.string.url_favorite), shadowOf(page.webView).getLastLoadedUrl());
        pageFinished(page.webView, Duration.ofSeconds(3));
        assertFalse(payload("ChungYoInit").contains("MSG0001"));

        // The title bar's favourite button shows, and a tap asks the page for its tag.
        View favourite = run.current().findViewById(R.id.bt_main_menu_favorite);
        assertTrue(favourite.isShown());
        favourite.performClick();
        // The favourite button asks the page for its tag by running getTag(), which ScriptLog
        // records word for word.
        assertTrue(ScriptLog.SCRIPTS.contains("getTag()"));

        // A message page of the site: not yet a favourite; the member adds it.
        String msg = "<T5562><T556201>MSG0001</T556201></T5562>";
        // Status 0 marks the message as not yet a favourite, so the tag that follows must be added
        // and the add-success text shown.
        pageLoads(page.webView, "app://getInitFavoriteStatus=0");
        pageLoads(page.webView, "app://getFavoriteItemTag=" + enc(enc(msg)));
        assertTrue(dialogText(), dialogText().contains(string(R.string.favorite_add_dialog_msg_success)));
        // Confirming reloads the favourites page, so the returned instance is the one used from
        // here on.
        page = confirmFavouriteDialog();
        assertTrue(payload("ChungYoInit").contains("MSG0001"));

        // The list's entry: already a favourite; the member removes it.
        pageLoads(page.webView, "app://getInitFavoriteStatus=1");
        pageLoads(page.webView, "app://getFavoriteItemTag=" + enc(enc(msg)));
        assertTrue(dialogText(), dialogText().contains(string(R.string.favorite_delete_dialog_msg_success)));
        confirmFavouriteDialog();
        assertFalse(payload("ChungYoInit").contains("MSG0001"));
    }

    private FavoriteFragment confirmFavouriteDialog() {
        // The log is cleared before confirming, so the ChungYoInit read afterwards belongs to the
        // reloaded page.
        ScriptLog.SCRIPTS.clear();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_my_favorite_dialog_pos_btn).performClick();
        run.settle();
        FavoriteFragment page = (FavoriteFragment) run.page();
        pageFinished(page.webView, Duration.ofSeconds(3));
        return page;
    }

    @Test
    public void eventsListAndJoiningOne() throws Exception {
        memberLoggedIn();
        EventFragent page = host(new EventFragent(), null);
        // The event page loads its URL after a delay, as the food page does, so a second must pass
        // before the check.
        run.settle(Duration.ofSeconds(1));
        assertEquals(string(R.string.url_event), shadowOf(page.webView).getLastLoadedUrl());
        pageFinished(page.webView, Duration.ofSeconds(3));
        String events = payload("getActivity");
        assertTrue(events.contains("EV001") && events.contains("親子活動"));
        assertTrue(payload("getUserInfo").contains("王小明"));

        // The join request is sent as the page would send it, with the XML URL-encoded twice
        // inside a requestData link.
        String join = "<T5568><T556801>EV002</T556801><T556807>001</T556807><T556808>000</T556808></T5568>";
        pageLoads(page.webView, "app://requestData=" + enc(enc(join)));
        assertTrue(dialogText(), dialogText().contains(string(R.string.event_send_dialog_msg_success)));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_event_dialog_pos_btn).performClick();
        run.settle(Duration.ofSeconds(1));
        assertTrue(run.page() instanceof EventFragent);
        // After the success dialog the event screen is rebuilt, so the page is a new EventFragent
        // instance, not the old one.
        assertTrue(run.page() != page);
    }

    @Test
    public void brandsListMapWithMarkerAndBrandPage() {
        memberLoggedIn();
        // The location permission is granted up front, so the map screens can build their maps and
        // markers without a prompt.
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MerchantInfoFragment list = host(new MerchantInfoFragment(), null);
        String rows = listText(list.lv_merchant_info);
        assertTrue(rows, rows.contains("台北旗艦店") && rows.contains("02-2345-6789") && rows.contains("台中店"));

        // The guide button of row 0 opens that shop's map with a single marker.
        row(list.lv_merchant_info, 0).findViewById(R.id.bt_merchant_info_guide).performClick();
        run.settle(Duration.ofSeconds(2));
        MerchantMapFragment map = (MerchantMapFragment) run.page();
        Marker marker = onlyMarker(map.mMap);
        assertEquals(25.0330, marker.getPosition().latitude, 1e-6);
        assertEquals(121.5680, marker.getPosition().longitude, 1e-6);
        assertTrue(AppRun.texts(marker.getInfoWindowView()).contains("台北旗艦店"));
        Intent directions = confirmGuide(map.btn_guide);
        // The directions intent prints coordinates with six decimals, so 25.0330 and 121.5680
        // appear as 25.033000 and 121.568000.
        assertTrue(directions.getDataString(), directions.getDataString().contains("daddr=25.033000,121.568000"));

        run.main().onBackPressed();
        run.settle();
        list = (MerchantInfoFragment) run.page();
        // Tapping row 1's image opens that shop's own web page, which is tc.html here.
        row(list.lv_merchant_info, 1).findViewById(R.id.iv_merchant_info_image).performClick();
        run.settle();
        MerchantInfoWebViewFragment web = (MerchantInfoWebViewFragment) run.page();
        assertEquals("http://test.pos-test.example:7080/merchant/tc.html", shadowOf(web.webView).getLastLoadedUrl());
    }

    @Test
    public void serviceCountersListMapAndCounterPage() {
        memberLoggedIn();
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CounterInfoFragment list = host(new CounterInfoFragment(), null);
        String rows = listText(list.lv_counter_info);
        assertTrue(rows, rows.contains("晨光咖啡") && rows.contains("02-2345-0001") && rows.contains("街頭服飾"));

        // A tap on a row opens its map (the row's guide button is hidden).
        list.lv_counter_info.performItemClick(row(list.lv_counter_info, 1), 1, 1);
        run.settle(Duration.ofSeconds(2));
        CounterMapFragment map = (CounterMapFragment) run.page();
        Marker marker = onlyMarker(map.mMap);
        assertEquals(25.0329, marker.getPosition().latitude, 1e-6);
        assertTrue(AppRun.texts(marker.getInfoWindowView()).contains("好食麵館"));
        Intent directions = confirmGuide(map.btn_guide);
        // The marker at 25.0329 produces a directions address printed as 25.032900,121.567900.
        assertTrue(directions.getDataString(), directions.getDataString().contains("daddr=25.032900,121.567900"));

        run.main().onBackPressed();
        run.settle();
        list = (CounterInfoFragment) run.page();
        row(list.lv_counter_info, 0).findViewById(R.id.iv_counter_info_image).performClick();
        run.settle();
        CounterInfoWebViewFragment web = (CounterInfoWebViewFragment) run.page();
        assertEquals("http://test.pos-test.example:7080/counter/c001.html", shadowOf(web.webView).getLastLoadedUrl());
    }

    /** A counter stored with a latitude only: the map says it has no position instead of crashing. */
    @Test
    public void counterWithOnlyALatitudeSaysItHasNoPosition() {
        memberLoggedIn();
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CounterInfoItem item = new CounterInfoItem();
        item.setT421403("晨光咖啡");
        // Only T421418 is set; the other position field is left unset, which is the case the test
        // is about.
        item.setT421418("25.0331");
        Bundle args = new Bundle();
        args.putSerializable("CounterInfoItemBundle", item);
        // The counter is handed over in a Bundle under CounterInfoItemBundle, the key this map
        // screen reads its counter from.
        host(new CounterMapFragment(), args);
        run.settle(Duration.ofSeconds(2));
        assertTrue(dialogText(), dialogText().contains(string(R.string.zht_string_cannot_get_latlng)));
    }

    @Test
    public void parkingShowsSpacesPerCarParkOnTheMap() {
        memberLoggedIn();
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ParkingFragment page = host(new ParkingFragment(), null);
        // Two seconds let the car park answer arrive and the markers be drawn.
        run.settle(Duration.ofSeconds(2));
        List<Marker> markers = page.mMap.getMarkers();
        assertEquals(2, markers.size());
        Marker east = markers.get(1);
        assertEquals("東側立體停車場", east.getTitle());
        // The snippet holds two counts separated by a comma, which the marker's dialog shows as
        // 120 and 30 remaining spaces.
        assertEquals("120,30", east.getSnippet());

        // The click listener must return true, which means it handled the click itself and showed
        // the car park dialog.
        assertTrue(page.mMap.getOnMarkerClickListener().onMarkerClick(east));
        run.settle();
        String dialog = dialogText();
        assertTrue(dialog, dialog.contains("汽車剩餘車位：120") && dialog.contains("機車剩餘車位：30"));
        WebView info = ShadowDialog.getLatestDialog().findViewById(R.id.wv_parking_dialog);
        assertEquals("http://test.pos-test.example:7080/parking/p1.html", shadowOf(info).getLastLoadedUrl());

        page.getView().findViewById(R.id.tv_parking_preferential).performClick();
        run.settle();
        WebView offer = ShadowDialog.getLatestDialog().findViewById(R.id.wv_parking_preferential_dialog);
        assertEquals("http://test.pos-test.example:7080/parking/p1-offer.html", shadowOf(offer).getLastLoadedUrl());
    }

    @Test
    public void parkingMapSetUpDoesNotWaitForTheCarParks() {
        memberLoggedIn();
        ParkingFragment page = host(new ParkingFragment(), null);
        // The permission is granted after hosting, so the map's ready step is driven by hand
        // below.
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Message 1 as the main looper hands it over once the location permission is granted.
        page.messageHandler.handleMessage(page.messageHandler.obtainMessage(1));
        // The listener is still unset right after the message is handled, so the car parks, which
        // set it, are fetched after the step returns.
        assertNull("the map's ready step waited for the car parks", page.mMap.getOnMarkerClickListener());
        run.settle(Duration.ofSeconds(2));
        assertEquals(2, page.mMap.getMarkers().size());
    }

    @Test
    public void weatherTodayAndTomorrow() {
        memberLoggedIn();
        WeatherFragment page = host(new WeatherFragment(), null);
        // Every text on the page is flattened into one string, so the checks do not depend on
        // which view holds the temperature, the sky or the humidity.
        String today = AppRun.texts(page.getView()).toString();
        assertTrue(today, today.contains("26 °C") && today.contains("多雲時晴") && today.contains("70 %"));
        page.bt_tomorrow.performClick();
        run.settle();
        String tomorrow = AppRun.texts(page.getView()).toString();
        assertTrue(tomorrow, tomorrow.contains("22 °C ~ 29 °C") && tomorrow.contains("60 % ~ 80 %"));
        // The tomorrow view must swap out the sky text; if today's 多雲時晴 were left on screen, the
        // switch would not have taken effect.
        assertFalse(tomorrow, tomorrow.contains("多雲時晴"));
    }

    @Test
    public void luckyGameShakePlaysAndShowsThePrize() {
        memberLoggedIn();
        LuckyGameItemFragment game = openSlot();
        assertTrue(AppRun.texts(game.getView()).contains("今天還有 3 次機會"));
        shake();
        // Nine seconds cover the slot animation before the prize dialog is shown.
        run.settle(Duration.ofSeconds(9));
        String prize = dialogText();
        assertTrue(prize, prize.contains("幸運贈點10點 10 " + string(R.string.text_point)));
        assertTrue(AppRun.texts(game.getView()).contains("今天還有 2 次機會"));
        // After a play the slot's web view is reloaded with a slots query; the prize here gives
        // 000000.
        assertTrue(shadowOf(game.wv_slot).getLastLoadedUrl().endsWith("?slots=000000"));
    }

    @Test
    public void luckyGameRefusesAPlayWhenThePlaysAreUsed() {
        // With APP02 set to 1, one play leaves the counter at 0, and the second shake must show
        // the block dialog instead of playing.
        memberLoggedIn(Collections.singletonMap("APP02", "1"));
        openSlot();
        shake();
        run.settle(Duration.ofSeconds(9));
        // The prize dialog is closed first, so the second shake reaches the game page again.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_lucky_game_item_dialog_position_bt).performClick();
        run.settle();

        shake();
        run.settle(Duration.ofSeconds(1));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.tv_lucky_game_item_block_dialog_position_bt));
        assertTrue(AppRun.texts(((LuckyGameItemFragment) run.page()).getView()).contains("今天還有 0 次機會"));
    }

    @Test
    public void luckyGameIsClosedOutsideTheCampaignWindow() {
        // APP02.end is replaced as shown, and the play button must then keep the current page and
        // show the deadline message.
        memberLoggedIn(Collections.singletonMap("APP02.end", "${d-1}"));
        LuckyGameFragment page = host(new LuckyGameFragment(), null);
        page.bt_play.performClick();
        run.settle();
        assertTrue(run.page() == page);
        assertTrue(dialogText(), dialogText().contains(string(R.string.text_response_over_deadline)));
    }

    private LuckyGameItemFragment openSlot() {
        // Every media source reports a 500 ms duration and no preparation delay, so the game's
        // sounds can be prepared and played on the host.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        SensorManager sensors = (SensorManager) AppRun.app().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is registered here so that getDefaultSensor in shake() finds it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Binding starts the shake service, as the system does, and hands over its binder.
        ShakeService service = Robolectric.buildService(ShakeService.class).create().get();
        shadowOf(AppRun.app()).setComponentNameAndServiceForBindService(
                new ComponentName(AppRun.app(), ShakeService.class), service.onBind(null));
        LuckyGameFragment page = host(new LuckyGameFragment(), null);
        assertEquals("http://test.pos-test.example:7080/game/lucky.html", shadowOf(page.webView).getLastLoadedUrl());
        page.bt_play.performClick();
        run.settle();
        // The play button must have replaced the lucky game page with the slot item page.
        return (LuckyGameItemFragment) run.page();
    }

    /** The phone shaken: the accelerometer reports well over 2.7 g. */
    private void shake() {
        SensorManager sensors = (SensorManager) AppRun.app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The values give about 33.8 m/s², which is roughly 3.45 g: for example, 30 / 9.8 ≈ 3.06
        // on x alone, together with 1.22 on y and 1.0 on z.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{30f, 12f, 9.8f})
                .setTimestamp(System.nanoTime()).build());
        run.settle();
    }

    // ------------------------------------------------------------------ helpers

    private <T extends Fragment> T host(T screen, Bundle args) {
        // The screen goes through MainActivity's own changeFragment, the path the app uses, rather
        // than a fragment transaction written by the test.
        run.main().changeFragment(screen, args);
        run.settle();
        // The check is for identity, so callers can keep using the fields of the very object they
        // passed in.
        assertTrue(run.page() == screen);
        return screen;
    }

    private static String string(int id) {
        return AppRun.app().getString(id);
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "utf-8");
    }

    /** The page has finished loading: the WebView tells its client, and the page's timers run. */
    private void pageFinished(WebView view, Duration wait) {
        // The last loaded URL is given to onPageFinished, matching what a device reports for the
        // page that just finished.
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        run.settle(wait);
    }

    /** The page's script loads a URL, which the WebView first offers to its client. */
    private void pageLoads(WebView view, String url) {
        // The return value is ignored; only what the client does with the URL, such as loading,
        // showing dialogs or starting intents, is checked afterwards.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        run.settle();
    }

    /** The newest script that calls the page's function. */
    private static String script(String function) {
        synchronized (ScriptLog.SCRIPTS) {
            // The scan runs from the end, so the newest call wins when a page function has been
            // called more than once.
            for (int i = ScriptLog.SCRIPTS.size() - 1; i >= 0; i--) {
                if (ScriptLog.SCRIPTS.get(i).startsWith(function + "(")) {
                    return ScriptLog.SCRIPTS.get(i);
                }
            }
        }
        // A missing call fails with the whole log in the message, to show what the page was handed
        // instead.
        throw new AssertionError("no " + function + " in " + ScriptLog.SCRIPTS);
    }

    /** The service's answer the app hands to the page's function, read as the page reads it. */
    private static String payload(String function) throws Exception {
        String s = script(function);
        // The script's shape is fn('arg'). Skipping the name plus "('" and stopping at the last
        // quote leaves arg; for example, getVegan('x') gives x.
        String arg = s.substring(function.length() + 2, s.lastIndexOf('\''));
        // The decoding order is URL, then TripleDES, then URL again, the reverse of how the
        // argument was wrapped.
        return URLDecoder.decode(TripleDESUtils.decode(URLDecoder.decode(arg, "utf-8")), "utf-8");
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // With no dialog shown the result is an empty string, so contains() checks fail with a
        // message instead of a NullPointerException.
        return d == null ? "" : String.join(" | ", AppRun.texts(d.getWindow().getDecorView()));
    }

    private static void layOut(View v) {
        // Measuring at a fixed 1080 x 1920 makes the ListView create its row views, which
        // getChildAt and texts() need.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    private String listText(ListView list) {
        layOut(run.current().getWindow().getDecorView());
        return String.join(" | ", AppRun.texts(list));
    }

    private View row(ListView list, int position) {
        layOut(run.current().getWindow().getDecorView());
        // getChildAt counts only visible rows, so the list position is shifted by the first
        // visible position; with no scrolling the two are equal.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static Marker onlyMarker(GoogleMap map) {
        // Exactly one marker is required, since these screens show a single shop or counter.
        assertEquals(1, map.getMarkers().size());
        return map.getMarkers().get(0);
    }

    /** The guide button asks first; confirmed, Google Maps is started with the directions. */
    private Intent confirmGuide(View guide) {
        guide.performClick();
        run.settle();
        ViewGroup dialog = (ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(dialogText().contains(string(R.string.zht_string_is_need_to_open_guide)));
        // The dialog's positive button must start the maps activity straight away, which
        // getNextStartedActivity then picks up without settle.
        dialog.findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn).performClick();
        Intent maps = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
        return maps;
    }
}
