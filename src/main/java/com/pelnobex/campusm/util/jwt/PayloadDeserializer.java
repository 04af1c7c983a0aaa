/*
 * Turns a decoded token payload JSON object into a TokenPayload for Gson. deserialize reads the
 * registered claims through readString and readDate, turns the audience into a list, then wraps
 * every top-level member, registered ones included, as a JsonClaim in the custom-claim map.
 */
package com.pelnobex.campusm.util.jwt;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Gson
 * deserializer that will convert a Base64 decoded JWS payload JSON
 * into a TokenPayload instance.
 */
class PayloadDeserializer implements JsonDeserializer<TokenPayload> {

    private Date readDate(JsonObject object, String claimName) {
        if (!object.has(claimName)) {
            return null;
        }
        // Claim values are seconds since the epoch, while Date takes milliseconds, so 1700000000
        // becomes 1700000000000.
        long value = object.get(claimName).getAsLong() * 1000;
        return new Date(value);
    }

    private String readString(JsonObject object, String claimName) {
        if (!object.has(claimName)) {
            return null;
        }
        return object.get(claimName).getAsString();
    }

    @Override
    public TokenPayload deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Anything other than a JSON object, such as an array or a primitive, is rejected with
        // DecodeException before any claim is read.
        if (json.isJsonNull() || !json.isJsonObject()) {
            throw new DecodeException("The token's payload had an invalid JSON format.");
        }

        final JsonObject jwtPayload = json.getAsJsonObject();
        final String issuer = readString(jwtPayload, "iss");
        final String subject = readString(jwtPayload, "sub");
        final Date expiresAt = readDate(jwtPayload, "exp");
        final Date notBefore = readDate(jwtPayload, "nbf");
        final Date issuedAt = readDate(jwtPayload, "iat");
        final String jwtId = readString(jwtPayload, "jti");

        // Stays an empty list when aud is absent; a single string becomes a one-element list, and
        // an array keeps its order.
        List<String> audience = Collections.emptyList();
        if (jwtPayload.has("aud")) {
            JsonElement jsonAudience = jwtPayload.get("aud");
            if (jsonAudience.isJsonArray()) {
                JsonArray jsonArray = jsonAudience.getAsJsonArray();
                audience = new ArrayList<>(jsonArray.size());
                for (int i = 0; i < jsonArray.size(); i++) {
                    audience.add(jsonArray.get(i).getAsString());
                }
            } else {
                audience = Collections.singletonList(jsonAudience.getAsString());
            }
        }

        // Keys are not filtered, so getClaim also finds iss, exp and the other registered names
        // here.
        Map<String, Claim> extraClaims = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : jwtPayload.entrySet()) {
            extraClaims.put(e.getKey(), new JsonClaim(e.getValue()));
        }

        return new TokenPayload(issuer, subject, expiresAt, notBefore, issuedAt, jwtId, audience, extraClaims);
    }
}
