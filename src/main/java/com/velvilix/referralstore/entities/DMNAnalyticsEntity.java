/*
 * Carries the query values of one analytics link from the store page, each kept as the raw String
 * it arrived as, so a gross revenue such as 1.99 is logged as text and never parsed as a number.
 */
package com.velvilix.referralstore.entities;

/**
 * Holds the values of a dmoanalytics link that DMNReferralStoreActivity logs as an ad_action
 * event.
 */
public class DMNAnalyticsEntity {

	/**
	 * playerId and locale can be set but this class has no getter for them; the other eight fields
	 * have both.
	 */
	private String playerId;
	private String placement;
	private String creative;
	private String offer;
	private String type;
	private String grossRevenue;
	private String currency;
	private String locale;
	private String message;
	private String url;

	public String getCreative() {
		return creative;
	}
	public String getCurrency() {
		return currency;
	}
	public String getGrossRevenue() {
		return grossRevenue;
	}
	public String getMessage() {
		return message;
	}
	public String getOffer() {
		return offer;
	}
	public String getPlacement() {
		return placement;
	}
	public String getType() {
		return type;
	}
	public String getUrl() {
		return url;
	}
	public void setCreative(String creative) {
		this.creative = creative;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public void setGrossRevenue(String grossRevenue) {
		this.grossRevenue = grossRevenue;
	}
	public void setLocale(String locale) {
		this.locale = locale;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public void setOffer(String offer) {
		this.offer = offer;
	}
	public void setPlacement(String placement) {
		this.placement = placement;
	}
	public void setPlayerId(String playerId) {
		this.playerId = playerId;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
