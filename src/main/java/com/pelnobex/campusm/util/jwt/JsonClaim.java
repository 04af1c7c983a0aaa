/*
 * Holds the JsonElement of one payload claim and answers asString according to whether that
 * element is a JSON primitive.
 */
package com.pelnobex.campusm.util.jwt;

import androidx.annotation.Nullable;

import com.google.gson.JsonElement;

/**
 * A claim read from the token's JSON payload. Only the String form is read by the app; the other
 * forms keep BaseClaim's empty answers.
 */
class JsonClaim extends BaseClaim {

    /**
     * Kept as the raw element, so its form is decided at each read and nothing is converted up
     * front.
     */
    private final JsonElement value;

    JsonClaim(JsonElement value) {
        this.value = value;
    }

    /**
     * Objects, arrays and JSON null give null; a number or boolean gives its text.
     */
    @Override
    @Nullable
    public String asString() {
        // e.g. "sub": "abc" gives "abc", "n": 42 gives "42", and "roles": ["a"] gives null.
        return value.isJsonPrimitive() ? value.getAsString() : null;
    }
}
