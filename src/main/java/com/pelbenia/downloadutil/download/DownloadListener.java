/*
 * Callbacks a download task reports through: start, data received, finish, stop, and failure with
 * its exception.
 */
package com.pelbenia.downloadutil.download;

public interface DownloadListener {

	void onStartDownload(DownloadTask task);
	
	void onFinishDownload(DownloadTask task);
	
	void onReceiveDownloadData(DownloadTask task);

	void onStopDownload(DownloadTask task);
	
	void onFailedDownload(DownloadTask task, Exception e);
	
}
