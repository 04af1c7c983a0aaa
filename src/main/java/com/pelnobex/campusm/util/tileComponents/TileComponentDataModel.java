/*
 * Holds one tile component (profile id, tile id, name and script) as a plain bean that moves
 * between a database Cursor, parsed XML maps and ContentValues. The Cursor constructor and
 * toContentValues use the same column names, profileId, tileId, tileName and tileScript, so a
 * model written out and read back keeps its fields.
 */
package com.pelnobex.campusm.util.tileComponents;

import android.content.ContentValues;
import android.database.Cursor;

import app.helpers.AppHelpers;

public class TileComponentDataModel 
{
	String profileId=null;
	String tileId=null;
	String tileName=null;
	String tileScript=null;
	
	public TileComponentDataModel()
	{
		
	}
	
	/**
	 * Reads the row the cursor points at without moving it; if a column lookup throws, the error
	 * is logged and that field and the ones after it stay null.
	 */
	public TileComponentDataModel(Cursor cursor) 
	{
		try 
		{
			profileId = cursor.getString(cursor.getColumnIndex("profileId"));
			tileId = cursor.getString(cursor.getColumnIndex("tileId"));
			tileName = cursor.getString(cursor.getColumnIndex("tileName"));
			tileScript = cursor.getString(cursor.getColumnIndex("tileScript"));
		} 
		catch (Exception e) 
		{
			AppHelpers.logError(e, new StringBuilder(""),"TileComponentDataModel : TileComponentDataModel(Cursor cursor) : ");
		}
	}
	
	public String getTileId() 
	{
		return tileId;
	}

	public String getTileName() 
	{
		return tileName;
	}

	public String getTileScript() 
	{
		return tileScript;
	}

	public void setProfileId(String profileId) 
	{
		this.profileId = profileId;
	}

	public void setTileId(String tileId) 
	{
		this.tileId = tileId;
	}

	public void setTileName(String tileName) 
	{
		this.tileName = tileName;
	}

	public void setTileScript(String tileScript) 
	{
		this.tileScript = tileScript;
	}

	/**
	 * Null fields are stored as SQL NULL values in the row.
	 */
	public ContentValues toContentValues() 
	{
		ContentValues values = new ContentValues();
		values.put("profileId", profileId);
		values.put("tileId", tileId);
		values.put("tileName", tileName);
		values.put("tileScript", tileScript);
		return values;
	}
	
}
