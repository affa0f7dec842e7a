/*
 * Shows one image from a URL argument in a dialog, with pinch zoom for still images and a WebView
 * for GIFs, and can save a copy into the download folder. onCreateView reads the URL, registers on
 * the event bus, binds the views and starts a background download into a cache file named by the
 * URL's MD5. The main-thread DownloadImageHandler turns the download result into an
 * ImageDownloadFinishEvenet on the bus. onImageDownloadFinish matches it by task id and then
 * either displays the cached file or shows the failure text. Tapping the failure area retries, the
 * save button copies the file, and any other tap dismisses.
 */
package com.mx.garralia.homepage.newsinfo;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mx.garralia.R;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.homepage.news.view.RotateImageView;
import com.mx.garralia.web.MxWebView;
import com.mx.garralia.web.state.GhostModeState;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.ClickUtils;
import com.mx.brisarex.dataurl.HttpClient;
import com.mx.brisarex.utils.FileUtils;
import com.mx.brisarex.utils.CryptoUtils;
import com.mx.brisarex.worker.MxAsyncTaskRequest;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageDetailFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Argument key holding the URL of the image to show.
     */
    public static final String IMAGE_URL = "image_url";

    /**
     * Display kinds returned by extractFileType: 1 uses a PhotoView, 2 uses a WebView.
     */
    public static final int FILE_IMAGE_TYPE = 1;
    public static final int FILE_GIF_TYPE = 2;

    private FrameLayout mContentLayout;
    private LinearLayout mLoadingContainer;
    private RotateImageView mLoadingIv;
    private TextView mLoadingFailureTv;

    private ImageView mSaveBtn;
    private FrameLayout mToolbarLayout;

    private FrameLayout mImageContainer;
    private String mImageUrl;
    private String mImageCachePath;
    private DownloadImageHandler mHandler;
    /**
     * Digits taken from the URL; completion events carrying a different id are ignored.
     */
    private int mTaskId;

    /**
     * File extension picked from the file's first byte; it stays unset until loadPicture has run.
     */
    private String mImageFormatSuffix;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContentLayout = (FrameLayout) inflater.inflate(R.layout.image_detail_page_layout, null);
        // Order matters: the URL is needed by downloadImage, the views by startLoadingImage, and
        // the bus registration must come before the download so the finish event is not missed.
        extractData();
        MxBusProvider.getInstance().register(this);
        setupView();
        downloadImage();
        return mContentLayout;
    }

    @Subscribe
    public void onImageDownloadFinish(ImageDownloadFinishEvenet evenet) {
        // Events come from a shared bus, so only those for this fragment's task id are handled.
        if (evenet.downloadTaskId == mTaskId) {
            // Re-enables the retry area that onClick disables while a retry is running.
            mLoadingContainer.setEnabled(true);
            if (evenet.success) {
                loadPicture();
            } else {
                FileUtils.deleteFile(mImageCachePath);
                loadFailure();
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Balances the register call in onCreateView.
        MxBusProvider.getInstance().unregister(this);
        super.onDismiss(dialog);
    }

    /**
     * 提取页面数据
     */
    private void extractData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            mImageUrl = bundle.getString(IMAGE_URL);
        }
    }

    /**
     * 页面初始化
     */
    private void setupView() {
        mImageContainer = (FrameLayout) mContentLayout.findViewById(R.id.image_container);
        mLoadingContainer = (LinearLayout) mContentLayout.findViewById(R.id.news_image_detail_loading_container);
        mLoadingIv = (RotateImageView) mLoadingContainer.findViewById(R.id.news_image_detail_loading_iv);
        mLoadingFailureTv = (TextView) mLoadingContainer.findViewById(R.id.news_image_detail_loading_failure_tv);
        mToolbarLayout = (FrameLayout) mContentLayout.findViewById(R.id.tool_bar_layout);
        mSaveBtn = (ImageView) mToolbarLayout.findViewById(R.id.img_download_btn);

        mImageContainer.setOnClickListener(this);
        mToolbarLayout.setOnClickListener(this);
        mSaveBtn.setOnClickListener(this);
        mLoadingContainer.setOnClickListener(this);
    }

    /**
     * 加载图片
     */
    private void loadPicture() {
        // Only the first byte is read; any value other than the GIF one is decoded as a bitmap.
        int type = extractFileType();
        boolean success = true;
        if (type == FILE_IMAGE_TYPE) {
            success = loadImage();
        } else if (type == FILE_GIF_TYPE) {
            success = loadGif();
        }

        if (!success) {
            // On failure the cache file is deleted (FileUtils.deleteFile) before the error text is shown, so a
            // retry goes through the download step again.
            FileUtils.deleteFile(mImageCachePath);
            loadFailure();
        } else {
            hideLoadingImage();
            showToolbar();
        }
    }

    /**
     * 加载图片文件
     * @return 是否显示成功
     */
    private boolean loadImage() {
        boolean result = true;
        PhotoView imageView = new PhotoView(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;

        // A tap on the photo reaches onClick with the PhotoView, whose id matches neither branch,
        // so tapping the image dismisses the dialog.
        imageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                ImageDetailFragment.this.onClick(view);
            }
        });
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(this);

        mImageContainer.addView(imageView, params);

        Bitmap bitmap = null;
        try {
            // decodeFile returns null for unreadable or undecodable data, which is treated as
            // failure like an exception.
            bitmap = BitmapFactory.decodeFile(mImageCachePath);
            if (bitmap == null) {
                result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        if (result) {
            imageView.setImageBitmap(bitmap);
        }
        return result;
    }

    /**
     * 加载GIF文件
     * @return 是否显示成功
     */
    private boolean loadGif() {
        boolean result = true;
        MxWebView mWebview = new MxWebView(getContext());
        GhostModeState state = GhostModeState.getInstance();
        // The shared WebView settings are applied first, so the following call overrides any
        // JavaScript setting they set.
        state.getSettingsHandler().apply(mWebview.getSettings(), state).update(state, null);
        mWebview.getSettings().setJavaScriptEnabled(false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        mImageContainer.addView(mWebview, params);
        try {
            mWebview.loadUrl(Uri.fromFile(new File(mImageCachePath)).toString());
        } catch (Exception e) {
            e.printStackTrace();
            // Only an exception thrown by loadUrl itself marks failure here.
            result = false;
        }
        return result;
    }

    /**
     * 截取文件的格式头，分析文件格式
     * @return 文件的格式
     */
    private int extractFileType() {
        int retVal = FILE_IMAGE_TYPE;
        try {
            InputStream is = new FileInputStream(new File(mImageCachePath));
            byte[] b = new byte[1];
            is.read(b);
            is.close();

            // Masking turns the signed byte into 0 to 255 so it can be compared with values such
            // as 0xff.
            int dataHead = (b[0] & 0x000000ff);

            if (dataHead == 0x47) {
                //gif文件
                retVal = FILE_GIF_TYPE;
                mImageFormatSuffix = "gif";
            } else if (dataHead == 0xff) {
                mImageFormatSuffix = "jpeg";
            } else if (dataHead == 0x89) {
                mImageFormatSuffix = "png";
            } else if (dataHead == 0x49 || dataHead == 0x4D) {
                // If no branch matches, the suffix keeps its earlier value, which is null when
                // nothing was set.
                mImageFormatSuffix = "tiff";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    private void loadFailure() {
        mLoadingFailureTv.setVisibility(View.VISIBLE);
        mLoadingIv.setRotating(false);
    }

    /**
     * 下载选中的图片进行展示，并显示加载动画
     */
    private void downloadImage() {
        startLoadingImage();
        // The id and cache path depend only on the URL, so retries and reopening the same URL
        // reuse them.
        mTaskId = getTaskIdFromUrl(mImageUrl);
        mImageCachePath = getNewsImageCachePath();
        // The handler is kept across retries rather than recreated.
        if (mHandler == null) {
            mHandler = new DownloadImageHandler();
        }
        if (!TextUtils.isEmpty(mImageUrl)) {
            MxAsyncTaskRequest downloadTask = new MxAsyncTaskRequest(mHandler, mTaskId){

                @Override
                protected void doInBackground() {
                    String cachePath = getNewsImageCachePath();
                    // An existing cache file skips the network, so a second viewing of the same
                    // URL loads from disk.
                    if (!new File(cachePath).exists()) {
                        HttpClient.downloadFile(mImageUrl,mImageCachePath);
                    }
                }
            };
            BackgroundExecutor.getInstance().execute(downloadTask);
        }
    }

    /**
     * 从图片地址中提取全数字格式的id
     * @param url 图片地址
     * @return 全数字格式id
     */
    private int getTaskIdFromUrl(String url) {
        int taskId = 0;
        if (!TextUtils.isEmpty(url)) {
            // Removes every non-digit; for example "a1234567890b12" gives "123456789012". Because
            // this has more than 9 digits, only the last 9, "456789012", are kept, so
            // Integer.valueOf always fits an int. A URL with no digits gives id 0.
            Pattern p = Pattern.compile("[^0-9]");
            Matcher m = p.matcher(url);
            String number = m.replaceAll("");
            number = number.trim();
            if (!TextUtils.isEmpty(number) && number.length() > 9) {
                number = number.substring(number.length() - 9);
            }
            if (!TextUtils.isEmpty(number)) {
                taskId = Integer.valueOf(number);
            }
        }
        return taskId;
    }

    /**
     * 获取新闻资讯图片缓存绝对路径
     * @return 图片的缓存绝对路径，带名称
     */
    private String getNewsImageCachePath() {
        String path = null;
        if (!TextUtils.isEmpty(mImageUrl)) {
            // The MD5 hex of the URL is the file name and has no extension, so one URL always maps
            // to one cache file.
            String newUrl = CryptoUtils.md5Hex(mImageUrl);
            path = AppConfig.newsImageDir + File.separator + newUrl;
        }
        return path;
    }

    private void startLoadingImage() {
        // This is null only before setupView has run.
        if (mLoadingContainer != null) {
            mLoadingFailureTv.setVisibility(View.INVISIBLE);
            mLoadingIv.setRotating(true);
        }
    }

    private void hideLoadingImage() {
        if (mLoadingContainer != null) {
            mLoadingContainer.setVisibility(View.GONE);
        }
    }

    private void showToolbar() {
        if (mToolbarLayout != null) {
            mToolbarLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_download_btn) {
            //保存图片
            saveImageToAlbum();
        } else if (v.getId() == R.id.news_image_detail_loading_container) {
            // Disabled so repeated taps cannot start more downloads before the current one reports
            // back.
            mLoadingContainer.setEnabled(false);
            downloadImage();
        } else {
            // Taps on the toolbar background and the image container also close the dialog.
            dismiss();
        }
    }

    /**
     * 保存图片到系统相册路径中
     */
    private void saveImageToAlbum() {
        if (ClickUtils.isFastClick()) {
            return;
        }
        int pathIndex = mImageCachePath.lastIndexOf(File.separator);
        // The cache file name, the MD5 hex, is reused as the saved file name.
        String imageName = mImageCachePath.substring(pathIndex + 1, mImageCachePath.length());
        String newImagePath = getNewsImageAlbumPath(imageName);

        File oldFile = new File(mImageCachePath);

        // The save button only becomes visible after a successful load, but the cache file may
        // have been removed since.
        if (oldFile == null || !oldFile.exists()) {
            Toast.makeText(getActivity(), R.string.collect_save_failure_message, Toast.LENGTH_SHORT).show();
            return;
        }

        File newFile = null;
        try {
            // If the suffix was never set, the album path is null and new File(null) throws
            // NullPointerException, which the catch below reports as a failed save.
            newFile = new File(newImagePath);
            if (newFile.exists()) {
                // An earlier saved copy with the same name is replaced.
                newFile.delete();
            }
            FileUtils.copyFile(oldFile, newFile);

            if (!TextUtils.isEmpty(newImagePath) && newFile.exists()) {
                // Runs only when the copy left a file at the target path; otherwise no success
                // toast is shown.
                com.mx.brisarex.utils.BitmapUtils.scanMediaFile(getActivity(), newImagePath);
                Toast.makeText(getActivity(), R.string.save_success_message, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.collect_save_failure_message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 获取新闻图片保存的相册路径
     * @return 相册文件路径，带名字
     */
    private String getNewsImageAlbumPath(String imageName) {
        String path = null;
        if (!TextUtils.isEmpty(imageName) && !TextUtils.isEmpty(mImageFormatSuffix)) {
            String dir = AppConfig.getInstance().getDownloadPath();
            // Adds a separator when missing; for example dir "Download", name "abc" and suffix
            // "png" give "Download/abc.png".
            if (dir != null && !dir.endsWith(File.separator)) {
                dir += File.separator;
            }
            path = dir + imageName + "." + mImageFormatSuffix;
        }
        return path;
    }

    static class DownloadImageHandler extends Handler {
        public DownloadImageHandler() {
            // Bound to the main looper, so handleMessage and the bus post run on the main thread,
            // where the subscriber touches views.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            int taskId = msg.what;
            int isSuccess = msg.arg1;
            // msg.what carries the task id and arg1 == 1 means success. Any other result sends an
            // event marked as failed, so the failure text is shown and a retry is possible.
            ImageDownloadFinishEvenet event = new ImageDownloadFinishEvenet(taskId);
            event.success = isSuccess == 1;
            MxBusProvider.getInstance().post(event);
        }
    }

    static class ImageDownloadFinishEvenet {
        int downloadTaskId;
        /**
         * The handler always overwrites this default with the real result.
         */
        boolean success = true;
        public ImageDownloadFinishEvenet(int taskId) {
            downloadTaskId = taskId;
        }
    }
}
