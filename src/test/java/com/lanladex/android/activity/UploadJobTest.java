package com.lanladex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanladex.android.AppDriver;
import com.lanladex.android.R;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.jalriro.address.ServerType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import app.access.FileName;
import app.conflict.ItemBusyException;
import app.entity2.VersionedEntry;
import app.events.NoOpListener;
import app.fault.FacadeBaseException;
import app.io.FolderEntry;
import app.item.ParentItem;
import app.resource.FileResource;

import standin.storage.StorageStandIn;

/**
 * Upload of files of every size from the menu of a folder in "My files" (its top takes folders
 * only): each shows in the open folder and, done, on the jobs screen; the open folder shows a new
 * upload, with its size once done; uploads stay while the storage service takes their commits late;
 * a replace read from an older version of a file does not overwrite a newer one.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadJobTest extends AppDriver.Started {

	@Test
	public void filesOfEverySizeShowInTheirFolderAndOnTheJobsScreen() throws Exception {
		TransferSteps s = new TransferSteps(app);
		FragmentedListActivity folder = s.filesFolder("uploader");
		for (int size : TransferSteps.SIZES) {
			s.upload(TransferSteps.file("up" + size + ".bin", size));
		}
		// the open folder's list takes in each upload, as the user sees it without opening it again
		s.idleUntil(() -> TransferSteps.rows(folder).containsAll(Arrays.asList("up1000.bin", "up100000.bin", "up2000000.bin")));
		List<String> rows = TransferSteps.rows(folder);
		// each job ends DONE once its file is uploaded (the mark of a file that was asked for commits)
		s.awaitJobs(com.lanladex.android.service.jobs.uploads.UploadState.DONE, TransferSteps.SIZES.length);
		List<String> jobs = s.jobsScreen();
		for (int size : TransferSteps.SIZES) {
			String name = "up" + size + ".bin";
			assertTrue(rows.toString(), rows.contains(name));
			assertTrue(jobs.toString(), jobs.stream().anyMatch(t -> t.startsWith(name)));
		}
	}

	@Test
	public void theTopOfMyFilesOffersNewFolderButNoUpload() throws Exception {
		android.view.Menu menu = TransferSteps.menu(new TransferSteps(app).myFiles("planner"));
		assertTrue(menu.findItem(R.id.menu_create_folder).isVisible());
		assertFalse(menu.findItem(R.id.menu_upload_file).isVisible());
	}

	@Test
	public void anUploadShowsInTheOpenFolderWaitingThenWithItsSize() throws Exception {
		TransferSteps s = new TransferSteps(app);
		FragmentedListActivity folder = s.filesFolder("watcher");
		// the storage service takes the file's blocks only once released: its content is not there yet
		CountDownLatch blocks = new CountDownLatch(1);
		Map<Integer, StorageStandIn.Kind> kinds = ReflectionHelpers.getField(app.server, "kinds");
		StorageStandIn.Kind store = kinds.get(ServerType.BLOCKPROXY.ordinal() << 8 | 2);
		kinds.put(ServerType.BLOCKPROXY.ordinal() << 8 | 2, call -> { blocks.await(60, TimeUnit.SECONDS); store.serve(call); });
		s.upload(TransferSteps.file("seen.bin", 2_000_000));
		ListView list = TransferSteps.list(folder);
		// the folder's change reaches the list on the screen: the file waits, then, done, shows its size
		s.idleUntil(() -> "Waiting".equals(subtitle(list)));
		blocks.countDown();
		s.idleUntil(() -> subtitle(list).startsWith("1.9 MB"));
		assertEquals(Arrays.asList("seen.bin"), TransferSteps.rows(list));
	}

	@Test
	public void uploadsStayInTheirFolderWhenTheStorageServiceTakesTheirCommitsLate() throws Exception {
		TransferSteps s = new TransferSteps(app);
		FragmentedListActivity folder = s.filesFolder("keeper");
		// the storage service takes each commit 600 ms late, while the app already reads its uploads
		Map<Integer, StorageStandIn.Kind> kinds = ReflectionHelpers.getField(app.server, "kinds");
		int commit = ServerType.META.ordinal() << 8 | 76;
		StorageStandIn.Kind commits = kinds.get(commit);
		kinds.put(commit, call -> { Thread.sleep(600); commits.serve(call); });
		List<String> names = Arrays.asList("k1.bin", "k2.bin", "k3.bin", "k4.bin");
		for (String name : names) {
			s.upload(TransferSteps.file(name, 5000));
		}
		// the app keeps its own uploads: all are done and listed
		s.awaitJobs(com.lanladex.android.service.jobs.uploads.UploadState.DONE, names.size());
		List<String> rows = TransferSteps.rows(s.awaitListed(folder, names));
		assertEquals(names, rows.stream().sorted().collect(java.util.stream.Collectors.toList()));
	}

	@Test
	public void aReplaceReadFromAnOlderVersionOfTheFileIsRefused() throws Exception {
		TransferSteps s = new TransferSteps(app);
		FragmentedListActivity folder = s.filesFolder("replacer");
		s.upload(TransferSteps.file("same.bin", 1000));
		s.awaitJobs(com.lanladex.android.service.jobs.uploads.UploadState.DONE, 1);
		ParentItem files = ((FolderEntry) folder.listFragment.getCurrentParent()).getFolder();
		FileName name = new FileName("same.bin");
		// two replaces read the file as it was; the first one makes a newer version
		VersionedEntry seen = (VersionedEntry) files.attach(name).getItemData();
		files.replaceFile(seen, new FileResource(TransferSteps.file("same.bin", 2000)), new NoOpListener(), files.getModifiedTime()).execute();
		// the second one does not overwrite that newer version
		try {
			files.replaceFile(seen, new FileResource(TransferSteps.file("same.bin", 3000)), new NoOpListener(), files.getModifiedTime()).execute();
			fail("the newer version was overwritten");
		} catch (FacadeBaseException e) {
			Throwable cause = e;
			while (cause != null && !(cause instanceof ItemBusyException)) {
				cause = cause.getCause();
			}
			assertTrue(String.valueOf(e), cause != null);
		}
	}

	/** The first row's second line as the list lays it out on the screen. */
	private static String subtitle(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list.getChildCount() == 0 ? "" : ((TextView) list.getChildAt(0).findViewById(R.id.secondLine)).getText().toString();
	}
}
