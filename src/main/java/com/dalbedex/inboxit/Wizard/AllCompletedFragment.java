/*
 * Final wizard page: it inflates the completion layout and logs each time the pager reports it
 * shown or hidden. It holds no state and takes no input.
 */
package com.dalbedex.inboxit.Wizard;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dalbedex.inboxit.Logger.Logger;
import com.dalbedex.inboxit.R;

public class AllCompletedFragment extends Fragment {

    private static String TAG = AllCompletedFragment.class.getSimpleName();

    public AllCompletedFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.wizard_all_done, container, false);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The pager passes true for the page that becomes current and false for the others, so
        // these logs record when the user reaches or leaves this page.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Logger.log(Log.INFO,TAG, "fragment shown");
        }
        else {
            Logger.log(Log.INFO,TAG, "fragment hidden");
        }
    }
}
