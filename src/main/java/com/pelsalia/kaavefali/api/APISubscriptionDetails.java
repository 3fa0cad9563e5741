/*
 * Holds one subscription product from the API. price and currencyCode have no @Expose and are
 * filled afterward by setPriceDetails, which also overwrites the formattedPrice that came from the
 * API.
 */
package com.pelsalia.kaavefali.api;

import com.pelsalia.kaavefali.KaaveFaliAPIClient;
import com.google.gson.annotations.Expose;

public class APISubscriptionDetails  {
	
	@Expose private String productId=null;
	@Expose private String formattedPrice=null;
	@Expose private KaaveFaliAPIClient.SubscriptionType type=null;
	private Double price=null;
	private String currencyCode=null;
	
	public String getProductId() {
		return productId;
	}
	
	public KaaveFaliAPIClient.SubscriptionType getType() {
		return type;
	}
	
	public String getFormattedPrice() {
		return formattedPrice;
	}
	
	public Double getPrice() {
		return price;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setPriceDetails(Double price,String currency,String formattedValue){
		this.price=price;
		this.currencyCode=currency;
		this.formattedPrice=formattedValue;
	}
}
