/*
 * Result callback: error takes a message, onSuccessfullUpdate a String map.
 */
package com.pelnobex.campusm.fragment.map;

import java.util.HashMap;

public interface IPcAvailableServiceListener {
    void error(String message);

    void onSuccessfullUpdate(HashMap<String, String> map);
}
