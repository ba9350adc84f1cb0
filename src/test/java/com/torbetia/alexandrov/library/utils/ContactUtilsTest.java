/*
 * Drives PromotionActivity's contact flow under Robolectric. Clicking tv_side_contact opens a
 * chooser dialog: its vk_layout row starts a view of the contact URI, and its email_layout row
 * opens a mail form. The form refuses a blank subject or message with a toast; otherwise it hands
 * an ACTION_SEND intent to a chooser. Dialogs, toasts and started intents are read back through
 * Robolectric's shadows.
 */
package com.torbetia.alexandrov.library.utils;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.calronix.app.AppTestRule;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.PromotionActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactUtilsTest {
    @Rule
    public AppTestRule app = new AppTestRule();

    private PromotionActivity m_activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its views can be found.
        m_activity = Robolectric.buildActivity(PromotionActivity.class).setup().get();
    }

    @Test
    public void contactOffersVkAndMail() {
        AlertDialog choose = openContact();
        choose.findViewById(R.id.vk_layout).performClick();
        // Picking a row dismisses the chooser before acting.
        assertFalse(choose.isShowing());
        Intent vk = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, vk.getAction());
        assertEquals(m_activity.getString(R.string.uri_contact), vk.getDataString());

        choose = openContact();
        choose.findViewById(R.id.email_layout).performClick();
        assertFalse(choose.isShowing());
        AlertDialog mail = ShadowAlertDialog.getLatestAlertDialog();
        // The mail form is a new dialog, so the latest dialog must no longer be the chooser.
        assertNotSame(choose, mail);
        assertTrue(mail.isShowing());
    }

    @Test
    public void mailFormRefusesEmptyFieldsAndHandsMailToChooser() {
        openContact().findViewById(R.id.email_layout).performClick();
        AlertDialog mail = ShadowAlertDialog.getLatestAlertDialog();
        // A blank subject, then a whitespace-only message: both count as empty. Each shows one
        // toast, and the form stays open with nothing started.
        send(mail, "", "Hello");
        send(mail, "Question", " ");
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(m_activity.getString(R.string.error_email_fields_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(mail.isShowing());
        assertNull(shadowOf(m_activity).getNextStartedActivity());

        send(mail, "Question", "Hello");
        assertFalse(mail.isShowing());
        Intent chooser = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent rides inside the chooser as EXTRA_INTENT. Its recipient is the
        // email_contact string as a one-element array, and its text extra is a CharSequence, hence
        // toString.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[]{m_activity.getString(R.string.email_contact)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Question", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello", email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    /**
     * Each call clicks the side contact view and returns whichever dialog opened last.
     */
    private AlertDialog openContact() {
        m_activity.findViewById(R.id.tv_side_contact).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Fills both fields, then presses send; the form's check decides whether it closes.
     */
    private static void send(AlertDialog mail, String subject, String message) {
        ((EditText) mail.findViewById(R.id.dialog_mes_sub_edit)).setText(subject);
        ((EditText) mail.findViewById(R.id.dialog_mes_mes_edit)).setText(message);
        mail.findViewById(R.id.dialog_send_btn).performClick();
    }
}
