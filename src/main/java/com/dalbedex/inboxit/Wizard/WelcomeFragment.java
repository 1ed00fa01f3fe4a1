/*
 * Shows the wizard's first, static page by inflating its layout, and logs each time the pager
 * reports the page as shown or hidden.
 */
package com.dalbedex.inboxit.Wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dalbedex.inboxit.Logger.Logger;
import com.dalbedex.inboxit.R;

import static android.util.Log.INFO;

public class WelcomeFragment extends Fragment {

    private static final String TAG = "WelcomeFragment";

    /**
     * The framework recreates fragments through this no-argument constructor, so it must stay
     * public.
     */
    public WelcomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.wizard_welcome, container, false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Called by the pager as the page comes into or leaves view.
        String visible = isVisibleToUser ? "fragment shown" : "fragment hidden";
        Logger.log(INFO, TAG, visible);
    }
}
