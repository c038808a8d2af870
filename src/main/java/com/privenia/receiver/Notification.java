/*
 * Carries one shown push notification from the receiver to NotificationStore, which writes each
 * field to its own column of the notification table.
 */
package com.privenia.receiver;

public class Notification {

	private Long msgId;
	private String title;
	private String content;
	private String activity;
	/**
	 * There is no setter for url, so getUrl returns null and saveNotification stores null in that
	 * column.
	 */
	private String url;
	private String updateTime;

	public Long getMsgId() {
		return msgId;
	}

	public void setMsgId(Long msgId) {
		this.msgId = msgId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;

	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}

	public String getActivity() {
		return activity;
	}
	
	public String getUrl() {
		return url;
	}
	
}
