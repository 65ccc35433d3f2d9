package app.transport;

import components.ComponentContainer;
import components.ComponentFactory;

import com.google.firebase.datatransport.TransportRegistrar;

/** Хобьект-обертка над TransportRegistrar */
public final class TransportComponentAdapter implements ComponentFactory {

    @Override
    public final Object createComponent(ComponentContainer componentContainer) {
        // Creation is delegated entirely to TransportRegistrar.a, and this adapter adds no state
        // or checks.
        return TransportRegistrar.a(componentContainer);
    }
}
