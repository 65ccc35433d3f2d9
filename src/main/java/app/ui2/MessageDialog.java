package app.ui2;

import android.app.Dialog;
import android.os.Bundle;

import com.torvibex.tcplugins_ntfs_rp.StringIds;

/**
 * One-button message dialog. The message comes either from a string resource id or from a plain
 * string.
 */
public class MessageDialog extends androidx.fragment.app.d_2 {
    public static MessageDialog newForMessage(androidx.fragment.app.l_2 fragment,
        String tag, String message) {
        MessageDialog instance = new MessageDialog();

        Bundle arguments = new Bundle();
        arguments.putString("MESSAGE_STRING_KEY", message);
        instance.W1(arguments);

        instance.C2(fragment, tag);
        return instance;
    }

    public static MessageDialog newForMessageId(androidx.fragment.app.l_2 fragment,
        String tag, int messageId) {
        MessageDialog instance = new MessageDialog();

        Bundle arguments = new Bundle();
        arguments.putInt("MESSAGE_ID_KEY", messageId);
        instance.W1(arguments);

        instance.C2(fragment, tag);
        return instance;
    }


    @Override
    public Dialog t2(Bundle savedInstanceState) {
        androidx.appcompat.app.c_2.a_2 builder =
            new androidx.appcompat.app.c_2.a_2(I()).k(StringIds.dialog_button, null);

        // Bundle.getInt returns 0 for a missing key, so an id of 0 means "use the string". A real
        // resource id of 0 cannot be shown this way.
        if (G().getInt("MESSAGE_ID_KEY") != 0) {
            builder.f(G().getInt("MESSAGE_ID_KEY"));
        } else {
            builder.g(G().getString("MESSAGE_STRING_KEY"));
        }

        return builder.a();
    }
}
