/*
 * Reads user records from an LDAP directory and turns each entry into a User. fetchUsers works out
 * host and port, builds an SSL socket factory or a StartTLS processor from the JVM's default trust
 * store, connects, binds with the configured DN and password, and then runs a paged subtree
 * search. It maps the configured attribute names onto username, email, name, up to three aliases
 * and one phone, and closes the connection on every exit path. normalize cuts an alias down to a
 * bare account name when requested.
 */
package com.bridatra.logintc.sync;

import com.bridatra.logintc.resource.User;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.ServerSet;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.SingleServerSet;
import com.unboundid.ldap.sdk.StartTLSPostConnectProcessor;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;
import com.unboundid.util.ssl.SSLUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class LDAPWrapper {

    /**
     * Entries requested per page, so larger result sets take several round trips; 250 matches need
     * three searches.
     */
    private static final int SEARCH_PAGE_SIZE = 100;

    public static enum Encryption {
        NONE, SSL, STARTTLS;

        /**
         * Case-insensitive; null and any text other than ssl or starttls fall back to NONE, so
         * unrecognised text means an unencrypted connection.
         */
        public static Encryption fromString(String str) {
            if (str == null) {
                return NONE;
            }
            String value = str.toLowerCase();
            if ("starttls".equals(value)) {
                return STARTTLS;
            } else if ("ssl".equals(value)) {
                return SSL;
            }
            return NONE;
        }
    }

    private Encryption encryption = null;
    private String host = null;
    private String baseDN = null;
    private String bindDN = null;
    private String bindPassword = null;
    private String attrUsername = null;
    private String attrName = null;
    private String attrEmail = null;
    private String attrAlias1 = null;
    private String attrAlias2 = null;
    private String attrAlias3 = null;
    private String attrPhone = null;
    private String filter = null;
    private String defaultName = null;
    private String defaultEmail = null;
    private Boolean normalizeAttrAlias1 = false;
    private Boolean normalizeAttrAlias2 = false;
    private Boolean normalizeAttrAlias3 = false;

    /**
     * Stores settings as given; attrUsername, attrEmail and attrName are always requested, while a
     * null alias or phone attribute name turns that field off.
     */
    public LDAPWrapper(Encryption encryption, String host, String baseDN, String bindDN, String bindPassword, String attrUsername,
            String attrName, String attrEmail, String attrAlias1, String attrAlias2, String attrAlias3, String attrPhone, String filter, String defaultName, String defaultEmail,
            Boolean normalizeAttrAlias1, Boolean normalizeAttrAlias2, Boolean normalizeAttrAlias3) {
        this.encryption = encryption;
        this.host = host;
        this.baseDN = baseDN;
        this.bindDN = bindDN;
        this.bindPassword = bindPassword;
        this.attrUsername = attrUsername;
        this.attrName = attrName;
        this.attrEmail = attrEmail;
        this.attrAlias1 = attrAlias1;
        this.attrAlias2 = attrAlias2;
        this.attrAlias3 = attrAlias3;
        this.attrPhone = attrPhone;
        this.filter = filter;
        this.defaultName = defaultName;
        this.defaultEmail = defaultEmail;
        this.normalizeAttrAlias1 = normalizeAttrAlias1;
        this.normalizeAttrAlias2 = normalizeAttrAlias2;
        this.normalizeAttrAlias3 = normalizeAttrAlias3;
    }

    /**
     * Returns every user the filter matches under baseDN or, when a referral is hit and
     * followReferrals is false, only the users collected before it. Bind, connection and other
     * search failures propagate as LDAPException after the connection is closed.
     */
    public List<User> fetchUsers(boolean followReferrals) throws LDAPException, IOException, GeneralSecurityException {
        List<User> users = new ArrayList<User>();

        String host = this.host;
        int port = 389;

        // An explicit port always wins: "dc1:3269" gives host dc1 and port 3269. Otherwise SSL
        // uses 636, while NONE and STARTTLS keep 389 because StartTLS upgrades a plain connection.
        if (this.host.contains(":")) {
            String[] hostPort = this.host.split(":");
            host = hostPort[0];
            port = Integer.parseInt(hostPort[1]);

        } else if (encryption == Encryption.SSL) {
            port = 636;
        }

        SSLSocketFactory sslSocketFactory = null;
        StartTLSPostConnectProcessor startTLSPostConnectProcessor = null;
        if (encryption == Encryption.SSL) {
            // ALWAYS use the system trust store with all trusted certificates
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null); // Use system default trust store
            // SSLUtil wraps the default trust managers, so the server certificate must chain to a
            // CA in the JVM's default trust store.
            SSLUtil sslUtil = new SSLUtil(tmf.getTrustManagers());
            sslSocketFactory = sslUtil.createSSLSocketFactory();

        } else if (encryption == Encryption.STARTTLS) {
            // ALWAYS use the system trust store with all trusted certificates
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null); // Use system default trust store
            SSLUtil sslUtil = new SSLUtil(tmf.getTrustManagers());
            // The processor runs the StartTLS extended operation as soon as each connection is
            // made, before the bind, so the password travels encrypted.
            startTLSPostConnectProcessor = new StartTLSPostConnectProcessor(sslUtil.createSSLContext());
        }

        // At most one of the socket factory and the StartTLS processor is non-null, matching the
        // chosen encryption.
        ServerSet connSet = new SingleServerSet(host, port, sslSocketFactory, null, null, startTLSPostConnectProcessor);

        LDAPConnection ds = null;
        try {
            ds = connSet.getConnection();

            // Binding before the search lets it run on directories that refuse anonymous reads; a
            // failed bind throws, and the finally block still closes the connection.
            ds.bind(new SimpleBindRequest(bindDN, bindPassword));

            List<String> attributesToRequest = new ArrayList<String>();
            attributesToRequest.add(attrUsername);
            attributesToRequest.add(attrEmail);
            attributesToRequest.add(attrName);

            if (attrAlias1 != null) {
                attributesToRequest.add(attrAlias1);
            }

            if (attrAlias2 != null) {
                attributesToRequest.add(attrAlias2);
            }

            if (attrAlias3 != null) {
                attributesToRequest.add(attrAlias3);
            }

            if (attrPhone != null) {
                attributesToRequest.add(attrPhone);
            }

            // A null cookie asks for the first page; each response's cookie is sent back to
            // continue where the server stopped.
            ASN1OctetString cookie = null;
            do {
                SearchRequest searchRequest = new SearchRequest(baseDN, SearchScope.SUB, filter,
                        attributesToRequest.toArray(new String[0]));


                searchRequest.setFollowReferrals(followReferrals);
                // Marking the control critical makes a server without paging support reject the
                // search instead of returning unpaged results.
                searchRequest.addControl(new SimplePagedResultsControl(SEARCH_PAGE_SIZE, cookie, true));

                SearchResult searchResult = null;

                try {
                    searchResult = ds.search(searchRequest);
                } catch (LDAPSearchException ex) {

                    // Only an unfollowed referral is tolerated: it ends the scan early and returns
                    // the partial list, and the finally block still closes the connection. Any
                    // other search error is rethrown.
                    if(ex.getResultCode().intValue() == ResultCode.REFERRAL_INT_VALUE && !followReferrals) {
                        // we encountered a search referral and no follow instructions:
                        // return the users collected so far
                        return users;
                    } else {
                        throw ex;
                    }
                }

                // Each attribute read is guarded, so a bad field leaves that value unset instead
                // of aborting the whole fetch; username is lowercased and is still null when the
                // attribute is missing.
                for (SearchResultEntry entry : searchResult.getSearchEntries()) {
                    String username = null;
                    try {
                        username = entry.getAttributeValue(attrUsername);
                        if (username != null) {
                            username = username.toLowerCase();
                        }
                    } catch (Exception e) {
                    }

                    String email = null;
                    try {
                        email = entry.getAttributeValue(attrEmail);
                    } catch (Exception e) {
                    }
                    // A missing or empty email or name falls back to the configured default, which
                    // may itself be null.
                    if (email == null || email.isEmpty()) {
                        email = defaultEmail;
                    }

                    String name = null;
                    try {
                        name = entry.getAttributeValue(attrName);
                    } catch (Exception e) {
                    }
                    if (name == null || name.isEmpty()) {
                    	name = defaultName;
                    }

                    User user = new User(username, email, name);

                    if (attrAlias1 != null) {
                        try {
                            String alias1 = entry.getAttributeValue(attrAlias1);
                            if (alias1 != null) {
                                if (normalizeAttrAlias1) alias1 = normalize(alias1);
                                user.setAlias1(alias1);
                            }
                        } catch (Exception e) {
                        }
                    }

                    if (attrAlias2 != null) {
                        try {
                            String alias2 = entry.getAttributeValue(attrAlias2);
                            if (alias2 != null) {
                                if (normalizeAttrAlias2) alias2 = normalize(alias2);
                                user.setAlias2(alias2);
                            }
                        } catch (Exception e) {
                        }
                    }

                    if (attrAlias3 != null) {
                        try {
                            String alias3 = entry.getAttributeValue(attrAlias3);
                            if (alias3 != null) {
                                if (normalizeAttrAlias3) alias3 = normalize(alias3);
                                user.setAlias3(alias3);
                            }
                        } catch (Exception e) {
                        }
                    }

                    if (attrPhone != null) {
                        try {
                            String phone = entry.getAttributeValue(attrPhone);
                            if (phone != null) {
                              // Only the first value of the phone attribute is added.
                              user.addPhone(phone);
                            }
                        } catch (Exception e) {
                        }
                    }
                    users.add(user);
                }

                // Paging stops when the server sends no control or reports no more results; the
                // null cookie then ends the loop.
                SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult);
                if (responseControl != null && responseControl.moreResultsToReturn()) {
                    cookie = responseControl.getCookie();
                } else {
                    cookie = null;
                }

            } while (cookie != null);

        } finally {
            if (ds != null) {
                ds.close();
            }
        }

        return users;
    }

    private static String normalize(String str) {
      String normalized = str;
      if (str != null) {
        if (str.indexOf("@") != -1) {
          normalized = str.substring(0, str.indexOf("@"));

        } else if (str.lastIndexOf("\\") != -1) {
          normalized = str.substring(str.lastIndexOf("\\") + 1);
        }
      }
      return normalized;
    }

}
