/*
 * Describes one service inside a startup flow. It carries flags for required address, postcode and
 * email, optional HTTP credentials and URL, a capture field and value, and a current on state. It
 * is built either directly, where on starts equal to the default flag, or from stored
 * ContentValues, where boolean columns may arrive as Boolean or as an integer. toContentValues
 * writes the fields back with isOn stored as 1 or 0.
 */
package com.pelnobex.councilm.object;

import android.content.ContentValues;

public class FlowService{

	private int serviceId;
	private String flowId;
	private String keyValue;
	private String description;
	private boolean requireAddress;
	private boolean requirePostcode;
	private boolean requireEmail;
	private boolean defaultIsOn;
	private String httpUsername;
	private String httpPassword;
	private String serviceUrl;
	private String captureField;
	private String captureValue;
	
	/**
	 * Stays false after the ContentValues constructor unless an "isOn" value equal to 1 is
	 * present.
	 */
	private boolean on = false;
	
	
	public FlowService(int serviceId, String flowId, String keyValue, String description, boolean requireAddress, boolean requirePostcode, boolean requireEmail, boolean defaultIsOn){
		super();
		this.serviceId = serviceId;
		this.flowId = flowId;
		this.keyValue = keyValue;
		this.description = description;
		this.requireAddress = requireAddress;
		this.requirePostcode = requirePostcode;
		this.requireEmail = requireEmail;
		this.defaultIsOn = defaultIsOn;
		
		
		// A newly created service starts switched on exactly when it is on by default.
		this.on = defaultIsOn;
	}
	
	/**
	 * "serviceId" and the three require flags must be present. getAsInteger returns null for a
	 * missing or unparsable value, and unboxing that null throws NullPointerException.
	 */
	public FlowService(ContentValues values){
		serviceId = values.getAsInteger("serviceId"); //$NON-NLS-1$
		flowId = values.getAsString("flowId"); //$NON-NLS-1$
		keyValue = values.getAsString("keyValues"); //$NON-NLS-1$
		
		// Treat an empty key value as null
		if (keyValue != null && keyValue.equals("")) {
			keyValue = null;
		}
		description = values.getAsString("description"); //$NON-NLS-1$
		
		// A Boolean is taken as is. Otherwise only the integer 1 means true, so 0 or 2 give false,
		// and text such as "1" is converted by getAsInteger.
		if(values.get("requireAddress") instanceof Boolean){ //$NON-NLS-1$
			requireAddress = values.getAsBoolean("requireAddress"); //$NON-NLS-1$
		}
		else{
			requireAddress = false;
			if(values.getAsInteger("requireAddress") == 1){ //$NON-NLS-1$
				requireAddress = true;
			}
		}
		
		if(values.get("requirePostcode") instanceof Boolean){ //$NON-NLS-1$
			requirePostcode = values.getAsBoolean("requirePostcode"); //$NON-NLS-1$
		}
		else{
			requirePostcode = false;
			if(values.getAsInteger("requirePostcode") == 1){ //$NON-NLS-1$
				requirePostcode = true;
			}
		}
		
		if(values.get("requireEmail") instanceof Boolean){ //$NON-NLS-1$
			requireEmail = values.getAsBoolean("requireEmail"); //$NON-NLS-1$
		}
		else{
			requireEmail = false;
			if(values.getAsInteger("requireEmail") == 1){ //$NON-NLS-1$
				requireEmail = true;
			}
		}
		
		// The default flag is kept false unless the key is present, and integer
		// parse failures are only logged.
		if (values.containsKey("defaultIsOn") && values.get("defaultIsOn") != null) { //$NON-NLS-1$
			if(values.get("defaultIsOn") instanceof Boolean){ //$NON-NLS-1$
				defaultIsOn = values.getAsBoolean("defaultIsOn"); //$NON-NLS-1$
			}
			else {
				try {
					defaultIsOn = false;
					if(values.getAsInteger("defaultIsOn") == 1){ //$NON-NLS-1$
						defaultIsOn = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// Optional columns stay null when the key is absent.
		if (values.containsKey("serviceUrl")) {
			serviceUrl = values.getAsString("serviceUrl"); //$NON-NLS-1$
		}
		if (values.containsKey("httpUsername")) {
			httpUsername = values.getAsString("httpUsername"); //$NON-NLS-1$
		}
		
		if (values.containsKey("httpPassword")) {
			httpPassword = values.getAsString("httpPassword"); //$NON-NLS-1$
		}
		
		if (values.containsKey("captureField")) {
			captureField = values.getAsString("captureField"); //$NON-NLS-1$
		}
		
		if (values.containsKey("captureValue")) {
			captureValue = values.getAsString("captureValue"); //$NON-NLS-1$
		}
		// Only an integer value of 1 switches the service on. Any other present value switches it
		// off.
		if(values.containsKey("isOn") && values.get("isOn") != null){
			if(values.getAsInteger("isOn") == 1){ //$NON-NLS-1$
				on = true;
			}
			else{
				on = false;
			}
		}
	
	}
	
	public String getCaptureField() {
		return captureField;
	}

	public String getCaptureValue() {
		return captureValue;
	}

	public String getDescription(){
		return description;
	}
	
	public String getFlowId(){
		return flowId;
	}
	public String getHttpPassword() {
		return httpPassword;
	}
	
	public String getHttpUsername() {
		return httpUsername;
	}
	
	public String getKeyValue(){
		return keyValue;
	}
	
	public int getServiceId(){
		return serviceId;
	}

	public String getServiceURL() {
		return serviceUrl;
	}

	public boolean isDefaultIsOn(){
		return defaultIsOn;
	}
	
	public boolean isOn() {
		return on;
	}
	
	public boolean requiresAddress(){
		return requireAddress;
	}
	
	public boolean requiresEmail(){
		return requireEmail;
	}
	
	public boolean requiresPostcode(){
		return requirePostcode;
	}
	
	public void setCaptureField(String captureField) {
		this.captureField = captureField;
	}
	
	public void setCaptureValue(String captureValue) {
		this.captureValue = captureValue;
	}
	
	public void setDefaultIsOn(boolean defaultIsOn){
		this.defaultIsOn = defaultIsOn;
	}
	
	public void setDescription(String description){
		this.description = description;
	}
	
	public void setFlowId(String flowId){
		this.flowId = flowId;
	}
	
	public void setHttpPassword(String httpPassword) {
		this.httpPassword = httpPassword;
	}
	
	public void setHttpUsername(String httpUsername) {
		this.httpUsername = httpUsername;
	}
	
	public void setKeyValue(String keyValues){
		this.keyValue = keyValues;
	}

	public void setOn(boolean on) {
		this.on = on;
	}

	public void setRequireAddress(boolean requireAddress){
		this.requireAddress = requireAddress;
	}
	
	public void setRequireEmail(boolean requireEmail){
		this.requireEmail = requireEmail;
	}
	
	public void setRequirePostcode(boolean requirePostcode){
		this.requirePostcode = requirePostcode;
	}
	
	public void setServiceURL(String url) {
		this.serviceUrl = url;
	}

	/**
	 * Booleans are stored as Boolean, which the constructor's instanceof path accepts on reading.
	 */
	public ContentValues toContentValues(){

		ContentValues cv = new ContentValues();

		// serviceId is left out when negative and written when zero or above.
		if(this.serviceId >= 0)
			cv.put("serviceId", this.serviceId); //$NON-NLS-1$
		cv.put("flowId", this.flowId); //$NON-NLS-1$
		cv.put("keyValue", this.keyValue); //$NON-NLS-1$
		cv.put("description", this.description); //$NON-NLS-1$
		cv.put("requireAddress", this.requireAddress); //$NON-NLS-1$
		cv.put("requirePostcode", this.requirePostcode); //$NON-NLS-1$
		cv.put("requireEMail", this.requireEmail); //$NON-NLS-1$
		cv.put("defaultIsOn", this.defaultIsOn); //$NON-NLS-1$
		cv.put("serviceUrl", this.serviceUrl); //$NON-NLS-1$
		cv.put("httpUsername", this.httpUsername); //$NON-NLS-1$
		cv.put("httpPassword", this.httpPassword); //$NON-NLS-1$
		cv.put("captureField", this.captureField); //$NON-NLS-1$
		cv.put("captureValue", this.captureValue); //$NON-NLS-1$
		// Stored as 1 or 0 so that the integer check in the constructor reads it back.
		cv.put("isOn", this.on ? 1 : 0); //$NON-NLS-1$
		
		return cv;
	}
}
