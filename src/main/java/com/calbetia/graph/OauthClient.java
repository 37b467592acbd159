/*
 * Obtains and keeps an OAuth2 service-account access token, signing the token request with an RSA
 * private key read from a PEM file. It also builds an Apache HttpClient that adds a Bearer
 * authorization header to every request. The constructor authenticates at once. Later,
 * accessTokenString refreshes the token when it nears expiry and re-authenticates when it has
 * expired or been rejected. ok and lastAuthFailure limit re-authentication to one attempt per
 * minute after a failure, and token problems surface as the string "UNAUTHORIZED" rather than as
 * exceptions.
 */
package com.calbetia.graph;

import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.PemReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.ConnectException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.ParseException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.codehaus.jackson.map.ObjectMapper;

public class OauthClient {

    String tokenProvider;
    String clientId;
    List<String> scope;
    PrivateKey key;
    JsonFactory json;
    GoogleCredential credential;
    ObjectMapper mapper;
    /**
     * Time of the last failed auth in epoch milliseconds; it is 0 until the first failure.
     */
    public Long lastAuthFailure;
    /**
     * Set false by a failed auth, which together with lastAuthFailure suppresses retries for 60
     * seconds.
     */
    public boolean ok;

    public OauthClient(String... scope) {
        this.tokenProvider = GlobalConfiguration.getConfValue("OAUTH2_HOST") + "/iam/oauth2/v2.0/token";
        this.clientId = GlobalConfiguration.getConfValue("OAUTH_CLIENT_ID");
        this.scope = Arrays.asList(scope);
        json = JacksonFactory.getDefaultInstance();
        mapper = new ObjectMapper();
        lastAuthFailure = 0L;
        ok = true;
        auth();
    }

    private PrivateKey loadPrivateKey() throws Exception {
        File file = new File(GlobalConfiguration.get("OAUTH2_CERT"));

        if (file.exists() && file.isFile()) {
            PemReader pemReader = new PemReader(new FileReader(file));
            // Only the first PEM section is read, and its bytes must be a PKCS#8 RSA private key.
            byte[] privateBytes = pemReader.readNextSection().getBase64DecodedBytes();
            pemReader.close();

            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            return kf.generatePrivate(keySpec);
        }
        throw new Exception("No bigsky auth cert found at: " + file.getAbsolutePath());
    }

    protected boolean auth() {
        // After a failure, attempts within 60000 ms return false without touching the network. For
        // example, after a failure at t, a call at t+30 s does nothing and a call at t+61 s
        // retries.
        if (!ok && lastAuthFailure + 60000 > new Date().getTime()) {
            return false;
        }
        try {
            key = loadPrivateKey();
            HttpTransport httpTransport = GoogleNetHttpTransport.newTrustedTransport();
            credential = new GoogleCredential.Builder()
                    .setTransport(httpTransport)
                    .setJsonFactory(json)
                    .setServiceAccountId(clientId)
                    .setServiceAccountPrivateKey(key)
                    .setServiceAccountScopes(scope)
                    .setTokenServerEncodedUrl(tokenProvider)
                    .build();
            // Fetches a token right away, so a failure shows up here rather than on first use.
            credential.refreshToken();
            ok = true;
            ActorSystemContainer.logInfo("Oauth", "Token authorized. Expires at " + new Date(credential.getExpirationTimeMilliseconds()).toString());
        } catch (Exception e) {
            // Nulling credential lets accessTokenString see the failure and call auth again.
            ok = false;
            credential = null;
            lastAuthFailure = new Date().getTime();
            if (e instanceof ConnectException) ActorSystemContainer.logError("Oauth connection error getting credential", e);
            else ActorSystemContainer.logError("Oauth getting credential", e);
        }
        return ok;
    }

    public String accessTokenString() {
        // If auth fails here, credential stays null and the next line throws. That ends in the
        // generic catch below, which returns "UNAUTHORIZED".
        if (credential == null)
            auth();
        try {
            // A token that expires within the next 20 minutes is refreshed early. An expiry 10
            // minutes away triggers a refresh, one 30 minutes away is used as is, and an expiry
            // already passed goes to the branch below.
            if (credential.getExpirationTimeMilliseconds() > new Date().getTime()
                    && credential.getExpirationTimeMilliseconds() < (new Date().getTime() + (1000 * 60 * 20))) {
                credential.refreshToken();
                ActorSystemContainer.logInfo("Oauth", "Token refreshed. Now expires at " + new Date(credential.getExpirationTimeMilliseconds()).toString());
            } else if (credential.getExpirationTimeMilliseconds() < new Date().getTime()) {
                ActorSystemContainer.logInfo("Oauth", "Token expired");
                if (!auth()) {
                    return "UNAUTHORIZED";
                }
            }
        } catch (TokenResponseException e) {
            if (!auth()) {
                ActorSystemContainer.logError("Oauth current token invalid", e);
                return "UNAUTHORIZED";
            }
        } catch (Exception e) {
            if (credential == null) {
                ActorSystemContainer.logInfo("Oauth", "credentials are null");
            } else {
                ActorSystemContainer.logError("Oauth token refresh request", e);
            }
            return "UNAUTHORIZED";
        }
        try {
            return credential.getAccessToken();
        } catch (Exception e) {
            ActorSystemContainer.logError("Oauth access token issue", e);
            // This re-auth only prepares the next call; the current call still returns
            // "UNAUTHORIZED".
            if (credential.getAccessToken() == null)
                auth();
            return "UNAUTHORIZED";
        }
    }

    private Header authHeader() {
        return new Header() {
            public String getName() {
                return "AUTHORIZATION";
            }

            public String getValue() {
                // Evaluated each time the header value is read, so each request carries the token
                // current at that moment, which may trigger a refresh.
                return "Bearer " + accessTokenString();
            }

            public HeaderElement[] getElements() throws ParseException {
                return new HeaderElement[0];
            }
        };
    }

    private HttpRequestInterceptor authMe() {
        return new HttpRequestInterceptor() {
            public void process(HttpRequest response, HttpContext context) throws HttpException, IOException {
                response.addHeader(authHeader());
            }
        };
    }

    public CloseableHttpClient httpClient() {
        return HttpClientBuilder.create()
                .addInterceptorLast(authMe())
                .build();
    }
}
