package com.pelnobex.campusm.util.jwt;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The payload of a JSON Web Token. It's the second part and holds the claims of the specific token, which is the information that will be available to read.
 * <p>
 * The JWS specification defines seven Registered Claim Names, which are intended to provide a set of useful, interoperable claims and have the following meanings:
 * <ul>
 * <li><strong>iss</strong> ("issuer") – Identifies the principal that issued the JWT. The processing of this claim is generally application specific.</li>
 * <li><strong>sub</strong> ("subject") – Identifies the principal that is the subject of the JWT. The Claims in a JWT are normally statements about the subject. The subject value MUST either be scoped to be locally unique in the context of the issuer or be globally unique. The processing of this claim is generally application specific.</li>
 * <li><strong>aud</strong> ("audience") – Identifies the recipients the JWT is intended for. Each principal intended to process the JWT MUST identify itself with a value in the audience claim. If the principal processing the claim does not identify itself with a value in the "aud" claim when this claim is present, then the JWT MUST be rejected.</li>
 * <li><strong>exp</strong> ("expiration time") – Identifies the expiration time on and after which the JWT MUST NOT be accepted for processing.</li>
 * <li><strong>nbf</strong> ("not before") – Identifies the time on which the JWT will start to be accepted for processing.</li>
 * <li><strong>iat</strong> ("issued at") – Identifies the time at which the JWT was issued.</li>
 * <li><strong>jti</strong> ("JWT id") – Case sensitive unique identifier of the token even among different issuers.</li>
 * </ul>
 * <p>
 * The values are stored in memory and are read without any verification.
 */
class TokenPayload {

    /**
     * The fields are final and package-private and are read directly within the package. Any of
     * the registered values may be null when absent.
     */
    final String issuer;
    final String subject;
    final Date expiresAt;
    final Date notBefore;
    final Date issuedAt;
    final String tokenId;
    /**
     * The list may be immutable, since the deserializer passes emptyList or singletonList.
     */
    final List<String> audience;
    /**
     * The map holds every payload member, registered claims included. It must not be null, because
     * getClaim reads it unchecked.
     */
    private final Map<String, Claim> claims;

    /**
     * Initialize a TokenPayload with the given claim values.
     *
     * @param issuer    the token's "iss" claim.
     * @param subject   the token's "sub" claim.
     * @param expiresAt the token's "exp" claim.
     * @param notBefore the token's "nbf" claim.
     * @param issuedAt  the token's "iat" claim.
     * @param jwtId     the token's "jti" claim.
     * @param audience  the token's "aud" claim.
     * @param claims    the token's custom claims.
     */
    TokenPayload(String issuer, String subject, Date expiresAt, Date notBefore, Date issuedAt, String jwtId, List<String> audience, Map<String, Claim> claims) {
        // References are stored as given and nothing is copied or validated.
        this.issuer = issuer;
        this.subject = subject;
        this.expiresAt = expiresAt;
        this.notBefore = notBefore;
        this.issuedAt = issuedAt;
        this.tokenId = jwtId;
        this.audience = audience;
        this.claims = claims;
    }

    /**
     * Getter for the Claim mapped to the given name. If the claim doesn't exists, a "Null Claim" will be returned instead.
     *
     * @param name the name of the claim to return.
     * @return a non-null claim.
     */
    Claim getClaim(String name) {
        Claim claim = claims.get(name);
        // An unknown name yields a new BaseClaim rather than null. Its getters return null or an
        // empty array or list.
        return claim == null ? new BaseClaim() : claim;
    }
}
