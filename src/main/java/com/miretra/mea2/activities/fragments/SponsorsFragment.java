package com.miretra.mea2.activities.fragments;

/**
 * The sponsor list tab's list; its rows open the sponsor themselves (SponsorListAdapter).
 */
public class SponsorsFragment extends ListPositionFragment {
	public interface SponsorsFragmentListener extends OnStartListener {
		void onStart();
	}

	public void setSponsorsFragmentListener(SponsorsFragmentListener sponsorsFragmentListener) {
		setOnStartListener(sponsorsFragmentListener);
	}
}
