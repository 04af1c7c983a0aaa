/*
 * Fetches live availability notes for the fragment's category on whatever thread runs it. The
 * fragment is set as the service's listener, so results reach its update callback.
 */
package com.pelnobex.campusm.fragment.map;

import java.util.HashMap;

class PcAvailableRunnable implements Runnable {
    final PositionListFragment fragment;

    PcAvailableRunnable(PositionListFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        try {
            String code = fragment.app.dh.getCatRTSN(fragment.mapCode, fragment.app.profileId, fragment.locCode);
            // A category with no configured service code falls back to "PCAVAIL".
            if(code == null)
                code = "PCAVAIL";
            HashMap hashmap = fragment.app.getDetailsForService(code);
            PcAvailableService pcavailableservice = new PcAvailableService(hashmap, fragment.getActivity());
            pcavailableservice.setPcAvailableServiceListener(fragment);
            pcavailableservice.callServiceAndUpdateData();
        } catch(Exception exception) {
            exception.printStackTrace();
        }
    }
}
