/*
 * Collects recipients, subject, body and options through chained setters. build turns them into a
 * mailto SENDTO intent, and send wraps that intent in a chooser and starts it from the given
 * activity. Nothing is sent by this class; the app the user picks sends it.
 */
package support;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import app.logging.Logs;

/**
 * Builds an e-mail to support and hands it to the user's mail app through a chooser.
 */
public class EmailBuilder {
    private String[] recipients = new String[0];
    private String subject = "";
    private String body = "";
    private boolean includeLogs;
    /**
     * -1 means no result is wanted. Setting 0 or more makes send use startActivityForResult
     * instead of startActivity.
     */
    private int requestCode = -1;

    public EmailBuilder setRecipients(String[] recipients) {
        this.recipients = recipients;
        return this;
    }

    public EmailBuilder setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public EmailBuilder setBody(String body) {
        this.body = body;
        return this;
    }

    /**
     * Appends the app's latest log lines to the body.
     */
    public EmailBuilder setIncludeLogs(boolean includeLogs) {
        this.includeLogs = includeLogs;
        return this;
    }

    /**
     * With a request code the chooser is started for a result under that code.
     */
    public EmailBuilder setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public Intent build() {
        String text = body;
        if (includeLogs) {
            // The log block follows the body after a blank line and a marker line. It is read at
            // build time, so it holds the lines current when the intent is made.
            text = text + "\n\n--- log ---\n" + Logs.getRecentLines();
        }
        // SENDTO with a bare mailto: URI lets only apps that handle mailto links answer; the
        // addresses travel in EXTRA_EMAIL.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * Returns false when no app can send the e-mail.
     */
    public boolean send(Activity activity, String chooserTitle) {
        // build runs on every send, so setter changes made after an earlier send take effect.
        Intent chooser = Intent.createChooser(build(), chooserTitle);
        try {
            if (requestCode >= 0) {
                activity.startActivityForResult(chooser, requestCode);
            } else {
                activity.startActivity(chooser);
            }
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
