/* Stand-in for Firebase components (com.google.firebase:firebase-components, not served): the API that firebase-datatransport's TransportRegistrar is built on; nothing registers or runs components here. */
package com.google.firebase.components;

/**
 * Offers no get methods, unlike the library's container.
 */
public interface ComponentContainer {
}
