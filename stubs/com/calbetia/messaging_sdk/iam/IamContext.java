// Stand-in for the messaging SDK's caller identity (outside code that no registry serves). The
// identity service is a sign-in service: this context checks no token signature.
package com.calbetia.messaging_sdk.iam;

import com.calbetia.frugal.protocol.FContext;

import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.nio.charset.StandardCharsets;

import org.jose4j.jwt.JwtClaims;

/**
 * The caller's identity: from the request headers "user", "account" and "membership" when they
 * are there, else from the claims of the bearer token in "Authorization" (claims "user",
 * "account", "membership"). Roles ("roles", a list), client id ("client_id") and scopes ("scope",
 * space-separated) always come from the token.
 */
public class IamContext {
    private final String userId;
    private final String accountId;
    private final String membershipId;
    private final JwtClaims claims;

    public IamContext(FContext context) throws IamException {
        claims = claims(context.getRequestHeader("Authorization"));
        String account = context.getRequestHeader("account");
        if (account == null && claims == null) {
            throw new IamException("Request carries neither a readable token nor identity headers");
        }
        userId = account != null ? context.getRequestHeader("user") : claim("user");
        accountId = account != null ? account : claim("account");
        membershipId = account != null ? context.getRequestHeader("membership") : claim("membership");
    }

    public static FContext setIamToken(FContext context, String token) {
        return context.addRequestHeader("Authorization", "Bearer " + token);
    }

    public static FContext setMembershipHeaders(FContext context, String user, String account, String membership) {
        return context.addRequestHeader("user", user).addRequestHeader("account", account)
            .addRequestHeader("membership", membership);
    }

    public String getMembershipId() {
        return membershipId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUserId() {
        return userId;
    }

    public List<String> getRoles() {
        try {
            return claims == null || !claims.hasClaim("roles") ? Collections.emptyList() : claims.getStringListClaimValue("roles");
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    public String getClientId() {
        return claim("client_id");
    }

    public boolean hasAllScopes(String... scopes) {
        String granted = claim("scope");
        return granted != null && Arrays.asList(granted.split(" ")).containsAll(Arrays.asList(scopes));
    }

    private String claim(String name) {
        try {
            return claims == null ? null : claims.getStringClaimValue(name);
        } catch (Exception e) {
            return null;
        }
    }

    private static JwtClaims claims(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        String[] parts = authorization.substring(7).trim().split("\\.");
        try {
            return JwtClaims.parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }
}
