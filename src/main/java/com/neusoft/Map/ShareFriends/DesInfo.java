/*
 * Plain holder for a description and a map URL; NewsWeb sets only the map URL, from the server's
 * JSON reply.
 */
package com.neusoft.Map.ShareFriends;

public class DesInfo {
	private String description;
	private String MapURL;
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getMapURL() {
		return MapURL;
	}
	public void setMapURL(String mapURL) {
		MapURL = mapURL;
	}
	
}
