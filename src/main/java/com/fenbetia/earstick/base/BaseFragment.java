/*
 * Base fragment that logs each lifecycle callback under the subclass's simple name and, in
 * onCreate, fills the application and WifiHelper references for subclasses. The logging overrides
 * otherwise defer to Fragment, so lifecycle order and behaviour stay those of the platform.
 */
package com.fenbetia.earstick.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fenbetia.earstick.ui.MainApplication;
import com.fenbetia.earstick.util.Dbug;
import com.fenbetia.earstick.util.IActions;
import com.fenbetia.earstick.util.IConstant;
import com.fenbetia.earstick.util.WifiHelper;

public class BaseFragment extends Fragment implements IConstant, IActions {

    /**
     * Holds the same simple name as tag; the lifecycle logs use tag.
     */
    public String TAG = this.getClass().getSimpleName();
    protected String tag = getClass().getSimpleName();

    public MainApplication mApplication;
    public WifiHelper mWifiHelper;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Dbug.d(tag, "onAttach..");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Dbug.d(tag, "onCreate..");
        // When not attached to an activity it returns early and leaves mApplication and
        // mWifiHelper null, so subclasses must allow for that.
        if (getActivity() == null) {
            return;
        }

        mApplication = MainApplication.getApplication();
        mWifiHelper = WifiHelper.getInstance(mApplication);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Dbug.d(tag, "onCreateView..");
        // Returns the base Fragment's view, so subclasses that show a layout must override this.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Dbug.d(tag, "onActivityCreated..");
    }

    @Override
    public void onStart() {
        super.onStart();
        Dbug.d(tag, "onStart..");
    }

    @Override
    public void onResume() {
        super.onResume();
        Dbug.d(tag, "onResume..");
    }

    @Override
    public void onPause() {
        super.onPause();
        Dbug.d(tag, "onPause..");
    }

    @Override
    public void onStop() {
        super.onStop();
        Dbug.d(tag, "onStop..");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Dbug.d(tag, "onDestroyView..");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Dbug.d(tag, "onDestroy..");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Dbug.d(tag, "onDetach..");
    }
}
