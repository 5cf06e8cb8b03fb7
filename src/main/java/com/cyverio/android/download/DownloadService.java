/*
 * Runs a bound Android service that keeps up to three parallel downloads through a shared
 * DownloadParallelManager and mirrors each task's progress into a map keyed by target URL. Clients
 * bind, get a DownloadBinder, register DownloadDelegate observers and add, resume or pause tasks.
 * Manager events come back through the DownloadListener methods, which refresh the matching
 * DownloadInfo and push it to every observer. A finished download goes to a worker thread that
 * unpacks it as a template, and the outcome is posted back to the main thread as success or
 * failure. A static flag decides whether the service restarts itself on each time tick and on
 * destroy.
 */
package com.cyverio.android.download;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.pelbenia.downloadutil.download.DownloadListener;
import com.pelbenia.downloadutil.download.DownloadParallelManager;
import com.pelbenia.downloadutil.download.DownloadTask;
import com.cyverio.android.template.parser.TemplateOperator;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class DownloadService extends Service implements DownloadListener {
	private static final String EXTRA_DOWNLOAD_CALL_BACK = "extra:downloadCallback";
	private static final String INTENT_BROADCAST_CALLBACK = "intent:broadcastCallback";
	
	/**
	 * Static so it outlives each service instance; it is true until onCreate runs, and while it is
	 * false both the per-minute tick and onDestroy call startService again.
	 */
	private static boolean isUseDestroy;
	private DownloadParallelManager mDownloadManager;
	/**
	 * Known tasks keyed by target URL; callback only updates entries already present, and a
	 * successful task's entry is removed.
	 */
	private Map<String, DownloadInfo> mDownloadAssociate = new HashMap<String, DownloadService.DownloadInfo>();
	
	private DownloadBinder mDownloadBinder;
	private DownloadServiceHandler mHandler;
	
	static {
		isUseDestroy = true;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		isUseDestroy = false;
		mHandler = new DownloadServiceHandler(this);
		mDownloadBinder = new DownloadBinder();
		mDownloadManager = DownloadParallelManager.getInstance(this);
		mDownloadManager.setMaxDownloadingNumber(3);
		mDownloadManager.setDownloadManagerListener(this);
		resgisterBroadcastReceiver();

		// Rebuilds the map from tasks the singleton manager already holds, so a new instance
		// reports earlier tasks as downloading or paused; no other state is inferred.
		Iterator<DownloadTask> iterator = mDownloadManager.getTaskCollection().iterator();
		mDownloadAssociate.clear();
		while(iterator.hasNext()) {
			DownloadTask downloadTask = iterator.next();
			DownloadInfo entity = new DownloadInfo();
			entity.downlaodUrl = downloadTask.getTargetURL();
			entity.mLoadedByteLength = downloadTask.getLoadedByteLength();
			entity.mTotalByteLength = downloadTask.getTotalByteLength();
			entity.tag = downloadTask.getTag();
			entity.mDownlaodState = downloadTask.isDownloading() ? DownloadInfo.DOWNLOAD_STATE_DOING : DownloadInfo.DOWNLOAD_STATE_PAUSE;
			mDownloadAssociate.put(downloadTask.getTargetURL(), entity);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mDownloadBinder;
	}
	
	public static void bindService(Context context, ServiceConnection conn) {
		Intent intent = new Intent(context, DownloadService.class);
		context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}
	
	public static void unBindSerice(Context context, ServiceConnection conn) {
		context.unbindService(conn);
	}
	
	private void resgisterBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		 
		// Only ACTION_TIME_TICK triggers work in the receiver; the two change actions are received
		// and ignored.
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		this.registerReceiver(receiver, filter);
	}
	
	private void unresgisterBroadcastReceiver() {
		this.unregisterReceiver(receiver);
	}
	
	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// TIME_TICK arrives once a minute, so this re-issues startService every minute while
			// isUseDestroy is false.
			if(action.equals(Intent.ACTION_TIME_TICK)) {
				resetService();
			}
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unresgisterBroadcastReceiver();
		// Runs after the receiver is unregistered, so a destroy not preceded by
		// setUserDestory(true) immediately starts a new instance.
		resetService();
	}
	
	/** Restarts the service unless it was deliberately destroyed. */
	public void resetService() {
		if(!isUseDestroy)
			startService(new Intent(this, DownloadService.class));
	}
	
	/**
	 * Callers pass true before stopping the service to keep resetService from restarting it.
	 */
	public static void setUserDestory(boolean useDestroy) {
		isUseDestroy = useDestroy;
	}
	
	public class DownloadBinder extends Binder {
		/**
		 * A HashSet, so adding the same observer twice has no extra effect; an observer keeps
		 * receiving callbacks until unObserver removes it.
		 */
		private Collection<DownloadDelegate> mObservers = new HashSet<DownloadDelegate>();
		
		public DownloadParallelManager getDownloadManager() {
			return mDownloadManager;
		}
		
		public boolean isExistsTask(String downloadUrl) {
			return mDownloadAssociate.containsKey(downloadUrl);
		}
		
		public void addObserver(DownloadDelegate observer) {
			mObservers.add(observer);
		}
		
		public void unObserver(DownloadDelegate observer) {
			mObservers.remove(observer);
		}
		
		/**
		 * Copies the task's URL, byte counts and tag into the existing DownloadInfo and hands that
		 * same object to every observer, so one instance is reused across callbacks. A task with
		 * no map entry notifies nobody. On DOWNLOAD_STATE_SUCC the entry is dropped after
		 * notifying, so isExistsTask for that URL then returns false.
		 */
		private void callback(DownloadTask downloadTask, int downloadState) {
			if(mDownloadAssociate.containsKey(downloadTask.getTargetURL())) {
				DownloadInfo entity = mDownloadAssociate.get(downloadTask.getTargetURL());
				entity.downlaodUrl = downloadTask.getTargetURL();
				entity.mLoadedByteLength = downloadTask.getLoadedByteLength();
				entity.mTotalByteLength = downloadTask.getTotalByteLength();
				entity.tag = downloadTask.getTag();
				entity.mDownlaodState = downloadState;
				Iterator<DownloadDelegate> iterator = mObservers.iterator();
				while(iterator.hasNext()) {
					DownloadDelegate mDelegate = iterator.next();
					if(mDelegate != null) {
						mDelegate.onDownloadCallback(entity);
					}
				}
			}
			
			if(downloadState == DownloadInfo.DOWNLOAD_STATE_SUCC) {
				mDownloadAssociate.remove(downloadTask.getTargetURL());
			}
		}
		
		/**
		 * 添加任务
		 * @param context
		 * @param downloadUrl
		 * @param tag
		 * @param filePath
		 */
		public void addTask(Context context, String downloadUrl, int tag, String filePath) {
			DownloadTask mDownloadTask = new DownloadTask(DownloadService.this, downloadUrl);
			mDownloadTask.setTag(tag);
			mDownloadTask.setFilePath(filePath);
			mDownloadManager.addDownloadTask(mDownloadTask, true);
			// The empty entry must exist before callback, which fills it in; an existing entry for
			// the URL is kept and overwritten.
			if(!mDownloadAssociate.containsKey(downloadUrl)) {
				mDownloadAssociate.put(downloadUrl, new DownloadInfo());
			}
			callback(mDownloadTask, DownloadInfo.DOWNLOAD_STATE_START);
		}
		
		/**
		 * 恢复任务
		 * @param context
		 * @param downloadUrl
		 */
		public void restoreTask(Context context, String downloadUrl) {
			Iterator<DownloadTask> iterator = getDownloadManager().getTaskCollection().iterator();
			while(iterator.hasNext()) {
				DownloadTask downloadTask = iterator.next();
				// Matches on the task tag equalling downloadUrl.hashCode(), not on the URL itself;
				// only the first match is started and reported as DOING.
				if(downloadUrl.hashCode() != downloadTask.getTag()) {
					continue;
				} else {
					mDownloadManager.startDownload(downloadTask);
					callback(downloadTask, DownloadInfo.DOWNLOAD_STATE_DOING);
					break;
				}
			}
		}
		
		/**
		 * 停止任务
		 * @param context
		 * @param downloadUrl
		 */
		public void pauseTask(Context context, String downloadUrl) {
			Iterator<DownloadTask> iterator = getDownloadManager().getTaskCollection().iterator();
			while(iterator.hasNext()) {
				DownloadTask downloadTask = iterator.next();
				// Stops only the first task whose URL equals downloadUrl; no callback is sent
				// here, so PAUSE reaches observers only through onStopDownload.
				if(!downloadUrl.equals(downloadTask.getTargetURL())) {
					continue;
				} else {
					mDownloadManager.stopDownload(downloadTask);
					break;
				}
			}
		}
	}

	@Override
	public void onReceiveDownloadData(DownloadTask downloadTask) {
		mDownloadBinder.callback(downloadTask, DownloadInfo.DOWNLOAD_STATE_DOING);
	}

	@Override
	public void onStartDownload(DownloadTask downloadTask) {
		mDownloadBinder.callback(downloadTask, DownloadInfo.DOWNLOAD_STATE_START);
	}

	@Override
	public void onFinishDownload(final DownloadTask downloadTask) {
		// Unpacking runs on a new thread; its result is posted to the main-looper handler so
		// callback and observers run on the main thread.
		new Thread() {
			@Override
			public void run() {
				// The template name is the file name up to the first dot, e.g. "spring.v2.zip"
				// gives "spring"; a name with no dot is used whole.
				String templateName = downloadTask.getFileName().split("\\.")[0];
				// A non-null result counts as success and marks the task SUCC, removing its entry;
				// null is reported as FAILD.
				if(TemplateOperator.handleNewTemplateZipFile(DownloadService.this, 2, templateName, downloadTask.getFilePath(), downloadTask.getTargetURL()) != null) {
					mHandler.downloadFinishCallback(downloadTask);
				} else {
					mHandler.downloadFailedCallback(downloadTask);
				}
			};
		}.start();
	}
	
	private void downloadFinishCallback(DownloadTask downloadTask) {
		mDownloadBinder.callback(downloadTask, DownloadInfo.DOWNLOAD_STATE_SUCC);
	}

	@Override
	public void onFailedDownload(DownloadTask downloadTask, Exception e) {
		mDownloadBinder.callback(downloadTask, DownloadInfo.DOWNLOAD_STATE_FAILD);
	}

	@Override
	public void onStopDownload(DownloadTask downloadTask) {
		mDownloadBinder.callback(downloadTask, DownloadInfo.DOWNLOAD_STATE_PAUSE);
	}
	
	private static class DownloadServiceHandler extends Handler {
		private static final int WHAT_DOWNLOAD_SUCCESS = 0;
		private static final int WHAT_DOWNLAOD_FAILED = 1;
		
		/**
		 * The weak reference lets a destroyed service be collected; messages handled after that
		 * are dropped.
		 */
		private WeakReference<DownloadService> mService;
		
		public DownloadServiceHandler(DownloadService service) {
			// Bound to the main looper whatever thread creates or posts to the handler.
			super(Looper.getMainLooper());
			mService = new WeakReference<DownloadService>(service);
		}

		private void downloadFailedCallback(DownloadTask downloadTask) {
			obtainMessage(WHAT_DOWNLAOD_FAILED, downloadTask).sendToTarget();
		}
		
		private void downloadFinishCallback(DownloadTask downloadTask) {
			obtainMessage(WHAT_DOWNLOAD_SUCCESS, downloadTask).sendToTarget();
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			DownloadService downloadService = mService.get();
			if(downloadService != null) {
				switch (msg.what) {
				case WHAT_DOWNLOAD_SUCCESS:
					downloadService.downloadFinishCallback((DownloadTask)msg.obj);
					break;
					
				case WHAT_DOWNLAOD_FAILED:
					downloadService.mDownloadBinder.callback((DownloadTask)msg.obj, DownloadInfo.DOWNLOAD_STATE_FAILD);
					break;

				default:
					break;
				}
			}
		}
	}
	
	public class DownloadInfo implements Serializable {
		private static final long serialVersionUID = -8183194133272433913L;
		
		/**
		 * Codes stored in mDownlaodState: 1 start, 2 failed, 3 success, 4 downloading, 5 paused.
		 */
		public static final int DOWNLOAD_STATE_START = 0x1;
		public static final int DOWNLOAD_STATE_FAILD = 0x2;
		public static final int DOWNLOAD_STATE_SUCC = 0x3;
		public static final int DOWNLOAD_STATE_DOING = 0x4;
		public static final int DOWNLOAD_STATE_PAUSE = 0x5;
		
		public String downlaodUrl;
		public long mLoadedByteLength;
		public long mTotalByteLength;
		public int mDownlaodState;
		public int tag;
		
		
	}
	
	/**
	 * Receives a DownloadInfo sent as a Serializable extra under EXTRA_DOWNLOAD_CALL_BACK with
	 * action INTENT_BROADCAST_CALLBACK; other actions are ignored. Each registerBroadcast must be
	 * matched by unregisterReceiver on the same context.
	 */
	public static abstract class DownloadCallbackBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if(INTENT_BROADCAST_CALLBACK.equals(action)) {
				onDownloadCallback((DownloadInfo) intent.getSerializableExtra(EXTRA_DOWNLOAD_CALL_BACK));
			}
		}
		
		public void registerBroadcast(Context context) {
			context.registerReceiver(this, new IntentFilter(INTENT_BROADCAST_CALLBACK));
		}
		
		public void unregisterReceiver(Context context) {
			context.unregisterReceiver(this);
		}
		
		public abstract void onDownloadCallback(DownloadInfo downloadInfo);
	}
	
	/**
	 * In-process observer registered through DownloadBinder.addObserver; it is passed the shared,
	 * updated DownloadInfo for each state change.
	 */
	public interface DownloadDelegate {
		public void onDownloadCallback(DownloadInfo downloadInfo);
	}
}
