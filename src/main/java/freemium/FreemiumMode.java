/*
 * Three freemium states: mount, unmount, or freemium turned off.
 */
package freemium;

public enum FreemiumMode
{
    FREEMIUM_MOUNT,
    FREEMIUM_UNMOUNT,
    FREEMIUM_DISABLED,
}
