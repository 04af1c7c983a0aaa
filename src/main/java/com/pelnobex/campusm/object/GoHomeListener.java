/*
 * Abstract callback with a single GoHome method for subclasses to implement.
 */
package com.pelnobex.campusm.object;

public abstract class GoHomeListener {

    public abstract void GoHome();
}
