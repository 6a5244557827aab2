/*
 * Drives the app's package downloads end to end against the content server. Each test marks store
 * items bought, launches the main screen through AppStart, and waits on the main looper until a
 * tale reports downloaded. It then checks the files' CRC32 against the catalogue, the download
 * cells' visibility and progress, and the download_complete events that Analytics records. Some
 * tests serve a copied, damaged content folder; others replace the server with one whose package
 * responses are written by hand, covering range handling, missing lengths and downloads that
 * overlap. Copies made here are removed after each test.
 */
package kr.co.sysavan.christmas13iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import kr.co.sysavan.christmas13iap.WebDataModels.ProductDetail;
import kr.co.sysavan.christmas13iap.WebDataModels.ProductInfo;
import kr.co.sysavan.halib.SSImgProgressBar;
import kr.co.sysavan.stubs.AppStart;
import kr.co.sysavan.stubs.ContentServer;
import kr.co.sysavan.sspatcher.Analytics;
import kr.co.sysavan.sspatcher.PatchManager;
import kr.co.sysavan.sspatcher.ResourceUrls;

public class DownloadTest extends AppTestBase {

	@Test
	public void theFreeItemTakenThroughItsDialogDownloadsWithProgressIsCheckedAndTheNextBoughtItemFollows() throws Exception {
		// Marking store item 202 bought is what makes tale 102 show as bought below.
		bought(202);
		MainView main = AppStart.launch();
		assertEquals(View.GONE, cell(main, 101).getVisibility()); // not taken yet
		assertEquals(View.VISIBLE, cell(main, 102).getVisibility()); // bought, not on disk
		assertEquals(0, bar(main, 102).getProgress());

		// Tapping the free item opens a dialog; confirming it starts 101, and the queue then goes
		// on to the bought 102.
		main.bookshelfPresenter.itemViews.get(101).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// 102 is the one waited for because it finishes last.
		AppStart.idleUntil(() -> tale(102).downloaded);

		assertEquals(string(R.string.download_data), ShadowToast.getTextOfLatestToast());
		for (int id : new int[] { 101, 102 }) {
			assertTrue(tale(id).downloaded);
			assertEquals(tale(id).packageFile.checksum, crc(id));
			assertEquals(View.GONE, cell(main, id).getVisibility());
			assertEquals(100, bar(main, id).getProgress()); // the progress reached the item
		}
		// Exactly one valid completion per package, so no file was fetched twice.
		assertEquals(2, downloads("valid").size());
		assertTrue(downloads("valid").get(0).contains("book101.zip")); // the store order: 101, then 102
		// With the queue drained, no download is current.
		assertEquals(null, DownloadManager.getInstance().getCurrent());
	}

	@Test
	public void aBadPackageIsRetriedOnceThenHiddenAndATapTriesAgainAfterTheNetworkAndStorageChecks() throws Exception {
		// Works on a copy so the sample content stays intact; dropCopy removes the copy
		// afterwards.
		File folder = copyContent();
		File bad = new File(folder, "christmas13/books/book102.zip");
		// Zeroing the first 100 bytes keeps the length but changes the CRC, so only the checksum
		// can catch it.
		corrupt(bad, 100);
		// The server is restarted on the copy so that it serves the damaged package.
		server.stop();
		server = AppStart.serve(folder);
		bought(202);
		bought(203);
		MainView main = AppStart.launch();
		// 103 comes after 102 in the queue, so its completion means 102's attempts are over.
		AppStart.idleUntil(() -> tale(103).downloaded);

		ProductDetail snowman = tale(102);
		assertTrue(snowman.hidden);
		assertFalse(snowman.downloaded);
		assertFalse(ResourceUrls.getInstance().hasFile(AppConfig.bookId, snowman.packageFile.localName));
		List<String> invalid = downloads("invalid");
		// Two invalid events, the last of them 102's; after that the item is hidden and no file of
		// it is left.
		assertEquals(2, invalid.size());
		assertTrue(invalid.get(1).contains("book102.zip"));
		// The first valid completion is 103's, so nothing valid for 102 came before it.
		assertTrue(downloads("valid").get(0).contains("book103.zip"));

		// The good package is put back on the served copy so that the later tap can succeed.
		Files.copy(new File("stubs/content/christmas13/books/book102.zip").toPath(), bad.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		AlbumItemView item = main.bookshelfPresenter.itemViews.get(102);
		// With the network set to -1, the tap stops at the network check and shows
		// network_not_connected.
		AppStart.setNetwork(-1);
		item.performClick();
		AppStart.idleUntil(() -> string(R.string.network_not_connected).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(snowman.hidden); // nothing was asked of the downloader

		AppStart.setNetwork(ConnectivityManager.TYPE_WIFI);
		File root = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		delete(root.toPath()); // a folder that is gone has no usable space
		item.performClick();
		// Wi-Fi passes the network check, so this toast comes from the storage check alone.
		AppStart.idleUntil(() -> string(R.string.external_storage_exceed_for_download).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, DownloadManager.getInstance().getCurrent());
		assertFalse(root.exists());

		root.mkdirs();
		// With the folder back and a mobile network, the app asks before it starts downloading.
		AppStart.setNetwork(ConnectivityManager.TYPE_MOBILE);
		item.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.threeg_download_alert), shadowOf(ask).getMessage().toString());
		// A second of idling shows the download waits for the answer, not for a delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(null, DownloadManager.getInstance().getCurrent()); // nothing before the answer
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppStart.idleUntil(() -> snowman.downloaded);
		assertEquals(snowman.packageFile.checksum, crc(102));
	}

	@Test
	public void aPartialFileIsResumedWithARangeRequest() throws Exception {
		// The server's copy has other first bytes than the one on disk: only a download that asks for
		// the rest alone ends with a whole, valid package.
		File folder = copyContent();
		File remote = new File(folder, "christmas13/books/book102.zip");
		byte[] whole = Files.readAllBytes(remote.toPath());
		// Half the package, rounded down: 1000 bytes when the file is 2001 long.
		int half = whole.length / 2;
		// Only the server's first half is damaged; its second half still matches whole.
		corrupt(remote, half);
		server.stop();
		server = AppStart.serve(folder);
		// The app keeps the package under this local name; writing the good first half there gives
		// it a partial file to resume.
		File local = ResourceUrls.getInstance().getFile(AppConfig.bookId, "books_book102.zip");
		Files.write(local.toPath(), java.util.Arrays.copyOf(whole, half));
		bought(202);

		MainView main = AppStart.launch();
		assertEquals(View.VISIBLE, cell(main, 102).getVisibility());
		// The cell starts at the share already on disk: 100 * 1000 / 2001 is 49 with integer
		// division.
		assertEquals(100 * half / whole.length, bar(main, 102).getProgress()); // the part on disk
		AppStart.idleUntil(() -> tale(102).downloaded);
		assertTrue(java.util.Arrays.equals(whole, Files.readAllBytes(local.toPath())));
		// One valid completion: the resumed download passed on its first try.
		assertEquals(1, downloads("valid").size());
	}

	@Test
	public void aServerThatIgnoresTheRangeAndSendsNoLengthStillGivesWholePackages() throws Exception {
		// Whatever the request asks for, the whole package comes back with status 200.
		servePackages((exchange, whole) -> {
			exchange.sendResponseHeaders(200, 0); // chunked: no length
			exchange.getResponseBody().write(whole);
		});
		// A half file on disk makes the client ask for a range that this server does not honour.
		File local = ResourceUrls.getInstance().getFile(AppConfig.bookId, "books_book102.zip");
		byte[] whole = Files.readAllBytes(new File("stubs/content/christmas13/books/book102.zip").toPath());
		Files.write(local.toPath(), java.util.Arrays.copyOf(whole, whole.length / 2));
		bought(202);
		bought(203);

		AppStart.launch();
		AppStart.idleUntil(() -> tale(103).downloaded);
		assertTrue(tale(102).downloaded);
		assertEquals(tale(102).packageFile.checksum, crc(102));
		assertEquals(tale(103).packageFile.checksum, crc(103));
		// No invalid events: neither package needed a retry.
		assertTrue(downloads("invalid").isEmpty());
	}

	@Test
	public void anItemTappedWhileTheQueueStartsDownloadsBesideItAndEachIsCheckedOnItsOwnFile() throws Exception {
		// halfway counts down once for each package that has sent its first half; first and second
		// release the rest of 102 and 103 respectively.
		final CountDownLatch halfway = new CountDownLatch(2);
		final CountDownLatch first = new CountDownLatch(1), second = new CountDownLatch(1);
		servePackages((exchange, whole) -> {
			// The full length is declared up front, so the client sees a transfer that has
			// stalled, not one that has finished.
			exchange.sendResponseHeaders(200, whole.length);
			exchange.getResponseBody().write(whole, 0, whole.length / 2);
			exchange.getResponseBody().flush();
			halfway.countDown();
			(exchange.getRequestURI().getPath().endsWith("book102.zip") ? first : second).await(10, TimeUnit.SECONDS);
			exchange.getResponseBody().write(whole, whole.length / 2, whole.length - whole.length / 2);
		});
		bought(202);
		bought(203);
		MainView main = AppStart.launch();
		// Tapped before the queue starts 102: both download at once, 103 the current one.
		main.bookshelfPresenter.itemViews.get(103).performClick();
		// Both responses are half sent at once, which shows the two downloads overlap.
		AppStart.idleUntil(() -> halfway.getCount() == 0);
		assertEquals(tale(103), DownloadManager.getInstance().getCurrent());

		// 102 finishes while 103 stays stalled, so 102's completion is not that of the current
		// download.
		first.countDown();
		AppStart.idleUntil(() -> tale(102).downloaded);
		second.countDown();
		AppStart.idleUntil(() -> tale(103).downloaded);
		// Each checksum is taken of its own file, so the two downloads did not write into each
		// other.
		assertEquals(tale(102).packageFile.checksum, crc(102));
		assertEquals(tale(103).packageFile.checksum, crc(103));
	}

	/**
	 * Writes the response to one package request, given the package's full bytes; it may block to
	 * control timing.
	 */
	private interface Packages {
		void send(HttpExchange exchange, byte[] whole) throws Exception;
	}

	/** Serves the sample content with its packages sent as the given server would. */
	private void servePackages(final Packages packages) throws Exception {
		server.stop();
		server = new ContentServer(new File("stubs/content"), 0) {
			@Override
			protected void serve(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				// Everything but .zip packages, the catalogue included, is served as usual.
				if (!path.endsWith(".zip")) {
					super.serve(exchange);
					return;
				}
				try {
					// The bytes always come from the sample folder, whatever the request asks for.
					packages.send(exchange, Files.readAllBytes(new File("stubs/content" + path).toPath()));
				} catch (Exception e) {
					// Checked exceptions from the handler are wrapped to fit serve's IOException.
					throw new IOException(e);
				}
			}
		};
		server.start();
		// The patcher is pointed at the new server's base URL so that the catalogue comes from it
		// too.
		PatchManager.serverUrl = server.getBaseUrl();
	}

	/**
	 * The current test's temporary content copy, or null if it made none.
	 */
	private File copied;

	@After
	public void dropCopy() throws Exception {
		if (copied != null)
			delete(copied.toPath());
	}

	/** Bought in an earlier run: the app keeps that as DataManager.markBought leaves it. */
	static void bought(int storeId) {
		ProductInfo item = new ProductInfo();
		item.id = storeId;
		DataManager.getInstance().markBought(item);
	}

	private static ProductDetail tale(int id) {
		return DataManager.getInstance().tales.get(id);
	}

	private static View cell(MainView main, int id) {
		return main.bookshelfPresenter.itemViews.get(id).findViewById(R.id.rl_download);
	}

	private static SSImgProgressBar bar(MainView main, int id) {
		return (SSImgProgressBar) cell(main, id).findViewById(R.id.pb_download);
	}

	private static String crc(int id) {
		return ResourceUrls.getInstance().getFileCrc(AppConfig.bookId, tale(id).packageFile.localName);
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The download_complete events of the given validity, in order. */
	private static List<String> downloads(String validity) {
		List<String> found = new ArrayList<String>();
		// The event list is copied first, so events added meanwhile do not disturb the loop.
		for (String event : new ArrayList<String>(Analytics.getInstance().events))
			if (event.contains("download_complete") && event.contains("\"" + validity + "\""))
				found.add(event);
		return found;
	}

	private File copyContent() throws Exception {
		final Path to = Files.createTempDirectory("content");
		copied = to.toFile();
		final Path from = new File("stubs/content").toPath();
		try (Stream<Path> paths = Files.walk(from)) {
			// Files.walk yields a folder before its contents, so each folder is created in the
			// copy before the files inside it.
			for (Path p : (Iterable<Path>) paths::iterator)
				Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		return to.toFile();
	}

	/** Zeroes the first bytes of the file, keeping its length. */
	private static void corrupt(File file, int count) throws Exception {
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			out.write(new byte[count]);
		}
	}

	private static void delete(Path path) throws Exception {
		try (Stream<Path> paths = Files.walk(path)) {
			// Reverse order puts children before their parents, so each folder is already empty
			// when it is deleted.
			for (Path p : (Iterable<Path>) paths.sorted(java.util.Comparator.reverseOrder())::iterator)
				Files.delete(p);
		}
	}
}
