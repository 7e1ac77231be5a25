/*
 * Exposes a festival's configuration JSON as typed values: texts, images, share and ticket links,
 * feature flags, child festivals, a parent festival, and time-windowed switches for check-in and a
 * souvenir camera contest. Simple fields go through the inherited getters. The list and window
 * methods walk JSON arrays themselves and return empty lists, false or null instead of throwing
 * when a key is missing or malformed. Time windows are parsed with one shared formatter and
 * compared with the current time on each call. Nothing is cached, so results can change between
 * calls.
 */
package com.miretra.mea2.models;

import android.annotation.SuppressLint;
import android.util.Log;

import com.miretra.util.JSONUtils;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonFestival extends AbstractJsonObject implements Festival {
    /**
     * Optional keys read straight from the JSON. Each getter checks its key with
     * JSONUtils.hasValidProperty and returns null when the value is absent or unreadable.
     */
    public static final String ADHOC_BUTTON_TITLE_COLOR = "ButtonTitleColour";
    public static final String ADHOC_ANDROID_SEQUENTIAL_PAGE_CONTROLS_POSITION = "AndroidSequentialPageControlsPosition";
    private static final String TAG = JsonFestival.class.getName();

    /**
     * Expects a numeric zone offset, such as +0000, right after the seconds; other zone forms fail
     * to parse. Shared by getCheckinTimeRanges and isSouvenirCamContestEnabled.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat UTC_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Key of the array of enabled feature names that featureEnabled searches. The FEATURE_
     * constants are the names matched against its entries.
     */
    public static final String FEATURES = "features";

    public static final String FEATURE_SHARING_TWITTER = "sharing-twitter";

    public static final String FEATURE_SHARING_FACEBOOK = "sharing-facebook";

    public static final String FEATURE_MAP_GOOGLE = "map-google";

    public static final String FEATURE_MOBILE_WEBSITE = "mobile-website";

    public static final String FEATURE_MOBILE_IPHONE = "mobile-iphone";

    public static final String FEATURE_MOBILE_ANDROID = "mobile-android";

    public static final String FEATURE_MOBILE_BLACKBERRY = "mobile-blackberry";

    public static final String FEATURE_PHOTO_TAKING_SHAKE = "photo-taking-shake";

    public static final String FEATURE_CUSTOM_LANDING_IMAGE = "custom-landing-image";

    public static final String FEATURE_CUSTOM_LANDING_IMAGE_W_FULLSCREEN = "custom-landing-image-w-fullscreen";

    /**
     * getFiteredAndroidImages keeps only image entries whose value under this key is 1.
     */
    public static final String ANDROID_ASSET = "androidAsset";

    public static final String ARTEZ_EVENT_ID = "artezEventId";

    public JsonFestival(JSONObject json, AppData appData) {
        super(json, appData);
    }

    @Override
    public Integer getButtonTitleColour() {
        Integer colour = null;
        if (JSONUtils.hasValidProperty(json, ADHOC_BUTTON_TITLE_COLOR)) {
            try {
                // The value is a hexadecimal string without a prefix, so "FF0000" gives 16711680.
                // Text that is not hex fails in Integer.valueOf, and so does an eight-digit value
                // starting with 8 or higher, which overflows int; in both cases the method returns
                // null.
                colour = Integer.valueOf(json.getString(ADHOC_BUTTON_TITLE_COLOR), 16);
            } catch (JSONException e) {
            } catch (NumberFormatException e) {
            }
        }
        return colour;
    }

    @Override
    public String getAndroidSequentialPageControlsPosition() {
        String result = null;

        if (JSONUtils.hasValidProperty(json, ADHOC_ANDROID_SEQUENTIAL_PAGE_CONTROLS_POSITION)) {
            try {
                result = json.getString(ADHOC_ANDROID_SEQUENTIAL_PAGE_CONTROLS_POSITION);
            } catch (JSONException e) {
            }
        }

        return result;
    }

    /**
     * Lightweight view of one entry of the children array, built by getChildren. Unlike the
     * festival's own getters, its splash and landing lists are not filtered by androidAsset.
     */
    public static class JsonChild extends AbstractJsonObject implements Child {
        protected JsonChild(JSONObject json, AppData appData) {
            super(json, appData);
        }

        public long getId() {
            return getLong("id");
        }

        public double getAveragePlaceLatitude() {
            return getDouble("avgPlaceLatitude");
        }

        public double getAveragePlaceLongitude() {
            return getDouble("avgPlaceLongitude");
        }

        public String getTitle() {
            return getString("title");
        }

        public String toString() {
            return getTitle();
        }

        public List<Image> getSplashScreenBackgrounds() {
            List<Image> splashes = new ArrayList<Image>();
            for (JSONObject eachSplash : getObjectIteratorProperty("splashScreens")) {
                if (eachSplash != null)
                    splashes.add(new JsonImage(eachSplash, appData));
            }
            return splashes;
        }

        public List<Image> getLandingScreenBackgrounds() {
            List<Image> backgrounds = new ArrayList<Image>();
            for (JSONObject eachBackground : getObjectIteratorProperty("landingScreens")) {
                if (eachBackground != null)
                    backgrounds.add(new JsonImage(eachBackground, appData));
            }
            return backgrounds;
        }
    }

    public long getId() {
        return getLong("id");
    }

    @Override
    public String[] getLanguages() {

        String resLanguages[];

        try {
            // If localizations is missing or not an array, or any entry fails to read, the result
            // becomes the default pair en, fr. Any entries already read are then discarded.
            JSONArray languages = json.getJSONArray("localizations");
            resLanguages = new String[languages.length()];
            for (int i = 0; i < resLanguages.length; i++) {
                resLanguages[i] = languages.getString(i);
            }
        } catch (JSONException e) {
            resLanguages = new String[]{"en", "fr"};
        }

        return resLanguages;
    }

    public String getTheme() {
        return getString("theme");
    }

    public List<Image> getSplashScreenBackgrounds() {
        return getFiteredAndroidImages("splashScreens");
    }

    /**
     * Keeps only entries flagged with androidAsset equal to 1. For example, three entries flagged
     * 1, 0 and missing yield a one-item list. An unreadable flag is logged and that entry is left
     * out.
     */
    private List<Image> getFiteredAndroidImages(String imageListKey) {
        List<Image> resImageList = new ArrayList<Image>();

        for (JSONObject imageJObject : getObjectIteratorProperty(imageListKey)) {
            if (imageJObject != null) {
                if (JSONUtils.hasValidProperty(
                        imageJObject,
                        ANDROID_ASSET)) {
                    try {
                        if (imageJObject.getInt(ANDROID_ASSET) == 1) {
                            resImageList.add(new JsonImage(imageJObject, appData));
                        }
                    } catch (JSONException e) {
                        Log.w(TAG, "Failed to check 'androidAsset' image property", e);
                    }
                }
            }
        }

        return resImageList;
    }

    public Image getIcon() {
        return getImage("icon");
    }

    public List<Image> getLandingScreenBackgrounds() {
        return getFiteredAndroidImages("landingScreens");
    }

    public URL getRssURL() {
        return getURL("rssFeed");
    }

    public String getPackage() {
        return getString("package");
    }

    public boolean featureEnabled(String feature) {
        try {
            JSONArray features = json.getJSONArray(FEATURES);

            // The comparison is exact and case-sensitive. A missing features array means every
            // feature reads as off.
            for (int i = 0, n = features.length(); i < n; i++) {
                if (feature.equals(features.getString(i)))
                    return true;
            }
        } catch (JSONException e) {
        }

        return false;
    }

    public String getFacebookAppId() {
        return getString("facebookAppId");
    }

    public long getCheckinMovingInterval() {
        // The three check-in intervals pass 60, 300 and 600 as fallbacks for absent keys. The code
        // does not fix their unit.
        return getLong("checkinMovingInterval", 60);
    }

    public long getCheckinStationaryInterval() {
        return getLong("checkinStationaryInterval", 300);
    }

    public long getCheckinLifetime() {
        return getLong("checkinLifetime", 600);
    }

    public List<TimeRange> getCheckinTimeRanges() {

        List<TimeRange> timeRanges = new ArrayList<TimeRange>();

        try {
            // Any failure is swallowed and ends the loop: a missing array, a missing start or end,
            // or an unparsable timestamp. The list then holds only the ranges before the first bad
            // entry.
            JSONArray jsonTimeRanges = json.getJSONArray("checkinTimeRanges");

            for (JSONObject timeRange : new JsonObjectArrayIterator(jsonTimeRanges)) {
                Date start = UTC_FORMAT.parse(timeRange.getString("start"));
                Date end = UTC_FORMAT.parse(timeRange.getString("end"));

                timeRanges.add(new TimeRange(start, end));
            }
        } catch (Exception e) {
        }

        return timeRanges;
    }

    public String getTimezone() {
        return getString("timezone");
    }

    public List<Child> getChildren() {

        List<Child> children = new ArrayList<Child>();

        try {
            // The has check turns a missing key into an empty list. A children value that is not
            // an array also yields an empty list, through the catch.
            if (json.has("children")) {
                for (JSONObject childJson : new JsonObjectArrayIterator(json.getJSONArray("children"))) {
                    children.add(new JsonChild(childJson, appData));
                }
            }
        } catch (JSONException e) {
        }

        return children;
    }

    public String getTitle() {
        return getString("title");
    }

    public String getSubtitle() {
        return getString("subtitle");
    }

    @Override
    public String getShortTitle() {
        return getString("shortTitle");
    }

    public String getDescription() {
        return getString("description");
    }

    public URL getURL() {
        return getURL("url");
    }

    public String getAdmission() {
        return getString("admission");
    }

    public String getDirections() {
        return getString("directions");
    }

    public URL getTicketURL() {
        return getURL("ticketUrl");
    }

    public String getTicketPhoneNumber() {
        return getString("ticketPhoneNumber");
    }

    public String getTicketDescription() {
        return getString("ticketDescription");
    }

    public String getTweetMessage() {
        return getString("tweetMessage");
    }

    public String getFacebookShareMessage() {
        return getString("facebookShareMessage");
    }

    public URL getFacebookShareURL() {
        return getURL("facebookShareUrl");
    }

    public Image getMap() {
        return getImage("map");
    }

    public boolean isCheckinEnabled() {
        // The current instant. The locale only picks the calendar and does not shift the time.
        Date today = Calendar.getInstance(Locale.US).getTime();

        for (TimeRange eachTimeRange : getCheckinTimeRanges()) {
            // Both bounds are exclusive, so check-in is off at exactly the start or end instant.
            // With no ranges configured, the result is false.
            if (today.after(eachTimeRange.getStart()) && today.before(eachTimeRange.getEnd()))
                return true;
        }

        return false;
    }

    public String getCheckinUnavailable() {
        return getString("checkinUnavailable");
    }

    public String getCheckinNotCheckedIn() {
        return getString("checkinNotCheckedIn");
    }

    public String getCheckinAnonymousMessage() {
        return getString("checkinAnonymousMessage");
    }

    public String getCheckinFacebookMessage() {
        return getString("checkinFacebookMessage");
    }

    public String getCheckinFacebookShareMessage() {
        return getString("checkinFacebookShareMessage");
    }

    public URL getCheckinFacebookShareUrl() {
        return getURL("checkinFacebookShareUrl");
    }

    public boolean isSouvenirCamContestEnabled() {
        // The contest is on only when this flag is positive and the current time lies strictly
        // inside one of the souvenirCamContestTimeRanges entries.
        int contestFlag = getInt("souvenirCamContest");

        if (contestFlag > 0) {
            Date today = Calendar.getInstance(Locale.US).getTime();

            // Unlike getCheckinTimeRanges, a bad range here is logged and skipped, so later ranges
            // still count.
            for (JSONObject eachTimeRange : getObjectIteratorProperty("souvenirCamContestTimeRanges")) {
                try {
                    Date start = UTC_FORMAT.parse(eachTimeRange.getString("start"));
                    Date end = UTC_FORMAT.parse(eachTimeRange.getString("end"));

                    if (today.after(start) && today.before(end))
                        return true;
                } catch (ParseException exception) {
                    Log.e(TAG, "Could not parse souvenir cam contest time range", exception);
                } catch (JSONException exception) {
                    Log.e(TAG, "Could not parse souvenir cam contest time range", exception);
                }
            }
        }

        return false;
    }

    public String getSouvenirCamContestDestinationEmail() {
        return getString("souvenirCamContestDestinationEmail");
    }

    public String getSouvenirCamContestButtonText() {
        return getString("souvenirCamContestButtonText");
    }

    public String getSouvenirCamContestEmailSubject() {
        return getString("souvenirCamContestEmailSubject");
    }

    public String getSouvenirCamContestEmailBody() {
        return getString("souvenirCamContestEmailBody");
    }

    public String getChildSelectionHeading() {
        return getString("childSelectionHeading");
    }

    public String getChildSelectionDescription() {
        return getString("childSelectionDescription");
    }

    @Override
    public URL getExternalMapURL() {
        return getURL("externalMapUrl");
    }

    @Override
    public Image getCheckinAnonymousMarker() {
        return getImage("checkinAnonymousMarker");
    }

    @Override
    public Festival getParent() {
        Festival parent = null;

        try {
            // The has and isNull checks together mean that both a missing key and an explicit JSON
            // null give null. A new JsonFestival is built on every call.
            if (json.has("parent") && !json.isNull("parent")) {
                parent = new JsonFestival(json.getJSONObject("parent"), appData);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing parent property");
        }

        return parent;
    }

    @Override
    public boolean shouldDisplayButtonLabels() {
        // Labels show unless the key holds a value other than 1. A missing key counts as 1 through
        // the fallback.
        return getLong("displayButtonTitles", 1) == 1;
    }

    @Override
    public String getPassword() {
        // Passes null as the fallback, so an absent key gives null.
        return getString("password", null);
    }

    @Override
    public Date getSelleLorStart() {
        return getDatetime("selleLorStart");
    }

    @Override
    public Date getSelleLorEnd() {
        return getDatetime("selleLorEnd");
    }

    @Override
    public String getSelleLorUnavailableMessageEnglish() {
        return getString("selleLorUnavailableMessage_en");
    }

    @Override
    public String getSelleLorUnavailableMessageFrench() {
        return getString("selleLorUnavailableMessage_fr");
    }

    @Override
    public String getArtezEventId() {
        return getString(ARTEZ_EVENT_ID, null);
    }
}
