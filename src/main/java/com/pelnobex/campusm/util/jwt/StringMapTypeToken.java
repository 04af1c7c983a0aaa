/*
 * Captures Map<String, String> as a Gson type; the constructor ignores its argument.
 */
package com.pelnobex.campusm.util.jwt;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class StringMapTypeToken extends TypeToken<Map<String, String>> {

    StringMapTypeToken(JWT jwt) {
    }
}
