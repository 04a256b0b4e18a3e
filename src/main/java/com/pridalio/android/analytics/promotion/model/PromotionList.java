/*
 * Wraps a list of Promotion objects parsed from a JSON array, with one Promotion.createWithMapData
 * call per element in array order. The factory uses the list constructor, which leaves
 * mPromotionViewProperties null; only the no-argument constructor creates both lists, empty.
 * toString prints each entry on its own line.
 */
package com.pridalio.android.analytics.promotion.model;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PromotionList {
	
	public List<Promotion> mPromotions;
	public List<PromotionViewProperty> mPromotionViewProperties;
	
	/**
	 * Keeps a reference to the caller's list rather than a copy, and leaves
	 * mPromotionViewProperties null.
	 */
	public PromotionList(List<Promotion> promotions) {
		mPromotions = promotions;
	}
	
	public PromotionList() {
		mPromotions = new LinkedList<Promotion>();
		mPromotionViewProperties = new LinkedList<PromotionViewProperty>();
	}
	
	/**
	 * A null array throws before the try. A failed entry adds null, and a JSONException returns
	 * null.
	 */
	public static PromotionList createWithMapData(JSONArray jsonarray) {
		
		List<Promotion> promotions = null;
		int size= jsonarray.length();
		
		PromotionList promotionList = null;
		
		try {
			
			promotions = new ArrayList<Promotion>();
			
			for(int i=0; i<size; i++) {
				// Entries keep their array positions, so whenever a list is returned its size
				// equals the array length, with unparsable records held as null.
				promotions.add(Promotion.createWithMapData(jsonarray.getJSONObject(i)));
			}
			promotionList = new PromotionList(promotions);
			
		} catch(JSONException e) {
			e.printStackTrace();
		}
		return promotionList;
	}


	public List<Promotion> getPromotions() {
		return mPromotions;
	}


	public void setPromotions(List<Promotion> promotions) {
		if(mPromotions != null) {
			mPromotions = null;
		}
		mPromotions = promotions;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		// A null list prints as an empty string, and a null entry appends the text null.
		if(mPromotions!=null) {
			for(Promotion promotion : mPromotions) {
				buffer.append(promotion);
				buffer.append("\n");
			}
		}
		return buffer.toString();
	}
	
	

}
