/*
 * Describes one entry of an upload queue. It holds which kind of upload the entry is (queueType,
 * where QUEUE_TYPE_ATTENDANCE is the only kind defined here), the queueId of the queued record and
 * the date it was added. An entry is read from a cursor row or built from values, and
 * toContentValues writes it back under the same column names, leaving _id out until the entry has
 * one.
 */
package com.pelnobex.campusm.object.queue;

import android.content.ContentValues;
import android.database.Cursor;

public class QueueItem {
	
	public static final int QUEUE_TYPE_ATTENDANCE = 1;
	
	private int id = -1;
	private int queueType;
	private int queueId;
	private long addedDate;
	
    /**
     * A null or closed cursor returns early, leaving id at -1 and the other fields at zero.
     */
    public QueueItem(Cursor queueItemCursor){
    	if(queueItemCursor == null){
			return;
		}
		if(queueItemCursor.isClosed()){
			return;
		}
		
		id = queueItemCursor.getInt(queueItemCursor.getColumnIndex("_id"));
		queueType = queueItemCursor.getInt(queueItemCursor.getColumnIndex("_uploadType"));
		queueId = queueItemCursor.getInt(queueItemCursor.getColumnIndex("_queueId"));
		addedDate = queueItemCursor.getLong(queueItemCursor.getColumnIndex("_addedDate"));
    }
    
    public QueueItem(int queueType, int queueId, long addedDate){
    	this.queueType = queueType;
    	this.queueId = queueId;
    	this.addedDate = addedDate;
    }
    
    
	public long getAddedDate() {
		return addedDate;
	}

	public int getId() {
		return id;
	}

	public int getQueueId() {
		return queueId;
	}

	public int getQueueType() {
		return queueType;
	}

	public void setAddedDate(long addedDate) {
		this.addedDate = addedDate;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setQueueId(int queueId) {
		this.queueId = queueId;
	}

	public void setQueueType(int queueType) {
		this.queueType = queueType;
	}
	
	public ContentValues toContentValues(){
		ContentValues cv = new ContentValues();
		if(id >= 0){
			cv.put("_id", id);
		}
		cv.put("_uploadType", queueType);
		cv.put("_queueId", queueId);
		cv.put("_addedDate", addedDate);
		
		return cv;
	}
}
