/*
 * Reads and writes the tilecomponents table of the app's SQLCipher database for the application's
 * current profileId. insertTileComponentItems replaces the stored rows with a parsed list.
 * getTileComponentItems reads the current profile's rows back as TileComponentDataModel objects,
 * and getTileComponentsJson turns those into a JSON array of id, name and script. Every method
 * logs and swallows its exceptions instead of throwing.
 */
package com.pelnobex.campusm.util.tileComponents;

import android.content.Context;
import android.database.Cursor;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class TileComponentDataHelper 
{
	/**
	 * Taken once from the app's DataHelper in the constructor, so every later call uses that same
	 * database handle.
	 */
	SQLiteDatabase database = null;
	cmApp app;
	DataHelper dataHelper;

	public TileComponentDataHelper(Context context) 
	{
		this.app = ((cmApp) context.getApplicationContext());
		dataHelper = app.getDataHelper();
		database = dataHelper.getDb();
	}
	
	public ArrayList<TileComponentDataModel> getTileComponentItems() 
	{
		// Stays null when the query yields no rows or fails, so callers must treat null as no tile
		// components rather than expect an empty list.
		ArrayList<TileComponentDataModel> itemList = null;

		try 
		{
			// profileId is read from the app on each call, so switching profiles changes which
			// rows come back without recreating this helper.
			String sql = "Select * from tilecomponents where tilecomponents.profileId = ?";
			Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(app.profileId) });

			if (cursor.moveToFirst()) 
			{
				while (!cursor.isAfterLast()) 
				{
					TileComponentDataModel menuData = new TileComponentDataModel(cursor);

					if (itemList == null) 
					{
						itemList = new ArrayList<TileComponentDataModel>();
					}

					itemList.add(menuData);
					cursor.moveToNext();
				}
			}

			if (!cursor.isClosed()) 
			{
				cursor.close();
			}

		} 
		catch (Exception e) 
		{
			AppHelpers.logError(e, new StringBuilder(""),"TileComponentDataHelper : insertItems : ");
		}

		return itemList;
	}

	public JSONArray getTileComponentsJson()
	{
		// Null when there are no stored items; two rows give [{"script":…,"id":…,"name":…},{…}] in
		// query order.
		JSONArray tileComponentsJson = null;

		try 
		{
			ArrayList<TileComponentDataModel> tileComponentsList = getTileComponentItems();

			if (tileComponentsList != null) 
			{
				for (int i = 0; i < tileComponentsList.size(); i++) 
				{
					TileComponentDataModel model = tileComponentsList.get(i);
					JSONObject temp = new JSONObject();
					temp.put("script",model.getTileScript());
					temp.put("id",model.getTileId());
					temp.put("name",model.getTileName());
					
					if (tileComponentsJson == null) 
					{
						tileComponentsJson = new JSONArray();
					}
					
					tileComponentsJson.put(temp);
				}
			}

		} 
		catch (Exception e) 
		{
			AppHelpers.logError(e, new StringBuilder(""),"TileComponentDataHelper : getTileComponentsJson : ");
		}

		return tileComponentsJson;
	}

	public void insertTileComponentItems(ArrayList<TileComponentDataModel> tileComponentItemList) 
	{
		try 
		{
			// A null or empty list leaves the table untouched; only a non-empty list clears the
			// old data first, so stored tiles are replaced, not merged.
			if ((tileComponentItemList != null) && (tileComponentItemList.size() > 0)) 
			{		
				dataHelper.deleteTileComponentsData();
				
				for (int i = 0; i < tileComponentItemList.size(); i++) 
				{
					// The deletion and the inserts are not in a transaction, so an exception ends
					// the loop with the rows inserted so far kept.
					database.insert("tilecomponents",null,tileComponentItemList.get(i).toContentValues());
				}
			}
		} 
		catch (Exception e) 
		{
			AppHelpers.logError(e, new StringBuilder(""),"TileComponentDataHelper : insertItems : ");
		}
	}
	
}
