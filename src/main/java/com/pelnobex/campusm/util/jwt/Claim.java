package com.pelnobex.campusm.util.jwt;

import androidx.annotation.Nullable;

import java.util.Date;
import java.util.List;

/**
 * The Claim class holds the value in a generic way so that it can be fetched as different common types.
 */
public interface Claim {

    /**
     * Get this Claim as a String.
     *
     * @return the String or null if it couldn't be converted.
     */
    @Nullable
    String asString();

    /**
     * Get this Claim as an Integer.
     *
     * @return the Integer or null if it couldn't be converted.
     */
    @Nullable
    Integer asInt();

    /**
     * Get this Claim as a Double.
     *
     * @return the Double or null if it couldn't be converted.
     */
    @Nullable
    Double asDouble();

    /**
     * Get this Claim as a Boolean.
     *
     * @return the Boolean or null if it couldn't be converted.
     */
    @Nullable
    Boolean asBoolean();

    /**
     * Get this Claim as a Date.
     *
     * @return the Date or null if it couldn't be converted.
     */
    @Nullable
    Date asDate();

    /**
     * Get this Claim as an Array of the given type.
     *
     * @param clazz the element type.
     * @return the Array.
     */
    <T> T[] asArray(Class<T> clazz);

    /**
     * Get this Claim as a List of the given type.
     *
     * @param clazz the element type.
     * @return the List.
     */
    <T> List<T> asList(Class<T> clazz);
}
