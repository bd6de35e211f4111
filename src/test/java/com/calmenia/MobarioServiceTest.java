package com.calmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.calmenia.common.AppUtils;
import com.calmenia.support.Config;
import com.calmenia.support.DownloadState;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobarioServiceTest extends SdkTest {

	@Test
	public void firstStartDownloadsImagesAndOpensTheAgreement() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MobarioService.init(app, 512345, true);

		Intent tutorial = shadowOf(app).getNextStartedActivity();
		assertEquals(UpdateStatusActivity.class.getName(), tutorial.getComponent().getClassName());
		assertTrue(tutorial.getBooleanExtra("is_tutorial", false));
		assertEquals(345, tutorial.getIntExtra("sub_id", 0));

		await(() -> Config.downloadState == DownloadState.Ended);
		assertTrue(AppUtils.getBoolean(app, "mobario_images_downloaded"));
		assertTrue(new File(Config.baseDirectory + "star5.png").isFile());
	}
}
