/*
 * Splits a token into its three dot-separated parts, Base64Url-decodes the first two, and parses
 * them with Gson. The header becomes a String map that is only checked for presence. The payload
 * goes through PayloadDeserializer into the TokenPayload behind getExpiresAt and getClaim. Every
 * failure, from a null token or wrong part count to bad Base64, bad JSON or an empty header or
 * payload, surfaces as DecodeException, so callers catch one type.
 */
package com.pelnobex.campusm.util.jwt;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

/**
 * A JSON Web Token, decoded but not verified: the header and the payload are read from the token's
 * Base64Url parts, and the signature part is only required to be there.
 */
public class JWT {

    private final TokenPayload payload;

    /**
     * Throws DecodeException when the token has not three parts or a part is not Base64Url JSON.
     */
    public JWT(String token) {
        if (token == null) {
            throw new DecodeException("The token is null.");
        }
        // The limit -1 keeps an empty signature part, so "a.b." still has three parts.
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3) {
            throw new DecodeException(String.format("The token was expected to have 3 parts, but got %s.", parts.length));
        }
        // A fresh Gson is built per token; the registered adapter is what turns the payload JSON
        // into a TokenPayload.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(TokenPayload.class, new PayloadDeserializer())
                .create();
        try {
            // The header is parsed only to prove it is JSON and its entries aren't kept; empty
            // text makes fromJson return null, which is rejected below.
            Map<String, String> header = gson.fromJson(base64Decode(parts[0]), new StringMapTypeToken(this).getType());
            if (header == null) {
                throw new DecodeException("The token's header is empty.");
            }
            payload = gson.fromJson(base64Decode(parts[1]), TokenPayload.class);
        } catch (JsonParseException e) {
            throw new DecodeException("The token's header or payload is not valid JSON.", e);
        }
        if (payload == null) {
            throw new DecodeException("The token's payload is empty.");
        }
    }

    private static String base64Decode(String part) {
        try {
            // URL_SAFE reads '-' and '_' in place of '+' and '/', and NO_PADDING accepts parts
            // without trailing '=', as token parts are written.
            byte[] bytes = Base64.decode(part, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            // The decoded bytes are read as UTF-8 JSON text.
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new DecodeException("Received bytes didn't correspond to a valid Base64 encoded string.", e);
        }
    }

    /**
     * The "exp" claim, or null when the token has none.
     */
    public Date getExpiresAt() {
        return payload.expiresAt;
    }

    /**
     * Never null: an absent claim reads as a BaseClaim.
     */
    public Claim getClaim(String name) {
        return payload.getClaim(name);
    }
}
