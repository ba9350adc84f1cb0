/*
 * Shows an offline ad on its own screen. The Ad is serialized into the start intent and read back
 * in onCreate, and its picture loads into the image view. Tapping the picture opens the ad's
 * address and closes the screen, and the close control only closes it. OfflineAdChannel is told
 * when the screen is created and destroyed.
 */
package com.torbetia.alexandrov.library.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.ad.OfflineAdChannel;
import com.torbetia.alexandrov.library.model.data.Ad;
import com.torbetia.alexandrov.library.utils.SoftUtils;

/**
 * Shows an offline ad from the file database: its picture leads to its address, the close
 * control ends it. It is not a BaseActivity, so the ad manager keeps the activity it shows over.
 */
public class OfflineAdActivity extends AppCompatActivity {
    private static final String ARG_AD = "ad";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_ad);

        // The Ad is read back with the key getStartIntent used and must be present; nothing here
        // guards a missing extra.
        final Ad ad = (Ad) getIntent().getSerializableExtra(ARG_AD);

        ImageView ivAd = (ImageView) findViewById(R.id.iv_ad);
        // An empty image address becomes null, for which Picasso makes no request and shows the
        // placeholder.
        Picasso.with(this).load(ad.image.isEmpty() ? null : ad.image)
                .placeholder(R.drawable.item_v1_image_background)
                .error(R.drawable.item_v1_image_background)
                .into(ivAd);
        ivAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoftUtils.openUri(OfflineAdActivity.this, ad.url);
                // The screen closes after the address opens, so going back does not show the ad
                // again.
                finish();
            }
        });

        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Paired with onAdActivityDestroy below, so the channel sees both ends of the screen's
        // life.
        OfflineAdChannel.onAdActivityCreate(this);
    }

    @Override
    protected void onDestroy() {
        OfflineAdChannel.onAdActivityDestroy(this);
        super.onDestroy();
    }

    public static Intent getStartIntent(Activity activity, Ad ad) {
        Intent intent = new Intent(activity, OfflineAdActivity.class);
        // The Ad travels as a Serializable extra, read back with getSerializableExtra.
        intent.putExtra(ARG_AD, ad);
        return intent;
    }
}
