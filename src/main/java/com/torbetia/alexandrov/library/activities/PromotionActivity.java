/*
 * Runs the promotion screen. onCreate shows a TransferPromoFragment seeded with a generated code.
 * enterCode checks a typed code against the children of the "promo" node in Firebase Realtime
 * Database. On a match, the settings get "promoted" and "registered", the device is written under
 * "devices" with the code, and the matched child is deleted so the code works once; the listener
 * then hears success. An empty code, no match or a cancelled read reports failure. showProgress
 * turns GlobalProgress on before the read and off when any answer arrives.
 */
package com.torbetia.alexandrov.library.activities;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.torbetia.alexandrov.library.GlobalProgress;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.fragments.promo.TransferPromoFragment;
import com.torbetia.alexandrov.library.utils.DeviceUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Promo codes: a code found under "promo" in the database promotes this device and is used up;
 * a promoted device can hand its promotion on with a new code.
 */
public class PromotionActivity extends SidePanelTitlebarWallpaperActivity {

    /**
     * Told the outcome of enterCode; each enterCode call ends in exactly one of these two methods.
     */
    public interface IPromoListener {
        void onEnterCodeSuccess();

        void onEnterCodeFail();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_promotion);
        setTitlebarTitle(R.string.title_promotion);

        // Only on a first start; after recreation the fragment manager restores the fragment
        // already added, and replacing it again would throw the restored one away.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fl_promo, TransferPromoFragment.getInstance(DeviceUtils.generatePromoCode()))
                    .commit();
        }
    }

    /**
     * Looks the code up under "promo". Only a code that is there promotes this device, registers
     * it and is removed; any other code fails.
     */
    public void enterCode(final String code, final IPromoListener listener) {
        showProgress(true);
        // A single-value read: the listener runs once with the whole "promo" node and is then
        // removed, so later changes to the node do not call it again.
        FirebaseDatabase.getInstance().getReference("promo").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                showProgress(false);
                // Scans every child in order; the first child whose string value equals the code
                // wins, and the return keeps any later child with the same value from being used
                // too.
                for (DataSnapshot promo : dataSnapshot.getChildren()) {
                    // An empty code never matches, even against an empty value; calling equals on
                    // the typed code means a child with a null value simply fails to match.
                    if (!code.isEmpty() && code.equals(promo.getValue(String.class))) {
                        getLibrarySettingsManager().set("promoted", true);
                        registerDevice(PromotionActivity.this, code);
                        getLibrarySettingsManager().set("registered", true);
                        Map<String, Object> update = new HashMap<>();
                        // A null value in updateChildren deletes that path, so the matched child
                        // is removed by its own key; no completion listener is given, so success
                        // is reported without waiting for the write.
                        update.put("promo/" + promo.getKey(), null);
                        FirebaseDatabase.getInstance().getReference().updateChildren(update, null);
                        listener.onEnterCodeSuccess();
                        return;
                    }
                }
                listener.onEnterCodeFail();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A failed or refused read counts as a wrong code; progress is cleared first on
                // both paths so the overlay does not stay up.
                showProgress(false);
                listener.onEnterCodeFail();
            }
        });
    }

    public void showProgress(boolean show) {
        GlobalProgress.activate(this, show);
    }

    /**
     * Records this device under "devices" with its code.
     */
    public static void registerDevice(Context context, String promoCode) {
        // Writes one path from the root, so only devices/<device id> is set and the other entries
        // under "devices" are left as they are.
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        root.updateChildren(Collections.<String, Object>singletonMap("devices/" + DeviceUtils.getDeviceId(context), promoCode), null);
    }
}
