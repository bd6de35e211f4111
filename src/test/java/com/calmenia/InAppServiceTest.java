package com.calmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppServiceTest extends SdkTest {

	@Test
	public void startLoadsCountryCodeAndOffers() throws Exception {
		InAppService service = startService(512345, 345);
		assertSame(service, InAppService.current);
		assertEquals(512345, InAppService.appId);
		await(() -> InAppService.apps.size() == 2);
		assertEquals("us", InAppService.countryCode);
		assertEquals(2, InAppService.offers.size());
		assertNotNull(service.packageJson);
	}
}
