/*
 * Shows a screen of the admin flow that advertises a new app. The ad image is loaded by Picasso
 * from DataService.g_appInfo.m_urlNew and scaled to the width of the image view. The close button
 * advances the flow, and the download button advances it and then opens the store page of
 * m_packageNameNew without finishing the activity.
 */
package com.torbetia.alexandrov.library.fragments.admin;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.AdminActivity;
import com.torbetia.alexandrov.library.services.DataService;
import com.torbetia.alexandrov.library.utils.PlayMarketUtils;
import com.squareup.picasso.Picasso;

public class NewAppFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_app_new, container, false);

        ImageView ivAd = (ImageView) rootView.findViewById(R.id.iv_ad);
        // During onCreateView the view has usually not been laid out and measures 0 wide, so
        // loading waits for the first layout pass.
        int width = ivAd.getMeasuredWidth();
        if (width > 0) {
            loadAd(ivAd, width);
        } else {
            ivAd.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                           int oldRight, int oldBottom) {
                    // Removed on the first call so the image is loaded only once, not on every
                    // later layout change.
                    v.removeOnLayoutChangeListener(this);
                    // The width is right minus left; for example, left 0 and right 1080 loads the
                    // image 1080 pixels wide.
                    loadAd((ImageView) v, right - left);
                }
            });
        }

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
                // The flow is advanced before the store opens, so the activity stays on its next
                // step instead of closing.
                activity.performNextStep();
                PlayMarketUtils.openPlayMarket(activity, DataService.g_appInfo.m_packageNameNew);
            }
        });

        return rootView;
    }

    /**
     * A height of 0 in resize makes Picasso keep the image's aspect ratio at the given width.
     */
    protected void loadAd(ImageView v, int width) {
        Picasso.with(getContext())
                .load(DataService.g_appInfo.m_urlNew)
                .resize(width, 0)
                .into(v);
    }

    private AdminActivity getAdminActivity() {return (AdminActivity)getActivity();}

    public static NewAppFragment getInstance() {return new NewAppFragment();}

}
