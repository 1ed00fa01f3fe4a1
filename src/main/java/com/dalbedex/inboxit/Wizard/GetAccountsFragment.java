/*
 * Wizard page that asks for the GET_ACCOUNTS permission. A button click checks the current grant,
 * marks the button done when it is already granted, and asks the system for the permission under a
 * fixed request code, whose answer goes to the hosting activity. permissionGranted lets code
 * holding this fragment switch the button to done afterwards. The static isDone lets the wizard
 * test the step without a fragment instance.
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

public class GetAccountsFragment extends Fragment {

    private static final String TAG = GetAccountsFragment.class.getSimpleName();

    public GetAccountsFragment() {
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
        View view = inflater.inflate(R.layout.wizard_get_accounts, container, false);
        Button permissionsButton = view.findViewById(R.id.wizardGetAccountsGivePermissions);
        permissionsButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view){
                        // A click can arrive after the fragment is detached, when getActivity()
                        // returns null; the click is then dropped with a warning.
                        final FragmentActivity activity = getActivity();
                        if (activity == null){
                            Logger.log(Log.WARN,TAG, "null activity in fragment");
                            return;
                        }
                        if (isPermissionGranted(activity)) {
                            internalPermissionGranted((Button)view);
                        }
                        // The request runs whether or not the check above passed;
                        // REQUEST_PERMISSION_GET_ACCOUNTS identifies this request in the
                        // activity's permission result callback.
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.GET_ACCOUNTS},
                                Constants.REQUEST_PERMISSION_GET_ACCOUNTS);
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
     * Static so the wizard can decide whether this step is finished before, or without, creating
     * the page; true once the permission is granted.
     */
    static boolean isDone(Context context) {
        return isPermissionGranted(context);
    }

    private static boolean isPermissionGranted(Context context) {
        return Utils.checkGetAccountsPermission(context.getApplicationContext());
    }

    /**
     * Package-private entry point for code that learns the permission was granted; it needs the
     * fragment's view to exist and otherwise only logs.
     */
    void permissionGranted(){
        View view = getView();
        if (view == null){
            Logger.logAsNonFatalException(getContext(),TAG, "null view in permissionGranted()");
            return;
        }
        Button permissionsButton = view.findViewById(R.id.wizardGetAccountsGivePermissions);
        internalPermissionGranted(permissionsButton);
    }

    /**
     * Shared by the click path and permissionGranted; a disabled button labelled done keeps the
     * user from asking again. A null button is logged, not thrown.
     */
    private void internalPermissionGranted(Button permissionButton) {

        if (permissionButton == null){
            Logger.logAsNonFatalException(getContext(),TAG, "null permissionButton");
            return;
        }
        permissionButton.setText(R.string.done);
        permissionButton.setEnabled(false);
    }
}
