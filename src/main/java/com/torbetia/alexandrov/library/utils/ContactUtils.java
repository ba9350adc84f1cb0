/*
 * Shows the contact dialogs: a choice dialog offering email or a link, and an email form that
 * checks its fields and hands the message to an email app through the system chooser. contact
 * inflates the given layout and wires its two options. The email option opens the form through
 * sendEmail with the address from string resources, and the other option opens uriContact through
 * SoftUtils.openUri. Each option dismisses the choice dialog after starting its action, while the
 * form closes only after a send attempt with filled fields.
 */
package com.torbetia.alexandrov.library.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.BaseActivity;
import com.torbetia.alexandrov.library.manager.StyleManager;

public class ContactUtils
{
    public static void contact(final BaseActivity activity, final String uriContact)
    {
        // Default variant using the standard mail-choice layout and the contact title.
        contact(activity, uriContact, R.layout.dialog_choose_mail,
                activity.getString(R.string.dialog_contact_title));
    }

    /**
     * Any layout given here must contain dialog_mail_text, dialog_vk_text, email_layout and
     * vk_layout, since they are looked up and used without null checks. A null title leaves the
     * dialog without one.
     */
    public static void contact(
            final BaseActivity activity,
            final String uriContact,
            @LayoutRes int layoutId,
            final String title
    )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null) {
            builder.setTitle(title);
        }
        View viewRoot = activity.getLayoutInflater().inflate(layoutId, null);
        builder.setView(viewRoot);
        // The final reference lets both click handlers below dismiss this dialog once their action
        // has started.
        final AlertDialog dialog = builder.create();
        dialog.show();
        Typeface typeface = StyleManager.getInstance(activity).
                getTypeface(10);
        TextView mailText = (TextView) viewRoot.findViewById(R.id.dialog_mail_text);
        mailText.setTypeface(typeface);
        TextView vkText = (TextView) viewRoot.findViewById(R.id.dialog_vk_text);
        vkText.setTypeface(typeface);
        LinearLayout mail = (LinearLayout) viewRoot.findViewById(R.id.email_layout);

        // Отправка на почту
        mail.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The form dialog opens first and then this choice dialog is dismissed, so only
                // the form stays on screen.
                sendEmail(activity, activity.getResources().getString(R.string.email_contact));
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        LinearLayout vk = (LinearLayout) viewRoot.findViewById(R.id.vk_layout);

        // Отправка на вконтакте
        vk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                contactVk(activity, uriContact);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    public static void sendEmail(final BaseActivity activity, final String emailContact)
    {
        LayoutInflater mailInflater = activity.getLayoutInflater();
        View mailView = mailInflater.inflate(R.layout.dialog_write_mail, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(mailView);
        final AlertDialog dialog = builder.create();
        dialog.show();
        final StyleManager styleManager = StyleManager.getInstance(activity);
        // Every text view, edit field and the button share one typeface from the style manager.
        Typeface typeface = styleManager.getTypeface(10);
        TextView subjectText = (TextView) mailView.findViewById(R.id.dialog_mes_sub_text);
        subjectText.setTypeface(typeface);
        TextView messageText = (TextView) mailView.findViewById(R.id.dialog_mes_mes_text);
        messageText.setTypeface(typeface);
        final EditText sub = (EditText) mailView.findViewById(R.id.dialog_mes_sub_edit);
        sub.setTypeface(typeface);
        final EditText mes = (EditText) mailView.findViewById(R.id.dialog_mes_mes_edit);
        mes.setTypeface(typeface);
        Button btn = (Button) mailView.findViewById(R.id.dialog_send_btn);
        btn.setTypeface(typeface);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Subject and message must each be neither empty nor a single space; any other
                // whitespace passes. On failure a toast appears and the form stays open so the
                // user can fix the fields.
                if (     !"".equals(sub.getText().toString()) && !" ".equals(sub.getText().toString()) &&
                         !"".equals(mes.getText().toString()) && !" ".equals(mes.getText().toString())        ) {
                    Intent send = new Intent(Intent.ACTION_SEND);
                    // The message/rfc822 type limits the chooser to apps that handle email, and
                    // EXTRA_EMAIL takes the recipients as an array.
                    send.setType("message/rfc822");
                    send.putExtra(Intent.EXTRA_EMAIL, new String[] { emailContact });
                    send.putExtra(Intent.EXTRA_SUBJECT, sub.getText().toString());
                    send.putExtra(Intent.EXTRA_TEXT, mes.getText());
                    try {
                        activity.startActivity(Intent.createChooser(send, activity.getResources().getString(R.string.message_email_starting)));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(activity, R.string.error_email_client_absent, Toast.LENGTH_SHORT).show();
                    }
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } else {
                    Toast.makeText(activity, R.string.error_email_fields_empty, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void contactVk(final BaseActivity activity, final String uriContact)
    {
        SoftUtils.openUri(activity, uriContact);
    }
}
