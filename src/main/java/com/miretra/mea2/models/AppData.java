/*
 * Keeps an app's content as one JSON store in memory, fills it from a private file or a bundled
 * asset, refreshes it from a remote API by full or incremental download, and writes it back to
 * disk on a background task. Typed model lists are built on demand from named arrays in the store,
 * and only items whose status equals the published value are kept. The store and its last-update
 * time are guarded by a fair read-write lock, all file access is serialized on the AppData class
 * monitor, and listeners sit under a separate lock and are called on the main thread. A caller
 * sets a Context and a positive app id, calls initialLoad, then update; a last-update time of zero
 * forces a full download.
 */
package com.miretra.mea2.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.miretra.mea2.AppConfig;
import com.miretra.mea2.models.client.AndroidUpdateInfo;
import com.miretra.mea2.models.client.JsonAndroidUpdateInfo;
import com.miretra.mea2.models.tags.EventTag;
import com.miretra.mea2.models.tags.JsonEventTag;
import com.miretra.mea2.models.tags.JsonMediaTag;
import com.miretra.mea2.models.tags.JsonPageTag;
import com.miretra.mea2.models.tags.JsonPlaceTag;
import com.miretra.mea2.models.tags.MediaTag;
import com.miretra.mea2.models.tags.PageTag;
import com.miretra.mea2.models.tags.PlaceTag;
import com.miretra.util.IOUtils;
import com.miretra.util.network.HttpClientFactory;
import com.google.gson.stream.JsonToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one app id. Most lookups catch parse errors and return an empty list or null
 * rather than throwing.
 */
@SuppressLint("UseSparseArrays")
public class AppData {

    private static final String TAG = AppData.class.getName();

    /**
     * Compared with each item's integer "status" field, which is widened to long. Only items whose
     * status is 2 become model objects in the list builders.
     */
    private static final long STATUS_PUBLISHED = 2;
    /**
     * Largest last-update time the reader reported, in milliseconds. Zero means nothing was loaded
     * or the store was wiped, and update() treats it as a request for a full download. It is
     * written only while the write lock is held.
     */
    private long maxLastUpdated;

    private Context context;
    /**
     * Guarded by listenersLock. Being a set, adding the same listener twice keeps a single entry.
     */
    private Set<AppDataListener> listeners = new HashSet<>();

    /**
     * Guards jsonStore and maxLastUpdated. The file-writing paths take the class monitor first and
     * this lock second, always in that order.
     */
    private ReadWriteLock dataLock;
    private Object listenersLock;

    /**
     * setJsonStore swaps this reference after an update, while load and wipeMemory change the
     * existing object in place.
     */
    private JsonStore jsonStore;

    /**
     * Lazily built by initLanguages; null until getLanguages or setPreferredLanguage fills it.
     */
    private String[] languages = null;
    /**
     * Defaults to -1. The asserts require a value above zero before any file name or URL is built
     * from it.
     */
    private long appId = -1;

    private String preferredLanguage;

    /**
     * Does no I/O. The store stays empty until initialLoad or update runs.
     */
    public AppData(Context c, long appId, String preferredLang) {
        jsonStore = new JsonStore();
        this.context = c;
        this.appId = appId;
        this.preferredLanguage = preferredLang;
        // Passing true makes the lock fair, so threads acquire it roughly in arrival order and a
        // writer swapping the store is not held off forever by a stream of readers.
        this.dataLock = new ReentrantReadWriteLock(true);
        this.listenersLock = new Object();
    }

    /**
     * Replaces the Context that every file, asset and package-manager call in this class uses.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Reads the id under the read lock, like the other accessors of shared state.
     */
    public long getAppId() {
        try {
            Log.d(TAG, "In getAppId - acquiring JSON data read lock. Thread " + Thread.currentThread().getId());
            this.dataLock.readLock().lock();
            return appId;
        } finally {
            Log.d(TAG, "In getAppId - releasing JSON data read lock. Thread " + Thread.currentThread().getId());
            this.dataLock.readLock().unlock();
        }
    }

    /**
     * isEmpty and hasFinishedLoading test the same length and always return opposite values.
     */
    public boolean isEmpty() {
        try {
            Log.d(TAG, "In isEmpty - acquiring JSON data read lock. Thread " + Thread.currentThread().getId());
            this.dataLock.readLock().lock();
            return jsonStore.length() == 0;
        } finally {
            Log.d(TAG, "In isEmpty - releasing JSON data read lock. Thread " + Thread.currentThread().getId());
            this.dataLock.readLock().unlock();
        }
    }

    public boolean hasFinishedLoading() {
        try {
            Log.d(TAG, "In hasFinishedLoading - acquiring JSON data read lock. Thread " + Thread.currentThread().getId());
            this.dataLock.readLock().lock();
            return jsonStore.length() > 0;
        } finally {
            Log.d(TAG, "In hasFinishedLoading - releasing JSON data read lock. Thread " + Thread.currentThread().getId());
            this.dataLock.readLock().unlock();
        }
    }

    /**
     * loadLocalJSON logs most of its own failures. Only errors thrown from its asset fallback
     * block escape to here and are wrapped.
     */
    public void initialLoad() throws SynchronizeException {

        try {
            loadLocalJSON();
        } catch (IOException e) {
            Log.e(TAG, "Error Parsing Local JSON Store", e);
            throw new SynchronizeException(e);
        } catch (JSONException e) {
            Log.e(TAG, "Error Parsing Local JSON Store", e);
            throw new SynchronizeException(e);
        }
    }


    /**
     * @return true if there was an update
     * @throws SynchronizeException
     */
    public boolean update() throws SynchronizeException {
        // Java assertions are off unless explicitly enabled, so by default a null context fails
        // later, at its first use.
        assert this.context != null : "Context not set before using AppData";
        try {
            boolean updated = false;
            InputStream updateStream;
            Log.d(TAG, "In update - acquiring JSON data read lock. Thread " + Thread.currentThread().getId());
            this.dataLock.readLock().lock();
            // A wiped or never-loaded store forces the full download branch below.
            boolean flushCache = maxLastUpdated == 0;
            // The incremental path fills a separate store seeded from the current one. Readers
            // keep seeing the old store until setJsonStore swaps it in.
            JsonStore updatedJsonStore = new JsonStore();
            if (!flushCache) {
                updatedJsonStore.applyUpdate(jsonStore);
            }
            Log.d(TAG, "In update - releasing JSON data read lock. Thread " + Thread.currentThread().getId());
            // The read lock is released before any network I/O, so readers and the writer are not
            // blocked during the download.
            this.dataLock.readLock().unlock();

            long newLastUpdated;
            if (flushCache) {// all content
                Log.i(TAG, "Downloading Full API");

                // save the content file off so we don't have to redownload
                copy(openUpdateFor(0), context.openFileOutput(getAppFileName() + "-full", Context.MODE_PRIVATE));

                updateStream = context.openFileInput(getAppFileName() + "-full");

                // Parses the stream into updatedJsonStore and returns the largest last-update time
                // the reader saw.
                newLastUpdated = update(updateStream, updatedJsonStore);
                setJsonStore(updatedJsonStore, newLastUpdated);
                // Persists the new store to the app file on a background thread. The full path
                // always reports that an update happened.
                new SaveLocalJsonTask().execute(jsonStore);
                updated = true;
            } else {
                Log.d(TAG, "Start update for changes since " + maxLastUpdated);
                updateStream = openUpdateFor(maxLastUpdated);
                newLastUpdated = update(updateStream, updatedJsonStore);
                // The new store is swapped in only if the server reported something newer. For
                // example, with a stored time of 5000 and a returned time of 5000, the fresh store
                // is dropped and false is returned.
                if (newLastUpdated > maxLastUpdated) {
                    setJsonStore(updatedJsonStore, newLastUpdated);
                    new SaveLocalJsonTask().execute(jsonStore);
                    updated = true;
                }
            }// end else

            return updated;
        } catch (Exception e) {
            throw new SynchronizeException(e);
        }
    }

    /**
     * Fetches the Android endpoint for this app and compares its version code with the installed
     * one. It returns the info only when the remote code is strictly higher: installed 12 and
     * remote 12 gives null, remote 13 gives the info.
     */
    public AndroidUpdateInfo appUpdateCheck() throws SynchronizeException {
        assert this.appId > 0 : "App id not set";
        try {
            InputStream updateStream = openContent(AppConfig.API_PREFIX + appId + AppConfig.API_SUFFIX + AppConfig.API_ANDROID_SUFFIX);
            JsonStore updateInfoStore = new JsonStore();
            MEAJsonReader updateReader = new MEAJsonReader(new InputStreamReader(updateStream));
            try {
                updateReader.loadObjectInto(updateInfoStore);
                AndroidUpdateInfo updateInfo = new JsonAndroidUpdateInfo(updateInfoStore, this);
                PackageManager packageManager = context.getPackageManager();
                PackageInfo pInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                Log.d(TAG, "Current version is " + pInfo.versionCode);
                Log.d(TAG, "App market version is " + updateInfo.getVersionCode());
                return updateInfo.getVersionCode() > pInfo.versionCode ? updateInfo : null;
            } catch (JSONException joe) {
                throw new SynchronizeException(joe);
            } finally {
                // The reader is closed even when parsing or the package lookup fails.
                updateReader.close();
            }
        } catch (ClientProtocolException e) {
            throw new SynchronizeException(e);
        } catch (PackageManager.NameNotFoundException e) {
            throw new SynchronizeException(e);
        } catch (IOException e) {
            throw new SynchronizeException(e);
        }

    }

    /**
     * The reference and its timestamp change together under the write lock, so no reader ever sees
     * a new store paired with an old time.
     */
    private void setJsonStore(JsonStore updatedJsonStore, long maxLastUpdated) {
        Log.d(TAG, "In setJsonStore - acquiring JSON data write lock. Thread " + Thread.currentThread().getId());
        this.dataLock.writeLock().lock();
        this.jsonStore = updatedJsonStore;
        this.maxLastUpdated = maxLastUpdated;
        Log.d(TAG, "In setJsonStore - releasing JSON data write lock. Thread " + Thread.currentThread().getId());
        this.dataLock.writeLock().unlock();

    }

    /**
     * Holds the class monitor that the file writers also take, so reading the private file never
     * interleaves with a save or a wipe of it.
     */
    private void loadLocalJSON() throws IOException, JSONException {
        Log.d(TAG, "In loadLocalJSON - acquiring AppData class lock. Thread " + Thread.currentThread().getId());
        synchronized (AppData.class) {
            // Once the store has content, further calls do nothing.
            if (!hasFinishedLoading()) {
                try {
                    Log.i(TAG, "Loading local JSON");
                    load(context.openFileInput(getAppFileName()));
                    Log.i(TAG, "Done Loading local JSON");
                } catch (JSONException joe) {
                    Log.e(TAG, "Error Parsing Local JSON Store", joe);
                } catch (FileNotFoundException e) {
                    // On first run there is no private file yet. The bundled asset of the same
                    // name is copied into private storage and then loaded from there. An
                    // IOException other than a missing file, or a JSONException, thrown in this
                    // block escapes to initialLoad.
                    try {
                        Log.i(TAG, "Loading content from assets");
                        copy(context.getAssets().open(getAppFileName()), context.openFileOutput(getAppFileName(), Context.MODE_PRIVATE));
                        load(context.openFileInput(getAppFileName()));
                    } catch (FileNotFoundException e1) {
                        Log.e(TAG, "Error Parsing JSON from assets", e1);
                    }//end try
                } catch (IOException ioe) {
                    Log.e(TAG, "Error reading local JSON Store", ioe);
                }
            }
        }
        Log.d(TAG, "In loadLocalJSON - releasing AppData class lock. Thread " + Thread.currentThread().getId());
    }

    /**
     * Copies until read() returns -1, then closes both streams.
     */
    private void copy(InputStream input, OutputStream output) throws IOException {
        // Reading stops only when read returns -1. A read of zero bytes writes nothing and the
        // loop continues.
        byte[] buffer = new byte[4096];
        int readSize;
        try {
            while ((readSize = input.read(buffer)) >= 0) {
                output.write(buffer, 0, readSize);
            }
        } finally {
            input.close();
            output.close();
        }
    }

    /**
     * The stored time is in milliseconds and is sent as rounded seconds. For example, 1499 becomes
     * since=1 and 1500 becomes since=2. Zero or less requests the full content with no query.
     */
    private InputStream openUpdateFor(long lastUpdated) throws IOException {
        assert this.appId > 0 : "App id not set";
        return lastUpdated > 0 ? openContent(AppConfig.API_PREFIX + appId + AppConfig.API_SUFFIX + "?" + "since=" + Math.round(lastUpdated / 1000.0)) : openContent(AppConfig.API_PREFIX + appId + AppConfig.API_SUFFIX);
    }

    /**
     * Returns the raw response body stream, which the caller must close. The status code is not
     * checked here.
     */
    private InputStream openContent(String url) throws IOException, ClientProtocolException {
        HttpClient client = HttpClientFactory.getClient();

        HttpGet get = new HttpGet(url);
        Log.d(TAG, "Downloading " + url);
        get.setHeader("Cache-Control", "no-cache");
        get.setHeader("Cache-Control", "no-store");
        HttpResponse response = client.execute(get);
        return response.getEntity().getContent();
    }

    /**
     * The base name for the cached store, for example "app42.json" for id 42. The "-full" download
     * file and the bundled asset use the same base.
     */
    private String getAppFileName() {
        assert this.appId > 0 : "App id not set";
        return "app" + appId + ".json";
    }

    public void addListener(AppDataListener listener) {
        Log.d(TAG, "In addListener - acquiring listeners lock. Thread " + Thread.currentThread().getId());
        synchronized (listenersLock) {
            listeners.add(listener);
        }
        Log.d(TAG, "In addListener - releasing listeners lock. Thread " + Thread.currentThread().getId());
    }

    public void removeListener(AppDataListener listener) {
        Log.d(TAG, "In removeListener - acquiring listeners lock. Thread " + Thread.currentThread().getId());
        synchronized (listenersLock) {
            listeners.remove(listener);
        }
        Log.d(TAG, "In removeListener - releasing listeners lock. Thread " + Thread.currentThread().getId());
    }

    /**
     * The set is copied under the lock, so listeners may add or remove themselves during a
     * callback without changing the set being iterated. The callbacks are posted to the main
     * looper, so they run later on the UI thread, not inside this call.
     */
    public void notifyListeners() {
        Log.d(TAG, "In notifyListeners - acquiring listeners lock. Thread " + Thread.currentThread().getId());
        final AppDataListener[] listenersCopy;
        synchronized (listenersLock) {
            listenersCopy = new AppDataListener[listeners.size()];
            int j = 0;
            for (AppDataListener listener : listeners) {
                listenersCopy[j++] = listener;
            }
        }
        Log.d(TAG, "In notifyListeners - releasing listeners lock. Thread " + Thread.currentThread().getId());
        // Build a handler associated with the UI thread, but outside the activity
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (AppDataListener listener : listenersCopy) {
                    // Each listener receives this AppData instance; the set gives no ordering
                    // between listeners.
                    listener.onAppDataChanged(AppData.this);
                }
            }
        });
    }

    public void wipe() {
        // wipeMemory empties the same store object in place, so the save below writes "{}" over
        // the app file. The time is also reset to zero, so the next update downloads everything.
        wipeMemory();
        // Save back down to cache
        new SaveLocalJsonTask().execute(jsonStore);
    }

    public void wipeMemory() {
        // clear the data in memory
        try {
            Log.d(TAG, "In wipeMemory - acquiring JSON data write lock. Thread " + Thread.currentThread().getId());
            this.dataLock.writeLock().lock();
            Log.d(TAG, "Wiping JSON from memory");
            // Removing through the key iterator empties the store without replacing the reference.
            for (Iterator<?> iter = jsonStore.keys(); iter.hasNext(); ) {
                iter.next();
                iter.remove();
            }
            // Resetting to zero is what makes the next update() take the full-download branch.
            this.maxLastUpdated = 0;
        } finally {
            Log.d(TAG, "In wipeMemory - releasing JSON data write lock. Thread " + Thread.currentThread().getId());
            this.dataLock.writeLock().unlock();
        }
    }

    /**
     * Deletes every private file whose name starts with "app", "event" or "page". That covers the
     * cached store, the "-full" download and the per-object "events-<id>" and "pages-<id>" files
     * written by saveObject. The in-memory store is left untouched.
     */
    public void wipeFiles() {
        Log.d(TAG, "In wipeFiles - acquiring AppData class lock. Thread " + Thread.currentThread().getId());
        synchronized (AppData.class) {
            File dir = context.getFilesDir();
            File[] files = dir.listFiles();
            // listFiles returns null when the directory cannot be listed, in which case nothing is
            // deleted.
            if (files != null) {
                for (File file : files) {
                    if (file.getName().startsWith("app") || file.getName().startsWith("event") || file.getName().startsWith("page")) {
                        file.delete();
                    }
                }
            }
        }
        Log.d(TAG, "In wipeFiles - releasing AppData class lock. Thread " + Thread.currentThread().getId());
    }


    public List<Event> findEvents(Criteria<Event> criteria) {
        return findEvents(criteria, Event.SORT_NONE);
    }

    /**
     * A null criteria returns every published event. A JSON error leaves the empty default list,
     * and a null comparator keeps the store's order.
     */
    public List<Event> findEvents(Criteria<Event> criteria, Comparator<Event> eDisplayComparator) {
        List<Event> filteredEvents = Collections.emptyList();

        try {
            if (criteria == null) {
                filteredEvents = this.getEvents();
            } else {
                filteredEvents = new ArrayList<Event>();
                for (Event each : this.getEvents()) {
                    if (criteria.matches(each)) {
                        filteredEvents.add(each);
                    }
                }
            }
        } catch (JSONException joe) {
            Log.e(TAG, "Error parsing events", joe);
        }

        if (eDisplayComparator != null) {
            Collections.sort(filteredEvents, eDisplayComparator);
        }
        return filteredEvents;
    }

    /**
     * Returns the first match in store order. The criteria must not be null, because matches is
     * called on it directly.
     */
    public Event findEvent(Criteria<Event> criteria) {
        try {
            for (Event event : this.getEvents()) {
                if (criteria.matches(event)) {
                    return event;
                }
            }
        } catch (JSONException joe) {
            Log.e(TAG, "Error parsing events", joe);
        }
        return null;
    }


    /**
     * First tries the full event object kept by saveObject or shipped as an asset, which still has
     * the fields shrinkEvent removed from the store. If none is found, it falls back to scanning
     * the store for the id.
     */
    public Event findEventById(final long id) {
        try {
            JSONObject eventJson = expandJson("events", id);
            if (eventJson != null) {
                return new JsonEvent(eventJson, this);
            }
        } catch (JSONException e) {
        }
        return findEvent(new Criteria<Event>() {
            @Override
            public boolean matches(Event event) {
                return event.getId() == id;
            }
        });
    }

    /**
     * Compares the two UTC offsets at the event's start instant. Two different zone ids with the
     * same offset at that moment count as local.
     */
    public boolean isEventLocal(Event event) {
        TimeZone deviceTimeZone = TimeZone.getDefault();
        TimeZone festivalTimeZone = TimeZone.getTimeZone(this.getFestival().getTimezone());
        int deviceGMToffset = deviceTimeZone.getOffset(event.getStart().getTime());
        int festivalGMToffset = festivalTimeZone.getOffset(event.getStart().getTime());
        return deviceGMToffset == festivalGMToffset;
    }

    public List<Page> findPages(Criteria<Page> criteria) {
        return findPages(criteria, Page.SORT_NONE);
    }

    /**
     * Page.ALL and Page.SORT_NONE are compared by identity. Passing ALL skips filtering, and
     * passing SORT_NONE skips sorting, which keeps store order.
     */
    public List<Page> findPages(Criteria<Page> criteria, Comparator<Page> eDisplayComparator) {
        List<Page> filteredEvents = Collections.emptyList();

        if (criteria == Page.ALL) {
            filteredEvents = this.getPages();
        } else {
            filteredEvents = new ArrayList<Page>();
            for (Page each : this.getPages()) {
                if (criteria.matches(each)) {
                    filteredEvents.add(each);
                }
            }
        }

        if (eDisplayComparator != Page.SORT_NONE) {
            Collections.sort(filteredEvents, eDisplayComparator);
        }
        return filteredEvents;
    }

    public Page findPage(Criteria<Page> criteria) {
        for (Page event : this.getPages()) {
            if (criteria.matches(event)) {
                return event;
            }
        }
        return null;
    }

    /**
     * Same two-step lookup as findEventById, using the "pages" prefix.
     */
    public Page findPageById(final long id) {
        try {
            JSONObject pageJson = expandJson("pages", id);
            if (pageJson != null) {
                return new JsonPage(pageJson, this);
            }
        } catch (JSONException e) {
        }
        return findPage(new Criteria<Page>() {
            @Override
            public boolean matches(Page event) {
                return event.getId() == id;
            }
        });
    }

    private List<Event> getEvents() throws JSONException {
        return buildObjectsFromJsonArray("events", JsonEvent.class);
    }

    /**
     * Only "en", "fr" and "es" have labels; any other code, such as "de", throws
     * IllegalArgumentException.
     */
    public static String labelLanguage(String lang) {
        if ("en".equals(lang)) {
            return "English";
        } else if ("fr".equals(lang)) {
            return "Français";
        } else if ("es".equals(lang)) {
            return "Español";
        } else {
            throw new IllegalArgumentException("Not a recognized language code: \"" + lang + "\"");
        }
    }

    /**
     * The first call needs the festival to be loaded, because initLanguages reads it.
     */
    public String[] getLanguages() {
        if (this.languages == null) {
            initLanguages();
        }
        return this.languages;
    }

    /**
     * Rebuilds the list now only if content is present; otherwise the next getLanguages call
     * builds it.
     */
    public void setPreferredLanguage(String language) {
        this.preferredLanguage = language;
        // Before the festival has loaded, getLanguages builds the list on its first use.
        if (this.hasFinishedLoading()) {
            this.initLanguages();
        }
    }


    // initializes this.languages so that preferredLanguage is first on the list, and the festival's other languages follow
    private void initLanguages() {
        // With festival languages ["en","fr","es"] and preferred "fr", the result is
        // ["fr","en","es"]; with preferred "de" it stays ["en","fr","es"]. The array always has
        // the festival list's length.
        String[] langs = this.getFestival().getLanguages();
        this.languages = new String[langs.length];
        int i = 0;
        // see if festival supports the preferred language
        boolean isSupportedLanguage = false;
        for (int j = 0; j < langs.length; j++) {
            if (langs[j].equals(preferredLanguage)) {
                isSupportedLanguage = true;
                break;
            }
        }
        // if festival supports preferred language
        if (isSupportedLanguage) {
            this.languages[i++] = preferredLanguage;
        }
        // populate the rest of the languages array
        for (int j = 0; j < langs.length; j++) {
            // if preferred language, it's already at the beginning of languages array
            if (!langs[j].equals(preferredLanguage)) {
                languages[i++] = langs[j];
            }
        }
    }

    public Festival getFestival() {
        try {
            Log.d(TAG, "In getFestival - acquiring JSON data read lock. Thread " + Thread.currentThread().getId());
            this.dataLock.readLock().lock();
            // Wraps the store's "festival" object in a new JsonFestival on each call. It returns
            // null when that object is missing, including before any load.
            return new JsonFestival(jsonStore.getJSONObject("festival"), this);
        } catch (JSONException e) {
            return null;
        } finally {
            Log.d(TAG, "In getFestival - releasing JSON data read lock. Thread " + Thread.currentThread().getId());
            this.dataLock.readLock().unlock();
        }
    }

    public List<com.miretra.mea2.models.Button> getButtons() {
        List<com.miretra.mea2.models.Button> buttons = buildObjectsFromJsonArray("buttons", JsonButton.class);
        // Sorts ascending by weight; for example, weights 5, 1 and 3 come out as 1, 3, 5.
        Collections.sort(buttons, new Comparator<com.miretra.mea2.models.Button>() {
            @Override
            public int compare(com.miretra.mea2.models.Button lhs, com.miretra.mea2.models.Button rhs) {
                return (int) (lhs.getWeight() - rhs.getWeight());
            }
        });
        return buttons;
    }

    /**
     * @param id
     * @return Button
     */
    public com.miretra.mea2.models.Button findButton(long id) {
        // The explicit type argument is needed because T cannot be inferred from the for-each
        // target.
        for (com.miretra.mea2.models.Button button : this.<com.miretra.mea2.models.Button>buildObjectsFromJsonArray("buttons", JsonButton.class)) {
            if (button.getId() == id) {
                return button;
            }
        }
        return null;
    }

    public List<Place> getPlaces(boolean requiresLatAndLong) {
        // Builds every published place. When coordinates are required, those whose latitude or
        // longitude is NaN are dropped.
        List<Place> places = buildObjectsFromJsonArray("places", JsonPlace.class);
        if (requiresLatAndLong) {
            List<Place> tmpPlaces = new ArrayList<Place>();
            for (Place place : places) {
                if (!Double.isNaN(place.getLatitude()) && !Double.isNaN(place.getLongitude())) {
                    tmpPlaces.add(place);
                }
            }
            places = tmpPlaces;
        }
        return places;
    }

    public List<Place> getPlaces() {
        return getPlaces(false);
    }

    public List<EventTag> getEventTags() {
        return buildObjectsFromJsonArray("eventTags", JsonEventTag.class);
    }

    /**
     * @param id
     * @return
     */
    public EventTag getEventTag(long id) {
        // Each lookup rebuilds the full tag list and scans it, so one call costs a pass over the
        // whole array.
        for (EventTag tag : getEventTags()) {
            if (tag.getId() == id) {
                return tag;
            }
        }
        return null;
    }

    public List<PlaceTag> getPlaceTags() {
        return buildObjectsFromJsonArray("placeTags", JsonPlaceTag.class);
    }

    /**
     * @param id
     * @return
     */
    public PlaceTag getPlaceTag(int id) {
        // Takes an int id and widens it for the comparison with the tag's id.
        for (PlaceTag tag : getPlaceTags()) {
            if (tag.getId() == id) {
                return tag;
            }
        }
        return null;
    }

    public List<Sponsor> getSponsors() {
        return buildObjectsFromJsonArray("sponsors", JsonSponsor.class);
    }

    /**
     * @param id
     * @return
     */
    public Sponsor getSponsor(int id) {
        // Builds the full sponsor list for each lookup; findSponsorById does the same scan with a
        // long id.
        for (Sponsor sponsor : getSponsors()) {
            if (sponsor.getId() == id) {
                return sponsor;
            }
        }
        return null;
    }

    public List<SponsorLevel> getSponsorLevels() {
        return buildObjectsFromJsonArray("sponsorLevels", JsonSponsorLevel.class);
    }

    /**
     * @param id
     * @return
     */
    public SponsorLevel getSponsorLevel(long id) {
        // Linear scan over freshly built published levels; returns null when no level has the id.
        for (SponsorLevel level : getSponsorLevels()) {
            if (level.getId() == id) {
                return level;
            }
        }
        return null;
    }

    public List<Banner> getBanners(boolean requiresImage) {
        // Banners are kept when they are published, their target is null, "all" or "android", and,
        // if an image is required, they have at least one.
        List<Banner> banners = new ArrayList<Banner>();
        try {
            Log.d(TAG, "In getBanners - acquiring JSON data read lock. Thread " + Thread.currentThread().getId());
            this.dataLock.readLock().lock();
            if (jsonStore.has("banners")) {
                for (JSONObject bannerJson : new JsonObjectArrayIterator(jsonStore.getJSONArray("banners"))) {
                    // A missing "status" field throws JSONException. That ends the loop and
                    // returns the banners gathered so far.
                    if (bannerJson.getInt("status") == STATUS_PUBLISHED) {
                        String bannerTarget = bannerJson.isNull("target") ? null : bannerJson.getString("target");
                        if ((bannerTarget == null) || bannerTarget.equals("all") || bannerTarget.equals("android")) {
                            JsonBanner banner = new JsonBanner(bannerJson, this);
                            if ((requiresImage && !banner.getImages().isEmpty()) || !requiresImage) {
                                banners.add(banner);
                            }
                        }
                    }
                }
            }
        } catch (JSONException joe) {
            Log.e(TAG, "Error parsing banners", joe);
        } catch (Exception e) {
            Log.e(TAG, "Error building objects for array banners", e);
        } finally {
            Log.d(TAG, "In getBanners - releasing JSON data read lock. Thread " + Thread.currentThread().getId());
            this.dataLock.readLock().unlock();
        }


        return banners;
    }

    public List<Alert> getAlerts(UserData userData) {
        // Published alerts minus those userData reports as dismissed; userData must not be null.
        List<Alert> userAlerts = new ArrayList<Alert>();
        List<Alert> allAlerts = buildObjectsFromJsonArray("alerts", JsonAlert.class);
        for (Alert alert : allAlerts) {
            if (!userData.isAlertDismissed(alert)) {
                userAlerts.add(alert);
            }
        }
        return userAlerts;
    }

    //** News items ** //

    public List<NewsItem> getNewsItems() {
        // Keeps published items whose "languages" array lists the first entry of getLanguages().
        // That entry is the preferred language when the festival supports it, otherwise the
        // festival's first language.
        List<NewsItem> newsItems = new ArrayList<NewsItem>();
        try {
            Log.d(TAG, "In getNewsItems - acquiring JSON data read lock. Thread " + Thread.currentThread().getId());
            this.dataLock.readLock().lock();
            if (jsonStore.has("newsItems")) {
                for (JSONObject newsItemJson : new JsonObjectArrayIterator(jsonStore.getJSONArray("newsItems"))) {
                    if (newsItemJson.getInt("status") == STATUS_PUBLISHED) {
                        // getLanguages may call getFestival, which takes the read lock again on
                        // this thread. The lock is reentrant, so that nested acquisition succeeds.
                        if (contains(newsItemJson.getJSONArray("languages"), getLanguages()[0])) {
                            newsItems.add(new JsonNewsItem(newsItemJson, this));
                        }
                    }
                }
            }
        } catch (JSONException joe) {
            Log.e(TAG, "Error parsing newsItems", joe);
        } catch (Exception e) {
            Log.e(TAG, "Error building objects for array newsItems", e);
        } finally {
            Log.d(TAG, "In getNewsItems - releasing JSON data read lock. Thread " + Thread.currentThread().getId());
            this.dataLock.readLock().unlock();
        }

        return newsItems;
    }

    private boolean contains(JSONArray languages, String language) {
        try {
            for (int i = 0; i < languages.length(); i++) {
                Object element = languages.get(i);

                // Calling equals on the string means non-string elements never match. An error
                // while reading the array is printed and gives false.
                if (language.equals(element)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }


    public List<MediaTag> getMediaTags() {
        return buildObjectsFromJsonArray("mediaTags", JsonMediaTag.class);
    }

    public List<TicketPackage> getTicketPackages() {
        // Published ticket packages in store order; getTicketPackage scans this list for one id.
        return buildObjectsFromJsonArray("ticketPackages", JsonTicketPackage.class);
    }

    public TicketPackage getTicketPackage(long id) {
        for (TicketPackage ticketPackage : getTicketPackages()) {
            if (ticketPackage.getId() == id) {
                return ticketPackage;
            }
        }
        return null;
    }

    public List<InformationItem> getInformationItems() {
        // Each published item becomes a link or a page according to its "type". Items of other
        // types are skipped.
        List<InformationItem> informationItems = new ArrayList<InformationItem>();
        try {
            Log.d(TAG, "In getInformationItems - acquiring JSON data read lock. Thread " + Thread.currentThread().getId());
            this.dataLock.readLock().lock();
            if (jsonStore.has("informationItems")) {
                for (JSONObject informationItemJson : new JsonObjectArrayIterator(jsonStore.getJSONArray("informationItems"))) {
                    // "type" is read before the status check, so an item with no type, even an
                    // unpublished one, ends the scan through the JSONException catch below.
                    String type = informationItemJson.getString("type");
                    int status = informationItemJson.getInt("status");
                    if (status == STATUS_PUBLISHED) {
                        if ("link".equals(type)) {
                            informationItems.add(new JsonInformationLink(informationItemJson, this));
                        } else if ("page".equals(type)) {
                            informationItems.add(new JsonInformationPage(informationItemJson, this));
                        }
                    }
                }
            }
        } catch (JSONException e) {
        } finally {
            Log.d(TAG, "In getInformationItems - releasing JSON data read lock. Thread " + Thread.currentThread().getId());
            this.dataLock.readLock().unlock();
        }
        return informationItems;
    }

    /**
     * @param arrayName
     *                - a name (non-null) of a JSONArray within this AppData
     * @param klass
     *                - the expected class of the return values. Must be a JSON* class
     *                that takes a JSONObject and an AppData as a constructor
     * @return a List<T> (non-null) of the objects in the JsonArray named arrayName
     */
    @SuppressWarnings("unchecked")
    private <T> List<T> buildObjectsFromJsonArray(String arrayName, Class klass) {
        // klass must have a public constructor taking a JSONObject and an AppData. Without one,
        // getConstructor throws NoSuchMethodException, which is logged, and an empty list is
        // returned.
        List<T> objects = new ArrayList<T>();
        try {
            Log.d(TAG, "In buildObjectsFromJsonArray - acquiring JSON data read lock. Thread " + Thread.currentThread().getId());
            this.dataLock.readLock().lock();
            Constructor<T> ctor = klass.getConstructor(JSONObject.class, AppData.class);
            // An array that is missing from the store gives an empty list.
            if (jsonStore.has(arrayName)) {
                for (JSONObject eventJson : new JsonObjectArrayIterator(jsonStore.getJSONArray(arrayName))) {
                    // The JSONException path shares the banners' rule: an item without "status"
                    // stops the loop and keeps what was built so far.
                    if (eventJson.getInt("status") == STATUS_PUBLISHED) {
                        objects.add(ctor.newInstance(eventJson, this));
                    }
                }
            }
        } catch (JSONException joe) {
            Log.e(TAG, "Error parsing " + arrayName, joe);
        } catch (Exception e) {
            Log.e(TAG, "Error building objects for array " + arrayName, e);
        } finally {
            Log.d(TAG, "In buildObjectsFromJsonArray - releasing JSON data read lock. Thread " + Thread.currentThread().getId());
            this.dataLock.readLock().unlock();
        }

        return objects;
    }

    public List<Media> getMedias() {
        return buildObjectsFromJsonArray("media", JsonMedia.class);
    }

    public MediaTag getMediaTag(int id) {
        for (MediaTag mediaTag : getMediaTags()) {
            if (mediaTag.getId() == id) {
                return mediaTag;
            }
        }
        return null;
    }

    public List<PageTag> findPageTags(long[] pageTagIds) {
        // The result has one entry per id, in input order, with null for any id that has no
        // published tag.
        List<PageTag> pageTags = new ArrayList<PageTag>(pageTagIds.length);
        for (long id : pageTagIds) {
            pageTags.add(getPageTag(id));
        }
        return pageTags;
    }

    public PageTag getPageTag(long id) {
        for (PageTag pageTag : getPageTags()) {
            if (pageTag.getId() == id) {
                return pageTag;
            }
        }
        return null;
    }

    public List<PageTag> getPageTags() {
        return buildObjectsFromJsonArray("pageTags", JsonPageTag.class);
    }

    private List<Page> getPages() {
        return buildObjectsFromJsonArray("pages", JsonPage.class);
    }

    public Place getPlace(long id) {
        for (Place place : getPlaces()) {
            if (place.getId() == id) {
                return place;
            }
        }
        return null;
    }

    public List<Route> getRoutes() {
        return buildObjectsFromJsonArray("routes", JsonRoute.class);
    }

    private void load(InputStream updateStream) throws IOException, JSONException {
        // Parses straight into the current store while holding the write lock, so readers wait for
        // the whole parse. It then records the reader's largest last-update time and closes the
        // reader even on failure.
        long start = new Date().getTime();
        Reader reader = new InputStreamReader(updateStream);
        MEAJsonReader meaReader = new MEAJsonReader(reader);
        try {
            Log.d(TAG, "In load - acquiring JSON data write lock. Thread " + Thread.currentThread().getId());
            this.dataLock.writeLock().lock();
            meaReader.loadObjectInto(jsonStore);
            this.maxLastUpdated = meaReader.getMaxLastUpdated();
        } finally {
            Log.d(TAG, "In load - releasing JSON data write lock. Thread " + Thread.currentThread().getId());
            this.dataLock.writeLock().unlock();
            meaReader.close();
        }
        long end = new Date().getTime();
        Log.i(TAG, "Load took " + (end - start) + " ms");
    }

    /**
     * Walks the top-level object as a stream. Each array element is shrunk and merged into an
     * existing array, or the whole array is copied in when the store lacks that name. Object
     * values are merged whole and nulls are skipped.
     */
    private long update(InputStream updateStream, JsonStore updatedJsonStore) throws IOException, JSONException {

        Reader reader = new InputStreamReader(updateStream);
        MEAJsonReader updateReader = new MEAJsonReader(reader);

        updateReader.beginObject();

        long old = new Date().getTime();

        while (updateReader.peek() != JsonToken.END_OBJECT) {
            String name = updateReader.nextName();
            if (updateReader.peek() == JsonToken.BEGIN_ARRAY) {
                updateReader.beginArray();
                while (updateReader.peek() != JsonToken.END_ARRAY) {
                    // When the name is missing, copyShrunkenArrayMembers consumes every remaining
                    // element, so this inner loop ends after that single call.
                    if (updatedJsonStore.has(name)) {
                        JSONObject updateObject = shrinkObject(name, updateReader.nextObject());
                        updatedJsonStore.applyUpdate(name, updateObject);
                    } else {
                        copyShrunkenArrayMembers(updateReader, name, updatedJsonStore);
                    }
                }
                updateReader.endArray();
            } else if (updateReader.peek() == JsonToken.BEGIN_OBJECT) {
                updatedJsonStore.applyUpdate(name, updateReader.nextObject());
            } else if (updateReader.peek() == JsonToken.NULL) {
                updateReader.nextNull();
            }
        }
        updateReader.close();

        long end = new Date().getTime();
        Log.d(TAG, "Update took " + (end - old) + "ms");

        // The reader is already closed, and only its recorded maximum is read here.
        return updateReader.getMaxLastUpdated();
    }

    /**
     * Reads elements until END_ARRAY without consuming it; update's endArray consumes it. The new
     * array replaces any value stored under that name.
     */
    private void copyShrunkenArrayMembers(MEAJsonReader updateReader, String name, JsonStore localJSON) throws IOException,
            JSONException {
        JSONArray jsonArray = new JSONArray();
        while (updateReader.peek() != JsonToken.END_ARRAY) {
            jsonArray.put(jsonArray.length(), shrinkObject(name, updateReader.nextObject()));
        }
        localJSON.put(name, jsonArray);
    }

    /**
     * For "events" and "pages", the full object is written to its own file first, and it is
     * stripped only if that save succeeded, so removed fields can be restored by expandJson.
     * Objects under any other name pass through unchanged.
     */
    private JSONObject shrinkObject(String name, JSONObject object) throws JSONException {
        if ("events".equals(name)) {
            if (saveObject(name, object)) {
                return shrinkEvent(object);
            }
        } else if ("pages".equals(name)) {
            if (saveObject(name, object)) {
                return shrinkPage(object);
            }
        }
        return object;
    }

    /**
     * Writes the object to a private file named "<type>-<id>", for example "events-15", under the
     * class monitor. Any failure, including a missing "id", is logged and returns false, which
     * leaves the object unstripped in the store.
     */
    private boolean saveObject(String type, JSONObject object) {
        try {
            Log.d(TAG, "Saving " + type + object.getLong("id"));
            Log.d(TAG, "In saveObject - acquiring AppData class lock. Thread " + Thread.currentThread().getId());
            synchronized (AppData.class) {
                FileOutputStream fileOutput = context.openFileOutput(type + "-" + object.getLong("id"), Context.MODE_PRIVATE);
                try {
                    fileOutput.write(object.toString().getBytes());
                } finally {
                    fileOutput.close();
                }
            }
            Log.d(TAG, "In saveObject - releasing AppData class lock. Thread " + Thread.currentThread().getId());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Unable to store event", e);
            return false;
        }
    }

    private JSONObject shrinkEvent(JSONObject object) throws JSONException {
        // Only the "en", "fr" and "es" sub-objects are stripped; fields at the top level and in
        // other languages stay. Removing a property that is not there does nothing.
        for (String language : new String[]{"en", "fr", "es"}) {
            if (object.has(language)) {
                JSONObject languageJson = object.getJSONObject(language);
                for (String property : new String[]{"description", "facebookShareUrl", "facebookShareMessage", "url",
                        "tweetMessage", "photos", "videos", "ticketPhoneNumber"}) {
                    languageJson.remove(property);
                }
            }
        }
        return object;
    }

    private JSONObject shrinkPage(JSONObject object) throws JSONException {
        for (String language : new String[]{"en", "fr", "es"}) {
            if (object.has(language)) {
                JSONObject languageJson = object.getJSONObject(language);
                // Pages lose only their "body" in each of the three language sub-objects.
                for (String property : new String[]{"body"}) {
                    languageJson.remove(property);
                }
            }
        }
        return object;
    }

    /**
     * Loads the full object saved by saveObject from "<prefix>-<id>". If that file does not exist,
     * it loads the bundled asset "<prefix>-<id>.json". Any read or parse failure returns null,
     * which the callers treat as "scan the store instead".
     */
    public JSONObject expandJson(String prefix, long id) throws JSONException {

        try {
            FileInputStream fileInput = context.openFileInput(prefix + "-" + id);
            try {
                // The bytes are decoded with the platform's default charset. A parse error here is
                // caught by the outer JSONException handler.
                return new JSONObject(new String(IOUtils.readFullBytes(fileInput)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            try {
                InputStream assetInput = this.context.getAssets().open(prefix + "-" + id + ".json");
                return new JSONObject(new String(IOUtils.readFullBytes(assetInput)));
            } catch (IOException ioe) {
                Log.e(TAG, "Loading expansion from assets should never fail", ioe);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the given store to the app file. It holds the class monitor and then the read lock,
     * the same order loadLocalJSON uses, so a save never overlaps a store swap or another file
     * write.
     */
    private class SaveLocalJsonTask extends AsyncTask<JsonStore, Void, Void> {
        @Override
        protected Void doInBackground(JsonStore... params) {
            JsonStore localJSON = params[0];
            FileOutputStream fos = null;
            Log.d(TAG, "In SaveLocalJsonTask - acquiring AppData class lock. Thread " + Thread.currentThread().getId());
            synchronized (AppData.class) {
                try {
                    Log.d(TAG, "In SaveLocalJsonTask - acquiring JSON data read lock. Thread " + Thread.currentThread().getId());
                    dataLock.readLock().lock();
                    String fileName = getAppFileName();
                    Log.d(TAG, "Save the update to " + fileName);
                    fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);

                    long start = new Date().getTime();
                    PrintStream out = new PrintStream(fos);
                    // Writes the store key by key and array element by element, so no single
                    // string of the whole store is ever built.
                    out.print("{");
                    Iterator<String> it = localJSON.keys();
                    boolean first = true;
                    while (it.hasNext()) {
                        String name = it.next();
                        if (first) {
                            first = false;
                        } else {
                            out.print(',');
                        }
                        out.print('"');
                        out.print(name);
                        out.print('"');
                        out.print(":");
                        Object item = localJSON.get(name);
                        if (item instanceof JSONArray) {
                            out.print("[");
                            JSONArray array = (JSONArray) item;
                            int len = array.length();
                            for (int i = 0; i < len; i++) {
                                if (i > 0) {
                                    out.print(',');
                                }
                                // Each element is printed using its own string form.
                                out.print(array.get(i));
                            }
                            out.print("]");
                        } else if (item instanceof JSONObject) {
                            out.print(item.toString());
                        }
                    }
                    out.print("}");
                    out.flush();
                    long end = new Date().getTime();
                    Log.d(TAG, "SaveLocalJsonTask took " + (end - start) + " ms");
                } catch (IOException e) {
                    Log.e(TAG, "Could not save JSON to cache", e);
                } catch (JSONException e) {
                    Log.e(TAG, "Could not save JSON to cache", e);
                } finally {
                    Log.d(TAG, "In SaveLocalJsonTask - releasing JSON data read lock. Thread " + Thread.currentThread().getId());
                    dataLock.readLock().unlock();
                    // Only the file stream is closed; out wraps it and was flushed above.
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Could not close file output stream", e);
                        }
                    }
                }
            }
            Log.d(TAG, "In SaveLocalJsonTask - releasing AppData class lock. Thread " + Thread.currentThread().getId());
            return null;
        }
    }

    public List<EventTag> findEventTags(long[] eventTagIds) {
        // Keeps input order and length; unknown or unpublished ids give null entries.
        List<EventTag> eventTags = new ArrayList<EventTag>(eventTagIds.length);
        for (long id : eventTagIds) {
            eventTags.add(getEventTag(id));
        }
        return eventTags;
    }

    public MediaTag getMediaTag(String tagName) {
        for (MediaTag mediaTag : getMediaTags()) {
            // Matches the tag name exactly and is case-sensitive.
            if (mediaTag.getName().equals(tagName)) {
                return mediaTag;
            }
        }
        return null;
    }

    public List<Media> findMedias(Criteria<Media> criteria) {
        // Applies the criteria to every published media item in store order; the criteria must not
        // be null.
        List<Media> filteredMedia = new ArrayList<Media>();
        for (Media media : getMedias()) {
            if (criteria.matches(media)) {
                filteredMedia.add(media);
            }
        }
        return filteredMedia;
    }

    public Media findMedia(Criteria<Media> criteria) {
        // Returns the first matching published media item, or null.
        for (Media media : getMedias()) {
            if (criteria.matches(media)) {
                return media;
            }
        }
        return null;
    }

    public MediaTag findMediaTag(Criteria<MediaTag> criteria) {
        // Returns the first matching published media tag, or null.
        for (MediaTag mediaTag : getMediaTags()) {
            if (criteria.matches(mediaTag)) {
                return mediaTag;
            }
        }
        return null;
    }

    public int getListenerCount() {
        Log.d(TAG, "In getListenerCount - acquiring listeners lock. Thread " + Thread.currentThread().getId());
        int count;
        // Read under the lock so the count matches the set at one moment.
        synchronized (listenersLock) {
            count = listeners.size();
        }
        Log.d(TAG, "In getListenerCount - releasing listeners lock. Thread " + Thread.currentThread().getId());
        return count;
    }

    public List<Event> findEventsById(final long[] eventIds, Comparator<Event> eventDisplayComparator) {
        // Checks each event against every id, so the cost grows with events times ids. The result
        // follows the comparator, not the order of the ids.
        Criteria<Event> eventCriteria = new Criteria<Event>() {
            @Override
            public boolean matches(Event event) {
                for (int i = 0; i < eventIds.length; i++) {
                    if (event.getId() == eventIds[i]) {
                        return true;
                    }
                }
                return false;
            }
        };
        return this.findEvents(eventCriteria, eventDisplayComparator);
    }

    public Criteria<Page> buildPageCriteriaFromFilterTags(long[] filterTags) {
        // Unknown ids become null entries but still count toward the size, so any non-empty id
        // array yields a filtering criteria. Only an empty array returns the Page.ALL sentinel
        // that findPages recognizes.
        final List<PageTag> filterTagList = findPageTags(filterTags);
        return filterTagList.size() > 0 ?
                new Criteria<Page>() {
                    @Override
                    public boolean matches(Page page) {
                        return page.hasTags(filterTagList);
                    }
                } :
                Page.ALL;
    }

    /**
     * find news items that match<br>
     *
     * @param criteria
     * @return
     */
    public List<NewsItem> findNewsItems(Criteria<NewsItem> criteria, Comparator<NewsItem> newsItemComparator) {
        // The criteria and the comparator are both applied to every item. The list is always
        // sorted before it is returned.
        List<NewsItem> filteredEvents = new ArrayList<NewsItem>();
        for (NewsItem each : this.getNewsItems()) {
            if (criteria.matches(each)) {
                filteredEvents.add(each);
            }
        }
        Collections.sort(filteredEvents, newsItemComparator);
        return filteredEvents;
    }

    /**
     * find the 1st news item that matches<br>
     *
     * @param criteria
     * @return
     */
    public NewsItem findNewsItem(Criteria<NewsItem> criteria) {
        // Returns the first match among published news items in the current language.
        for (NewsItem each : this.getNewsItems()) {
            if (criteria.matches(each)) {
                return each;
            }
        }
        return null;
    }

    /**
     * find a news item by id
     * @param newsItemId
     * @return the news item with the given id or null if newsItemId is not a valid id
     */
    public NewsItem findNewsItemById(final long newsItemId) {
        // Returns null when no item with that id is visible, including items filtered out by
        // status or language.
        return this.findNewsItem(new Criteria<NewsItem>() {
            @Override
            public boolean matches(NewsItem newsItem) {
                return newsItem.getId() == newsItemId;
            }
        });
    }

    public Sponsor findSponsorById(long id) {
        // Linear scan over freshly built published sponsors.
        for (Sponsor sponsor : getSponsors()) {
            if (sponsor.getId() == id) {
                return sponsor;
            }
        }
        return null;
    }

    /**
     * notifyListeners calls onAppDataChanged on the main thread, passing the AppData that changed.
     */
    public interface AppDataListener {
        public void onAppDataChanged(AppData appData);
    }


}
