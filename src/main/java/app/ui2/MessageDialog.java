/*
 * Shows a one-button alert whose message is given either as text or as a string resource id. Both
 * factories store the message in the arguments and show the dialog at once under the caller's tag,
 * and onCreateDialog rebuilds the alert from those arguments.
 */
package app.ui2;

import android.app.Dialog;
import android.os.Bundle;

import com.torvibex.tcplugins_ntfs_rp.StringIds;

public class MessageDialog extends androidx.fragment.app.DialogFragment {
    public static MessageDialog newForMessage(androidx.fragment.app.FragmentManager fragment,
        String tag, String message) {
        MessageDialog instance = new MessageDialog();

        Bundle arguments = new Bundle();
        arguments.putString("MESSAGE_STRING_KEY", message);
        instance.setArguments(arguments);

        instance.show(fragment, tag);
        return instance;
    }

    public static MessageDialog newForMessageId(androidx.fragment.app.FragmentManager fragment,
        String tag, int messageId) {
        MessageDialog instance = new MessageDialog();

        Bundle arguments = new Bundle();
        arguments.putInt("MESSAGE_ID_KEY", messageId);
        instance.setArguments(arguments);

        instance.show(fragment, tag);
        return instance;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        androidx.appcompat.app.AlertDialog.Builder builder =
            new androidx.appcompat.app.AlertDialog.Builder(getContext()).setPositiveButton(StringIds.dialog_button, null);

        // getInt yields 0 when the id key is absent, so dialogs made by newForMessage, or given id
        // 0, fall through to the text message.
        if (getArguments().getInt("MESSAGE_ID_KEY") != 0) {
            builder.setMessage(getArguments().getInt("MESSAGE_ID_KEY"));
        } else {
            builder.setMessage(getArguments().getString("MESSAGE_STRING_KEY"));
        }

        return builder.create();
    }
}
