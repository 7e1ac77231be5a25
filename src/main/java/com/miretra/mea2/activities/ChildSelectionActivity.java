package com.miretra.mea2.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.AppState.OnAppDataLoadedListener;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.AppData.AppDataListener;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.Festival.Child;
import com.miretra.mea2.models.Image;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.util.ImageLoader;
import com.miretra.util.network.NetworkUtils;

import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class ChildSelectionActivity extends ActionBarFragmentActivity implements
    AppDataListener, OnAppDataLoadedListener {
    
    private boolean loaded = false;
    private static final String TAG = ChildSelectionActivity.class.getCanonicalName();
    public static final String EXTRA_INITIAL_SELECTION = TAG + ".initialSelection";
    
    // result codes
    public static final int RESULT_CHANGE = 2;
    public static final int RESULT_NO_CHANGE = 3;
    
    // children
    private List<Child> children;
    
    // access to app state object
    private AppState appState;
    
    // index of current festival in list
    private int currentFestivalIndex;
    
    // list of festivals
    private ArrayAdapter<Child> childrenAdapter;
    
    // list
    private ListView list;
    
    private boolean initialSelection;    
    
    /**
     * Starts this Activity.
     * 
     * @param parent the calling activity
     */
    public static final void startActivity(final Activity parent) {
        Intent intent = new Intent(parent, ChildSelectionActivity.class);
        // REQUEST_PICK_CHILD is the only request code used; results come back as RESULT_CHANGE or
        // RESULT_NO_CHANGE.
        parent.startActivityForResult(intent, LandingActivity.REQUEST_PICK_CHILD);
    }
    
    /**
     * Starts this Activity for an initial selection - one that's opened
     * directly when the application starts.
     * 
     * @param parent the calling activity
     */
    public static final void startActivityInitialSelection(final Activity parent) {
        // This is started without a result, so the chosen festival is acted on here rather than
        // returned.
        Intent intent = new Intent(parent.getApplicationContext(), ChildSelectionActivity.class);
        intent.putExtra(EXTRA_INITIAL_SELECTION, true);
        parent.startActivity(intent);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appState = new AppState(this);
        setContentView(R.layout.activity_child_selection);
        
        // show home action?
        initialSelection = getIntent().getBooleanExtra(EXTRA_INITIAL_SELECTION, false);
        // The up arrow is shown only when this activity was opened by another screen for a result.
        getSupportActionBar().setDisplayHomeAsUpEnabled(!initialSelection);
        
        // load data
        appState.loadData(this);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        appState.initLanguage();
        
        // register as AppState listener
        appState.addListener(this);
        
        // initialize the data synchronizer
        Intent intent = new Intent(getApplicationContext(), DataSynchronizer.class);
        // Starting the service again on every start is harmless; a running service only gets
        // another start command.
        startService(intent);   
    }
    
    @Override
    public void onStop() {
        // Listener registration is paired with onStart, so callbacks arrive only while the
        // activity is visible.
        super.onStop();
        
        // unregister as AppState listener
        appState.removeListener(this);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        case android.R.id.home:
            // During an initial selection the home button does nothing, since the up action is
            // hidden and there is nothing to go back to.
            if (!initialSelection) {
                setResult(RESULT_NO_CHANGE);
                finish();
            }
            result = true;
            break;
            
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onAppDataLoad(final AppData appData) {
        // load data
        loadData(appData);
        
        // activate list
        childrenAdapter = new ArrayAdapter<Child>(this,
            android.R.layout.simple_list_item_single_choice, children);
        list = (ListView)findViewById(R.id.children_list);
        list.setAdapter(childrenAdapter);
        // The index is -1 when the current app id is unset or not among the children.
        if (currentFestivalIndex > -1) { 
            list.setItemChecked(currentFestivalIndex, true);
        }
        list.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                final long id) {
                
                // festival already selected?
                if (!initialSelection && (position == currentFestivalIndex)) {
                    setResult(RESULT_NO_CHANGE);
                    finish();
                    return;
                }
                
                // no Internet connection? -> don't allow festival change
                if (!NetworkUtils.isNetworkAvailable(ChildSelectionActivity.this)) {
                    Toast.makeText(ChildSelectionActivity.this, R.string.message_no_internet,
                        Toast.LENGTH_SHORT).show();
                    // Undo the check the tap just made and restore the previous one, so the list
                    // still shows the festival in use.
                    list.setItemChecked(position, false);
                    if (currentFestivalIndex > -1) { 
                        list.setItemChecked(currentFestivalIndex, true);
                    }
                    return;
                }
                
                // change current festival ID
                Child child = children.get(position);
                // The new id is stored before the activity finishes, so the caller sees it as soon
                // as it gets the result.
                appState.setAppId(child.getId());
                
                // get background image URL
                Image backgroundImage = ImageLoader.findBestFit(
                    child.getSplashScreenBackgrounds(), ChildSelectionActivity.this);
                
                URL imageUrl = null;
                if (backgroundImage != null) {
                    imageUrl = backgroundImage.getSafeURL();
                }
                
                // set result based on initial selection
                if (initialSelection) {
                    // Opened straight at startup, this activity has no caller to return to, so it
                    // launches the landing screen itself.
                    LandingActivity.startActivity(ChildSelectionActivity.this, imageUrl);
                } else {
                    Intent data = new Intent();
                    if (imageUrl != null) {
                        data.putExtra(LandingActivity.BUNDLE_KEY_SPLASH_IMAGE, imageUrl);
                    }
                    // The caller tells RESULT_CHANGE apart from RESULT_NO_CHANGE; the splash image
                    // extra is only added when a best fit image exists.
                    setResult(RESULT_CHANGE, data);
                }
                finish();
            }
            
        });
        
        // Until this is set, onAppDataChanged ignores updates, because the adapter and list do not
        // exist yet.
        loaded = true;
    }
    
    @Override
    public void onAppDataChanged(final AppData appData) {
        // load data
        if (loaded) {
            loadData(appData);
        }
    }
    
    /**
     * Sets the required data in the activity.
     * 
     * @param appData the data to load
     */
    private void loadData(final AppData appData) {
        // initialize children list
        TextView description = (TextView)findViewById(R.id.child_selection_description);
        Festival festival = appData.getFestival();
        Festival parent = festival.getParent();
        if (parent != null) {           
            // get children of festival dataset's master festival
            children = parent.getChildren();
            
            // set title
            setTitle(parent.getChildSelectionHeading());
            
            // set description
            description.setText(parent.getChildSelectionDescription());
            
        } else if (!festival.getChildren().isEmpty()){
            // just get children of festival
            children = festival.getChildren();
            
            // set title
            setTitle(festival.getChildSelectionHeading());
            
            // set description
            description.setText(festival.getChildSelectionDescription());
            
        } else {
            // no children found, show empty list
            children = Collections.emptyList();
        }
        
        // sort children by title
        Collections.sort(children, new Comparator<Child>() {
            @Override
            public int compare(final Child lhs, final Child rhs) {
                // Titles are compared ignoring case, so "apple" and "Banana" sort as apple first.
                // A null title would throw here.
                return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
            }
        });
        
        // find index of current child
        long currentAppId = appState.getAppId();
        // An app id of -1 is treated as "no festival chosen yet" and leaves the list without a
        // checked row.
        if (currentAppId == AppState.APP_ID_NOT_FOUND) {
            currentFestivalIndex = -1;
        } else {    
            Child currentChild = findChild(currentAppId, children);
            // If no child has the current id, findChild returns null and indexOf gives -1, so
            // nothing is checked.
            currentFestivalIndex = children.indexOf(currentChild);
        }        
        
        // list exists?
        if ((childrenAdapter != null) && (list != null)) {
            // show the new list, which loadData has just replaced
            childrenAdapter = new ArrayAdapter<Child>(this,
                android.R.layout.simple_list_item_single_choice, children);
            list.setAdapter(childrenAdapter);
            
            // remove selection
            list.clearChoices();
            
            // select current child
            if (currentFestivalIndex > -1) { 
                list.setItemChecked(currentFestivalIndex, true);
            }
        }
    }
    
    /**
     * Finds a child for a given ID.
     * 
     * @param id the child's ID
     * @param children the list of children
     * @return instance or null if no children has the specified ID
     */
    private Child findChild(final long id, final List<Child> children) {
        for (Child child : children) {
            if (child.getId() == id) {
                return child;
            }
        }
        return null;
    }

}
