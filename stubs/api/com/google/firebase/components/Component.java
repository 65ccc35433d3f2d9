/* Stand-in for Firebase components (com.google.firebase:firebase-components, not served): the API that firebase-datatransport's TransportRegistrar is built on; nothing registers or runs components here. */
package com.google.firebase.components;

public final class Component<T> {
    private final ComponentFactory<T> factory;

    /**
     * With only this private constructor, no Component can be made, unlike the library's builder.
     */
    private Component(ComponentFactory<T> factory) {
        this.factory = factory;
    }

    public ComponentFactory<T> getFactory() {
        return factory;
    }
}
