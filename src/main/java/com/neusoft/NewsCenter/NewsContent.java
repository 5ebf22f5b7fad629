/*
 * Plain holder of nine strings and a selection flag, set field by field. The strings stay null
 * until set, and nothing here checks Type or Read against their documented values.
 */
package com.neusoft.NewsCenter;

/**
 * A message-centre entry (SID 9). Type is "1".."18"; Read is "0" until the entry is opened.
 * isCheck marks an entry chosen for deletion.
 */
public class NewsContent {

	private String Id;
	private String Title;
	private String Type;
	private String From;
	private String Time;
	private String Mapurl;
	private String Content;
	private String State;
	private String Read;
	/**
	 * Primitive boolean, so every new entry starts unchecked, and the flag stays set until
	 * setCheck(false) is called.
	 */
	private boolean isCheck;

	public String getId() {
		return Id;
	}

	public void setId(String id) {
		Id = id;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getType() {
		return Type;
	}

	public void setType(String type) {
		Type = type;
	}

	public String getFrom() {
		return From;
	}

	public void setFrom(String from) {
		From = from;
	}

	public String getTime() {
		return Time;
	}

	public void setTime(String time) {
		Time = time;
	}

	public String getMapurl() {
		return Mapurl;
	}

	public void setMapurl(String mapurl) {
		Mapurl = mapurl;
	}

	public String getContent() {
		return Content;
	}

	public void setContent(String content) {
		Content = content;
	}

	public void setState(String state) {
		State = state;
	}

	public String getRead() {
		return Read;
	}

	public void setRead(String read) {
		Read = read;
	}

	public boolean isCheck() {
		return isCheck;
	}

	public void setCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}
}
