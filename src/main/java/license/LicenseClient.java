/*
 * Wraps a Retrofit-generated LicenseApi for the license server: the constructor builds the
 * Retrofit instance from the base URL with ConverterSelector, and each request method runs its
 * call synchronously with execute(), which blocks the calling thread. requestLicense and
 * requestLicenseSet copy the response's Date header into the caller's array before checking the
 * status, while requestCustomerSession does not. Network failures surface as IOException.
 */
package license;

import retrofit2.Response;
import retrofit2.Retrofit;

import app.errors.ProductErrorException;
import app.errors.SessionErrorException;
import app.errors.SocialNetworkErrorException;

import java.io.IOException;
import java.util.Date;

import shdd.android.components.bo4lite.classes.CustomerSessionBean;
import shdd.android.components.bo4lite.classes.LicenseSetType;

/**
 * Client for the license server activation methods
 */
public class LicenseClient {

    private final LicenseApi service;

    public LicenseClient(String url) {
        Retrofit service = new Retrofit.Builder().baseUrl(url)
                .addConverterFactory(new ConverterSelector())
                .build();
        this.service = service.create(LicenseApi.class);
    }

    /**
     * Works as an out-parameter: it stores the server's Date header in date[0], skips a null or
     * empty array, and leaves date[0] null when the header is absent or unparsable.
     */
    private void captureServerDate(Response<?> response, Date[] date) {

        if (date != null && 0 < date.length) {
            date[0] = response.headers().getDate("Date");
        }

    }

    public LicenseSetType requestLicense(String email, String uc41, String app, String productKey,
                                     boolean demo, String serial, Date[] date)
            throws IOException, ProductErrorException {

        // The product key is normalized by LicenseVerifier before it is sent, whereas
        // requestCustomerSession passes its key unchanged.
        Response<LicenseSetType> response = service
                .requestTrial(email, uc41, app, LicenseVerifier.normalize(productKey), demo, serial)
                .execute();
        // This runs before the status check, so the server date is recorded even when the request
        // then fails.
        captureServerDate(response, date);

        // Each request method reports failure with its own exception type built from response.code().
        if (response.isSuccessful()) {
            return response.body();
        } else {
            throw new ProductErrorException(response.code());
        }
    }

    public LicenseSetType requestLicenseSet(String email, String uc41, Date[] date)
            throws IOException, SessionErrorException {

        Response<LicenseSetType> response = service
                .fetchLicenseSet(email, uc41)
                .execute();
        captureServerDate(response, date);

        if (response.isSuccessful()) {
            return response.body();
        } else {
            throw new SessionErrorException(response.code());
        }
    }

    public CustomerSessionBean requestCustomerSession(String socialId, String app,
                                                      String signature, String productKey,
                                                      boolean allowApk, String serial) throws IOException, SocialNetworkErrorException {

        Response<CustomerSessionBean> response = service
                .loginWithSocial(socialId, app, signature, productKey, allowApk, serial)
                .execute();

        if (response.isSuccessful()) {
            return response.body();
        } else {
            throw new SocialNetworkErrorException(response.code());
        }
    }

}
