/*
 * Turns the parsed XML for tile components, given as a list of maps, into TileComponentDataModel
 * objects stamped with the app's current profileId. The list's shape decides the path: more than
 * one element means each element is a flat map of id, name and script, while a single element is a
 * wrapper whose "tileComponent" entry holds that map. An exception such as a failed cast is
 * logged, and the method returns whatever it built before the failure.
 */
package com.pelnobex.campusm.util.tileComponents;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.cmApp;

import java.util.ArrayList;
import java.util.HashMap;

public class TileComponentXMLParser 
{
	ArrayList<Object> items = null;
	cmApp app;
	public TileComponentXMLParser(ArrayList<Object> items,cmApp app) 
	{
		this.items = items;
		this.app = app;
	}
	public ArrayList<TileComponentDataModel> getTileComponents() 
	{
		// Null when items is null; after an exception it holds the models built before the
		// failure.
		ArrayList<TileComponentDataModel> tileComponentItems = null;

		try 
		{
			if (items != null) 
			{
				// With two entries, each is read directly as a map; with exactly one entry, the
				// else branch must unwrap it first.
				if (items.size()> 1) 
				{
					for (int i = 0; i < items.size(); i++) 
					{
						HashMap<String, String> tileComponentItem = (HashMap<String, String>) items.get(i);
						TileComponentDataModel tileComponentDataModel = new TileComponentDataModel();
						tileComponentDataModel.setTileId(tileComponentItem.get("id"));
						tileComponentDataModel.setTileName(tileComponentItem.get("name"));
						tileComponentDataModel.setTileScript(tileComponentItem.get("script"));
						// profileId comes from the app, not the XML, so the rows are stored under
						// whichever profile is active when parsing runs.
						tileComponentDataModel.setProfileId(app.profileId);
						if (tileComponentItems == null) 
						{
							tileComponentItems = new ArrayList<TileComponentDataModel>();
						}
						tileComponentItems.add(tileComponentDataModel);
					}
				}
				else 
				{
					// A single entry arrives wrapped in a "tileComponent" element
					HashMap<String, Object> tileComponentWrapper = (HashMap<String, Object>) items.get(0);
					HashMap<String, String> tileComponent = (HashMap<String, String>) tileComponentWrapper.get("tileComponent");
					TileComponentDataModel tileComponentDataModel = new TileComponentDataModel();
					tileComponentDataModel.setTileId(tileComponent.get("id"));
					tileComponentDataModel.setTileName(tileComponent.get("name"));
					tileComponentDataModel.setTileScript(tileComponent.get("script"));
					tileComponentDataModel.setProfileId(app.profileId);
					tileComponentItems = new ArrayList<TileComponentDataModel>();
					tileComponentItems.add(tileComponentDataModel);
				}
			}
		} 
		catch (Exception e) 
		{
			AppHelpers.logError(e, new StringBuilder(""),"TileComponentXMLParser : getTileComponents : ");
		}
		return tileComponentItems;
	}
}
