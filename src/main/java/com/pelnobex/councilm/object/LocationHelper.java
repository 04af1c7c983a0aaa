/*
 * Static location helpers: a great-circle distance between two coordinate pairs, plus Geocoder
 * lookups in the UK locale that turn an address into coordinates or coordinates into a postcode.
 */
package com.pelnobex.councilm.object;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.Locale;

public class LocationHelper{

	/**
	 * Inputs are in degrees and the result is in kilometres, computed in float precision. The mile
	 * factor and the following 1.609344 multiply to about 1. Two points one degree of latitude
	 * apart give c ≈ 0.017453 and d ≈ 111.2.
	 */
	public static float getDistance(float lat1,float lon1,float lat2,float lon2){

		// using the haversine formula
		float dLat = (float) Math.toRadians(lat1 - lat2);
		float dLon = (float) Math.toRadians(lon1 - lon2);

		lat1 = (float) Math.toRadians(lat1);
		lat2 = (float) Math.toRadians(lat2);

		float a = (float) (Math.sin(dLat / 2f) * Math.sin(dLat / 2f) + Math.sin(dLon / 2f) * Math.sin(dLon / 2f) * Math.cos(lat1) * Math.cos(lat2));
		float c = (float) (2f * Math.atan2(Math.sqrt(a),Math.sqrt(1f - a)));

		// radius of the Earth in km
		float R = 6371;
		float d = (R * c) * 0.6213712f;
		// the distance in miles

		d *= 1.609344f;
		// ... and back to km

		return d;
	}
	
	/**
	 * Uses the first of up to 100 matches. It returns null when nothing matches or when the
	 * geocoder throws, for example without a network.
	 */
	public static LatLong getLatLongFromAddress(String address, Context context){
		Geocoder geocoder = new Geocoder(context, Locale.UK);
		double latitude = 0;
		double longitude = 0;
		LatLong ll = null;
		try{
			List<Address> addresses = geocoder.getFromLocationName(address, 100);
	        if(addresses.size() > 0) {
	            latitude= addresses.get(0).getLatitude();
	            longitude= addresses.get(0).getLongitude();
	            
	            ll = new LatLong(latitude,longitude);
	        }
		}
        catch (Exception e){e.printStackTrace();}
        
        return ll;
	}
	
	/**
	 * Returns "" when there are no results or the lookup throws, but the result may be null when
	 * the first address has no postal code.
	 */
	public static String getPostcodeFromLocation(double latitude, double longitude, Context context){
		String postcode = ""; //$NON-NLS-1$
		List<Address> addresses;
		try{
			Geocoder geocoder = new Geocoder(context, Locale.UK);
			addresses = geocoder.getFromLocation(latitude, longitude, 100);
			if (addresses.size() > 0) {
				Address locAddy = addresses.get(0);
				postcode = locAddy.getPostalCode();
			}
		}
		catch (Exception e) {e.printStackTrace();}
		
		return postcode;

	} 
	
	/**
	 * A plain mutable latitude and longitude pair in degrees.
	 */
	public static class LatLong{
		public double lat;
		public double lon;
		
		public LatLong(double lat, double lon){
			this.lat = lat;
			this.lon = lon;
		}
	}
	
}
