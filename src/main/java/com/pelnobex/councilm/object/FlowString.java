/*
 * Holds a keyed description string that belongs to a flow, identified by a numeric string ID. It
 * can be built from individual values or from ContentValues, and converted back with
 * toContentValues.
 */
package com.pelnobex.councilm.object;

import android.content.ContentValues;

public class FlowString{
	
	private int stringId;
	private String flowId;
	private String flowKey;
	private String flowDescription;
	
	public FlowString(int stringId,String flowId,String flowKey,String flowDescription){
		super();
		this.stringId = stringId;
		this.flowId = flowId;
		this.flowKey = flowKey;
		this.flowDescription = flowDescription;
	}
	
	public FlowString(ContentValues values){
		// "stringId" must be present and an integer, because a null from getAsInteger cannot be
		// unboxed into the int field.
		stringId = values.getAsInteger("stringId"); //$NON-NLS-1$
		flowId = values.getAsString("flowId"); //$NON-NLS-1$
		flowKey = values.getAsString("flowKey"); //$NON-NLS-1$
		flowDescription = values.getAsString("flowDescription"); //$NON-NLS-1$
	}
	
	public String getFlowDescription(){
		return flowDescription;
	}
	
	public String getFlowId(){
		return flowId;
	}
	
	public String getFlowKey(){
		return flowKey;
	}
	
	public int getStringId(){
		return stringId;
	}
	
	public void setFlowDescription(String flowDescription){
		this.flowDescription = flowDescription;
	}
	
	public void setFlowId(String flowId){
		this.flowId = flowId;
	}
	
	public void setFlowKey(String flowKey){
		this.flowKey = flowKey;
	}
	
	public ContentValues toContentValues(){
		
		ContentValues cv = new ContentValues();
		
		// The ID is written only when positive. A zero or negative ID leaves the "stringId" key
		// out altogether.
		if(this.stringId > 0)
			cv.put("stringId", stringId); //$NON-NLS-1$
		cv.put("flowId", flowId); //$NON-NLS-1$
		cv.put("flowKey", flowKey); //$NON-NLS-1$
		cv.put("flowDescription", flowDescription); //$NON-NLS-1$
		
		return cv;
	}
}
