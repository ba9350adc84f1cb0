/*
 * Implements a screen of the admin flow that offers to copy app data and move to another app. The
 * close button advances the flow, the group button calls the activity's joinVkGroup, and the
 * download button starts an AppDataCopyTask for this app's package. The task's begin, progress and
 * end callbacks drive a progress dialog that AdminActivity creates and owns. On success the
 * activity's task is finished and the store page of DataService.g_appInfo.m_packageName opens; on
 * error a message dialog is shown instead.
 */
package com.torbetia.alexandrov.library.fragments.admin;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.AdminActivity;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.services.DataService;
import com.torbetia.alexandrov.library.tasks.AppDataCopyTask;
import com.torbetia.alexandrov.library.utils.DialogUtils;
import com.torbetia.alexandrov.library.utils.PlayMarketUtils;

public class MoveAppFragment extends Fragment implements AppDataCopyTask.IAppDataCopyListener {

    /**
     * Holds the running copy task; it is replaced on each download click and cleared when the task
     * ends.
     */
    private AppDataCopyTask m_appDataCopyTask = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_app_move, container, false);
        Typeface typeface = StyleManager.getInstance(getContext()).getTypeface(10);
        TextView textView = (TextView) rootView.findViewById(R.id.tv_move_title);
        textView.setTypeface(typeface);
        textView = (TextView) rootView.findViewById(R.id.tv_move_text);
        textView.setTypeface(typeface);

        View view = rootView.findViewById(R.id.iv_close);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAdminActivity().performNextStep();
            }
        });

        view = rootView.findViewById(R.id.btn_download);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click builds a new task with this fragment as the listener, so the
                // callbacks below come back here.
                m_appDataCopyTask = new AppDataCopyTask(LibraryApplication.getInstance().getAppPackageName(), true
                        , MoveAppFragment.this);
                m_appDataCopyTask.execute();
            }
        });

        view = rootView.findViewById(R.id.btn_group);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAdminActivity().joinVkGroup();
            }
        });

        return rootView;
    }

    @Override
    public void onAppDataCopyBegin(int progressMax) {
        ProgressDialog loadingDialog = getAdminActivity().createProgress(
                getString(R.string.dialog_app_data_save_title), true, false);
        // The dialog counts from 0 up to the maximum the task reports, and the horizontal style is
        // set before show because a ProgressDialog takes its style at that point.
        loadingDialog.setMax(progressMax);
        loadingDialog.setProgress(0);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        loadingDialog.show();
    }

    @Override
    public void onAppDataCopied(int progressCnt) {
        // Forwards the task's running count to the activity's dialog, measured against the maximum
        // given in onAppDataCopyBegin.
        getAdminActivity().progress(progressCnt);
    }

    @Override
    public void onAppDataCopyEnd(String error) {
        // The dialog is dismissed before the branch, so it closes on both success and error.
        getAdminActivity().destroyProgress();
        m_appDataCopyTask = null;
        AdminActivity activity = getAdminActivity();

        // A null or empty error string counts as success.
        if (error != null && !error.isEmpty()) {
            DialogUtils.showErrorMessage(activity, error, null);
        } else {
            // finishAffinity closes this activity and those below it in the task before the store
            // page opens.
            activity.finishAffinity();
            PlayMarketUtils.openPlayMarket(activity, DataService.g_appInfo.m_packageName);
        }
    }

    /**
     * Casts the host without a check, so this fragment only works inside AdminActivity.
     */
    private AdminActivity getAdminActivity() {return (AdminActivity)getActivity();}

    public static MoveAppFragment getInstance() {return new MoveAppFragment();}


}
