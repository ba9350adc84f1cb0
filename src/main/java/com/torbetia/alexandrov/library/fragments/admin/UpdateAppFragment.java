/*
 * Shows the admin-flow screen that announces an update of this app. The text joins the update
 * message from DataService.g_appInfo with a fixed string resource. The close button advances the
 * flow, the download button closes the activity's task and opens the store page for this app's own
 * package, and the group button calls the activity's joinVkGroup.
 */
package com.torbetia.alexandrov.library.fragments.admin;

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
import com.torbetia.alexandrov.library.utils.PlayMarketUtils;

public class UpdateAppFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_app_update, container, false);
        Typeface typeface = StyleManager.getInstance(getContext()).getTypeface(10);

        TextView textView = (TextView) rootView.findViewById(R.id.tv_update_title);
        textView.setTypeface(typeface);
        textView = (TextView) rootView.findViewById(R.id.tv_update_text);
        textView.setTypeface(typeface);
        // Converts each "<br>" in the message to a newline and appends the resource text on its
        // own line; for example "A<br>B" becomes "A", "B" and the resource text on three lines.
        textView.setText(DataService.g_appInfo.m_appUpdateMessage.replace("<br>", "\n")
                + "\n" + getString(R.string.app_updated_text));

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
                AdminActivity activity = getAdminActivity();
                // The task is finished before the store opens, so returning from the store does
                // not land back on this screen.
                activity.finishAffinity();
                PlayMarketUtils.openPlayMarket(activity, LibraryApplication.getInstance().getAppPackageName());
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

    /**
     * Casts the host without a check, so this fragment only works inside AdminActivity.
     */
    private AdminActivity getAdminActivity() {return (AdminActivity)getActivity();}

    public static UpdateAppFragment getInstance() {return new UpdateAppFragment();}

}
