package app.transport;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

import com.google.firebase.datatransport.TransportRegistrar;

/** Хобьект-обертка над TransportRegistrar */
public final class TransportComponentAdapter implements ComponentFactory {

    @Override
    public final Object create(ComponentContainer componentContainer) {
        // Creation is delegated entirely to the factory of TransportRegistrar's first component, and
        // this adapter adds no state or checks.
        return new TransportRegistrar().getComponents().get(0).getFactory().create(componentContainer);
    }
}
