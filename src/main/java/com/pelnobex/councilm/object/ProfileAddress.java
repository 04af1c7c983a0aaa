/*
 * Holds one address attached to a profile: its property ID, address text, postcode, property
 * category, server email and a flag marking it as not a real address. It only stores values
 * through getters and setters and checks none of them.
 */
package com.pelnobex.councilm.object;

public class ProfileAddress{

	private String propertyId;
	private String address;
	private String postcode;
	private boolean notRealAddress;
	private String propertyCategory;
	private String user_server_email;	
	private String profileId;
	
	/**
	 * The parameter order differs from the field order: profileId, propertyId, user_server_email,
	 * address, postcode, notRealAddress, propertyCategory. Callers must follow this list.
	 */
	public ProfileAddress(String profileId,String propertyId,String user_server_email,String address,String postcode, boolean notRealAddress, String propertyCategory){
		super();
		this.profileId = profileId;
		this.propertyId = propertyId;
		this.user_server_email = user_server_email;
		this.address = address;
		this.postcode = postcode;
		this.propertyCategory = propertyCategory;
		this.notRealAddress = notRealAddress;	
	}

	public String getAddress(){
		return address;
	}

	public String getPostcode(){
		return postcode;
	}
	
	public String getProfileid() {
		return profileId;
	}

	public String getPropertyCategory() {
		return propertyCategory;
	}
	
	public String getPropertyid() {
		return propertyId;
	}

	public String getUser_server_email() {
		return user_server_email;
	}

	public boolean isNotRealAddress() {
		return notRealAddress;
	}
	
	public void setAddress(String address){
		this.address = address;
	}

	public void setNotRealAddress(boolean notRealAddress) {
		this.notRealAddress = notRealAddress;
	}
	
	public void setPostcode(String postcode){
		this.postcode = postcode;
	}

	public void setProfileid(String profileId) {
		this.profileId = profileId;
	}

	public void setPropertyCategory(String propertyCategory) {
		this.propertyCategory = propertyCategory;
	}
	
	public void setPropertyid(String propertyId) {
		this.propertyId = propertyId;
	}
	
	public void setUser_server_email(String user_server_email) {
		this.user_server_email = user_server_email;
	}
}
