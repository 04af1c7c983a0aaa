package com.pelnobex.campusm.util.timetable.util;

import com.pelnobex.campusm.util.timetable.data.TTResponse;

/**
 * Callback for asynchronous timetable requests.
 * @param <T>
 */
public interface TTResponseListener<T> {
    /**
     * Called when the request has completed.
     * @param response The response of the request.
     */
    void onComplete(TTResponse<T> response);
}
