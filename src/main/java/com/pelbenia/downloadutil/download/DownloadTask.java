/*
 * Holds a download's URL, its target path and a caller's tag, along with the state that
 * DownloadParallelManager keeps on it between runs. The package-private setters are for the
 * manager alone, while callers read the byte counts, isDownloading and the file name. Because
 * isStarted survives stops and failures, a task given to startDownload again resumes from its
 * partial file instead of starting anew.
 */
package com.pelbenia.downloadutil.download;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * One file download: a URL and the local file it is written to. Creating a task has no side
 * effects; it only runs once it is given to DownloadParallelManager. The byte counts and the
 * downloading flag are written by the worker thread and may be read from any thread.
 */
public class DownloadTask {

	private final String mTargetURL;

	private String mFilePath;

	/**
	 * The tag is never read by the download, so callers can use it to tell tasks apart in listener
	 * callbacks.
	 */
	private int mTag;

	/**
	 * This counts the bytes in the local file so far, and on a resume it starts at the length
	 * already on disk.
	 */
	private volatile long mLoadedByteLength;

	/** 0 until the server has told the size. */
	private volatile long mTotalByteLength;

	/** True from the moment the task is queued until it stops, fails or finishes. */
	private volatile boolean isDownloading;

	/** Set by stopDownload; the worker checks it between reads. */
	private volatile boolean isStopRequested;

	/**
	 * False until the first run has begun. The first run starts the file afresh; later runs
	 * (resumes) continue from the bytes already in it.
	 */
	private volatile boolean isStarted;

	/**
	 * The context is not used by the download itself.
	 */
	public DownloadTask(Context context, String url) {
		// The URL stays fixed for the task's whole life.
		mTargetURL = url;
	}

	public void setTag(int tag) {
		mTag = tag;
	}

	public int getTag() {
		return mTag;
	}

	/**
	 * 下载到的本地文件路径. Missing parent directories are created when the download starts.
	 */
	public void setFilePath(String filePath) {
		// transfer reads the path when a run begins, and a null or empty path makes that run fail.
		mFilePath = filePath;
	}

	public String getFilePath() {
		return mFilePath;
	}

	/**
	 * The local file's name, such as "spring.zip" for ".../templates/spring.zip". Without a file
	 * path, the last segment of the URL.
	 */
	public String getFileName() {
		if (mFilePath != null) {
			return new File(mFilePath).getName();
		}
		if (mTargetURL != null) {
			// The last path segment leaves out any query, giving "a.zip" for ".../a.zip?v=2".
			String segment = Uri.parse(mTargetURL).getLastPathSegment();
			return segment != null ? segment : "";
		}
		// The result is never null, even when both the path and the URL are missing.
		return "";
	}

	public String getTargetURL() {
		return mTargetURL;
	}

	public long getLoadedByteLength() {
		return mLoadedByteLength;
	}

	public long getTotalByteLength() {
		return mTotalByteLength;
	}

	/**
	 * True while the task is running or waiting for a free slot; false once it is stopped, has
	 * failed or has finished.
	 */
	public boolean isDownloading() {
		return isDownloading;
	}

	void setLoadedByteLength(long loadedByteLength) {
		mLoadedByteLength = loadedByteLength;
	}

	void setTotalByteLength(long totalByteLength) {
		mTotalByteLength = totalByteLength;
	}

	void setDownloading(boolean downloading) {
		isDownloading = downloading;
	}

	boolean isStopRequested() {
		return isStopRequested;
	}

	void setStopRequested(boolean stopRequested) {
		isStopRequested = stopRequested;
	}

	boolean isStarted() {
		return isStarted;
	}

	void setStarted(boolean started) {
		isStarted = started;
	}
}
