/*
 * Wizard page that asks for the READ_EXTERNAL_STORAGE permission. Its button checks whether read
 * access is already granted, marks itself done if so, and then asks the system through
 * ActivityCompat under a fixed request code, so the answer reaches the hosting activity rather
 * than this fragment. permissionGranted updates the button from outside once access is confirmed.
 * The static isDone reports the step as complete from the grant alone.
 */
package com.dalbedex.inboxit.Wizard;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalbedex.inboxit.Constants;
import com.dalbedex.inboxit.Helper.Utils;
import com.dalbedex.inboxit.Logger.Logger;
import com.dalbedex.inboxit.R;

public class ReadStorageFragment extends Fragment {

    private static final String TAG = ReadStorageFragment.class.getSimpleName();

    public ReadStorageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.wizard_read_storage, container, false);
        Button permissionsButton = view.findViewById(R.id.wizardReadStorageGivePermissions);
        permissionsButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getActivity() is null once the fragment is detached; such a click is
                        // logged and ignored.
                        final FragmentActivity activity = getActivity();
                        if (activity == null){
                            Logger.log(Log.WARN,TAG, "null activity in fragment");
                            return;
                        }
                        if (isPermissionGranted(activity)) {
                            internalPermissionGranted((Button)view);
                        }
                        Logger.log(Log.INFO,TAG, "Requesting read external storage permission");
                        // Issued even when the check above already passed;
                        // REQUEST_PERMISSION_READ_EXTERNAL_STORAGE is the code the activity's
                        // result callback sees for this request.
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                Constants.REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
                    }
                });

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Logger.log(Log.INFO,TAG, "fragment shown");
        }
        else {
            Logger.log(Log.INFO,TAG, "fragment hidden");
        }
    }

    /**
     * Needs only a Context, so completion can be checked with no page on screen; true exactly when
     * read access is granted.
     */
    static boolean isDone(Context context) {
        return isPermissionGranted(context);
    }

    private static boolean isPermissionGranted(Context context) {
        return Utils.checkReadStoragePermission(context.getApplicationContext());
    }

    /**
     * Called from outside the fragment once access is granted; if the page has no view yet or any
     * more, nothing changes except a logged non-fatal report.
     */
    void permissionGranted(){
        View view = getView();
        if (view == null){
            Logger.logAsNonFatalException(getContext(),TAG, "null view in permissionGranted()");
            return;
        }
        Button permissionsButton = view.findViewById(R.id.wizardReadStorageGivePermissions);
        internalPermissionGranted(permissionsButton);
    }

    /**
     * Both the click path and permissionGranted end here; disabling the button after relabelling
     * it stops repeated requests. A missing button is reported instead of crashing.
     */
    private void internalPermissionGranted(Button permissionButton) {

        if (permissionButton == null){
            Logger.logAsNonFatalException(getContext(),TAG, "null permissionButton");
            return;
        }
        Logger.log(Log.INFO,TAG, "Read external storage permission granted");
        permissionButton.setText(R.string.done);
        permissionButton.setEnabled(false);
    }
}
