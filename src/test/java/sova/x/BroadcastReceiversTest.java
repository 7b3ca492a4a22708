/*
 * Three Robolectric tests send broadcasts to the application and drain the main looper so that the
 * manifest's receivers run. Two of them use Robolectric's shadow DownloadManager. One starts a
 * download through DownloadUtils, marks it successful and checks pendingDownloads and the media
 * scanner's saved paths. The other enqueues a request directly, so DownloadUtils never tracked it,
 * and expects no scan. The last test checks the activity started by the debug receiver.
 */
package sova.x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.vk.core.util.DownloadUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import sova.x.fragments.SettingsDebugFragment;

/**
 * The manifest's receivers: a finished download of the app goes to the media scanner once, and the
 * debug receiver opens the debug settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BroadcastReceiversTest {

	@Test
	public void finishedDownloadIsScannedOnce() {
		Application app = RuntimeEnvironment.getApplication();
		DownloadUtils.download(app, "doc.pdf", "https://example.org/doc.pdf");
		// Takes the first id in DownloadUtils.pendingDownloads; this relies on the set holding
		// only the download just started.
		long id = DownloadUtils.pendingDownloads.iterator().next();
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// The shadow of the queued request is marked successful, so the receiver finds a finished
		// download when it looks the id up.
		shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);

		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();

		// After handling, the id is gone from pendingDownloads and exactly one path was handed to
		// the media scanner.
		assertFalse(DownloadUtils.pendingDownloads.contains(id));
		assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
		// The scanned path ends in the file name passed to download, so the scan targets that
		// file.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().iterator().next().endsWith("doc.pdf"));
	}

	@Test
	public void downloadTheAppDidNotStartIsIgnored() {
		Application app = RuntimeEnvironment.getApplication();
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(android.net.Uri.parse("https://example.org/other.pdf"))
				.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, "other.pdf");
		// Enqueued straight on the DownloadManager, so the id never enters
		// DownloadUtils.pendingDownloads.
		long id = dm.enqueue(request);
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);

		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();

		// Even a successful download is not scanned when DownloadUtils did not start it.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
	}

	@Test
	public void debugBroadcastOpensDebugSettings() {
		Application app = RuntimeEnvironment.getApplication();
		// An explicit intent aimed at DebugBroadcastReceiver, with no action.
		app.sendBroadcast(new Intent(app, DebugBroadcastReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(app).getNextStartedActivity();
		// The receiver names the fragment to show by its class, in the "class" extra of the
		// started intent.
		assertEquals(SettingsDebugFragment.class, started.getSerializableExtra("class"));
		// FLAG_ACTIVITY_NEW_TASK is required because the start comes from a receiver's context,
		// not from an activity.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
