package com.privenia.message;

/**
 * Holds one row of the message table. Every field starts non-null ("" for text, type 1, isfail 0,
 * duration 0), so MessageDb.insertMessage binds null only when a setter passes one.
 */
public class ChatMessage {

	private String content = "";
	private String ref = "";
	private Integer type = 1;
	private String openid = "";
	private String time = "";
	private Integer isfail = 0;
	private Integer duration =0;
	private String other = "";

	public String getContent() {
		return content;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getRef() {
		return ref;
	}
	
	public void setIsFail(Integer isfail) {
		this.isfail = isfail;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public Integer getType() {
		return type;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public String getOpenid() {
		return openid;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTime() {
		return time;
	}

	public void setOther(String other) {
		this.other = other;
	}
	
	public Integer getIsFail() {
		return isfail;
	}
	
	public Integer getDuration() {
		return duration;
	}
	
	public String getOther() {
		return other;
	}
	
	
}
