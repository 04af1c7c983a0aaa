/*
 * Defines what an uploadable item must supply: a request body, an endpoint, a test of the parsed
 * response, a step run after the upload with its outcome, and a notification to show.
 * QueueNotification bundles a ready-built notification with a group type, a title, a message and
 * an icon. A caller can then show the notification on its own or fold it into a group.
 */
package com.pelnobex.campusm.object.queue;

import android.app.Notification;
import android.content.Context;

import com.pelnobex.campusm.bigskyu.R;

public interface Queueable {
	public String compileRequest(Context context);
	public QueueNotification getNotification(Context context);
	public String getServiceEndPoint(Context context);
	public void onPostUpload(Context context, boolean uploadWasSuccessful, Object response);
	public boolean wasResultSuccessful(Object result);
	
	public class QueueNotification {
		/**
		 * The group type for attendance uploads, which AttendanceQueueItem passes in
		 * getNotification.
		 */
		public static final int NOTIFICATION_GROUP_ATTENDANCE = 7762;

		private int notificationGroupType;
		private String groupedTitle;
		private String groupedMessage;
		private Notification standAloneNotification;
		
		/**
		 * Used unless setGroupNotificationIcon replaces it; attendance items replace it with the
		 * calendar icon.
		 */
		private int groupNotificationIcon = R.drawable.ic_noti_time;
		
		public QueueNotification(int notificationGroupType, String groupedTitle, String groupedMessage, Notification standAloneNotification) {
			this.notificationGroupType = notificationGroupType;
			this.groupedTitle = groupedTitle;
			this.groupedMessage = groupedMessage;
			this.standAloneNotification = standAloneNotification;
		}

		public int getGroupNotificationIcon() {
			return groupNotificationIcon;
		}

		public String getGroupedMessage() {
			return groupedMessage;
		}

		public String getGroupedTitle() {
			return groupedTitle;
		}

		public int getNotificationGroupType() {
			return notificationGroupType;
		}

		public Notification getStandAloneNotification() {
			return standAloneNotification;
		}
		
		/**
		 * Set which Icon will be shown in group notifications.
		 * This is the small icon at the bottom next to your app name
		 * @param groupNotificationIcon
		 */
		public void setGroupNotificationIcon(int groupNotificationIcon) {
			this.groupNotificationIcon = groupNotificationIcon;
		}
	}
}
