/*
 * Keeps three collections under the manager's lock: mTasks for every unfinished task, mWaiting as
 * a queue of started tasks, and mRunning for tasks with a live worker. startDownload queues a
 * task, and schedule moves tasks from the head of mWaiting into mRunning, each on a daemon thread,
 * until the limit is reached. The worker runs transfer without the lock and talks to the task only
 * through its volatile fields. It then reports to onRunFinished, onRunStopped or onRunFailed,
 * which take the lock, update the collections and call schedule to fill the freed slot.
 */
package com.pelbenia.downloadutil.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Runs DownloadTasks over HTTP, each on its own worker thread, with at most
 * setMaxDownloadingNumber of them at once; the others wait in the order they were started.
 * 
 * A stopped task keeps its partial file and stays in getTaskCollection; startDownload resumes it
 * with a Range request from the bytes already in the file. A failed task stays too and can be
 * resumed the same way. A finished task is removed before onFinishDownload is sent.
 * 
 * All listener calls are posted to the main thread.
 */
public class DownloadParallelManager {

	/**
	 * The timeouts are in milliseconds: 15 s to connect, and 30 s for any single read to return
	 * data.
	 */
	private static final int CONNECT_TIMEOUT = 15 * 1000;

	private static final int READ_TIMEOUT = 30 * 1000;

	private static final int BUFFER_SIZE = 8 * 1024;

	/** Progress callbacks are sent at most this often, plus once when the file is complete. */
	private static final long PROGRESS_INTERVAL = 100;

	/**
	 * The instance is created lazily, under the class lock in getInstance.
	 */
	private static DownloadParallelManager sInstance;

	/**
	 * The handler is bound to the main looper, so the post methods can be called from worker
	 * threads.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	/** Every task that has not finished, in the order added. */
	private final List<DownloadTask> mTasks = new ArrayList<DownloadTask>();

	/** Started tasks waiting for a free slot. */
	private final LinkedList<DownloadTask> mWaiting = new LinkedList<DownloadTask>();

	/** Tasks whose worker thread is running. */
	private final Set<DownloadTask> mRunning = new HashSet<DownloadTask>();

	/**
	 * The limit changes only under the lock, and schedule compares the size of mRunning against
	 * it.
	 */
	private int mMaxDownloadingNumber = 1;

	/**
	 * The listener is read inside each posted runnable, so a listener set after an event was
	 * posted still receives that event.
	 */
	private volatile DownloadListener mListener;

	private DownloadParallelManager() {
	}

	/**
	 * One manager per process, so tasks outlive the service or screen that started them. The
	 * context is not kept.
	 */
	public static synchronized DownloadParallelManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DownloadParallelManager();
		}
		return sInstance;
	}

	/**
	 * Values below 1 count as 1. Raising the limit starts waiting tasks at once; lowering it lets
	 * running tasks finish.
	 */
	public synchronized void setMaxDownloadingNumber(int number) {
		// With one task running and four waiting, raising the limit from 1 to 3 starts two more at
		// once; lowering it never interrupts a worker.
		mMaxDownloadingNumber = Math.max(1, number);
		schedule();
	}

	public void setDownloadManagerListener(DownloadListener listener) {
		mListener = listener;
	}

	/**
	 * A snapshot of the running, waiting, stopped and failed tasks; finished ones are not in it.
	 */
	public synchronized Collection<DownloadTask> getTaskCollection() {
		// The list is copied under the lock, so callers can iterate over it while workers change
		// mTasks.
		return new ArrayList<DownloadTask>(mTasks);
	}

	/**
	 * Adds the task. With startNow it is started as by startDownload; otherwise it stays stopped
	 * until then.
	 */
	public synchronized void addDownloadTask(DownloadTask task, boolean startNow) {
		if (task == null) {
			return;
		}
		// DownloadTask does not override equals, so this is an identity check and the same object
		// is never listed twice.
		if (!mTasks.contains(task)) {
			mTasks.add(task);
		}
		if (startNow) {
			startDownload(task);
		}
	}

	/**
	 * Starts or resumes the task; it waits if all slots are busy. A running or waiting task is
	 * left as it is.
	 */
	public synchronized void startDownload(DownloadTask task) {
		if (task == null) {
			return;
		}
		if (!mTasks.contains(task)) {
			mTasks.add(task);
		}
		// The flag is set before the queue checks so that onRunStopped can see a restart that
		// arrives while the worker is stopping, and requeue the task.
		task.setDownloading(true);
		if (mRunning.contains(task)) {
			// A stop the worker has not acted on yet is cancelled.
			task.setStopRequested(false);
			return;
		}
		if (mWaiting.contains(task)) {
			return;
		}
		// This clears a leftover stop flag, so the new worker does not stop at once.
		task.setStopRequested(false);
		mWaiting.add(task);
		schedule();
	}

	/**
	 * Pauses the task. A waiting task is stopped at once; a running one after its current read,
	 * keeping what it has written. onStopDownload follows in both cases.
	 */
	public synchronized void stopDownload(DownloadTask task) {
		if (task == null) {
			return;
		}
		// remove returns true only for a waiting task, so a task that is already stopped or
		// finished gets no second onStopDownload.
		if (mWaiting.remove(task)) {
			task.setDownloading(false);
			postStop(task);
		} else if (mRunning.contains(task)) {
			task.setDownloading(false);
			// The worker sees the flag before its next read or attempt and returns false, and
			// onRunStopped then posts the stop.
			task.setStopRequested(true);
		}
	}

	private synchronized void schedule() {
		// Only running tasks count against the limit; a task stays in mRunning from here until one
		// of the onRun methods removes it.
		while (mRunning.size() < mMaxDownloadingNumber && !mWaiting.isEmpty()) {
			final DownloadTask task = mWaiting.removeFirst();
			mRunning.add(task);
			// The thread name carries the file name, for example DownloadTask-spring.zip.
			Thread thread = new Thread("DownloadTask-" + task.getFileName()) {
				@Override
				public void run() {
					runTask(task);
				}
			};
			// As a daemon, a running download does not keep the VM alive by itself.
			thread.setDaemon(true);
			thread.start();
		}
	}

	/**
	 * Worker thread body.
	 */
	private void runTask(DownloadTask task) {
		// onStartDownload is posted on every run, including resumes and restarts.
		postStart(task);
		boolean complete;
		try {
			complete = transfer(task);
		} catch (Exception e) {
			onRunFailed(task, e);
			return;
		}
		if (complete) {
			onRunFinished(task);
		} else {
			onRunStopped(task);
		}
	}

	/**
	 * Downloads into the task's file. Returns true when the file is complete and false when a stop
	 * was requested.
	 */
	private boolean transfer(DownloadTask task) throws IOException {
		String path = task.getFilePath();
		if (TextUtils.isEmpty(path)) {
			throw new IOException("No file path for " + task.getTargetURL());
		}
		File file = new File(path);
		File parent = file.getParentFile();
		// mkdirs can fail because another thread created the directory at the same moment, so
		// isDirectory is checked once more before giving up.
		if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
			throw new IOException("Cannot create " + parent);
		}
		if (!task.isStarted()) {
			// A first run never continues an older file left at the same path.
			task.setStarted(true);
			if (file.exists() && !file.delete()) {
				throw new IOException("Cannot replace " + file);
			}
			// The counts are reset so that progress for a fresh run starts at 0 of an unknown
			// total.
			task.setLoadedByteLength(0);
			task.setTotalByteLength(0);
		}

		// The second pass only happens when the server rejects the range of a stale partial file.
		for (int attempt = 0; attempt < 2; attempt++) {
			if (task.isStopRequested()) {
				return false;
			}
			// The resume point is the length of the file on disk rather than mLoadedByteLength, so
			// every byte written before a stop or failure counts.
			long offset = file.isFile() ? file.length() : 0;
			HttpURLConnection conn = (HttpURLConnection) new URL(task.getTargetURL()).openConnection();
			InputStream in = null;
			OutputStream out = null;
			try {
				conn.setConnectTimeout(CONNECT_TIMEOUT);
				conn.setReadTimeout(READ_TIMEOUT);
				conn.setInstanceFollowRedirects(true);
				// Byte counts and ranges refer to the file as stored.
				conn.setRequestProperty("Accept-Encoding", "identity");
				if (offset > 0) {
					// With 4000 bytes on disk the header is bytes=4000-, which asks for everything
					// after the bytes already stored.
					conn.setRequestProperty("Range", "bytes=" + offset + "-");
				}
				int code = conn.getResponseCode();
				// The value is -1 when the header is missing or is not a number.
				long contentLength = parseLong(conn.getHeaderField("Content-Length"));

				if (code == 416) {
					// Nothing left after offset: complete if the server's size matches the file.
					long size = parseRangeTotal(conn.getHeaderField("Content-Range"));
					if (offset > 0 && size == offset) {
						task.setLoadedByteLength(offset);
						task.setTotalByteLength(offset);
						postProgress(task);
						return true;
					}
					// Otherwise the partial file is deleted, and the next pass downloads from 0
					// because its offset comes from a file that no longer exists.
					file.delete();
					continue;
				}

				boolean append;
				long total;
				// A 206 response is taken as a partial body only when a range was asked for.
				if (code == HttpURLConnection.HTTP_PARTIAL && offset > 0) {
					append = true;
					// For a Content-Range of bytes 4000-9999/10000 the total is 10000.
					total = parseRangeTotal(conn.getHeaderField("Content-Range"));
					if (total <= 0 && contentLength >= 0) {
						// Without a usable size in Content-Range, the total is the offset plus the
						// remaining length: 4000 + 6000 = 10000.
						total = offset + contentLength;
					}
				} else if (code >= 200 && code < 300) {
					// The whole file is coming (the server may ignore the range).
					append = false;
					// The whole body replaces the file: with append false the stream truncates the
					// file, and counting restarts from 0.
					offset = 0;
					// A total of 0 marks the size as unknown, as when Content-Length is absent.
					total = contentLength >= 0 ? contentLength : 0;
				} else {
					// Redirects are followed, so this covers any other status; the partial file
					// stays on disk for a later resume.
					throw new IOException("HTTP " + code + " for " + task.getTargetURL());
				}
				task.setLoadedByteLength(offset);
				task.setTotalByteLength(total);

				in = conn.getInputStream();
				// For a 206 response the new bytes go after the existing ones, and
				// FileOutputStream creates the file when it is missing.
				out = new FileOutputStream(file, append);
				byte[] buffer = new byte[BUFFER_SIZE];
				long loaded = offset;
				long lastPost = 0;
				int len;
				while (true) {
					// The flag is checked before every read, so a stop takes effect after at most
					// one read, which can take up to READ_TIMEOUT while the server stalls.
					if (task.isStopRequested()) {
						return false;
					}
					len = in.read(buffer);
					if (len == -1) {
						break;
					}
					out.write(buffer, 0, len);
					loaded += len;
					task.setLoadedByteLength(loaded);
					long now = SystemClock.uptimeMillis();
					// lastPost starts at 0, so the first chunk always posts progress.
					if (now - lastPost >= PROGRESS_INTERVAL) {
						lastPost = now;
						postProgress(task);
					}
				}
				out.flush();
				// A body shorter than the known size counts as a failure, not a finished file, and
				// the bytes written stay for a resume.
				if (total > 0 && loaded < total) {
					throw new IOException("Connection closed after " + loaded + " of " + total + " bytes");
				}
				if (total <= 0) {
					// With an unknown size, the total becomes the number of bytes received, so
					// loaded equals total at the end.
					task.setTotalByteLength(loaded);
				}
				// This final post ensures the listener sees the complete count even when the last
				// chunk fell inside the interval.
				postProgress(task);
				return true;
			} finally {
				// This runs on every return and exception, the stop returns in the loop included,
				// so no stream or connection outlives its pass.
				closeQuietly(out);
				closeQuietly(in);
				conn.disconnect();
			}
		}
		// This is reached only when the fresh request made after deleting the file is also
		// answered with 416.
		throw new IOException("Cannot resume " + task.getTargetURL());
	}

	private synchronized void onRunFinished(DownloadTask task) {
		mRunning.remove(task);
		mTasks.remove(task);
		task.setDownloading(false);
		task.setStopRequested(false);
		postFinish(task);
		// This fills the slot that the finished task held.
		schedule();
	}

	private synchronized void onRunStopped(DownloadTask task) {
		mRunning.remove(task);
		// isDownloading being true with no stop request means startDownload came between
		// stopDownload and the worker's return; the task goes to the head of the queue so it keeps
		// its place.
		if (!task.isStopRequested() && task.isDownloading() && mTasks.contains(task)) {
			// startDownload came while the worker was stopping: run it again.
			mWaiting.addFirst(task);
		} else {
			task.setDownloading(false);
			task.setStopRequested(false);
			postStop(task);
		}
		schedule();
	}

	private synchronized void onRunFailed(DownloadTask task, Exception e) {
		if (task.isStopRequested()) {
			// The error came while stopping, so it is reported as a stop.
			onRunStopped(task);
			return;
		}
		// The task stays in mTasks with isStarted true, so a later startDownload resumes from its
		// partial file.
		mRunning.remove(task);
		task.setDownloading(false);
		postFailed(task, e);
		schedule();
	}

	private void postStart(final DownloadTask task) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The listener is read once into a local, so one that is cleared meanwhile is not
				// called after the null check; the other post methods follow the same pattern.
				DownloadListener listener = mListener;
				if (listener != null) {
					listener.onStartDownload(task);
				}
			}
		});
	}

	private void postProgress(final DownloadTask task) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				DownloadListener listener = mListener;
				if (listener != null) {
					listener.onReceiveDownloadData(task);
				}
			}
		});
	}

	private void postStop(final DownloadTask task) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				DownloadListener listener = mListener;
				if (listener != null) {
					listener.onStopDownload(task);
				}
			}
		});
	}

	private void postFailed(final DownloadTask task, final Exception e) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				DownloadListener listener = mListener;
				if (listener != null) {
					listener.onFailedDownload(task, e);
				}
			}
		});
	}

	private void postFinish(final DownloadTask task) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				DownloadListener listener = mListener;
				if (listener != null) {
					listener.onFinishDownload(task);
				}
			}
		});
	}

	private static long parseLong(String value) {
		if (value == null) {
			// -1 stands for unknown, so callers can tell it apart from a real length of 0.
			return -1;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * The size after the slash of "bytes 100-199/1000" or "bytes *&#47;1000"; -1 when absent or
	 * "*".
	 */
	private static long parseRangeTotal(String contentRange) {
		if (contentRange == null) {
			return -1;
		}
		// The number after the last slash is taken, and an asterisk there fails to parse and gives
		// -1.
		int slash = contentRange.lastIndexOf('/');
		if (slash < 0) {
			return -1;
		}
		return parseLong(contentRange.substring(slash + 1));
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}
