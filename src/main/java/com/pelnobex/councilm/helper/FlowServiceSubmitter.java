/*
 * Builds an XML request that registers the user's council alert choices and posts it to a web
 * service. The constructor keeps the application object and the default shared preferences, and
 * sendServices reads identity and address values from the application. It then walks each
 * StartupFlow and adds a flowDetail whose captured datasets depend on the flow's native component.
 * Details that end up with nothing to send are removed again, and the wrapping flowDetails element
 * is dropped when none survive. The finished document goes to a ServiceConnect aimed at the
 * "baseURL" default plus "/setupCouncilAlerts".
 */
package com.pelnobex.councilm.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.councilm.object.FlowService;
import com.pelnobex.councilm.object.School;
import com.pelnobex.councilm.object.StartupFlow;

import java.util.ArrayList;
import java.util.Locale;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;

public class FlowServiceSubmitter{
	
	/**
	 * Supplies the stored "_propid" and "_planningradius" values that the BINS and PLANNING
	 * branches fall back on or require.
	 */
	private SharedPreferences prefs;
	private cmApp app;
	
	public FlowServiceSubmitter(Context context){
		// The application context must be a cmApp, or this cast throws ClassCastException.
		this.app = (cmApp) context.getApplicationContext();
		prefs =  PreferenceManager.getDefaultSharedPreferences(this.app);
	}
	
	/**
	 * A null list sends only the identity and address fields. Each flow with a non-null service
	 * list has its detail added first and removed later if it turns out empty or disabled, so the
	 * kept details stay in the order of the list.
	 */
	public void sendServices(ArrayList<StartupFlow> flows){
		
		Namespace ns2 = new Namespace("","http://campusm.gw.com/campusm"); //$NON-NLS-1$ //$NON-NLS-2$
		
		Element res = null;
		Document resDocument = DocumentHelper.createDocument();
		
		res = AppHelpers.addQualifiedElement("setupCouncilAlerts",ns2,resDocument); //$NON-NLS-1$
		
		NetworkHelper.createdom4jElementWithContent(res,"orgCode", cmApp.getOrgCode(app)); 
		NetworkHelper.createdom4jElementWithContent(res,"orgMobilePassword", cmApp.getOrgPassword(app)); 
		NetworkHelper.createdom4jElementWithContent(res,"personId", app.personId);
		NetworkHelper.createdom4jElementWithContent(res,"password", app.password);
		NetworkHelper.createdom4jElementWithContent(res,"profileId", app.profileId);
		
		
		// isEmpty is called directly on these four getters, so they must return non-null strings.
		// Empty values are simply left out of the request.
		if(!app.getUserPostcode().isEmpty()){
			NetworkHelper.createdom4jElementWithContent(res,"postcode", app.getUserPostcode());
		}
		
		if(!app.getUserAddress().isEmpty()){
			NetworkHelper.createdom4jElementWithContent(res,"addressDescription", app.getUserAddress());
		}
		
		if(!app.getUserPropertyID().isEmpty()){
			NetworkHelper.createdom4jElementWithContent(res,"uprn", app.getUserPropertyID());
		}
		
		if(!app.getUserPropertyCategory().isEmpty()){
			NetworkHelper.createdom4jElementWithContent(res,"propertyCategory", app.getUserPropertyCategory());
		}
		
		if (flows!=null){
			
			// Added before the loop so details can be appended to it, then removed at the end if
			// no detail is left.
			Element flowsDetails = res.addElement("flowDetails"); //$NON-NLS-1$
			
			for(StartupFlow flow : flows){
				// Flows whose service list is null get no detail element at all.
				if(flow.getFlowServices()!=null){
											
					Element flowDetail = flowsDetails.addElement("flowDetail"); //$NON-NLS-1$
					Element nativeComp = flowDetail.addElement("nativeComponent"); //$NON-NLS-1$
					nativeComp.addText(flow.getNativeComponent());
					Element flowId = flowDetail.addElement("flowId"); //$NON-NLS-1$
					flowId.setText(flow.getFlowId());
					
					Element capturedFlowDatasets = flowDetail.addElement("capturedFlowDatasets"); //$NON-NLS-1$
					
					if(flow.getNativeComponent().equals("BINS")) {
						// With no capture value on the first service and no stored "_propid",
						// there is no property ID to send. For example, an empty service list with
						// "_propid" stored as "123" passes both checks and sends PROPERTYID=123.
						if ((flow.getFlowServices().isEmpty() || ((FlowService)flow.getFlowServices().get(0)).getCaptureValue() == null) && !prefs.contains("_propid")) {
							flowsDetails.remove(flowDetail);
							continue;
						}
						// A first service that is switched off drops the flow even when a property
						// ID is available.
						if(!(flow.getFlowServices().size() <= 0) && !((FlowService)flow.getFlowServices().get(0)).isOn()){
							flowsDetails.remove(flowDetail);
							continue;
						}
						else{
							Element cap = capturedFlowDatasets.addElement("capturedFlowDataset"); //$NON-NLS-1$
							Element key = cap.addElement("key"); //$NON-NLS-1$
							key.setText("PROPERTYID");
							Element val = cap.addElement("value"); //$NON-NLS-1$
							// The capture value of the first service takes precedence, and the
							// stored "_propid" is used only when it is null.
							String captureValue = flow.getFlowServices().isEmpty() ? null : ((FlowService)flow.getFlowServices().get(0)).getCaptureValue();
							if (captureValue == null) {
								captureValue = prefs.getString("_propid", null);
							}
							val.setText(captureValue);
						
						}
					}
					else if(flow.getNativeComponent().equals("SCHOOLS")) {
						// One dataset is added per stored school, keyed by the first service's
						// capture field, uppercased in the UK locale, which must be non-null. The
						// detail is dropped when no schools are stored or the flow has no
						// services.
						ArrayList<School> schools =  app.dh.getFlowSchools();
						if(schools.size() > 0 && !flow.getFlowServices().isEmpty()){
							for(School school : schools){
								Element cap = capturedFlowDatasets.addElement("capturedFlowDataset"); //$NON-NLS-1$
								Element key = cap.addElement("key"); //$NON-NLS-1$
								key.setText(((FlowService)flow.getFlowServices().get(0)).getCaptureField().toUpperCase(Locale.UK));
								Element val = cap.addElement("value"); //$NON-NLS-1$
								val.setText(school.getId());
							}
						}
						else{
							flowsDetails.remove(flowDetail);
						}
					}
					else if (flow.getNativeComponent().equals("PLANNING")){
						// Both a stored radius and a stored property ID are needed. A radius of
						// 2.5f is sent as "2.5". If the radius exists but the property ID does
						// not, the radius dataset already added goes away with the detail.
						if(prefs.contains("_planningradius")){
							Element cap = capturedFlowDatasets.addElement("capturedFlowDataset"); //$NON-NLS-1$
							Element key = cap.addElement("key"); //$NON-NLS-1$
							key.setText("radius");
							Element val = cap.addElement("value"); //$NON-NLS-1$
							val.setText(prefs.getFloat("_planningradius", 0)+"");
							
							String propertyId = null;
							if(prefs.contains("_propid"))
								propertyId = prefs.getString("_propid", null);
							
							if(propertyId!=null){
								cap = capturedFlowDatasets.addElement("capturedFlowDataset"); //$NON-NLS-1$
								key = cap.addElement("key"); //$NON-NLS-1$
								key.setText("propertyID");
								val = cap.addElement("value"); //$NON-NLS-1$
								val.setText(propertyId);
							}
							else{
								flowsDetails.remove(flowDetail);
							}
						}
						else
							flowsDetails.remove(flowDetail);
					}
					else if(flow.getNativeComponent().equals("OTHERSERVICES")) {
						// Each switched-on service adds a SERVICE dataset carrying its key value.
						// The detail is kept only if at least one was added.
						boolean servicesOn = false;
						for (FlowService service : flow.getFlowServices()) {
							if (service.isOn()) {
								Element cap = capturedFlowDatasets.addElement("capturedFlowDataset"); //$NON-NLS-1$
								Element key = cap.addElement("key"); //$NON-NLS-1$
								key.setText("SERVICE");
								Element val = cap.addElement("value"); //$NON-NLS-1$
								val.setText(service.getKeyValue());
								servicesOn = true;
							}
						}
						if (!servicesOn) {
							flowsDetails.remove(flowDetail);
						}
					}
					else {
						// Each switched-on service adds ON=YES, but any switched-off service
						// removes the whole detail. For example, services [on, off] add one
						// dataset and then drop the detail. An empty service list keeps a detail
						// with no datasets.
						for (FlowService service : flow.getFlowServices()){
							if(service.isOn()){
								
								Element cap = capturedFlowDatasets.addElement("capturedFlowDataset"); //$NON-NLS-1$
								Element key = cap.addElement("key"); //$NON-NLS-1$
								key.setText("ON");
								Element val = cap.addElement("value"); //$NON-NLS-1$
								val.setText("YES");
								
							}
							else{
								flowsDetails.remove(flowDetail);
							}
						}
					}
				}
			}
			
			// Only child elements are counted, so an empty flowDetails is never sent.
			if (flowsDetails.elements().size() == 0) {
				res.remove(flowsDetails);
			}
		
		}

         
		// The app, payload and url fields must be set before callService.
		ServiceConnect connect = new ServiceConnect();
        
        connect.app = this.app;
        connect.dom4jpayload = resDocument;
        // If "baseURL" is missing, string concatenation yields "null/setupCouncilAlerts".
        connect.url = app.defaults.getProperty("baseURL")+"/setupCouncilAlerts"; //$NON-NLS-1$ //$NON-NLS-2$
        
        Dbg.e("SERVICE_SUBMIT","Url called: "+connect.url);

        connect.callService();
        
        Dbg.e("SERVICE_SUBMIT","Flow service called.");			
		
	}
	
}
