package license;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

import shdd.android.components.bo4lite.classes.CustomerSessionBean;
import shdd.android.components.bo4lite.classes.LicenseSetType;

/**
 * Client for the license server APIs.
 */
interface LicenseApi {

    /**
     * Perform social login at the license server.
     * @param clientId client id
     * @param socialNetwork name of target social network
     * @param code access code
     * @param token access token
     * @param agree agreement flag
     * @param redirectUri client redirect URI
     * @return server response
     */
    @GET("customer/session/social")
    @JsonBody
    Call<CustomerSessionBean> loginWithSocial(@Header("client-id") String clientId,
                                                @Header("social-network") String socialNetwork,
                                                @Query("code") String code,
                                                @Query("token") String token,
                                                @Query("agree") boolean agree,
                                                @Query("redirectUri") String redirectUri
    );

    /**
     * Initialize trial at the server.
     * @param clientId client id
     * @param sessionId session id of the authorized user (obtained with a {@link #loginWithSocial login})
     * @param sku trial product's sku
     * @param guid application's guid
     * @param extendTrial set to request a trial extension
     * @param containerSerial id of the contained serial code
     * @return server response
     */
    @POST("customer/serial/trial")
    @XmlBody
    Call<LicenseSetType> requestTrial(@Header("client-id") String clientId,
                                        @Header("session-id") String sessionId,
                                        @Query("sku") String sku,
                                        @Query("guid") String guid,
                                        @Query("trialExtension") boolean extendTrial,
                                        @Query("containedSerialCodeId") String containerSerial
    );

    /**
     * Fetches a license set from the server.
     * @param clientId client id
     * @param sessionId session id of the authorized user (obtained with a {@link #loginWithSocial login})
     * @return server response
     */
    @GET("customer/licenseSet/xml")
    @XmlBody
    Call<LicenseSetType> fetchLicenseSet(@Header("client-id") String clientId,
                                           @Header("session-id") String sessionId
    );
}
