/*
 * Builds the RxJava schedulers when the class loads. Each field except TRAMPOLINE asks
 * RxJavaPlugins to create its scheduler from a supplier, and each supplier returns the instance
 * held by a nested holder class. A holder's static field is set only when that holder class is
 * first used, so each scheduler object is built on the first call of its supplier. Only io() is
 * public; the fields are package-private.
 */
package providers;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.functions.Supplier;
import io.reactivex.rxjava3.internal.schedulers.ComputationScheduler;
import io.reactivex.rxjava3.internal.schedulers.IoScheduler;
import io.reactivex.rxjava3.internal.schedulers.NewThreadScheduler;
import io.reactivex.rxjava3.internal.schedulers.SingleScheduler;
import io.reactivex.rxjava3.internal.schedulers.TrampolineScheduler;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

public final class Providers {
    static final Scheduler SINGLE = RxJavaPlugins.initSingleScheduler(new SupplierH());

    static final Scheduler COMPUTATION = RxJavaPlugins.initComputationScheduler(new SupplierB());

    static final Scheduler IO = RxJavaPlugins.initIoScheduler(new SupplierC());

    /**
     * Obtained directly rather than through an RxJavaPlugins supplier.
     */
    static final Scheduler TRAMPOLINE = TrampolineScheduler.instance();

    static final Scheduler NEW_THREAD = RxJavaPlugins.initNewThreadScheduler(new SupplierF());

    /**
     * Every call goes through RxJavaPlugins.onIoScheduler, which receives the stored provider.
     */
    public static Scheduler io() {
        return RxJavaPlugins.onIoScheduler(IO);
    }

    /**
     * Every get() returns the same HolderA instance, so repeated initialization never creates a
     * second computation scheduler.
     */
    static final class SupplierB implements Supplier<Scheduler> {
        @Override
        public Scheduler get() {
            return HolderA.INSTANCE;
        }
    }

    static final class HolderA {
        /**
         * Created when HolderA is first touched, which happens inside SupplierB.get rather than
         * when Providers loads.
         */
        static final Scheduler INSTANCE = new ComputationScheduler();
    }

    static final class SupplierC implements Supplier<Scheduler> {
        @Override
        public Scheduler get() {
            return HolderD.INSTANCE;
        }
    }

    static final class HolderD {
        static final Scheduler INSTANCE = new IoScheduler();
    }

    static final class SupplierF implements Supplier<Scheduler> {
        @Override
        public Scheduler get() {
            return HolderE.INSTANCE;
        }
    }

    static final class HolderE {
        static final Scheduler INSTANCE = new NewThreadScheduler();
    }

    static final class SupplierH implements Supplier<Scheduler> {
        @Override
        public Scheduler get() {
            return HolderG.INSTANCE;
        }
    }

    static final class HolderG {
        static final Scheduler INSTANCE = new SingleScheduler();
    }
}
