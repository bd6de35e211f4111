/*
 * Checks the ad screen opened through the widget's Menu and Ad buttons: it loads the ad page URL
 * read from ad.json and hands market links to an outside activity. ad.json is written into the
 * test data first so that the page points at the local test server. The web view client must claim
 * the link by returning true and start a VIEW intent carrying it.
 */
package com.calmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YBrandtTestActivityTest extends SdkTest {

	@Test
	public void adScreenLoadsTheAdAndOpensItsLinksInTheBrowser() throws Exception {
		Files.writeString(new File(data, "ad.json").toPath(),
				"{\"result\": {\"ad\": \"" + server.url() + "ad.html\"}}");
		InAppService service = startService(512345, 345);
		Intent intent = UpdateStatusActivityTest.press(service, "Menu", "Ad");
		YBrandtTestActivity ad = Robolectric.buildActivity(YBrandtTestActivity.class, intent).setup().get();
		// The page loads after the ad file is read, so the test waits for the first load.
		await(() -> shadowOf(ad.webView).getLastLoadedUrl() != null);
		assertEquals(server.url() + "ad.html", shadowOf(ad.webView).getLastLoadedUrl());
		String link = "market://details?id=org.example.notes";
		assertTrue(shadowOf(ad.webView).getWebViewClient().shouldOverrideUrlLoading(ad.webView, link));
		Intent browser = shadowOf(ad).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(link, browser.getDataString());
	}
}
