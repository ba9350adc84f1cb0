/*
 * Lets the user either enter a promo code or move an already applied promotion away from this
 * device, depending on the stored "promoted" flag. The code passed at creation fills the text
 * field, and refresh() redraws the label, button and field for whichever of the two states the
 * flag selects. A click either hands the typed code to the hosting PromotionActivity, which
 * reports back through onEnterCodeSuccess or onEnterCodeFail, or starts transfer(). transfer()
 * sends one multi-path Firebase update with this fragment as its completion listener, and
 * onComplete then clears the local flags and redraws. The host must be a PromotionActivity, since
 * every call to it goes through a cast.
 */
package com.torbetia.alexandrov.library.fragments.promo;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.PromotionActivity;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.utils.DeviceUtils;
import com.torbetia.alexandrov.library.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

public class TransferPromoFragment extends Fragment implements PromotionActivity.IPromoListener,
                                                               DatabaseReference.CompletionListener {
    /**
     * Argument key written by getInstance and read back in onCreateView.
     */
    private static final String INTENT_PARAM_PROMO_CODE = "promo_code";

    private TextView m_tvPromo;
    private EditText m_etPromo;
    private Button m_btnPromo;

    /**
     * Code given at creation; it fills the field in refresh() and is the value that transfer()
     * writes to the database.
     */
    private String m_promoCode;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_promo_transfer, container, false);

        m_tvPromo = (TextView) rootView.findViewById(R.id.tv_promo);
        m_etPromo = (EditText) rootView.findViewById(R.id.et_promo);
        m_btnPromo = (Button) rootView.findViewById(R.id.btn_promo);

        // The same typeface, style index 10, is applied to all three views.
        Typeface typeface = StyleManager.getInstance(getActivity()).getTypeface(10);
        m_tvPromo.setTypeface(typeface);
        m_etPromo.setTypeface(typeface);
        m_btnPromo.setTypeface(typeface);

        m_btnPromo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read fresh on each click, so the button always acts on the current
                // state, not the state at creation.
                if (isTransfer()) {
                    transfer();
                } else {
                    ((PromotionActivity)getActivity()).enterCode(m_etPromo.getText().toString(), TransferPromoFragment.this);
                }
            }
        });

        // Expects the fragment to have been built by getInstance, which sets this argument bundle.
        m_promoCode = getArguments().getString(INTENT_PARAM_PROMO_CODE);
        // Must run after m_promoCode is set, because refresh() copies it into the field.
        refresh();

        return rootView;
    }

    @Override
    public void onEnterCodeSuccess() {
        // Reads the flag again and redraws, so the view follows whatever state the activity's code
        // entry left behind.
        refresh();
    }

    @Override
    public void onEnterCodeFail() {

    }

    @Override
    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
        ((PromotionActivity) getActivity()).showProgress(false);
        // A null error means the whole multi-path update was applied.
        if (databaseError == null) {
            LibrarySettingsManager settingsManager = LibraryApplication.getInstance().getSettingsManager();

            // Both local flags are dropped once the device's promotion has been moved.
            settingsManager.remove("registered");
            settingsManager.remove("promoted");

            ToastUtils.showToast(getContext(), R.string.promo_transferred, 0);
            refresh();

        } else {
            // On failure the flags are left untouched, so the button still offers the transfer.
            ToastUtils.showToast(getContext(), databaseError.toString(), 0);
        }
    }

    /**
     * Shows progress, which onComplete hides again for success and failure alike.
     */
    private void transfer() {
        ((PromotionActivity) getActivity()).showProgress(true);
        String deviceId = DeviceUtils.getDeviceId(getContext());
        DatabaseReference rootRef = FirebaseDatabase.getInstance().getReference();

        Map<String, Object> map = new HashMap<>();
        // Both paths go in one updateChildren call, so Firebase applies them together; the null
        // value deletes the device node.
        map.put("promo/" + deviceId, m_promoCode);
        map.put("devices/" + deviceId, null);
        rootRef.updateChildren(map, this);
    }

    /**
     * Defaults to false when the setting is absent, which selects the code entry state.
     */
    private boolean isTransfer() {
        return LibraryApplication.getInstance().getSettingsManager().get("promoted", Boolean.valueOf(false)).booleanValue();
    }

    /**
     * The transfer state hides the input field; the entry state shows it so a code can be typed.
     */
    private void refresh() {
        if (isTransfer()) {
            m_tvPromo.setText(getString(R.string.promo_transfer_before));
            m_btnPromo.setText(getString(R.string.promo_button_transfer));
            m_etPromo.setVisibility(View.GONE);

        } else {
            m_tvPromo.setText(getString(R.string.promo_transfer_after));
            m_btnPromo.setText(getString(R.string.button_enter_promo));
            m_etPromo.setVisibility(View.VISIBLE);
        }

        // The field is refilled with the initial code in both states, even while it is hidden.
        m_etPromo.setText(m_promoCode);
    }

    /**
     * Factory that stores the code in the arguments so onCreateView can read it.
     */
    public static TransferPromoFragment getInstance(String promoCode) {
        TransferPromoFragment fragment = new TransferPromoFragment();

        Bundle args = new Bundle();
        args.putString(INTENT_PARAM_PROMO_CODE, promoCode);
        fragment.setArguments(args);

        return fragment;
    }
}
