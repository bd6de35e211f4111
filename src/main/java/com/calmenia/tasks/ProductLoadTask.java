package com.calmenia.tasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.calmenia.InAppService;
import com.calmenia.products.Product;
import com.calmenia.support.Config;
import com.calmenia.utils.Http;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads at most max products of the server's list, with their icons saved in the shared folder,
 * and sends 4001 with the ArrayList, or 4002 on failure.
 */
public final class ProductLoadTask extends AsyncTask<Void, Void, ArrayList> {
	private final Handler handler;
	private final String url;
	private final int max;

	public ProductLoadTask(InAppService service, Handler handler, String url, int max) {
		this.handler = handler;
		this.url = url;
		this.max = max;
	}

	@Override
	protected ArrayList doInBackground(Void... params) {
		try {
			JSONArray array = new JSONObject(Http.getText(url)).getJSONArray("products");
			ArrayList products = new ArrayList();
			new File(Config.baseDirectory).mkdirs();
			for (int i = 0; i < array.length() && products.size() < max; i++) {
				Product product = new Product(array.getJSONObject(i));
				if (!product.getIconUrl().isEmpty()) {
					File icon = new File(Config.baseDirectory + "icon_" + product.getStoreName() + ".png");
					Files.write(icon.toPath(), Http.get(new URL(new URL(url), product.getIconUrl()).toString()));
					product.imagePath = icon.getPath();
				}
				products.add(product);
			}
			return products;
		} catch (Exception e) {
			Log.e(ProductLoadTask.class.toString(), "products not loaded: " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(ArrayList products) {
		if (products == null) {
			handler.sendEmptyMessage(4002);
			return;
		}
		InAppService.offers = new ArrayList(products);
		InAppService.surpriseProducts = new ArrayList(products);
		handler.obtainMessage(4001, products).sendToTarget();
	}
}
