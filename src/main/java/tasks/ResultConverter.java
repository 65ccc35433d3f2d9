package tasks;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.ExecutionException;

/**
 * Passes the given value on to {@link Conversions#convert}.
 */
public final class ResultConverter implements Continuation {

    @Override
    public Object then(Task promise) throws ExecutionException {
        return Conversions.convert(promise);
    }
}
