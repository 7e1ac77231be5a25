/*
 * Shows the friends checked in for a Facebook user id taken from the fragment arguments, and asks
 * the hosting map activity to show a friend when a row is tapped. onCreateView builds the list and
 * its adapter. onActivityCreated then registers with a MapDisplayActivity host for app data. When
 * that data arrives, onAppDataLoad starts LoadFriendsTask, which fetches off the UI thread. Back
 * on the UI thread, the task replaces both the checkins list and the adapter contents, so the
 * adapter must exist before the task finishes.
 */
package com.miretra.mea2.activities.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.widget.ProfilePictureView;
import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.MapDisplayActivity;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.SynchronizeException;
import com.miretra.mea2.models.checkin.CheckinInfo;
import com.miretra.util.network.FacebookUtils;

import java.util.List;

public class FriendsFragment extends Fragment implements AppState.OnAppDataLoadedListener {
    private static final String TAG = FriendsFragment.class.getCanonicalName();
    private MapDisplayActivity mapDisplayActivity;
    private FacebookFriendAdapter adapter;
    /**
     * Set on the UI thread by LoadFriendsTask, together with the adapter, and read by the click
     * listener; click positions map onto this list because the adapter is filled from the same
     * result.
     */
    List<CheckinInfo> checkins;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.fragment_friends, null);
        // Created empty here; rows appear only after LoadFriendsTask delivers a non-null result.
        adapter = new FacebookFriendAdapter(getActivity(), R.layout.friends_list_item,
                R.id.friend_name);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The field stays null when the host is not a MapDisplayActivity, so taps are then
                // ignored.
                if (mapDisplayActivity != null) {
                    mapDisplayActivity.displayFriend(checkins.get(position));
                }
            }
        });

        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity parent = getActivity();

        // Any other host never triggers a data load, so the list stays empty.
        if (parent instanceof MapDisplayActivity) {
            mapDisplayActivity = ((MapDisplayActivity) parent);

            // Register this fragment to receive callbacks when the data is loaded
            mapDisplayActivity.loadData(this);
        }
    }

    @Override
    public void onAppDataLoad(AppData appData) {
        Bundle arguments = getArguments();

        // Load the friends for the specified facebook id
        if (arguments != null
                && arguments.containsKey(MapDisplayActivity.BUNDLE_KEY_FACEBOOK_USER_ID)) {
            String facebookUserId = arguments
                    .getString(MapDisplayActivity.BUNDLE_KEY_FACEBOOK_USER_ID);
            // Each data load callback starts a new task; the AppData received here is kept by the
            // task for the background fetch.
            new LoadFriendsTask(appData).execute(facebookUserId);
        }
    }

    private class FacebookFriendAdapter extends ArrayAdapter<CheckinInfo> {

        public FacebookFriendAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; a row is inflated only when none is offered.
            if (convertView == null) {
                convertView = LinearLayout.inflate(getContext(), R.layout.friends_list_item, null);
            }

            // Fill the view with the data from the checkin object
            CheckinInfo checkinInfo = getItem(position);
            ProfilePictureView profilePicture = (ProfilePictureView) convertView
                    .findViewById(R.id.friend_profile_picture);
            // The profile picture view is given the friend's Facebook id rather than an image.
            profilePicture.setProfileId(checkinInfo.getFacebookId());

            TextView name = (TextView) convertView.findViewById(R.id.friend_name);
            name.setText(checkinInfo.getLabel());

            return convertView;
        }

    }

    private class LoadFriendsTask extends AsyncTask<String, Void, List<CheckinInfo>> {
        private AppData appData;

        public LoadFriendsTask(AppData appData) {
            this.appData = appData;
        }

        @Override
        protected List<CheckinInfo> doInBackground(String... params) {
            try {
                return FacebookUtils.getCheckedInFriends(appData, params[0]);
            } catch (SynchronizeException exception) {
                Log.e(TAG, "Could not parse checkins", exception);
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<CheckinInfo> result) {
            // On a null result both checkins and the adapter keep their previous contents, so tap
            // positions still line up.
            if (result != null) {
                checkins = result;
                // Clearing first makes a reload replace rather than append: three old rows and a
                // result of two leave exactly two rows, matching checkins.
                adapter.clear();
                for (CheckinInfo eachFriend : result) {
                    adapter.add(eachFriend);
                }

                adapter.notifyDataSetChanged();
            }
        }

    }
}
