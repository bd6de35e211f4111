package com.calmenia.products;

/** A caption and text shown for a product. */
public final class OfferDetail {
	private final String caption, text;

	public OfferDetail(String caption, String text) {
		this.caption = caption;
		this.text = text;
	}

	public String getCaption() {
		return caption;
	}

	public String getText() {
		return text;
	}
}
