/*
 * Holds one council address together with its property ID, category, postcode, distance and
 * coordinates, plus a map of roles. toString returns the address text, so the object can be shown
 * directly wherever items are rendered by toString. Nothing is validated, and every field except
 * roles has a setter.
 */
package com.pelnobex.councilm.object;

import java.util.HashMap;

public class CouncilAddress{
	
	private String address;
	private String postcode;
	private String propertyId;
	private String category;
	private double distance;
	private double latitude;
	private double longitude;
	/**
	 * Held by reference with no setter; getRoles returns this same map, so changes a caller makes
	 * to it are visible here.
	 */
	private HashMap<String, Object> roles;
	
	/**
	 * The arguments run propertyId, address, category, postcode, which is not the field order, so
	 * callers must follow this parameter list.
	 */
	public CouncilAddress(String propertyId,String address,String catergory,String postcode,double distance,double latitude,double longitude,HashMap<String, Object> roles){
		super();
		this.propertyId = propertyId;
		this.address = address;
		this.postcode = postcode;
		this.distance = distance;
		this.latitude = latitude;
		this.longitude = longitude;
		this.category = catergory;
		this.roles = roles;
	}

	public String getAddress(){
		return address;
	}

	public String getCategory(){
		return category;
	}

	public double getDistance(){
		return distance;
	}

	public double getLatitude(){
		return latitude;
	}

	public double getLongitude(){
		return longitude;
	}

	public String getPostcode(){
		return postcode;
	}

	public String getPropertyId(){
		return propertyId;
	}
	
	public HashMap<String, Object> getRoles() {
		return roles;
	}

	public void setAddress(String address){
		this.address = address;
	}

	public void setCategory(String catergory){
		this.category = catergory;
	}

	public void setDistance(double distance){
		this.distance = distance;
	}

	public void setLatitude(double latitude){
		this.latitude = latitude;
	}

	public void setLongitude(double longitude){
		this.longitude = longitude;
	}

	public void setPostcode(String postcode){
		this.postcode = postcode;
	}

	public void setPropertyId(String propertyId){
		this.propertyId = propertyId;
	}
	
	@Override
	public String toString(){
		return address;
	}
}
