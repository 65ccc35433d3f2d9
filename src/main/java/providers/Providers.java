package providers;

import core.Provider;
import functions.Supplier;
import impl.FirstProvider;
import impl.FourthProvider;
import plugins.Hooks;

/**
 * Each supplier reads INSTANCE from its own holder class. The JVM initializes that class once, on
 * the first get, even with concurrent callers.
 */
public final class Providers {
    static final Provider lazyFirst = Hooks.initFirst(new SupplierH());

    static final Provider lazySecond = Hooks.initSecond(new SupplierB());

    static final Provider lazyThird = Hooks.initThird(new SupplierC());

    /**
     * Obtained directly rather than through a Hooks supplier.
     */
    static final Provider lazyFourth = FourthProvider.instance();

    static final Provider lazyFifth = Hooks.initFifth(new SupplierF());

    /**
     * Every call goes through Hooks.onThird, which receives the stored provider.
     */
    public static Provider getThird() {
        return Hooks.onThird(lazyThird);
    }

    static final class SupplierB implements Supplier<Provider> {
        @Override
        public Provider get() {
            return HolderA.INSTANCE;
        }
    }

    static final class HolderA {
        static final Provider INSTANCE = new impl.SecondProvider();
    }

    static final class SupplierC implements Supplier<Provider> {
        @Override
        public Provider get() {
            return HolderD.INSTANCE;
        }
    }

    static final class HolderD {
        static final Provider INSTANCE = new impl.ThirdProvider();
    }

    static final class SupplierF implements Supplier<Provider> {
        @Override
        public Provider get() {
            return HolderE.INSTANCE;
        }
    }

    static final class HolderE {
        static final Provider INSTANCE = new impl.FifthProvider();
    }

    static final class SupplierH implements Supplier<Provider> {
        @Override
        public Provider get() {
            return HolderG.INSTANCE;
        }
    }

    static final class HolderG {
        static final Provider INSTANCE = new FirstProvider();
    }
}
