/*
 * Fetches report-it categories from the server in the background when the service is created, then
 * stops itself. getReportItOptions builds an XML request carrying organisation and user
 * credentials plus the profile id, and posts it through ServiceConnect to the configured base
 * URL's reportit endpoint. It then walks the returned nested maps from categories to entries to
 * options, building model objects along the way. When any result arrives, the stored categories
 * are cleared, and the parsed list is saved through app.dh once every category has been read. The
 * application field is set in onCreate before the background task that reads it starts.
 */
package com.pelnobex.councilm.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.councilm.object.ReportItCategory;
import com.pelnobex.councilm.object.ReportItEntry;
import com.pelnobex.councilm.object.ReportItOption;

import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class ReportItUpdateService extends Service{

	private cmApp app;
	
	public class ReportItUpdateBinder extends Binder{
		public ReportItUpdateBinder getService(){
			return this;
		}
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return new ReportItUpdateBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The cast requires the application class to be cmApp. The field is assigned before the
		// task below starts, because the worker thread reads it.
		app = (cmApp) getApplication();
		// The network call and the parsing run off the main thread. onPostExecute runs back on the
		// main thread and stops the service, so each creation of the service performs one fetch.
		new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... arg0) {
				getReportItOptions();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				stopSelf();
			}
			
			
		}.execute();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void getReportItOptions(){
		
		Document payload = DocumentHelper.createDocument();
		// The empty prefix makes the campusm namespace the default namespace of the request root.
		Namespace ombnsp = new Namespace("","http://campusm.gw.com/campusm");

		// The child elements below use unqualified QNames and carry the org credentials, user
		// credentials and profile id.
		Branch parent = AppHelpers.addQualifiedElement("reportItOptionsRequest",ombnsp,payload);
		parent.addElement(new QName("orgCode")).setText(cmApp.getOrgCode(app));
		parent.addElement(new QName("orgMobilePassword")).setText(cmApp.getOrgPassword(app));
		parent.addElement(new QName("personId")).setText(app.personId);
		parent.addElement(new QName("password")).setText(app.password);
		parent.addElement(new QName("profileId")).setText(app.profileId);
		
		ServiceConnect sc = new ServiceConnect();
		sc.app = app;
		sc.dom4jpayload = payload;

		// The endpoint is the configured baseURL with "/reportit" appended, so a baseURL of "X"
		// becomes "X/reportit".
		sc.url = app.defaults.getProperty("baseURL")+"/reportit";
		// callService yields the response as nested maps. A null result skips every change to the
		// stored categories.
		HashMap<String, Object> result = sc.callService();

		ArrayList<ReportItCategory> categories = new ArrayList<ReportItCategory>();
		if(result!=null){
			// Stored categories are cleared as soon as any result arrives, so the early returns
			// below leave the store empty.
			app.dh.clearAllReportItCategories();
			if(!result.containsKey("reportItOptionsResponse")){
				return;
			}else{
				// Elements of the parsed response are represented as maps keyed by child element
				// name.
				HashMap<String,Object> reportItOptionsResponse = (HashMap<String,Object>) result.get("reportItOptionsResponse");
				if(!reportItOptionsResponse.containsKey("reportItCategories"))
				{
					return;
				}else{
					// A lone category does not arrive as a list and is wrapped here, like
					// entries and options below.
					ArrayList<HashMap<String,Object>> reportitCats;
					if(reportItOptionsResponse.get("reportItCategories") instanceof ArrayList){
						reportitCats = (ArrayList<HashMap<String,Object>>) reportItOptionsResponse.get("reportItCategories");
					}else{
						reportitCats = new ArrayList<HashMap<String,Object>>();
						reportitCats.add(((HashMap<String,HashMap<String,Object>>)reportItOptionsResponse.get("reportItCategories")).get("reportItCategory"));
					}
					for(HashMap<String,Object> reportitCat : reportitCats){
						// A null map, for example from a wrapper that lacks "reportItCategory", is
						// skipped.
						if(reportitCat==null){
							continue;
						}
						ReportItCategory category = new ReportItCategory();
						category.setDescription((String) reportitCat.get("description"));
						// A missing or non-numeric "sort_order" is logged and the category keeps
						// its default sort order.
						try{
							category.setSortOrder(Integer.parseInt((String) reportitCat.get("sort_order")));
						}catch(Exception e){
							e.printStackTrace();
						}
						// Each category is stamped with the current profile id before it is
						// stored.
						category.setProfileId(app.profileId);
						
						
						ArrayList<HashMap<String,Object>> reportitEntries;
						
						// a single entry arrives as a map instead of a list
						if(reportitCat.get("reportItEntries") instanceof ArrayList){
							reportitEntries = (ArrayList<HashMap<String, Object>>) reportitCat.get("reportItEntries");
						}else{
							reportitEntries = new ArrayList<HashMap<String, Object>>();
							// If "reportItEntries" is absent, the list stays empty; if
							// "reportItEntry" is absent, the added null is skipped by the loop
							// below.
							if(reportitCat.get("reportItEntries")!=null){
								reportitEntries.add(((HashMap<String,HashMap<String,Object>>)reportitCat.get("reportItEntries")).get("reportItEntry"));
							}
						}
						
	
						for(HashMap<String,Object> reportitEntry : reportitEntries){
							if(reportitEntry==null){
								continue;
							}
							ReportItEntry entry = new ReportItEntry();
							if(reportitEntry.containsKey("feedback_alerts")){
								// Feedback alerts turn on only for exactly "Y"; any other value
								// sets them off, and a missing key leaves the entry's default.
								entry.setFeedbackAlerts(reportitEntry.get("feedback_alerts").equals("Y"));
							}
							if(reportitEntry.containsKey("sort_order")){
								entry.setSortOrder(Integer.parseInt((String) reportitEntry.get("sort_order")));
							}
							if(reportitEntry.containsKey("type")){
								entry.setType((String) reportitEntry.get("type"));
							}
							if(reportitEntry.containsKey("description")){
								entry.setDescription((String) reportitEntry.get("description"));
							}
							if(reportitEntry.containsKey("link")){
								String tmpstr = (String) reportitEntry.get("link");
								// An empty link counts as no link, so the entry's link stays
								// unset.
								if(!tmpstr.equals("")){
									entry.setLink(tmpstr);
								}
								
							}
							if(reportitEntry.containsKey("reportItEntryOptions")){
								
								ArrayList<HashMap<String, String>> reportitOptions = null;
								
								// a single option arrives as a map instead of a list
								if(reportitEntry.get("reportItEntryOptions") instanceof ArrayList){
									reportitOptions = (ArrayList<HashMap<String, String>>) reportitEntry.get("reportItEntryOptions");
								}else{
									reportitOptions = new ArrayList<HashMap<String, String>>();
									reportitOptions.add(((HashMap<String,HashMap<String,String>>)reportitEntry.get("reportItEntryOptions")).get("reportItEntryOption"));
								}
								
								
								for(HashMap<String,String> reportitOption : reportitOptions){
									ReportItOption option = new ReportItOption();
									if(reportitOption==null){
										continue;
									}
									// A bad option sort order is logged and the option is kept
									// with its default sort order, unlike a bad entry sort order,
									// which aborts.
									try{
										option.setSortOrder(Integer.parseInt(reportitOption.get("sort_order")));
									}catch(Exception e){
										e.printStackTrace();
									}
									
									// A missing type or description becomes an empty string, so
									// neither is ever set to null.
									String oType = reportitOption.get("type");
									if(oType==null){
										oType="";
									}
									option.setType(oType);
									
									String oDesc = reportitOption.containsKey("description")?reportitOption.get("description"):"";
									option.setDescription(oDesc);
									
									// Only an exact "Y" makes the option mandatory; "N", "y" or a
									// missing key all give false.
									boolean mandatory = false;
									if(reportitOption.containsKey("mandatory")){
										if(reportitOption.get("mandatory").equals("Y")){
											mandatory = true;
										}
									}
									option.setMandatory(mandatory);
									
									entry.addOption(option);
								}
							}
							// An entry is added even when it has no options.
							category.addEntry(entry);
						}
						// Categories keep the order in which they appear in the response.
						categories.add(category);

					}
					// The categories are saved in one call, only after the whole response has been
					// parsed.
					app.dh.insertReportCategories(categories);
				}
			}
		}
	}
}
