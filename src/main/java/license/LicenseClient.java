package license;

import a6.k_2;
import a6.l_2;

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
        l_2 service = new l_2.b_2().c(url)
                .a(new ConverterSelector())
                .d();
        this.service = service.d(LicenseApi.class);
    }

    private void captureServerDate(k_2<?> response, Date[] date) {

        // date is an optional out-parameter. Slot 0 receives the value read under "Date", and a
        // null or empty array is skipped.
        if (date != null && 0 < date.length) {
            date[0] = response.d().d("Date");
        }

    }

    public LicenseSetType requestLicense(String email, String uc41, String app, String productKey,
                                     boolean demo, String serial, Date[] date)
            throws IOException, ProductErrorException {

        // Only productKey is normalized before sending; the other arguments go as given.
        k_2<LicenseSetType> response = service
                .requestTrial(email, uc41, app, LicenseVerifier.normalize(productKey), demo, serial)
                .h();
        // Captured before checking success, so date is filled even when this method then throws.
        captureServerDate(response, date);

        // Each request method reports failure with its own exception type built from response.b().
        if (response.e()) {
            return response.a();
        } else {
            throw new ProductErrorException(response.b());
        }
    }

    public LicenseSetType requestLicenseSet(String email, String uc41, Date[] date)
            throws IOException, SessionErrorException {

        k_2<LicenseSetType> response = service
                .fetchLicenseSet(email, uc41)
                .h();
        captureServerDate(response, date);

        if (response.e()) {
            return response.a();
        } else {
            throw new SessionErrorException(response.b());
        }
    }

    public CustomerSessionBean requestCustomerSession(String socialId, String app,
                                                      String signature, String productKey,
                                                      boolean allowApk, String serial) throws IOException, SocialNetworkErrorException {

        // Unlike requestLicense, productKey is sent without normalize and no date is captured.
        k_2<CustomerSessionBean> response = service
                .loginWithSocial(socialId, app, signature, productKey, allowApk, serial)
                .h();

        if (response.e()) {
            return response.a();
        } else {
            throw new SocialNetworkErrorException(response.b());
        }
    }

}
