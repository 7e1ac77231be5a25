/*
 * Draws places, friends' check-ins and route lines as markers and polylines on a Google map, and
 * opens an external maps app when a marker's info window is tapped. onCreateView asks a
 * MapDisplayActivity host to load data and passes this fragment as the listener, so data comes
 * back through onAppDataLoad. The first such call sets up the map and its listeners and waits for
 * the first camera change before drawing. display() clears the map and starts three AsyncTasks
 * that build markers and route lines off the UI thread and add them to the map in onPostExecute.
 * Each marker's snippet, "Place_i" or "Friend_i", holds its index into the places or checkins
 * list, and the info window and click handlers read that index back.
 */
package com.miretra.mea2.activities.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.MapDisplayActivity;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Image;
import com.miretra.mea2.models.Place;
import com.miretra.mea2.models.Route;
import com.miretra.mea2.models.SynchronizeException;
import com.miretra.mea2.models.checkin.CheckinInfo;
import com.miretra.mea2.models.tags.PlaceTag;
import com.miretra.util.IOUtils;
import com.miretra.util.ImageLoader;
import com.miretra.util.geo.RouteData;
import com.miretra.util.geo.RouteProvider;
import com.miretra.util.network.FacebookUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GoogleMapFragment extends SupportMapFragment implements AppState.OnAppDataLoadedListener {

    /**
     * Used as the log tag and as the prefix of the bundle key, so the key is the canonical class
     * name followed by ".highlightedPlace".
     */
    private static final String TAG = GoogleMapFragment.class.getCanonicalName();

    /**
     * Bundle key to refer to the place which should be highlighted.
     */
    public static final String KEY_HIGHLIGHTED_PLACE_ID = TAG + ".highlightedPlace";

    /**
     * Null until the first onAppDataLoad gets it from getMap(). Whether it is null tells a first
     * load (full setup) apart from a later redraw.
     */
    private GoogleMap map;

    /**
     * Filled once on first load. Place marker snippets hold indices into this list, so getPlace()
     * depends on the list keeping its order while markers are shown.
     */
    private List<Place> places;
    /**
     * Assigned on a background thread by FriendsLoadTask. Friend marker snippets hold indices into
     * this list.
     */
    private List<CheckinInfo> checkins;
    /**
     * Null means no routes, so no KmlLoadTask runs and PlacesLoadTask may fit the camera to the
     * places.
     */
    private List<Route> routes = null;
    private Place highlightedPlace = null;
    private CheckinInfo highlightedFriend = null;

    /**
     * True once onAppDataLoad has run. Each setter sets it back to false, so the next data
     * callback on an existing map redraws with the new values.
     */
    private boolean loaded = false;

    /**
     * The highest zoom we allow (i.e. we don't zoom in closer)
     */
    private static final float MAX_ZOOM = 14.0f;
    
    /**
     * The zoom level that we want to set if we just show one place
     */
    private static final float HIGHLIGHTED_MARKER_ZOOM = 14.0f;

    private static final String GOOGLE_MAPS_URI = "http://maps.google.com/maps?";
    private static final String GOOGLE_MAPS_URI_SOURCE_PARAMETER = "saddr";
    private static final String GOOGLE_MAPS_URI_DESTINATION_PARAMETER = "daddr";
    private static final String GOOGLE_MAPS_URI_TRANSPORTATION_MODE = "&dirflg=d";
    /**
     * Used without a known position, e.g. "geo:0,0?q=48.2,11.6(Town+Hall)" with the label
     * URL-encoded.
     */
    private static final String GEO_COORDINATES_URI = "geo:0,0?q=";
    /** Facebook's Graph API, where the profile pictures are; a setting points it elsewhere. */
    private static final String FACEBOOK_GRAPH_URI = System.getProperty("mea.facebookGraphUrl", "https://graph.facebook.com/");

    /**
     * Snippet prefixes that mark which list a marker's index refers to. FRIEND_PREFIX is 7
     * characters and PLACE_PREFIX is 6, and substring() cuts at exactly those lengths.
     */
    private static final String FRIEND_PREFIX = "Friend_";
    private static final String PLACE_PREFIX = "Place_";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass builds the map view first. Data is requested only while nothing is loaded
        // yet, and only when the host is a MapDisplayActivity; under any other host no data
        // arrives.
        View result = super.onCreateView(inflater, container, savedInstanceState);

        if (!loaded) {
            Activity parent = getActivity();
            if (parent instanceof MapDisplayActivity) {
                MapDisplayActivity mapDisplayActivity = (MapDisplayActivity) parent;
                mapDisplayActivity.loadData(this);
            }
        }

        return result;
    }

    /**
     * Call this before the fragment is loaded to define that a route should be shown.
     * @param routes The route to show.
     */
    public void setRoutes(List<Route> routes) {
        this.routes = routes;
        // Marks the map as stale so the next onAppDataLoad draws again with the new routes.
        this.loaded = false;
    }

    public void setHighlightedPlace(Place highlightedPlace) {
        this.highlightedPlace = highlightedPlace;
        this.loaded = false;
    }

    public void setHighlightedFriend(CheckinInfo highlightedFriend) {
        this.highlightedFriend = highlightedFriend;
        this.loaded = false;
    }
    
    @Override
    public void onAppDataLoad(final AppData appData) {
        // A null map means either the first call or an earlier call that could not get a map. Both
        // take the full setup path.
        if (map == null) {
            // This is the initial load of the fragment
            // We have to load all data and set the map up
            
            {
                // The place ID from the fragment arguments is read only here, on first setup. When
                // present, it replaces any place given through setHighlightedPlace.
                Bundle arguments = getArguments();
                if (arguments != null && arguments.containsKey(KEY_HIGHLIGHTED_PLACE_ID)) {
                    highlightedPlace = appData.getPlace(arguments.getLong(KEY_HIGHLIGHTED_PLACE_ID));
                }
            }

            map = getMap();
            // Returning here leaves map null and loaded unchanged, so a later onAppDataLoad call
            // goes through setup again.
            if (map == null) {
                Log.w(TAG, "Failed to obtain a Google Map object. No places or routes can be displayed.");
                return;
            }

            places = appData.getPlaces(true);

            // The my-location layer is turned on only when the device reports location hardware.
            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
                // Show the user's current location if the device supports location
                map.setMyLocationEnabled(true);
            }

            map.getUiSettings().setZoomControlsEnabled(false);
            
            // A null source makes the map use its built-in location provider for the my-location
            // layer.
            map.setLocationSource(null);

            // getInfoWindow returns null, so the map puts the view from getInfoContents inside its
            // standard bubble.
            map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                @Override
                public View getInfoWindow(Marker marker) {
                    // Keep the default window frame, only the contents are customized
                    return null;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    // A fresh layout is inflated every time a marker's window opens. No view is
                    // reused.
                    LinearLayout result = (LinearLayout) LinearLayout.inflate(GoogleMapFragment.this.getActivity(),R.layout.map_marker_info_window,null);

                    TextView titleText = (TextView) result.findViewById(R.id.map_marker_info_window_title);
                    TextView addressText = (TextView) result.findViewById(R.id.map_marker_info_window_address);
                    TextView phoneNumberText = (TextView) result.findViewById(R.id.map_marker_info_window_phone);

                    // A friend's window shows only the label and hides the address and phone rows.
                    // A marker with neither prefix gets the inflated layout unchanged.
                    if (isFriend(marker)) {
                        CheckinInfo friend = getFriend(marker);
                        titleText.setText(friend.getLabel());

                        addressText.setVisibility(View.GONE);
                        phoneNumberText.setVisibility(View.GONE);

                    } else if (isPlace(marker)) {
                        Place place = getPlace(marker);

                        titleText.setText(place.getTitle());
                        addressText.setText(place.getAddress());
                        String phoneNumber = place.getPhoneNumber();
                        // An empty phone number hides the phone row instead of showing a blank
                        // line.
                        if (phoneNumber.isEmpty()) {
                            phoneNumberText.setVisibility(View.GONE);
                        } else {
                            phoneNumberText.setText(phoneNumber);
                        }
                    }

                    return result;
                }
            });

            // Tapping an info window hands the marker's position to an external maps app through
            // an ACTION_VIEW intent.
            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    String destinationLatitude;
                    String destinationLongitude;
                    String destinationLabel;

                    if (isFriend(marker)) {
                        CheckinInfo friend = getFriend(marker);
                        destinationLatitude = String.valueOf(friend.getLatitude());
                        destinationLongitude = String.valueOf(friend.getLongitude());
                        destinationLabel = friend.getLabel();
                    } else if (isPlace(marker)) {
                        Place place = getPlace(marker);
                        destinationLatitude = String.valueOf(place.getLatitude());
                        destinationLongitude = String.valueOf(place.getLongitude());
                        destinationLabel = place.getTitle();
                    } else {
                        // Markers whose snippet has neither prefix are ignored.
                        return;
                    }

                    Location currentLocation = null;

                    // getMyLocation() can still return null, for example before the first fix.
                    // That case falls through to the plain geo URI.
                    if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
                        currentLocation = GoogleMapFragment.this.map.getMyLocation();
                    }

                    try {
                        Intent intent;

                        // Without a start point only the destination can be shown, labeled in
                        // parentheses after its coordinates.
                        if (currentLocation == null) {
                            // We don't know the current location
                            // => We can't construct directions but only show the destination
                            intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(
                                        GEO_COORDINATES_URI +
                                        destinationLatitude + "," + destinationLongitude +
                                        "(" + URLEncoder.encode(destinationLabel, "utf-8") + ")"));
                        } else {
                            // We know the current location
                            // => Construct directions
                            intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(
                                        GOOGLE_MAPS_URI +
                                        GOOGLE_MAPS_URI_SOURCE_PARAMETER + "=" + currentLocation.getLatitude() + "," + currentLocation.getLongitude() +
                                        "&" + GOOGLE_MAPS_URI_DESTINATION_PARAMETER + "=" + destinationLatitude + "," + destinationLongitude +
                                        GOOGLE_MAPS_URI_TRANSPORTATION_MODE));
                        }

                        // Both failures are only logged. If no app handles the intent, nothing
                        // visible happens.
                        startActivity(intent);

                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "Could not find a maps app on the device", e);
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "Could not encode destination label " + destinationLabel, e);
                    }
                }
            });

            // Drawing waits for the first camera change. The listener then removes itself, so
            // later pans and zooms by the user do not clear and redraw the map.
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    display(appData);

                    // We only want to load the data once
                    // => Unregister the listener.
                    map.setOnCameraChangeListener(null);
                }
            });

        } else if (!loaded) {
            // We already have the data but it is not shown on the map yet
            display(appData);
        }

        // Set even while the first draw still waits for the camera change, so a repeat callback
        // before then does not draw twice.
        loaded = true;
    }

    /**
     * clear() removes every marker and polyline first. The current highlight and route values are
     * then copied into the tasks, so setters called later do not affect a draw already in
     * progress.
     */
    private void display(AppData appData) {
        map.clear();

        new PlacesLoadTask(highlightedPlace, highlightedFriend, routes).execute();
        new FriendsLoadTask(appData, highlightedFriend).execute();
        if (routes != null) {
            new KmlLoadTask().execute(routes);
        }
    }

    /**
     * A marker counts as a place only by its snippet prefix. It has no other link to the place.
     */
    private boolean isPlace(Marker marker) {
        return marker.getSnippet().startsWith(PLACE_PREFIX);
    }

    private boolean isFriend(Marker marker) {
        return marker.getSnippet().startsWith(FRIEND_PREFIX);
    }

    /**
     * Example: snippet "Place_12" → substring(6) gives "12" → places.get(12).
     */
    private Place getPlace(Marker marker) {
        String placeIndexString = marker.getSnippet().substring(PLACE_PREFIX.length());
        int placeIndex = Integer.parseInt(placeIndexString);
        return places.get(placeIndex);
    }

    /**
     * Example: snippet "Friend_3" → substring(7) gives "3" → checkins.get(3).
     */
    private CheckinInfo getFriend(Marker marker) {
        String friendIndexString = marker.getSnippet().substring(FRIEND_PREFIX.length());
        int friendIndex = Integer.parseInt(friendIndexString);
        return checkins.get(friendIndex);
    }


    /**
     * Builds one MarkerOptions per place with valid coordinates on a background thread, then adds
     * them and positions the camera on the UI thread.
     */
    private class PlacesLoadTask extends AsyncTask<Void,Void,List<MarkerOptions>> {

        private Place highlightedPlace;
        private CheckinInfo highlightedFriend;
        private List<Route> routes;

        /**
         * Written in doInBackground and read in onPostExecute. -1 and null mean the highlighted
         * place was not found or had no coordinates.
         */
        private LatLng highlightedPlaceCoordinates = null;
        private int highlightedPlaceIndex = -1;

        /**
         * Collects the position of every place that gets a marker. onPostExecute uses it to fit
         * the camera.
         */
        private LatLngBounds.Builder bounds;

        public PlacesLoadTask(Place highlightedPlace, CheckinInfo highlightedFriend, List<Route> routes) {
            this.highlightedPlace = highlightedPlace;
            this.highlightedFriend = highlightedFriend;
            this.routes = routes;
        }

        @Override
        protected List<MarkerOptions> doInBackground(Void... params) {
            List<MarkerOptions> result = new ArrayList<MarkerOptions>(places.size());
            bounds = LatLngBounds.builder();

            // If a place has an icon, we need to download it and for this we have the ImageLoader.
            // One instance is used for all places.
            ImageLoader loader = new ImageLoader(GoogleMapFragment.this.getActivity(), false);

            // i is the index in the full places list, not a count of markers, so snippets stay
            // valid even when places are skipped.
            for (int i=0; i<places.size(); i++) {
                final Place p = places.get(i);
                double latitude = p.getLatitude();
                double longitude = p.getLongitude();

                // Places with a NaN coordinate get no marker and do not widen the bounds.
                if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
                    final LatLng position = new LatLng(latitude, longitude);

                    // Example: the fifth place (i = 4) gets snippet "Place_4".
                    final MarkerOptions markerOptions =
                            new MarkerOptions()
                                .snippet(PLACE_PREFIX + Integer.toString(i))
                                .position(position)
                                .title(p.getTitle());

                    // Only the first tag's icon is used. Places without tags or icons keep the
                    // default pin.
                    List<PlaceTag> tags = p.getTags();
                    if (!tags.isEmpty()) {
                        PlaceTag tag = tags.get(0);
                        Image icon = tag.getIcon();

                        if (icon != null) {
                            URL iconURL = icon.getSafeURL();
                            if (iconURL != null) {
                                // The listener changes the shared MarkerOptions when the bitmap
                                // arrives. A null bitmap leaves the default pin.
                                loader.load(iconURL, new ImageLoader.LoadListener() {
                                    @Override
                                    public void onLoaded(URL url, Bitmap bmp) {
                                        if (bmp != null) {
                                            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));
                                        }
                                    }
                                });
                            }
                        }
                    }
                    result.add(markerOptions);
                    bounds.include(position);

                    // Places are matched by ID, not by object identity, so a Place taken from the
                    // arguments still matches its entry in the list.
                    if (highlightedPlace != null && p.getId() == highlightedPlace.getId()) {
                        highlightedPlaceCoordinates = position;
                        highlightedPlaceIndex = i;
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<MarkerOptions> markersToShow) {
            // Runs on the UI thread, where the map may be changed.
            for (MarkerOptions markerOptions : markersToShow) {
                Marker marker = map.addMarker(markerOptions);

                // The index is read back from the snippet so the highlighted place's marker can
                // open its info window right away.
                int index = Integer.parseInt(markerOptions.getSnippet().substring(PLACE_PREFIX.length()));
                if (index == highlightedPlaceIndex) {
                    marker.showInfoWindow();
                }

                // A highlighted place wins: the camera animates to it at zoom 14. Otherwise the
                // places are fitted with 30 px padding only when there are no routes and no
                // highlighted friend, since those tasks position the camera themselves. With no
                // markers this loop never runs, so the camera stays where it was.
                if (highlightedPlaceCoordinates != null) {
                    CameraPosition camera = new CameraPosition.Builder().target(highlightedPlaceCoordinates).zoom(HIGHLIGHTED_MARKER_ZOOM).build();
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(camera));
                } else if (routes == null && highlightedFriend == null) {
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(),30));

                    // Example: two places a few hundred metres apart may fit at zoom 17, which is
                    // then reset to 14.
                    if (map.getCameraPosition().zoom > MAX_ZOOM) {
                        map.moveCamera(CameraUpdateFactory.zoomTo(MAX_ZOOM));
                    }
                }
            }
        }
    }

    /**
     * Downloads the friends checked in for the Facebook user named in the arguments, together with
     * their profile pictures, and turns them into markers.
     */
    private class FriendsLoadTask extends AsyncTask<Void,Void,List<MarkerOptions>> {

        private AppData appData;
        private CheckinInfo highlightedFriend;
        private LatLng highlightedFriendCoordinates = null;
        private int highlightedFriendIndex = -1;

        public FriendsLoadTask(AppData appData, CheckinInfo highlightedFriend) {
            this.appData = appData;
            this.highlightedFriend = highlightedFriend;
        }

        @Override
        protected List<MarkerOptions> doInBackground(Void... params) {
            Bundle arguments;
            String facebookUserId;
            List<MarkerOptions> result = null;

            // Without arguments or without the Facebook user ID, the result stays null and no
            // friend markers appear.
            if ((arguments = getArguments()) != null &&
                    (arguments.containsKey(MapDisplayActivity.BUNDLE_KEY_FACEBOOK_USER_ID))) {

                facebookUserId = arguments.getString(MapDisplayActivity.BUNDLE_KEY_FACEBOOK_USER_ID);

                try {
                    // Sets the shared checkins field that info window lookups rely on.
                    checkins = FacebookUtils.getCheckedInFriends(appData, facebookUserId);
                } catch (SynchronizeException e) {
                    Log.e(TAG, "Could not download list of checked in friends", e);
                    // A null result tells onPostExecute to add nothing.
                    return null;
                }

                result = new ArrayList<MarkerOptions>(checkins.size());

                // As with places, i indexes the full checkins list, so friends skipped for NaN
                // coordinates leave gaps in the snippet numbers.
                for (int i=0; i<checkins.size(); i++) {
                    final CheckinInfo c = checkins.get(i);

                    double latitude = c.getLatitude();
                    double longitude = c.getLongitude();

                    if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
                        final LatLng position = new LatLng(latitude, longitude);

                        final MarkerOptions markerOptions =
                                new MarkerOptions()
                                        .snippet(FRIEND_PREFIX + Integer.toString(i))
                                        .position(position)
                                        .title(c.getLabel());

                        // When the picture download fails, the friend keeps the default pin.
                        try {
                            // The pixel size from the dimension resource is requested for both
                            // width and height of the picture.
                            final int profilePictureSize = GoogleMapFragment.this
                                    .getResources().getDimensionPixelSize(R.dimen.facebook_profile_picture_in_map_size);

                            // Example: for size 96 the URL becomes the Graph base, the friend's
                            // Facebook ID, then "/picture?width=96&height=96".
                            String profilePictureUrl = FACEBOOK_GRAPH_URI +
                                            c.getFacebookId() +
                                            "/picture?width=" + profilePictureSize +
                                            "&height=" + profilePictureSize;

                            Log.d(TAG, "Downloading Facebook profile picture: " + profilePictureUrl);

                            // If Facebook's Active Session is available, we have to pass the token
                            Session session;
                            // The access token is appended only when an opened active session
                            // exists.
                            if ((session = Session.getActiveSession()) != null && session.isOpened()) {
                                String token = session.getAccessToken();
                                if (token != null) {
                                    profilePictureUrl += "&access_token=" + token;
                                }
                            }

                            // A new client is created for each friend and shut down once its
                            // picture is read.
                            final HttpClient httpClient = new DefaultHttpClient();
                            final HttpGet httpGet = new HttpGet(profilePictureUrl);

                            final HttpResponse response = httpClient.execute(httpGet);

                            // The whole response body is read into memory before the client is
                            // shut down and the bytes are decoded.
                            final InputStream inputStream = response.getEntity().getContent();
                            final byte[] profilePictureBytes = IOUtils.readFullBytes(inputStream);
                            httpClient.getConnectionManager().shutdown();
                            final Bitmap profilePicture = BitmapFactory.decodeByteArray(profilePictureBytes, 0, profilePictureBytes.length);

                            // decodeByteArray returns null for bytes it cannot decode, and then
                            // the default pin stays.
                            if (profilePicture != null) {
                                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(profilePicture));
                            }

                        } catch (MalformedURLException e) {
                            Log.e(TAG, "Could not download profile picture for Facebook ID " + c.getFacebookId(), e);
                        } catch (IllegalStateException e) {
                            Log.e(TAG, "Could not download profile picture for Facebook ID " + c.getFacebookId(), e);
                        } catch (ClientProtocolException e) {
                            Log.e(TAG, "Could not download profile picture for Facebook ID " + c.getFacebookId(), e);
                        } catch (IOException e) {
                            Log.e(TAG, "Could not download profile picture for Facebook ID " + c.getFacebookId(), e);
                        }
                        // The marker is added whether or not the picture was fetched.
                        result.add(markerOptions);

                        // Friends are matched by Facebook ID with equals(), not by CheckinInfo
                        // identity.
                        if (highlightedFriend != null && c.getFacebookId().equals(highlightedFriend.getFacebookId())) {
                            highlightedFriendCoordinates = position;
                            highlightedFriendIndex = i;
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<MarkerOptions> result) {
            // Null means there was no user ID or the check-in download failed.
            if (result != null) {
                for (MarkerOptions markerOptions : result) {
                    Marker marker = map.addMarker(markerOptions);

                    int index = Integer.parseInt(markerOptions.getSnippet().substring(FRIEND_PREFIX.length()));
                    if (index == highlightedFriendIndex) {
                        marker.showInfoWindow();
                    }

                    // Animates to the highlighted friend at the same fixed zoom used for a
                    // highlighted place.
                    if (highlightedFriendCoordinates != null) {
                        CameraPosition camera = new CameraPosition.Builder().target(highlightedFriendCoordinates).zoom(HIGHLIGHTED_MARKER_ZOOM).build();
                        map.animateCamera(CameraUpdateFactory.newCameraPosition(camera));
                    }
                }
            }
        }
    }

    /**
     * Fetches and parses each route's KML on a background thread, then draws the routes as
     * polylines and fits the camera to them.
     */
    private class KmlLoadTask extends AsyncTask<List<Route>,Void,List<RouteData>> {

        @Override
        protected List<RouteData> doInBackground(List<Route>... params) {
            // Only the first argument list is read. display() passes exactly one list, the routes.
            List<RouteData> result = new ArrayList<RouteData>(params[0].size());

            for (Route route : params[0]) {
                InputStream inputStream = null;
                try {
                    // Routes without a KML URL are skipped and add no entry.
                    URL url = route.getKmlURL();
                    if (url != null) {

                        URLConnection connection = url.openConnection();
                        inputStream = connection.getInputStream();
                        // RouteProvider turns the KML stream into segments of coordinate pairs.
                        RouteData routeData = RouteProvider.getRoute(inputStream);
                        result.add(routeData);
                    }
                } catch (MalformedURLException e) {
                    Log.w(TAG, "Error while downloading route KML", e);
                } catch (IOException e) {
                    Log.w(TAG, "Error while downloading route KML", e);
                } finally {
                    // The stream is closed in finally, so it is closed whether or not parsing
                    // succeeded.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            Log.w(TAG, "Error while closing route KML stream", e);
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<RouteData> result) {
            // Collects every route point so the camera can cover all routes at once.
            LatLngBounds.Builder bounds = LatLngBounds.builder();
            boolean hasElements = false;

            for (RouteData routeData : result) {
                // Each segment becomes its own polyline, so separate segments are not joined by a
                // line.
                for (ArrayList<double[]> segment : routeData.getRouteSegments()) {
                    PolylineOptions polylineOptions = new PolylineOptions();

                    for (double[] coordinates : segment) {
                        // Pairs are stored longitude first, as in KML, e.g. [11.5, 48.1] →
                        // LatLng(48.1, 11.5).
                        LatLng point = new LatLng(coordinates[1],coordinates[0]);
                        polylineOptions.add(point);
                        bounds.include(point);

                        hasElements = true;
                    }

                    map.addPolyline(polylineOptions);
                }
            }

            // The flag makes sure build() is only called on a builder that holds at least one
            // point. If no route yielded points, the camera is left as it is.
            if (hasElements) {
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(),30));

                if (map.getCameraPosition().zoom > MAX_ZOOM) {
                    map.moveCamera(CameraUpdateFactory.zoomTo(MAX_ZOOM));
                }
            }
        }
    }
}
