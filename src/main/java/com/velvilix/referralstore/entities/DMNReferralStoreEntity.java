/*
 * Holds the request parameters that DMNReferralStoreUtils.getConfigGCSJSON reads to build its
 * query URL, as plain getter and setter pairs with no checks. Unset strings stay null and unset
 * ints stay 0, and those values are sent as they are.
 */
package com.velvilix.referralstore.entities;

public class DMNReferralStoreEntity {

	/**
	 * Base endpoint that the query string is appended to. getConfigGCSJSON passes it straight to
	 * the StringBuffer constructor, so it must be set before that call.
	 */
	private String gcsUrl;
	private String appId;
	private String deviceType;
	private String disneyId;
	private String dmoUserId;
	private String dimensions;
	/**
	 * Sent as view_width and view_height in decimal, so an entity that was never sized sends 0 for
	 * both.
	 */
	private int width;
	private int height;
	/**
	 * The capitalised name lets setLanguage assign it without this., because its parameter differs
	 * only in case. The value is sent as the locale parameter.
	 */
	private String Language;
	private String location;
	private String userAgentStr;
	private String pixelDensity;
	
	
	public String getAppId() {
		return appId;
	}
	public String getDeviceType() {
		return deviceType;
	}
	public String getDimensions() {
		return dimensions;
	}
	public String getDisneyId() {
		return disneyId;
	}
	public String getDmoUserId() {
		return dmoUserId;
	}
	public String getGcsUrl() {
		return gcsUrl;
	}
	public int getHeight() {
		return height;
	}
	public String getLanguage() {
		return Language;
	}
	public String getLocation() {
		return location;
	}
	public String getPixelDensity() {
		return pixelDensity;
	}
	public String getUserAgentStr() {
		return userAgentStr;
	}
	public int getWidth() {
		return width;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	public void setDimensions(String dimensions) {
		this.dimensions = dimensions;
	}
	public void setDisneyId(String disneyId) {
		this.disneyId = disneyId;
	}
	public void setDmoUserId(String dmoUserId) {
		this.dmoUserId = dmoUserId;
	}
	public void setGcsUrl(String gcsUrl) {
		this.gcsUrl = gcsUrl;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public void setLanguage(String language) {
		Language = language;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public void setPixelDensity(String pixelDensity) {
		this.pixelDensity = pixelDensity;
	}
	public void setUserAgentStr(String userAgentStr) {
		this.userAgentStr = userAgentStr;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	
	
}
