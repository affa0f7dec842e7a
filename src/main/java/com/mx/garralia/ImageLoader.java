/*
 * Loads images into ImageViews off the main thread and keeps decoded bitmaps in an in-memory LRU
 * keyed by file path; the async path also uses a disk LRU. Each request is queued as a runnable or
 * a BitmapLoadTask, and a message is posted to a handler on a dedicated looper thread. That
 * handler passes one item to an executor and then blocks on a shared semaphore until running work
 * gives back a permit. Workers find or download the file, decode it scaled to the target size,
 * optionally run a BitmapProcessor, and post a LoadResult to a main-thread handler, which applies
 * it only if the view's tag still matches.
 */
package com.mx.garralia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

import com.jakewharton.disklrucache.DiskLruCache;
import com.mx.garralia.note.image.cache.ImageCacheUtils;
import com.mx.garralia.quickdial.applications.AppInfo;
import com.mx.garralia.quickdial.core.QuickDialConfig;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.CryptoUtils;
import com.mx.brisarex.dataurl.HttpClient;
import com.mx.brisarex.utils.FileUtils;
import com.mx.brisarex.utils.ImageUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * 主要用于异步加载图片
 */

public class ImageLoader {
	private final static String TAG = "MxImageLoader";
	/**
	 * 使用单例模式
	 */
	private static volatile ImageLoader sInstance;
	/** 提供给外部使用的压缩质量和压缩格式 */
	public static final int DEFAULT_COMPRESS_QUALITY = 100;
	/**
	 * Used by writeBitmap for disk-cache entries; PNG is lossless, so the quality value does not
	 * change the output.
	 */
	public static final Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;

	/**
	 * 异步加载图片策略，先进后出和先进先出。
	 */
	public static enum TaskOrder {
		/**
		 * Controls which end takeTask removes from taskQueue: FIFO takes the oldest runnable, LIFO
		 * the newest. bitmapTasks ignores this setting.
		 */
		FIFO, LIFO
	}

	/**
	 * 异步多线程
	 */
	private final static int THREAD_POOL_SIZE = 5;
	private Thread loaderThread;
	private Looper poolLooper;
	/**
	 * Its permit count equals the pool size. The looper takes a permit after each dispatch from
	 * either queue, and each finished runnable or decoded BitmapLoadTask gives one back.
	 */
	private volatile Semaphore taskSemaphore;
	/**
	 * Init takes the only permit, and the loader thread releases it once poolThreadHandler exists,
	 * so addTask and addBitmapTask can wait for the handler.
	 */
	private volatile Semaphore initSemaphore;

	private ExecutorService threadPool;
	private int threadCount = 1;
	private LinkedList<Runnable> taskQueue;
	private TaskOrder mTaskOrder = TaskOrder.LIFO;
	private Handler poolThreadHandler;
	/**
	 * Static, so every task posts results through the same main-looper handler.
	 */
	private static Handler mainHandler;

	/**
	 * Keyed by file path, or by url for displayImageAsync; sizes are counted in bytes.
	 */
	private LruCache<String, Bitmap> memoryCache;
	private LinkedList<BitmapLoadTask> bitmapTasks;

	// 添加磁盘缓存
	DiskLruCache diskCache = null;

	/**
	 * Concurrency here is still bounded by taskSemaphore, because the looper waits for a permit
	 * after each dispatch.
	 */
	private final Executor loadExecutor = Executors.newFixedThreadPool(5);
	private final Executor diskExecutor = Executors.newFixedThreadPool(5);

	private int requestSize;

	static {
		// Results are applied here because views may only be touched on the main thread.
		mainHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				LoadResult result = (LoadResult)msg.obj;
				if(result.viewRef == null || result.viewRef.get() == null){
					return;
				}
				ImageView imageView = result.viewRef.get();
				Bitmap bitmap =  result.bitmap;
				String key = result.key;
				// The tag was set to the request key when the load began. If the view has since
				// been bound to another key, this older result is dropped; a null bitmap leaves
				// the current image in place.
				if (imageView.getTag().toString().equals(key)) {
					if(bitmap != null){
						imageView.setImageBitmap(bitmap);
					}
				}
			}
		};
	}

	/**
	 * Double-checked locking on a volatile field; the first call builds the loader with three pool
	 * threads in LIFO order.
	 */
	public static ImageLoader getInstance() {
		if (sInstance == null) {
			synchronized (ImageLoader.class) {
				if (sInstance == null) {
					sInstance = new ImageLoader(3, TaskOrder.LIFO);
				}
			}
		}
		return sInstance;
	}

	private ImageLoader(int threadCount, TaskOrder order) {
		init(threadCount, order);
	}

	private void init(final int threadCount, TaskOrder taskOrder) {
		initSemaphore = new Semaphore(1);
		try {
			// The permit is taken before the loader thread starts, so the thread's release is the
			// only way a waiter can pass.
			initSemaphore.acquire();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		loaderThread = new Thread() {
			@Override
			public void run() {
				Logger.logInfo(TAG, "init thread start run");
				Looper.prepare();
				poolLooper = Looper.myLooper();
				Logger.logInfo(TAG, "init thread start init mPoolThreadHander");
				poolThreadHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// 0x110 means one runnable is waiting in taskQueue.
						if (msg.what == 0x110) {
							// 线程池取出一个任务进行执行
							if (taskQueue != null) {
								threadPool.execute(takeTask());
							}

							try {
								// Blocking here stalls the looper, so later messages queue up
								// until a worker releases a permit. With three permits, a fourth
								// dispatch still goes out before the block and waits in the pool's
								// own queue.
								taskSemaphore.acquire();
							} catch (InterruptedException e) {
							}
						} else if (msg.what == 0) {
							// 异步创建bitmap
							BitmapLoadTask task = takeBitmapTask();
							if (task != null) {
								// Each task decodes to the width and height of its own request.
								task.executeOnExecutor(loadExecutor, task.reqWidth, task.reqHeight);
								try {
									// Matched by the release in BitmapLoadTask.decodeBitmap.
									taskSemaphore.acquire();
								} catch (InterruptedException e) {
								}
							}
						}
					}
				};

				// Released only after poolThreadHandler is assigned, so a thread waking in addTask
				// can post to it.
				initSemaphore.release();

				Logger.logInfo(TAG, "init -1 : " + initSemaphore.getQueueLength());
				Looper.loop();
				Logger.logInfo(TAG, "init thread end");
			}

		};
		loaderThread.start();

		if (memoryCache != null) {
			try {
				clearMemoryCache();
			} catch (Throwable th) {
			}
		}
		// The budget is an eighth of the maximum heap in bytes, matching sizeOf's byte count; for
		// example, a 256 MB heap gives 32 MB.
		int maxMemory = (int) Runtime.getRuntime().maxMemory() / 8;
		memoryCache = new LruCache<String, Bitmap>(maxMemory) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return bitmapSize(key, value);
			}

			protected int bitmapSize(String key, Bitmap value) {
				// Bytes per row times rows; for example, a 100x100 ARGB_8888 bitmap counts 400 *
				// 100 = 40000 bytes.
				return value.getRowBytes() * value.getHeight();
			}

		};

		// Opened on the calling thread. If opening fails, diskCache stays null and disk reads and
		// writes are skipped.
		initDiskCache(AppContext.getAppContext());

		bitmapTasks = new LinkedList<BitmapLoadTask>();

		// 获取我们应用的最大线程数
		threadPool = Executors.newFixedThreadPool(threadCount);

		/**
		 * 根据核心逻辑：若当前核心线程池满的时候，去循环查询当前工作线程是否使用完毕
		 * 当工作线程用完了之后进行处理
		 */
		taskSemaphore = new Semaphore(threadCount);
		taskQueue = new LinkedList<Runnable>();

		// 如果初始化传入的taskOrder为空，则设置LIFO后进先出
		mTaskOrder = taskOrder == null ? TaskOrder.LIFO : taskOrder;
	}

	/**
	 * The same url always maps to the same file in the cache directory, named by the MD5 hex of
	 * the url. That path serves as both the download target and the memory key.
	 */
	private String buildCachePath(String url) {
		return StorageUtils.getCacheDirPath() + File.separator + CryptoUtils.md5Hex(url);
	}

	public void displayImage(String url,String localPath,final ImageView imageView) {
		displayImageWithOptions(url, localPath, imageView, false, -1, -1);
	}

	public void displayImageWithOptions(String url, String localPath, final ImageView imageView,
			boolean isRoundCorner, int widthDp, int heightDp) {
		loadImage(url, localPath, imageView, isRoundCorner ? new ScaledBitmapProcessor() : null, null, widthDp, heightDp);
	}
	
	/**
	 * With no local path, the file is found or downloaded by url and cropped to a circle. def is
	 * drawn only when the file exists but decodes to null.
	 */
	public void displayImageWithPlaceholder(String url, final ImageView imageView, final Drawable def) {
		loadImage(url, null, imageView, new DefaultBitmapProcessor(), def, -1, -1);
	}

	/**
	 * Resolves the key, tags the view, then either posts a memory hit straight to the main handler
	 * or queues a runnable for the pool. Each queued runnable releases taskSemaphore at the end of
	 * its branches, which the looper needs before it can dispatch more work.
	 */
	public void loadImage(final String url, final String localPath, final ImageView imageView, 
			final BitmapProcessor processor, final Drawable def, final int widthDp, final int heightDp) {
		final WeakReference<ImageView> weakImgView = new WeakReference<ImageView>(imageView);
		String path = localPath;
		// A non-empty localPath takes precedence over url; with both empty, nothing happens and
		// the view keeps its tag.
		if(TextUtils.isEmpty(localPath)){
			if(TextUtils.isEmpty(url)){
				return;
			}
			path = buildCachePath(url);
		}
		final String key = path;
		if(weakImgView.get() != null){
			weakImgView.get().setTag(key);
		}
		final Bitmap bitmap = getBitmapFromMemory(key);
		if (bitmap != null) {
			// Memory holds unprocessed bitmaps (see loadAndDeliver), so a hit that has a processor
			// still goes through the pool for processing.
			if (processor == null) {
				LoadResult result = new LoadResult();
				result.bitmap = bitmap;
				result.viewRef = weakImgView;
				result.key = key;
				Message message = Message.obtain();
				message.obj = result;
				mainHandler.sendMessage(message);
			} else {
				final Bitmap tmpBitmap = bitmap;
				addTask(new Runnable() {
					@Override
					public void run() {
						deliverBitmap(weakImgView, key, tmpBitmap, processor, def, widthDp, heightDp);
						taskSemaphore.release();
					}
				});
			}
		} else {
			addTask(new Runnable() {
				@Override
				public void run() {
					// Gives back the permit before the early return so a collected view does not
					// hold it.
					if (memoryCache == null || mainHandler == null || weakImgView.get() == null) {
						taskSemaphore.release();
						return;
					}
					File file = new File(key);
					if (file.exists()) {
						loadAndDeliver(weakImgView, key, mainHandler, processor, def, widthDp, heightDp);
					} else if (!TextUtils.isEmpty(url) && url.indexOf("http") == 0) {
						// Only urls starting with "http" are fetched, and the key path is given as
						// the download target. A later request then finds the file through
						// file.exists.
						if (HttpClient.downloadFile(url, key)) {
							Logger.logInfo(TAG, "下载成功：" + url);
							loadAndDeliver(weakImgView, key, mainHandler, processor, def, widthDp, heightDp);
						} else {
							Logger.logInfo(TAG, "下载失败：" + url);
						}
					} else {
						Logger.logInfo(TAG, "没有指定url");
					}
					taskSemaphore.release();
				}
			});
		}
	}

	/**
	 * Only called with a non-null processor. Sizes of -1 are replaced by the view's drawable or
	 * measured size; if that size is not positive, nothing is posted.
	 */
	private void deliverBitmap(final WeakReference<ImageView> weakImgView, String key, Bitmap bitmap,
			BitmapProcessor processor, Drawable def, int widthDp, int heightDp) {
		ImageView imageView = weakImgView.get();
		if (imageView != null) {
			int desWidth = widthDp;
			int desHeight = heightDp;

			if (desHeight == -1 || desWidth == -1) {
				ImageSize measureSize = getImageSize(imageView);
				if (measureSize.width <= 0 || measureSize.height <= 0) {
					return;
				}

				desWidth = measureSize.width;
				desHeight = measureSize.height;
			}
			LoadResult result = new LoadResult();
			result.bitmap = processor.process(bitmap, def, desWidth, desHeight);
			result.viewRef = weakImgView;
			result.key = key;
			Message message = Message.obtain();
			message.obj = result;
			mainHandler.sendMessage(message);
		}
	}

	/**
	 * 添加一个任务
	 * 
	 * @param runnable
	 */
	private synchronized void addTask(Runnable runnable) {
		Logger.logInfo(TAG, "addTask: mPoolThreadHander == null : " + (poolThreadHandler == null));
		boolean needRelease = false;
		// If the loader thread has not built its handler yet, this waits on initSemaphore and then
		// gives the permit back so other waiters can also pass.
		if (poolThreadHandler == null) {
			needRelease = true;
			try {
				Logger.logInfo(TAG, "addTask +1 : " + initSemaphore.getQueueLength());
				initSemaphore.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		taskQueue.add(runnable);
		// One message per queued runnable keeps the messages and the queue entries in step.
		poolThreadHandler.sendEmptyMessage(0x110);

		if (needRelease) {
			initSemaphore.release();
		}
	}

	/**
	 * 取出任务
	 * 
	 * @return 取出一个runnable
	 */
	private synchronized Runnable takeTask() {
		Runnable runnable = null;
		if (mTaskOrder == TaskOrder.FIFO) {
			runnable = taskQueue.removeFirst();
		} else if (mTaskOrder == TaskOrder.LIFO) {
			runnable = taskQueue.removeLast();
		}
		return runnable;
	}

	/**
	 * Uses the drawable's intrinsic size, or the background's if there is no drawable. A dimension
	 * reported as -1 falls back to the measured size, which is 0 before layout. Callers skip the
	 * load for any non-positive result, including the -1 returned when neither drawable exists.
	 */
	private ImageSize getImageSize(ImageView imageView) {
		ImageSize imageSize = new ImageSize();

		Drawable imageDrawable = null;
		if (imageView != null) {
			imageDrawable = imageView.getDrawable();
			if (imageDrawable == null) {
				imageDrawable = imageView.getBackground();
			}
		}

		if (imageDrawable == null) {
			imageSize.width = -1;
			imageSize.height = -1;
		} else {
			int tmpWidth = imageDrawable.getIntrinsicWidth();
			if (tmpWidth == -1) {
				tmpWidth = imageView.getMeasuredWidth();
			}
			int width = tmpWidth;
			int tmpHeight = imageDrawable.getIntrinsicHeight();
			if (tmpHeight == -1) {
				tmpHeight = imageView.getMeasuredHeight();
			}
			int height = tmpHeight;
			Logger.logDebug("imagesize", "getIntrinsicWidth = " + imageDrawable.getIntrinsicWidth()
					+ " imageView.getMeasuredWidth = " + imageView.getMeasuredWidth() + " imageView.getWidth = "
					+ imageView.getWidth());

			imageSize.width = width;
			imageSize.height = height;
		}

		return imageSize;
	}

	/**
	 * 根据图片的url路径获得Bitmap缓存
	 * 
	 * @param url
	 * @return
	 */
	private Bitmap getBitmapFromMemory(String url) {
		Bitmap bitmap = null;
		if (memoryCache == null) {
			return bitmap;
		}

		bitmap = memoryCache.get(url);
		if (bitmap != null) {
			return bitmap;
		}

		return null;
	}
	
	/**
	 * 根据图片的url获取bitmap.如果内存中不存在，返回null
	 * @param url
	 * @return
	 */
	public Bitmap getBitmapFromCache(String url) {
		// Builds the same key loadImage uses when no local path is given, so it finds bitmaps
		// cached for this url.
		String key = buildCachePath(url);
		return memoryCache.get(key);
	}

	/**
	 * Runs synchronously on the caller's thread. The icon is decoded from iconPath but cached
	 * under iconUrl, with cropped results kept under a separate key.
	 */
	public Bitmap loadQuickDialIcon(AppInfo appInfo, int width, int height, boolean doesCrop) {
		// A crop request appends "#crop" to the key, so the plain and rounded versions of one icon
		// are cached separately.
		String key = buildCachePath(appInfo.iconUrl) + (doesCrop ? "#crop" : "");
		Bitmap result = getBitmapFromMemory(key);
		if (result == null) {
			if (doesCrop) {
				result = ImageUtils.createRoundedThumbnail(
						decodeSampledBitmap(appInfo.cachePath, width, height), null,
						QuickDialConfig.getInstance().getCornerRadius(), width, height);
			}else {
				result = decodeSampledBitmap(appInfo.cachePath, width, height);
			}
			// A failed decode is not cached, so the next call tries again.
			if (result != null) {
				putBitmapToMemory(key, result);
			}
		}
		return result;
	}

	private void putBitmapToMemory(String key, Bitmap bitmap) {
		// An existing entry is kept, not replaced, so callers that re-read the cache get the first
		// bitmap stored under that key.
		if (getBitmapFromMemory(key) == null) {
			if (bitmap != null && memoryCache != null) {
				memoryCache.put(key, bitmap);
			}
		}

	}

	/**
	 * 使用方法调用的 hello_oom调试出Bitmap宽度和高度。
	 * 
	 * @param msg
	 */
	private void logMemory(String msg) {
		Logger.logDebug("hello_oom", msg);
	}

	/**
	 * Runs on a pool thread. Posts nothing if the view is gone, the file is missing, or no
	 * positive size is available. A null decode still reaches the processor, which may substitute
	 * a placeholder.
	 */
	private void loadAndDeliver(final WeakReference<ImageView> weakImgView, final String key, Handler handler,
			BitmapProcessor processor, Drawable def, int widthDp, int heightDp) {
		ImageView imageView = weakImgView.get();
		if (imageView != null && FileUtils.fileExists(key)) {

			int desWidth = widthDp;
			int desHeight = heightDp;

			if (desHeight == -1 || desWidth == -1) {
				ImageSize measureSize = getImageSize(imageView);
				logMemory("width = " + measureSize.width + " -- height = " + measureSize.height);
				if (measureSize.width <= 0 || measureSize.height <= 0) {
					return;
				}

				desWidth = measureSize.width;
				desHeight = measureSize.height;
			}

			Bitmap tempBitmap = decodeSampledBitmap(key, desWidth, desHeight);
			Bitmap bitmap = tempBitmap;
			if (processor != null) {
				bitmap = processor.process(tempBitmap, def, desWidth, desHeight);
			}
			// The raw bitmap is cached so a processor works from the original on later hits.
			putBitmapToMemory(key, tempBitmap);

			LoadResult result = new LoadResult();
			result.bitmap = bitmap;
			result.viewRef = weakImgView;
			result.key = key;
			Message message = Message.obtain();
			message.obj = result;
			handler.sendMessage(message);
		}

	}

	/**
	 * 返回压缩比例，降低内存占用
	 * 
	 * @param options
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int width = options.outWidth;
		final int height = options.outHeight;
		int size = 1;

		// Returns the larger rounded ratio so both sides fit, or 1 if the image already fits. For
		// example, a 2000x1000 image and a 500x500 request give round(4) = 4 and round(2) = 2, so
		// the result is 4. BitmapFactory rounds any other value down to a power of two, so 3
		// decodes as 2.
		if (width > reqWidth || height > reqHeight) {
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			size = Math.max(widthRatio, heightRatio);
		}

		return size;
	}

	private Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();

		// This first pass fills only outWidth and outHeight and allocates no pixels, so the sample
		// size can be chosen before the real decode.
		options.inJustDecodeBounds = true;
		// Prefers 2 bytes per pixel instead of the 4 used by ARGB_8888.
		options.inPreferredConfig=Bitmap.Config.RGB_565;

		BitmapFactory.decodeFile(path, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		Logger.logDebug("decodeSampledBitmapFromResource", "size = " + options.inSampleSize);

		options.inJustDecodeBounds = false;

		logMemory("after just decode bounds , size = " + options.inSampleSize);

		// The second pass decodes the pixels, returning null if the file is missing or is not a
		// decodable image.
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 同步读取硬盘缓存
	 * 
	 * @param imageUri
	 * @return
	 */
	private Bitmap loadFromDiskCache(String imageUri) {
		Bitmap bitmap = null;

		try {
			// Mapped through the same toCacheKey call that DiskCacheWriter uses, so reads and
			// writes meet on one entry.
			String key = ImageCacheUtils.toCacheKey(imageUri);
			DiskLruCache.Snapshot snapshot = null;
			if (diskCache != null) {
				snapshot = diskCache.get(key);
			}
			if (snapshot != null) {
				try {
					bitmap = BitmapFactory.decodeStream(snapshot.getInputStream(0));
				} finally {
					// The snapshot holds the entry open, so it is closed even if decoding throws.
					snapshot.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * Returns true whenever a bitmap is given, which makes the writer commit; only a null bitmap
	 * leads to an abort.
	 */
	private boolean writeBitmap(Bitmap bitmap, OutputStream outputStream) {
		boolean changed = false;

		if (bitmap != null) {
			bitmap.compress(compressFormat, DEFAULT_COMPRESS_QUALITY, outputStream);
			changed = true;
		}

		return changed;
	}

	public void clearMemoryCache() {
		if (memoryCache != null) {
			memoryCache.evictAll();
		}

	}

	/**
	 * Produces a rounded thumbnail at the target size, or null for a null bitmap.
	 */
	private class ScaledBitmapProcessor implements BitmapProcessor {
		@Override
		public Bitmap process(Bitmap bitmap, Drawable def, int desWidth, int desHeight) {
			Bitmap result = null;
			if (bitmap != null) {
				result = ImageUtils.createRoundedThumbnail(bitmap, def, QuickDialConfig.getInstance().getCornerRadius(),
						desWidth, desHeight);
			}
			return result;
		}
	}
	
	/**
	 * Crops a decoded bitmap to a circle. With no bitmap, it draws def at the target size, and it
	 * returns null when both are null.
	 */
	private class DefaultBitmapProcessor implements BitmapProcessor {
		@Override
		public Bitmap process(Bitmap bitmap, Drawable def, int desWidth, int desHeight) {
			Bitmap result = null;
			if (bitmap != null) {
				result = ImageUtils.cropCircle(bitmap);
			} else if (def != null) {
				result = BitmapUtils.drawableToBitmap(def, desWidth, desHeight);
			}
			return result;
		}
	}
	
	/**
	 * Decode path for displayImageAsync: it reads the disk cache first, otherwise decodes the file
	 * named by key, then caches the bitmap and posts it. The looper thread passes the width and
	 * height as doInBackground parameters.
	 */
	public class BitmapLoadTask extends AsyncTask<Integer, Integer, Bitmap> {
		private final String key;
		private final WeakReference<ImageView> viewRef;
		private int reqWidth;
		private int reqHeight;

		public BitmapLoadTask(String key, ImageView imageView) {
			if (imageView == null || key == null) {
				throw new IllegalArgumentException("args may not be null");
			}

			this.key = key;

			viewRef = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Integer... desSize) {
			return decodeBitmap(desSize);
		}

		/**
		 * key serves as both the disk-cache lookup and the file path given to the decoder.
		 */
		protected Bitmap decodeBitmap(Integer... desSize) {
			Bitmap result = loadFromDiskCache(key);

			if (result == null) {
				result = decodeSampledBitmap(key, desSize[0], desSize[1]);

				// The write runs on diskExecutor so this task does not wait for it; a null result
				// is aborted there.
				diskExecutor.execute(new DiskCacheWriter(key, result));
			}

			// Released right after decoding, before caching and delivery, so the looper can
			// dispatch the next task sooner.
			taskSemaphore.release();

			putBitmapToMemory(key, result);

			// Reading back returns any bitmap already cached under key, so every view showing this
			// key shares one instance.
			result = getBitmapFromMemory(key);

			return result;
		}

		@Override
		protected void onCancelled(Bitmap bitmap) {
			handleCancelled(bitmap);
		}

		/**
		 * Empty hook; a cancelled task delivers nothing.
		 */
		protected void handleCancelled(Bitmap bitmap) {

		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			deliverResult(bitmap);
		}

		protected void deliverResult(Bitmap bitmap) {
			LoadResult result = new LoadResult();
			result.bitmap = bitmap;
			result.viewRef = viewRef;
			result.key = key;
			Message message = Message.obtain();
			message.obj = result;
			mainHandler.sendMessage(message);
		}

	}

	/**
	 * Always takes the newest task, whatever mTaskOrder says.
	 */
	private synchronized BitmapLoadTask takeBitmapTask() {
		return bitmapTasks.removeLast();
	}

	private synchronized void addBitmapTask(BitmapLoadTask task) {
		try {
			if (poolThreadHandler == null) {
				initSemaphore.acquire();
			}
		} catch (InterruptedException e) {
		}

		bitmapTasks.add(task);
		poolThreadHandler.sendEmptyMessage(0);
	}

	/**
	 * The sizes are compared against the image's pixel dimensions, and no BitmapProcessor is
	 * applied. The url serves as the view tag and as both cache keys.
	 */
	public void displayImageAsync(String url, ImageView imageView, int widthPx, int heightPx) {
		if (TextUtils.isEmpty(url) || imageView == null) {
			throw new IllegalArgumentException("args may not be null");
		}

		requestSize = widthPx;

		imageView.setTag(url);

		final Bitmap bitmap = getBitmapFromMemory(url);

		if (bitmap == null) {
			BitmapLoadTask task = new BitmapLoadTask(url, imageView);
			task.reqWidth = widthPx;
			task.reqHeight = heightPx;
			addBitmapTask(task);
		} else {
			LoadResult result = new LoadResult();
			result.bitmap = bitmap;
			result.viewRef = new WeakReference<ImageView>(imageView);
			result.key = url;
			Message message = Message.obtain();
			message.obj = result;
			mainHandler.sendMessage(message);
		}

	}

	// 异步写入硬盘缓存
	class DiskCacheWriter extends Thread {
		String key;
		Bitmap bitmap;

		public DiskCacheWriter(String key, Bitmap bitmap) {
			this.key = key;
			this.bitmap = bitmap;
		}

		/**
		 * Run by diskExecutor as a Runnable; the Thread itself is never started.
		 */
		@Override
		public void run() {
			try {
				key = ImageCacheUtils.toCacheKey(key);
				if (diskCache != null) {
					// edit returns null while another edit of the same key is open, and in that
					// case this write is skipped.
					DiskLruCache.Editor editor = diskCache.edit(key);
					if (editor != null) {
						OutputStream outputStream = editor.newOutputStream(0);
						boolean written;
						try {
							written = writeBitmap(bitmap, outputStream);
						} finally {
							outputStream.close();
						}
						if (written) {
							editor.commit();
						} else {
							editor.abort();
						}
					}
					// Flushes the journal so the new entry is recorded on disk.
					diskCache.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// 初始化硬盘缓存
	private void initDiskCache(Context context) {
		try {
			File cacheDir = ImageCacheUtils.getDiskCacheDir(context, "images");
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			// Passing the app version makes DiskLruCache discard old entries when the version
			// changes. The cache allows 15 MB (15 * 1024 * 1024 bytes) with one value per entry.
			diskCache = DiskLruCache.open(cacheDir, ImageCacheUtils.getAppVersion(context), 1, 15 * 1024 * 1024);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 接口：外部使用Bitmap处理类。
	 * 
	 */
	interface BitmapProcessor {
		public Bitmap process(Bitmap bitmap, Drawable defDrawable, int desWidth, int desHeight);
	}

	private class ImageSize {
		int width;
		int height;
	}
	
	/**
	 * Message payload; key is compared with the view's tag before bitmap is applied.
	 */
	private static class LoadResult{
		Bitmap bitmap;
		WeakReference<ImageView> viewRef;
		String key;
	}
}
