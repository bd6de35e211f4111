/*
 * Supplies the rows of the offer list from a copied list of Product objects. Each row is a
 * LinearLayout holding one OfferViewHolder. A recycled row gives its holder back as child 0 and is
 * emptied first. The holder is then filled with the selected offer detail's caption and text, the
 * product icon, spacing taken from ScreenGrid and the activity's typeface, and added back. The
 * row's tag carries the product's store name.
 */
package com.calmenia;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.calmenia.products.OfferDetail;
import com.calmenia.products.Product;
import com.calmenia.support.ScreenGrid;
import com.calmenia.common.AppUtils;
import com.calmenia.util.OfferViewHolder;

import java.util.ArrayList;

final class OfferWallAdapter extends BaseAdapter {
	private Context context;
	private ScreenGrid layoutHelper;
	private UpdateStatusActivity activity;
	/**
	 * The constructor copies the caller's list, so adding to or removing from the caller's list
	 * afterwards does not change getCount.
	 */
	ArrayList items;

	public OfferWallAdapter(UpdateStatusActivity act, Context context,
			ArrayList objects) {
		this.activity = act;
		this.items = new ArrayList(objects);
		this.context = context;
		this.layoutHelper = new ScreenGrid(context,
				context.getResources().getDisplayMetrics());
		// The grid is computed and the display set up once, before any row reads getSpacingPx.
		this.layoutHelper.computeGrid();
		this.layoutHelper.initDisplay();
	}

	@Override
	public final int getCount() {
		return this.items.size();
	}

	@Override
	public final Object getItem(int position) {
		return null;
	}

	@Override
	public final long getItemId(int position) {
		return 0L;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		View v;
		OfferViewHolder holder;
		if (convertView == null) {
			v = new LinearLayout(this.context);
			holder = new OfferViewHolder(this.context);

		} else {
			v = convertView;
			// Each getView adds exactly one holder, so child 0 of a recycled row is always its
			// holder. It is detached before reuse because a view that still has a parent cannot be
			// added again.
			holder = (OfferViewHolder) ((LinearLayout) convertView).getChildAt(0);

			((LinearLayout) convertView).removeAllViews();
		}

		// Rows map one to one onto the copied list, so position indexes it directly.
		final Product item = (Product) items.get(position);

		String store_name = item.getStoreName();
		
		// The star image and the background bitmap below are loaded again for every row, whether
		// the row is new or recycled.
		holder.ratingImage.setImageDrawable(new BitmapDrawable(AppUtils.loadBitmap(this.context,"star5", false, true)));

		// Fall back to the product's own caption and text when the selected detail has none
		String caption = ((OfferDetail) item.getDetails().get(item.getSelectedIndex())).getCaption();				
		if(caption.length() == 0){
			caption = item.getCaption();
		}
		holder.titleView.setText(caption);

		// The caption and text both come from the detail at getSelectedIndex, so that index must
		// lie inside the product's detail list.
		String text = ((OfferDetail) item.getDetails().get(item.getSelectedIndex())).getText();
		if(text.length() == 0){
			text = item.getText();
		}
		holder.textView.setText(text);

		// Only a NullPointerException is caught here, and it is dropped without logging.
		try {
			// Without an image path the icon is cleared, so a recycled holder drops the previous
			// row's bitmap.
			if(item.getImagePath() != null && !"".equals(item.getImagePath())) {
				holder.iconView.setImageBitmap(BitmapFactory.decodeFile(item.getImagePath()));
			} else {
				holder.iconView.setImageBitmap(null);
			}
		} catch (NullPointerException ex) {
		}
		// All four sides of the content area get the same spacing from the grid.
		int spacing = this.layoutHelper.getSpacingPx();
		holder.contentLayout.setPadding(spacing, spacing, spacing, spacing);

		// The tag is set on the outer row rather than the holder, so code handling a row can read
		// the store name from it.
		v.setTag(store_name);
		holder.titleView.setTypeface(this.activity.typeface, Typeface.BOLD);
		holder.titleView.setTextColor(Color.parseColor("#68696b"));
		holder.titleView.setSingleLine(true);

		holder.textView.setTypeface(this.activity.typeface);
		holder.textView.setTextColor(Color.parseColor("#9a9b9c"));
		holder.textView.setMaxLines(2);
		holder.textView.setEllipsize(TextUtils.TruncateAt.END);

		// The holder gets a fixed 4-pixel padding, separate from the grid spacing applied to its
		// content.
		holder.setPadding(4, 4, 4, 4);

		holder.setBackgroundDrawable(new BitmapDrawable(AppUtils.loadBitmap(
				this.context, "rectangle_bg", true, true)));
		
		
		((LinearLayout) v).addView(holder);
		return v;
	}
}
