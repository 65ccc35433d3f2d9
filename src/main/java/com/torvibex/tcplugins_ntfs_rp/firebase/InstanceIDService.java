/*
 * Declares a Firebase instance-ID service that adds nothing to the library's default behavior.
 */
package com.torvibex.tcplugins_ntfs_rp.firebase;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class InstanceIDService extends FirebaseInstanceIdService {
}
