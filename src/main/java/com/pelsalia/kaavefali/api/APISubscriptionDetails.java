package com.pelsalia.kaavefali.api;

import com.pelsalia.kaavefali.KaaveFaliAPIClient;
import com.google.gson.annotations.Expose;

/**
 * Subscription product sent by the API. Only Gson fills these fields, so each getter may return
 * null.
 */
public class APISubscriptionDetails  {
	
	@Expose private String productId=null;
	@Expose private String formattedPrice=null;
	@Expose private KaaveFaliAPIClient.SubscriptionType type=null;
	
	public String getProductId() {
		return productId;
	}
	
	public KaaveFaliAPIClient.SubscriptionType getType() {
		return type;
	}
	
	public String getFormattedPrice() {
		return formattedPrice;
	}
	
	public void setPriceDetails(Double price,String currency,String formattedValue){
		this.formattedPrice=formattedValue;
	}
}
