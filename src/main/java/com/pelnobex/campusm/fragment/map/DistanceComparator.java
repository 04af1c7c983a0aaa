/*
 * Sorts nearby locations by ascending distance; the search task passed to the constructor is
 * ignored.
 */
package com.pelnobex.campusm.fragment.map;

import java.util.Comparator;

class DistanceComparator implements Comparator<AroundHereFragment.NearbyLocation> {
   DistanceComparator(AroundHereFragment.SearchTask task) {
   }

   public int compare(AroundHereFragment.NearbyLocation lhs, AroundHereFragment.NearbyLocation rhs) {
      return Float.valueOf(lhs.getDistance()).compareTo(Float.valueOf(rhs.getDistance()));
   }
}
