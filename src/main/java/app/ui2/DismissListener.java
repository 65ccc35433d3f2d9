/*
 * Callback that MessageDialog2 invokes from onDetach once it detaches.
 */
package app.ui2;

interface DismissListener {
	void onDismissed();
}
