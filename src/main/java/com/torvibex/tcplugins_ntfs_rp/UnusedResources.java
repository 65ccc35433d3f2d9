/*
 * Declares an empty final class with no fields or methods.
 */
package com.torvibex.tcplugins_ntfs_rp;

public final class UnusedResources {
}
