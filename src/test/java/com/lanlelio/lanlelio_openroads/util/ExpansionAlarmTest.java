/*
 * Checks that the alarm broadcast starts the expansion downloader only while the main expansion
 * file is absent. With no file, the started service ends with STATUS_FORBIDDEN and stops itself,
 * leaving the obb folder uncreated. After an empty file named main.1.<package>.obb is created, the
 * same broadcast starts no service.
 */
package com.lanlelio.lanlelio_openroads.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.google.android.vending.expansion.downloader.DownloaderService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpansionAlarmTest {

	@Test
	public void alarmStartsRefusedDownloadOnlyWhileTheExpansionFileIsMissing() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName());

		// the alarm, as the system sends it to the manifest's receiver
		app.sendBroadcast(new Intent(app, RSAlarmReciever.class));
		// Sending only queues the broadcast, so the main looper is run to deliver it to the
		// receiver.
		shadowOf(app.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(RSDownloaderService.class.getName(), started.getComponent().getClassName());

		RSDownloaderService service = Robolectric.buildService(RSDownloaderService.class, started)
				.create().startCommand(0, 1).get();
		assertEquals(DownloaderService.STATUS_FORBIDDEN, service.getStatus());
		assertTrue(shadowOf(service).isStoppedBySelf());
		// File.list gives null when the folder does not exist, so the refused download created
		// nothing.
		assertNull(obbDir.list());

		// with the main expansion file in place, the alarm starts nothing
		assertTrue(obbDir.mkdirs());
		// The name follows main.<version>.<package>.obb with version 1.
		assertTrue(new File(obbDir, "main.1." + app.getPackageName() + ".obb").createNewFile());
		app.sendBroadcast(new Intent(app, RSAlarmReciever.class));
		shadowOf(app.getMainLooper()).idle();
		// Null means no service was started by the second alarm.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
