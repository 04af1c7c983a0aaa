/*
 * Base for one image load aimed at a target, holding the request, the memory and network policies,
 * the error image and the key, and tracking cancellation. The target is held weakly through an
 * ActionReference registered on Picasso's reference queue, so once the target is collected, the
 * queued reference still points back to its action. Subclasses deliver the outcome through
 * complete or error.
 */
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

abstract class Action<T> {
    /**
     * A weak reference that also remembers its owning action, so a reference polled from the queue
     * leads back to that action.
     */
    static class ActionReference<M> extends WeakReference<M> {
        final Action action;

        ActionReference(Action action, M m, ReferenceQueue<? super M> q) {
            super(m, q);
            this.action = action;
        }
    }

    /**
     * This field is not final because cancel sets it after construction.
     */
    boolean cancelled;
    final int errorResId;
    final Drawable errorDrawable;
    final String key;
    final int memoryPolicy;
    final int networkPolicy;
    final boolean noFade;
    final Picasso picasso;
    final Request request;
    final Object tag;
    final WeakReference<T> target;
    boolean willReplace;

    Action(Picasso picasso, T target, Request request, int memoryPolicy, int networkPolicy, int errorResId, Drawable errorDrawable, String key, Object tag, boolean noFade) {
        this.picasso = picasso;
        this.request = request;
        // A null target stays null instead of becoming a reference to nothing.
        this.target = target == null ? null : new ActionReference<>(this, target, picasso.referenceQueue);
        this.memoryPolicy = memoryPolicy;
        this.networkPolicy = networkPolicy;
        this.noFade = noFade;
        this.errorResId = errorResId;
        this.errorDrawable = errorDrawable;
        this.key = key;
        // without an explicit tag the action tags itself
        this.tag = tag != null ? tag : this;
    }

    void cancel() {
        this.cancelled = true;
    }

    T getTarget() {
        // Returns null both when no target was given and when the target has been garbage
        // collected.
        return this.target == null ? null : this.target.get();
    }

    abstract void complete(Bitmap bitmap, Picasso.LoadedFrom loadedFrom);

    abstract void error(Exception exception);
}
