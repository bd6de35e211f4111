package com.calmenia.products;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** An app offer of the server's products list. */
public final class Product {
	private final String storeName, caption, text, trackingUrl, iconUrl;
	private final double price;
	private final int selectedIndex;
	private final List details = new ArrayList();
	public String imagePath;

	public Product(JSONObject json) {
		storeName = json.optString("store_name");
		caption = json.optString("caption");
		text = json.optString("text");
		trackingUrl = json.optString("tracking_url");
		iconUrl = json.optString("icon");
		price = json.optDouble("price", 0);
		JSONArray array = json.optJSONArray("details");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject detail = array.optJSONObject(i);
			details.add(new OfferDetail(detail.optString("caption"), detail.optString("text")));
		}
		if (details.isEmpty()) {
			details.add(new OfferDetail("", ""));
		}
		selectedIndex = Math.min(json.optInt("selected", 0), details.size() - 1);
	}

	public String getStoreName() {
		return storeName;
	}

	public String getCaption() {
		return caption;
	}

	public String getText() {
		return text;
	}

	public String getTrackingUrl() {
		return trackingUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public double getPrice() {
		return price;
	}

	public List getDetails() {
		return details;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	/** The downloaded icon file, or null. */
	public String getImagePath() {
		return imagePath;
	}
}
