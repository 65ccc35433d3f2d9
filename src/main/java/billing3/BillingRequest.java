package billing3;

import com.android.billingclient.api.BillingClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base class for requests which require access to an initiated in app billing API.
 */
interface BillingRequest<T> {
    /**
     * Responsible for calling a method in the API to retrieve the necessary information,
     * collecting it and simplifying it's access for local use until the next request is made.
     *
     * @param billingClient The initiated BillingClient.
     * @param latch         The latch to countdown after the current request is finished.
     * @param result        The atomic reference containing the result from our request.
     * @param resultMapper  Used to get errors from our integer response codes.
     */
    void execute(BillingClient billingClient, CountDownLatch latch,
                 AtomicReference<T> result, ResultMapper<T> resultMapper) throws Exception;

    /**
     * Turns a response code into the request's result type for errors. runBlocking also uses it to
     * build the initial UNKNOWN result.
     */
    interface ResultMapper<T> {
        T map(ResponseCode responseCode);
    }
}
