/*
 * Lets the user pick a template for the photos whose file paths arrive in the intent, and shows
 * the choice in a pager above a horizontal template list. `initialize` decodes small copies of the
 * photos, builds `mTemplates` from the database and binds the download service.
 * `onServiceConnected` then copies in the progress of running download tasks, attaches the adapter
 * and listeners, and requests the remote list, which `onResponse` appends. `mDownloadDelegate`
 * keeps each template's download state and list row current. `onItemClickListener` moves the pager
 * or controls a download, and `onPageScroll` places the photos on the current page using the
 * template's layout fractions.
 */
package com.cyverio.android.activitys;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelbenia.downloadutil.download.DownloadTask;
import com.cyverio.android.R;
import com.cyverio.android.adapter.TempleteListAdapter;
import com.cyverio.android.app.App;
import com.cyverio.android.biz.TemelateBiz;
import com.cyverio.android.download.DownloadService;
import com.cyverio.android.library.activitys.BaseFragmentActivity;
import com.cyverio.android.library.adapter.BaseRecyclerAdapter;
import com.cyverio.android.library.http.OnHttpListener;
import com.cyverio.android.library.utils.DisplayUtil;
import com.cyverio.android.library.utils.ToastUtil;
import com.cyverio.android.model.TemplateInfo;
import com.cyverio.android.template.TemplateEditActivity;
import com.cyverio.android.template.dto.TemplateDto;
import com.cyverio.android.template.parser.TemplateOperator;
import com.cyverio.android.widget.ChangeTempletePager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the list's item listener, the pager's page listener, the template request's
 * HTTP listener and the callback of `mHandler`.
 */
@SuppressLint("UseSparseArrays")
public class ChooseTemplateActivity extends BaseFragmentActivity implements BaseRecyclerAdapter.ItemClickListener, ChangeTempletePager.OnPageChangeListener, OnHttpListener, Handler.Callback {

    /**
     * Intent key for the `String[]` of photo file paths written by `startActivity`.
     */
    private static final String EXTRA_INTENT_PHOTO = "extra:intent_photo";
    /**
     * Request code for `TemplateEditActivity`, checked in `onActivityResult`.
     */
    private static final int REQUEST_EDIT_TEMPLATE = 0;
    private static final String TAG = ChooseTemplateActivity.class.getSimpleName();

    private ChangeTempletePager mChangeTempletePager;
    private List<TemplateDto> mTemplates = new ArrayList<TemplateDto>();
    /**
     * The number of paths fixes the number of photo views and selects the layout at index length -
     * 1.
     */
    private String[] mPhotoPaths;
    /**
     * Decoded in `initialize`, drawn by `layoutPhotos`, and recycled in `onDestroy`.
     */
    private Bitmap[] mPhotos;
    private DisplayImageOptions mDisplayImageOptions;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Index into `mTemplates` of the template shown by the pager; it is saved in
     * `onSaveInstanceState` and restored in `onCreate`.
     */
    private int mCurrentItem;
    private TempleteListAdapter mTempleteAdapter;
    private ProgressDialog mDialog;
    private Handler mHandler;
    private View mContentView;
    private TemelateBiz mTemelateBiz;
    private ImageView mBubbleImage;

    @Override
    @SuppressLint("InflateParams")
    protected void onCreate(Bundle savedInstanceState, String tag) {
        // After recreation, the saved index also becomes `mLastItem`, so a tap on the restored
        // item counts as a second tap and does not move the pager.
        if (savedInstanceState != null) {
            mCurrentItem = savedInstanceState.getInt("currentItem");
            mLastItem = mCurrentItem;
        }
        mContentView = getLayoutInflater().inflate(R.layout.choose_templete, null);
        setContentView(mContentView);
    }

    @Override
    protected void findView() {
        mChangeTempletePager = findViewById(R.id.viewPager);
        mRecyclerView = findViewById(R.id.recycler_view);
        linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // One set of options serves both the photo thumbnails and the template images. RGB_565
        // uses 2 bytes per pixel, and the memory cache is off.
        mDisplayImageOptions = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(false).build();
        mBubbleImage = findViewById(R.id.bubble_image);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentItem", mCurrentItem);
    }

    @Override
    protected void initialize() {
        mHandler = new Handler(this);
        mDialog = new ProgressDialog(this);
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setMessage(getResources().getString(R.string.loading));

        // `startActivity` is expected to have put the path array; its length sizes every later
        // photo array.
        mPhotoPaths = getIntent().getStringArrayExtra(EXTRA_INTENT_PHOTO);
        mPhotos = new Bitmap[mPhotoPaths.length];

        // Target decode size is 1/8 by 1/4 of the screen width; for example, a 1080 px wide screen
        // gives 135 x 270.
        ImageSize imageSize = new ImageSize(DisplayUtil.getDisplayWidthPixels(this) / 8, DisplayUtil.getDisplayWidthPixels(this) / 4);

        for (int i = 0; i < mPhotos.length; i++) {
            mPhotos[i] = ImageLoader.getInstance().loadImageSync("file://" + mPhotoPaths[i], imageSize, mDisplayImageOptions);
        }
        // The adapter is told the photo count; the template list comes later, through
        // `setDataSource`.
        mTempleteAdapter = new TempleteListAdapter(this, mPhotoPaths.length);
        List<TemplateInfo> templateInfos = App.getDBDao().getTemplateInfos();
        mTemplates.clear();
        for(TemplateInfo info : templateInfos){
            TemplateDto dto = new TemplateDto(info);
            mTemplates.add(dto);
        }
        // Binding is asynchronous. The adapter, the listeners and the remote request are set up
        // only in `onServiceConnected`.
        DownloadService.bindService(this, mServiceConnection);
    }

    ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mDownloadBinder = (DownloadService.DownloadBinder) service;
            mDownloadBinder.addObserver(mDownloadDelegate);
            // Tasks are matched to templates by the download URL's `hashCode`, the same tag
            // `onItemClickListener` gives new tasks and `getDownloadIndexByDownloadTag` searches
            // for.
            Collection<DownloadTask> collectionTask = mDownloadBinder.getDownloadManager().getTaskCollection();
            int size = mTemplates.size();
            for (int i = 0; i < size; i++) {
                TemplateDto dto = mTemplates.get(i);
                if (!TextUtils.isEmpty(dto.downloadURL)) {
                    Iterator<DownloadTask> iterator = collectionTask.iterator();
                    while (iterator.hasNext()) {
                        DownloadTask downloadTask = iterator.next();

                        if (dto.downloadURL.hashCode() == downloadTask.getTag()) {
                            // Progress is a fraction of bytes; for example, 512 of 2048 bytes
                            // loaded gives 0.25.
                            float downloadProgress = (float) downloadTask.getLoadedByteLength() / downloadTask.getTotalByteLength();
                            dto.currentDownloadProgress = downloadProgress;
                            // 4: 下载中, 5: 暂停
                            dto.downloadState = downloadTask.isDownloading() == true ? TemplateDto.DOWNLOAD_STATE_DOING : TemplateDto.DOWNLOAD_STATE_PAUSE;
                            mTemplates.set(i, dto);
                        }
                    }
                }
            }
            // The adapter is attached only here, so the list first appears with the running tasks'
            // progress already merged in.
            mRecyclerView.setAdapter(mTempleteAdapter);
            mTempleteAdapter.setOnItemClickListener(ChooseTemplateActivity.this);
            mChangeTempletePager.setOnPageChangeListerner(ChooseTemplateActivity.this);
            mTempleteAdapter.setSelect(mCurrentItem);
            mTempleteAdapter.setDataSource(mTemplates);
            mTemelateBiz = new TemelateBiz();
            mTemelateBiz.setListener(ChooseTemplateActivity.this);
            // Asks for the remote template list, passing the current database rows; the reply
            // arrives in `onResponse` or `onFailure`.
            mTemelateBiz.getTemplateList(App.getDBDao().getTemplateInfos());
        }
    };

    private DownloadService.DownloadBinder mDownloadBinder;

    @Override
    protected void onDestroy() {
        DownloadService.setUserDestory(true);
        // The zip dialog's window goes with the screen; the later message only dismisses it again.
        mDialog.dismiss();

        // Unbinds from the service, then removes the delegate from the binder if a connection was
        // ever made.
        DownloadService.unBindSerice(this, mServiceConnection);
        if (mDownloadBinder != null) {
            mDownloadBinder.unObserver(mDownloadDelegate);
        }
        super.onDestroy();
        // The decoded photos are recycled and cleared after the superclass teardown.
        if (mPhotos != null) {
            for (int i = 0; i < mPhotos.length; i++) {
                if (mPhotos[i] != null) {
                    mPhotos[i].recycle();
                    mPhotos[i] = null;
                }
            }
        }
    }

    DownloadService.DownloadDelegate mDownloadDelegate = new DownloadService.DownloadDelegate() {

        @Override
        public void onDownloadCallback(DownloadService.DownloadInfo entity) {
            // Callbacks for tags that match no listed template are ignored.
            int index = getDownloadIndexByDownloadTag(entity.tag);
            if (index < 0) {
                return;
            }
            TemplateDto dto = mTemplates.get(index);
            dto.downloadState = entity.mDownlaodState;
            mTemplates.set(index, dto);

            // The row holder may be null for this index; every view update below checks for that.
            TempleteListAdapter.ViewHolder holder = getHolder(index);
            
            switch (entity.mDownlaodState) {
                case DownloadService.DownloadInfo.DOWNLOAD_STATE_PAUSE: {
                    if (holder != null ) {
                        holder.mDownloadProgressView.setPause(true);
                    }
                    // Pause updates the row view directly, then re-sets the whole data source.
                    resetDataSource(index, dto);
                    break;
                }
                case DownloadService.DownloadInfo.DOWNLOAD_STATE_START: {
                    if (holder != null ) {
                        holder.mDownloadProgressView.setPause(false);
                    }
                    mTempleteAdapter.changeDataSource(mTemplates);
                    break;
                }
                case DownloadService.DownloadInfo.DOWNLOAD_STATE_FAILD: {
                    // The service's failure state is replaced with the DTO's own failure constant
                    // before the list is refreshed.
                    dto.downloadState = TemplateDto.DOWNLOAD_STATE_FAILD;
                    mTempleteAdapter.changeDataSource(mTemplates);
                    break;
                }
                case DownloadService.DownloadInfo.DOWNLOAD_STATE_SUCC: {
                    // 下载完成
                    if (entity.tag == dto.downloadURL.hashCode()) {

                        dto.isLoaded = 1;
                        // The entry is replaced by a new DTO built from the database row with the
                        // same template name, rather than the in-memory object that was just
                        // marked loaded.
                        TemplateDto loadedDto = new TemplateDto(App.getDBDao().getTemplate(dto.templateName));

                        if (holder != null ) {
                            holder.mDownloadView.setVisibility(View.INVISIBLE);
                        }
                        mTemplates.set(index, loadedDto);
                        mTempleteAdapter.notifyDataSetChanged();
                    }
                    break;
                }
                case DownloadService.DownloadInfo.DOWNLOAD_STATE_DOING: {
                    // 下载进度
                    if (entity.tag == dto.downloadURL.hashCode()) {
                        // Fraction of bytes loaded, computed in the same way as in
                        // `onServiceConnected`.
                        float downloadProgress = (float) entity.mLoadedByteLength / entity.mTotalByteLength;
                        dto.currentDownloadProgress = downloadProgress;
                        mTemplates.set(index, dto);
                        int firstVisible = linearLayoutManager.findFirstVisibleItemPosition();
                        int lastVisible = linearLayoutManager.findLastVisibleItemPosition();

                        if (holder != null) {
                            holder.mDownloadProgressView.setPause(false);
                            // Only rows between the first and last visible positions get the real
                            // progress; a holder outside that range is set to 0.
                            if (index >= firstVisible && index <= lastVisible) {
                                holder.mDownloadProgressView.setCurrentProgress(downloadProgress);
                            } else {
                                holder.mDownloadProgressView.setCurrentProgress(0);
                            }
                        }
                        mTempleteAdapter.changeDataSource(mTemplates);
                    }
                    break;
                }
            }
        }
    };

    private int mLastItem = 0;

    /**
     * Entry point: puts the varargs paths under `EXTRA_INTENT_PHOTO` and starts this screen.
     */
    public static void startActivity(Context context, String... photoPaths) {
        Intent intent = new Intent(context, ChooseTemplateActivity.class);
        intent.putExtra(EXTRA_INTENT_PHOTO, photoPaths);
        context.startActivity(intent);
    }

    /**
     * Stores the DTO at the position and hands the whole list back to the adapter.
     */
    private void resetDataSource(int position, TemplateDto mTemplateDto) {
        mTemplates.set(position, mTemplateDto);
        mTempleteAdapter.setDataSource(mTemplates);
    }

    /**
     * Per-page state kept as the page view's tag. `width` and `height` are the measured pixel size
     * of the template image area and stay 0 until the first layout pass.
     */
    private class ViewHolder {
        private ImageButton mEditBtn;
        private FrameLayout frameLayout;
        private ImageView fakeImage;
        private ImageView[] photos;
        private ProgressBar progressBar;
        private TemplateDto.TemplateLayoutDto layout;
        private int width;
        private int height;
    }

    /**
     * Runs for a page view. The first call builds its holder and layout listener, and every call
     * binds it to the template at `mCurrentItem`.
     */
    @Override
    public void onPageScroll(View view) {
        ViewHolder holder;

        if (view.getTag() == null) {
            // 初始化数据
            holder = new ViewHolder();
            holder.mEditBtn = view.findViewById(R.id.edit_btn);
            holder.frameLayout = view.findViewById(R.id.frameLayout_content);
            holder.fakeImage = view.findViewById(R.id.imageView_fake);
            // One `ImageView` per photo, with a 0 x 0 size until `layoutPhotos` sets its size and
            // margins.
            holder.photos = new ImageView[mPhotos.length];

            holder.progressBar = view.findViewById(R.id.progressBar);

            for (int i = 0; i < mPhotos.length; i++) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);
                ImageView imageView = new ImageView(this);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(params);
                holder.frameLayout.addView(imageView);
                holder.photos[i] = imageView;
            }
            // Raises the template image above the photo views, so the template art is drawn over
            // the photos.
            holder.frameLayout.bringChildToFront(holder.fakeImage);

            view.setTag(holder);

            final ViewHolder fHolder = holder;
            // 1. 装载控件
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Only a new size needs work: what follows requests layout, which calls this again.
                    if (fHolder.fakeImage.getHeight() == fHolder.height) {
                        return;
                    }
                    fHolder.height = fHolder.fakeImage.getHeight();
                    // 宽高比 9:16
                    fHolder.width = (int) (fHolder.height * 0.5625F);
                    // 设置fHolder.frameLayout的Size
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fHolder.frameLayout.getLayoutParams();
                    params.width = fHolder.width;
                    fHolder.frameLayout.requestLayout();

                    // Whichever comes second, measurement here or layout assignment below,
                    // actually places the photos, because `layoutPhotos` does nothing while the
                    // size is 0.
                    if (fHolder.layout != null) {
                        layoutPhotos(fHolder);
                    }
                }
            });
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // 2. 初始化数据
        if (mTemplates.size() <= mCurrentItem) {
            holder.frameLayout.setVisibility(View.INVISIBLE);
            return;
        }
        holder.frameLayout.setVisibility(View.VISIBLE);

        final TemplateDto template = mTemplates.get(mCurrentItem);
        // 按照片张数选择布局
        TemplateDto.TemplateLayoutDto layout = template.layouts[mPhotoPaths.length - 1];
        // A page already showing this layout object is not reloaded.
        if (layout != holder.layout) {
            String fakeImage = layout.fakeImage;
            // Remote images keep their http or https URL. Anything else is treated as a local file
            // path.
            if (!fakeImage.startsWith("http://") && !fakeImage.startsWith("https://")) {
                fakeImage = "file://" + fakeImage;
            }
            // 设置模板假图片
            final ViewHolder fHolder = holder;
            // Loads the template image asynchronously into the top view, hiding the page's
            // children and showing the progress bar while it loads.
            ImageLoader.getInstance().displayImage(fakeImage, holder.fakeImage, mDisplayImageOptions, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // 显示进度条
                    if (mTemplates.indexOf(template) == mCurrentItem) {
                        for (int i = 0; i < fHolder.frameLayout.getChildCount(); i++) {
                            fHolder.frameLayout.getChildAt(i).setVisibility(View.INVISIBLE);
                        }
                        fHolder.progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // The photos and their layout are shown without the template image.
                    onLoadingComplete(imageUri, view, null);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // 隐藏进度条
                    if (mTemplates.indexOf(template) == mCurrentItem) {
                        for (int i = 0; i < fHolder.frameLayout.getChildCount(); i++) {
                            fHolder.frameLayout.getChildAt(i).setVisibility(View.VISIBLE);
                        }
                        fHolder.progressBar.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });

            // Recorded before `layoutPhotos`, which reads the photo rectangles from
            // `holder.layout`.
            holder.layout = layout;

            // ClickListener

            holder.mEditBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Passes null for the view; `onSelectedTemplate` ignores its argument.
                    onSelectedTemplate(null);
                }
            });
            // layout photos
            layoutPhotos(holder);
        }
    }

    /**
     * Each photo rectangle is a fraction of the measured area; the added 1 px covers truncation
     * gaps. For example, a width of 900 and a fraction of 0.5 give 451 px wide with a 450 px left
     * margin.
     */
    private void layoutPhotos(ViewHolder holder) {
        if (holder.width != 0 && holder.height != 0) {
            for (int i = 0; i < mPhotos.length; i++) {
                ImageView imageView = holder.photos[i];
                TemplateDto.TemplateLayoutDto.TemplatePhotoLayoutDto photoLayout = holder.layout.photos[i];

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                params.width = (int)(holder.width * photoLayout.width) + 1;
                params.height = (int)(holder.height * photoLayout.height) + 1;
                params.leftMargin = (int)(holder.width * photoLayout.x);
                params.topMargin = (int)(holder.height * photoLayout.y);

                imageView.setImageBitmap(mPhotos[i]);
                imageView.requestLayout();
            }
        }
    }

    // 模版编辑
    public void onSelectedTemplate(View view) {
    	// Only a template with `isLoaded` 1 opens the editor; server templates start at 2 and are
    	// downloaded by a second tap on the list item.
    	TemplateDto template =  mTemplates.get(mCurrentItem);
    	if(template.isLoaded == 1){
    		TemplateEditActivity.startActivityForResult(this, REQUEST_EDIT_TEMPLATE, template.templateFile,template.templateName,mPhotoPaths);
    	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_EDIT_TEMPLATE:
                // A RESULT_TEMPLATE_ERROR from the editor is handled according to where the
                // current template came from.
                if (resultCode == TemplateEditActivity.RESULT_TEMPLATE_ERROR) {
                    final TemplateDto dto = mTemplates.get(mCurrentItem);
                    // For `from` 1 the zip is rebuilt on a worker thread behind the modal dialog.
                    // For `from` 2 the template goes back to `isLoaded` 2 in memory and in the
                    // database, so the next second tap downloads it again.
                    switch (dto.from) {
                        case 1:
                            // 创建zip资源
                            mDialog.show();
                            new Thread() {
                                @Override
                                public void run() {
                                    // The zip name is the last path segment; for example,
                                    // "a/b/t.zip" gives "t.zip".
                                    String[] paths = dto.templateFile.split("/");
                                    String fileName = paths[paths.length - 1];
                                    TemplateOperator.createAssetsTemplateZip(ChooseTemplateActivity.this, fileName, dto.templateName, dto.templateFile);
                                    // Posts an empty message to `mHandler`, which `handleMessage`
                                    // answers by dismissing the dialog on the thread that created
                                    // the handler.
                                    mHandler.obtainMessage().sendToTarget();
                                }
                            }.start();
                            break;
                        case 2:
                            dto.isLoaded = 2;
                            App.getDBDao().modifyTemplateByName(dto.createDbInfo());
                            mTempleteAdapter.notifyDataSetChanged();
                            break;
                    }
                }
                break;
        }
    }


    /**
     * This is a linear search comparing the tag with each template's download URL hash. Templates
     * without a URL are skipped, and -1 means no template in the list has that tag.
     */
    private int getDownloadIndexByDownloadTag(int tag) {
        int size = mTemplates.size();

        for (int i = 0; i < size; i++) {
            if (!TextUtils.isEmpty(mTemplates.get(i).downloadURL)) {
                if (tag == mTemplates.get(i).downloadURL.hashCode()) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Reads the adapter's stored row holder for the index; callers expect it may be null.
     */
    private TempleteListAdapter.ViewHolder getHolder(int index) {
        return mTempleteAdapter.getHolders().get(index);
    }

    /**
     * A tap on the already selected item that has `isLoaded` 2 starts, pauses or resumes its
     * download. A tap on another item moves the pager to it.
     */
    @Override
    public void onItemClickListener(int position) {
        TemplateDto mTemplateDto = mTemplates.get(position);

        // `mLastItem == position` means this item was already selected, so the tap is a second
        // tap.
        if (mTemplateDto.isLoaded == 2 && mLastItem == position) {
            if (!mDownloadBinder.isExistsTask(mTemplateDto.downloadURL)) {
                DownloadTask mDownloadTask = new DownloadTask(this, mTemplateDto.downloadURL);
                mDownloadTask.setTag(mTemplateDto.downloadURL.hashCode());
                // The task is tagged with the URL hash so later callbacks can be mapped back to
                // this list position.
                mDownloadBinder.addTask(this, mTemplateDto.downloadURL, mTemplateDto.downloadURL.hashCode(), App.getTemplateFilePath(mTemplateDto.templateName));
                resetDataSource(position, mTemplateDto);
            } else {
                switch (mTemplateDto.downloadState) {
                    case TemplateDto.DOWNLOAD_STATE_DOING:
                        mTemplateDto.downloadState = TemplateDto.DOWNLOAD_STATE_PAUSE;
                        mDownloadBinder.pauseTask(this, mTemplateDto.downloadURL);
                        resetDataSource(position, mTemplateDto);
                        break;
                    case TemplateDto.DOWNLOAD_STATE_PAUSE:
                        mTemplateDto.downloadState = TemplateDto.DOWNLOAD_STATE_DOING;
                        mDownloadBinder.restoreTask(this, mTemplateDto.downloadURL);
                        resetDataSource(position, mTemplateDto);
                        break;
                    default:
                        break;
                }
            }
        }

        if (mLastItem == position) {
            return;
        }

        // When the pager's `isTryMove` returns false, the tap is ignored and the selection stays
        // where it was.
        if (!mChangeTempletePager.isTryMove()) {
            return;
        }

        mCurrentItem = position;

        // The slide direction follows the index order: a lower index moves the pager left, a
        // higher one moves it right.
        if (mLastItem > position) {
            mChangeTempletePager.toLeft();
        } else {
            mChangeTempletePager.toRight();
        }

        mLastItem = position;
        mTempleteAdapter.setSelect(position);
    }

    @Override
    public void onResponse(Object response, int responseCode, int requestCode) {
        try {
            // The response is a JSON array. Each element becomes a DTO marked `isLoaded` 2, is
            // appended to the list and is added to the database.
            JSONArray root = new JSONArray(response.toString());
            for (int i = 0; i < root.length(); i++) {
                JSONObject json = root.optJSONObject(i);
                TemplateDto mTemplateDto = new TemplateDto(this, json);
                mTemplateDto.isLoaded = 2;

                mTemplates.add(mTemplateDto);

                App.getDBDao().addTemplate(mTemplateDto.createDbInfo());
            }
            // The bubble image is shown only when the server sent at least one template.
            if(root.length() > 0){
                mBubbleImage.setVisibility(View.VISIBLE);
            }
            mTempleteAdapter.setDataSource(mTemplates);
            // Rebinds the pager's current page, which matters when it was hidden because the list
            // was empty.
            onPageScroll(mChangeTempletePager.getCurrentView());
        } catch (JSONException e) {
            e.printStackTrace();
            // The templates read before the error are listed, and the failure is shown.
            mTempleteAdapter.setDataSource(mTemplates);
            ToastUtil.show(this, R.string.http_parse_fail);
        }
    }

    @Override
    public void onFailure(String msg, int responseCode, int requestCode) {
        ToastUtil.show(this, msg);
    }

    /**
     * Any message dismisses the dialog; the only sender is the zip thread in `onActivityResult`.
     */
    @Override
    public boolean handleMessage(Message msg) {
        mDialog.dismiss();

        return true;
    }

}
