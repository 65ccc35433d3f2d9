/*
 * Shows the ErrorDialog whose type has the same name as the Reason.
 */
package app.ui2;

import androidx.fragment.app.FragmentManager;

import ui.ErrorDialog;

/**
 * Tells the user which permission the trial needs; shown as an ErrorDialog.
 */
public final class PermissionDialog {

    public enum Reason {
        noReadPhoneStatePermission, noContactsPermission
    }

    private PermissionDialog() {
    }

    public static void showFor(FragmentManager fragmentManager, Reason reason) {
        // valueOf throws IllegalArgumentException when ErrorType has no constant with the Reason's
        // exact name, so the two enums must stay in step.
        ErrorDialog.show(fragmentManager, ErrorDialog.ErrorType.valueOf(reason.name()));
    }
}
