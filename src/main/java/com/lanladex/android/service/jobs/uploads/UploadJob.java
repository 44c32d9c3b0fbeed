/*
 * Contract for an upload job that UploadJobDatabase saves and restores: it listens to the transfer
 * job, exposes file, folder, name, key, state and progress, and is driven by run(), abort(),
 * resume() and persist().
 */
package com.lanladex.android.service.jobs.uploads;

import listeners.JobListener;
import rpc.errors.DeadlineException;
import torrent.ItemKey;
import torrent.TorrentSession;

import java.io.File;

public interface UploadJob extends JobListener {

	public void initTransfer();

	public long getSize();

	public TorrentSession getFolder();

	public ItemKey getFileKey();

	public File getFile();

	public UploadState getState();

	public int getProgress();

	public void abort();

	public void resume();

	public boolean isOwner();

	public String getName();

	public void persist();

	public void onDone();

	/**
	 * CancelledException and DeadlineException reach the caller; other failures end in a job state
	 * instead.
	 */
	public void run() throws CancelledException, DeadlineException, InterruptedException;

	public boolean isAutomatic();

}
