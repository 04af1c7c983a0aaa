/*
 * Supplies a claim with no value: every scalar accessor returns null and the collection accessors
 * return empty results, so a caller reading an absent claim gets defined values.
 */
package com.pelnobex.campusm.util.jwt;

import androidx.annotation.Nullable;

import java.lang.reflect.Array;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A Claim with no value.
 */
public class BaseClaim implements Claim {

    @Override
    @Nullable
    public String asString() {
        return null;
    }

    @Override
    @Nullable
    public Integer asInt() {
        return null;
    }

    @Override
    @Nullable
    public Double asDouble() {
        return null;
    }

    @Override
    @Nullable
    public Boolean asBoolean() {
        return null;
    }

    @Override
    @Nullable
    public Date asDate() {
        return null;
    }

    @Override
    public <T> T[] asArray(Class<T> clazz) {
        // Array.newInstance builds a zero-length array of the requested element type at run time,
        // which a generic array expression cannot do.
        return (T[]) Array.newInstance(clazz, 0);
    }

    @Override
    public <T> List<T> asList(Class<T> clazz) {
        return Collections.emptyList();
    }
}
