/*
 * Serves thumbnail bitmaps from an in-memory LRU cache keyed by each item's thumbPath and fills
 * that cache in the background. getThumb returns a cached bitmap at once; on a miss it returns
 * null and starts work: it decodes the thumbPath file if one exists with content, or else
 * downloads from the item's avatar URL and decodes the downloaded file. Each decoded bitmap is put
 * in the cache and passed to the listener with the item and position given to getThumb, so the
 * caller can refresh that row.
 */
package com.dw.bcamera.photoeffect;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.dw.bcamera.engine.DownloadFileThread;
import com.dw.bcamera.engine.DownloadThread;
import com.dw.bcamera.mediapicker.LruCache;
import com.dw.bcamera.template.V2ResData;

import java.io.File;

public class ImageLoader {
	private static final int DEFAULT_CACHE_CAPACITY = 128;
	/**
	 * Keyed by thumbPath and sized by the constructor's capacity.
	 */
	LruCache<String, Bitmap> memCache;
    
    private ImageLoadListener listener;
    
    public void setImageLoadListener(ImageLoadListener listener) {
    	this.listener = listener;
    }
    
    public interface ImageLoadListener {
    	public void onImageLoaded(V2ResData data, Bitmap bitmap, int position);
    }
    
    public ImageLoader(int capacity) {
    	if (memCache != null) {
    		memCache.clear();
    	}
    	memCache = new LruCache<String, Bitmap>(capacity);
    }
    
    /**
     * Empties the cache but keeps it, so later getThumb calls load again.
     */
    public void release() {
    	if (memCache != null) {
    		memCache.clear();
    	}
    }
    
    /**
     * A null return on a miss means a result, if any, arrives only through the listener.
     */
    public Bitmap getThumb(final V2ResData data, final int position) {
    	Bitmap result = null;
    	if (memCache != null && data != null) {
    		result = memCache.get(data.thumbPath);
    		if (result == null) {
    			if (!TextUtils.isEmpty(data.thumbPath)) {
    				File thumbFile = new File(data.thumbPath);
    				// An empty file counts as missing, so an item with an avatar is fetched again
    				// instead of decoded.
    				if (thumbFile.exists() && thumbFile.length() > 0) {
    					AsyncMediaDecoder imageDecoder = new AsyncMediaDecoder(data.thumbPath, 1);
	    				imageDecoder.setMediaDecoderListener(new AsyncMediaDecoder.MediaDecoderListener() {
	    					@Override
	    					public void onMediaDecodeDone(String localPath,
	    							Bitmap bitmap) {
	    						if (bitmap != null) {
	    							// Only non-null bitmaps are cached and reported, so after a
	    							// failed decode a later call tries again.
	    							memCache.put(data.thumbPath, bitmap);
			    					if (listener != null) {
			    						listener.onImageLoaded(data, bitmap, position);
			    					}
	    						}
	    					}
	    				});
	    				imageDecoder.start();
    				} else if (!TextUtils.isEmpty(data.avatar)) {
    					// no local thumbnail yet: download it to thumbPath, then decode it
    					DownloadFileThread.OnDownloadListener downloadListener = new DownloadFileThread.OnDownloadListener() {
							@Override
							public void onProgress(String url, String localPath, int downloadedSize, int totalSize) {
								
							}
							@Override
							public void onDownload(int code, Bitmap bitmap,
									String url, String localPath) {
								// Only code 0 counts as success, and other codes leave nothing
								// cached.
								if (code == 0) {
									if (!TextUtils.isEmpty(localPath)) {
										AsyncMediaDecoder imageDecoder = new AsyncMediaDecoder(localPath, 1);
					    				imageDecoder.setMediaDecoderListener(new AsyncMediaDecoder.MediaDecoderListener() {
					    					@Override
					    					public void onMediaDecodeDone(String localPath,
					    							Bitmap bitmap) {
					    						if (bitmap != null) {
					    							// Stored under thumbPath rather than the download's
					    							// localPath, so the next getThumb for this item
					    							// finds it.
					    							memCache.put(data.thumbPath, bitmap);
							    					if (listener != null) {
							    						listener.onImageLoaded(data, bitmap, position);
							    					}
					    						}
					    					}
					    				});
					    				imageDecoder.start();
									}
								}
							}
						};
						DownloadThread downloadThread = new DownloadFileThread(data.avatar, data.thumbPath, false, downloadListener);
						downloadThread.start();
    				}
    			}
    		}
    	}
    	
    	return result;
    }
}
