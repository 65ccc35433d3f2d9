package license;

import d6.f_2;
import d6.i_2;
import d6.p_2;
import d6.t_2;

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
    @f_2("customer/session/social")
    @JsonBody
    a6.b_2<CustomerSessionBean> loginWithSocial(@i_2("client-id") String clientId,
                                                @i_2("social-network") String socialNetwork,
                                                @t_2("code") String code,
                                                @t_2("token") String token,
                                                @t_2("agree") boolean agree,
                                                @t_2("redirectUri") String redirectUri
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
    @p_2("customer/serial/trial")
    @XmlBody
    a6.b_2<LicenseSetType> requestTrial(@i_2("client-id") String clientId,
                                        @i_2("session-id") String sessionId,
                                        @t_2("sku") String sku,
                                        @t_2("guid") String guid,
                                        @t_2("trialExtension") boolean extendTrial,
                                        @t_2("containedSerialCodeId") String containerSerial
    );

    /**
     * Fetches a license set from the server.
     * @param clientId client id
     * @param sessionId session id of the authorized user (obtained with a {@link #loginWithSocial login})
     * @return server response
     */
    @f_2("customer/licenseSet/xml")
    @XmlBody
    a6.b_2<LicenseSetType> fetchLicenseSet(@i_2("client-id") String clientId,
                                           @i_2("session-id") String sessionId
    );
}
