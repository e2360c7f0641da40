/*
 * Builds thumbnails for video or image files off the main thread and keeps them in one
 * process-wide LRU cache keyed by path. A caller uses the singleton through loadImage or
 * loadImageLogged. A cached bitmap is returned at once; otherwise null is returned and a task on
 * the single worker thread builds the thumbnail. That task posts the result to a Handler on the
 * caller's thread, which invokes the callback, and then stores it in the cache. Image thumbnails
 * are first rotated to match their EXIF orientation.
 */
package com.selbefen.go_play.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

	private static final String tag = ImageLoader.class.getSimpleName();
	/**
	 * Static, but assigned in the private constructor, which runs once when instance is
	 * initialized.
	 */
	private static LruCache<String, Bitmap> cache;
	private ExecutorService executor;

	private static ImageLoader instance = new ImageLoader();

	private ImageLoader() { 
		//进程可用内存 / 8 作为 LruCache 的缓存大小
		int cacheSize = (int) Runtime.getRuntime().maxMemory() / 8;
		// Capacity is one eighth of the maximum heap in bytes, and sizeOf counts each bitmap as
		// row bytes times height, so eviction follows memory use rather than entry count.
		cache = new LruCache<String, Bitmap>(cacheSize) {
			//每次存入缓存时调用

			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return sizeOfBitmap(key, bitmap);
			}

			protected int sizeOfBitmap(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}

		};
		// One thread, so queued thumbnail jobs run one at a time in submission order.
		executor = Executors.newFixedThreadPool(1);// 定长线程池
	}

	public static ImageLoader getInstance() {
		return instance;
	}

	public Bitmap loadImage(final String path, final Point requestPoint, final ImageCallback callback) {
		Bitmap cached = this.getCache(path);
		// The no-argument Handler binds to the calling thread's Looper, so callers must be on a
		// thread that has one; the callback runs on that thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				callback.onImageLoader((Bitmap) msg.obj, path);
			}
		};

		// The callback fires only on a cache miss; on a hit the caller must use the returned
		// bitmap. The callback may receive null if no thumbnail could be made.
		if (cached == null) {
			executor.execute(new Runnable() {
				public void run() {
					// A missing point or a zero dimension falls back to 200 pixels for that side.
					Bitmap videoThumbnail = createVideoThumbnail(path,requestPoint==null|| requestPoint.x==0?200: requestPoint.x, requestPoint==null|| requestPoint.y==0?200:requestPoint.y);
					Message msg = handler.obtainMessage();
					msg.obj = videoThumbnail;
					// The message is sent before the cache is filled, so two requests for the same
					// path queued close together both build a thumbnail; putCache keeps only the
					// first.
					handler.sendMessage(msg);
					//缓存图片
					ImageLoader.this.putCache(path, videoThumbnail);
				}
			});
		} 
		return cached;
	}
	public Bitmap loadImageLogged(final String path, final Point requestPoint, final ImageCallback callback) {
		Bitmap cached = this.getCache(path);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bitmap bitmap= (Bitmap) msg.obj;
				LogUtil.error("mHBitmap----"+(bitmap!=null));
				callback.onImageLoader(bitmap, path);
			}
		};

		if (cached == null) {
			executor.execute(new Runnable() {
				public void run() {
					Bitmap imageThumbnail = createImageThumbnail(path,requestPoint==null|| requestPoint.x==0?200: requestPoint.x, requestPoint==null|| requestPoint.y==0?200:requestPoint.y);
					Message msg = handler.obtainMessage();
					msg.obj = imageThumbnail;
					handler.sendMessage(msg);
					//缓存图片
					ImageLoader.this.putCache(path, imageThumbnail);
				}
			});
		}
		return cached;
	}
	/**
	 * 缓存图片
	 *
	 * @param key
	 *            name
	 * @param bitmap
	 *            BITMAP
	 */
	private void putCache(String key, Bitmap bitmap) {
		// Null bitmaps are never cached, and an existing entry is not replaced.
		if (getCache(key) == null ) {
			if (bitmap!= null) {
				//该 put()的动作，会调用sizeOf()
				cache.put(key, bitmap);
			}
		}
	}

	public void removeCache(String key) {
		if (getCache(key) != null ) {
			cache.remove(key);
		}
	}

	/**
	 * 获取内存中图片缓存
	 *
	 * @param key
	 * @return
	 */
	public Bitmap getCache(String key) {
		Bitmap result = cache.get(key);
		if (result != null) {
			Log.i(tag, "get image for LRUCache , path = " + key);
		}
		return result;
	}

	/**
	 * 清空缓存
	 */
	public void clearCache() {
		cache.evictAll();
	}

	/**
	 * 获取视频缩略图
	 *
	 */
	private Bitmap createVideoThumbnail(String videoPath, int width, int height) {
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
		Log.e("debug", "path="+videoPath+";width="+width+";height="+height);
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return bitmap;
	}

	/**
	 * 获取图片缩略图
	 *
	 */
	private Bitmap createImageThumbnail(String imagePath, int width, int height) {
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

		// Rotation is applied before cropping, so width and height refer to the upright image.
		int angle = getExifRotation(imagePath);
		Bitmap rotated = rotateBitmap(angle, bitmap);
				Log.e("debug", "path="+imagePath+";width="+width+";height="+height);
		bitmap = ThumbnailUtils.extractThumbnail(rotated, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

		return bitmap;
	}

	/**
	 * Returns 90, 180 or 270 for the matching EXIF rotate tags. It returns 0 for a missing file,
	 * unreadable EXIF data or any other orientation, including mirrored ones.
	 */
	public static int getExifRotation(String imgPath) {
		if (SDCardHelper.fileExists(imgPath)) {
			try {
				ExifInterface exif = new ExifInterface(imgPath);
				int orientation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						return 90;
					case ExifInterface.ORIENTATION_ROTATE_180:
						return 180;
					case ExifInterface.ORIENTATION_ROTATE_270:
						return 270;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * 旋转Bitmap
	 *
	 * @param angle
	 * @param
	 * @return Bitmap
	 */
	public static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		// 创建新的图片
		return bitmap == null ? null : Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 图片加载完观察者
	 *
	 */
	public interface ImageCallback {
		void onImageLoader(Bitmap bitmap, String path);
	}

}
