/*
 * Volley image loader that caches either in a memory LRU or on disk, with the disk cache backed by
 * that memory cache. It also has a helper that decodes local image files at a reduced sample size.
 * All instances share one Volley request queue, and every heap cache shares one static LRU whose
 * size is fixed the first time it is used. Loading into a NetworkImageView passes the view's
 * measured size to the cache, which then downscales stored bitmaps toward that size; the disk
 * cache also reads its files back scaled to it.
 */
package eu.cysanex.beacons.x_base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class ImageLoader extends com.android.volley.toolbox.ImageLoader {

    public enum CacheMethod {
        Heap, Disk
    }

    /**
     * Created on first use from the first context passed in, then reused by every instance.
     */
    private static RequestQueue requestQueue;
    private static ImageCache temp;
    private ImageCache imageCache;

    private static RequestQueue getRequestQueue(Context context) {
        if(requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        return requestQueue;
    }

    // Keeps the created cache in a static field so the constructor can pick it up after super()
    private static ImageCache createCache(Context context, CacheMethod cacheMethod) {
        ImageCache imageCache;
        if(cacheMethod == CacheMethod.Heap) imageCache = new HeapImageCache();
        else imageCache = new DiskImageCache(context);
        return temp = imageCache;
    }

    public ImageLoader(Context context, CacheMethod cacheMethod) {
        super(getRequestQueue(context), createCache(context, cacheMethod));
        // Taken from the static slot and cleared, so the next construction starts from an empty
        // slot.
        imageCache = temp;
        temp = null;
    }

    public void load(NetworkImageView networkImageView, String url) {
        networkImageView.setImageUrl(url, this);
        // Reports the view's size after the request has started; a 0x0 size leaves the cache
        // unsized, so a later call can still set it.
        imageCache.setUIdimensions(networkImageView.getMeasuredWidth(), networkImageView.getMeasuredHeight());
    }

    public void load(final ImageView imageView, final File imageFile) {
        // A zero height means the view has not been laid out yet, so decoding waits for the first
        // layout pass; the listener then removes itself so it runs only once.
        if(imageView.getMeasuredHeight() != 0) imageView.setImageBitmap(getScaledBitmap(imageFile, imageView.getMeasuredWidth(), imageView.getMeasuredHeight()));
        else {
            imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    imageView.setImageBitmap(getScaledBitmap(imageFile, imageView.getMeasuredWidth(), imageView.getMeasuredHeight()));
                    imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }
    }

    public static Bitmap getScaledBitmap(File imageFile, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode only fills outWidth and outHeight; it allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

        // Double the sample size while halving gets closer to the requested size
        int sample = 1;
        // Example: a 4000x3000 file requested at 1000x750 goes from sample 1 to 2 (width error
        // 3000 to 1000), then to 4 (error 0), and stops there because 8 would give 500 wide; the
        // result is decoded at 1000x750.
        while(Math.abs((options.outWidth/(sample*2)) - reqWidth) < Math.abs((options.outWidth/sample) - reqWidth)
            || Math.abs((options.outHeight/(sample*2)) - reqHeight) < Math.abs((options.outHeight/sample) - reqHeight)) sample *= 2;
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
    }

    public static void setHeapCacheProportion(float proportion) {
        // Read only when the shared LRU is first created, so it must be set before the first
        // bitmap lookup or store.
        HeapImageCache.cacheProportion = proportion;
    }

    public static void setDiskCacheSize(int number) {
        // Read on every disk put, so a change applies to the next store.
        DiskImageCache.cacheNumber = number;
    }

    private static abstract class ImageCache implements com.android.volley.toolbox.ImageLoader.ImageCache {
        protected int UIwidth = 0, UIheight = 0;
        /**
         * Takes the values only while both are still zero, so the first sized view fixes the
         * dimensions for this cache.
         */
        public void setUIdimensions(int width, int height) {
            if(UIwidth == 0 && UIheight == 0) {
                UIwidth = width;
                UIheight = height;
            }
        }
    }

    private static class HeapImageCache extends ImageCache {
        private final static float MIN_SCALE_RATIO = 1.5f;
        public static float cacheProportion = 0.75f;
        /**
         * Static, so every HeapImageCache, including the ones inside disk caches, uses this one
         * LRU.
         */
        private static LruCache<String, Bitmap> lruBitmapCache;

        private HeapImageCache() {
            super();
        }

        @Override
        public Bitmap getBitmap(String url) {
            createLruBitmapCache();
            return lruBitmapCache.get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            createLruBitmapCache();
            if(UIwidth != 0) {
                // Example: a 3000x2000 bitmap for a 1000x1000 view gives scale min(3, 2) = 2 and
                // is stored at 1500x1000. Taking the smaller ratio keeps both sides at least the
                // view's size, and bitmaps less than 1.5 times larger are stored unchanged.
                float scale = Math.min((float) bitmap.getWidth()/UIwidth, (float) bitmap.getHeight()/UIheight);
                if(scale >= MIN_SCALE_RATIO) bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()/scale), (int)(bitmap.getHeight()/scale), false);
            }
            lruBitmapCache.put(url, bitmap);
        }

        private void createLruBitmapCache() {
            if(lruBitmapCache == null) {
                Runtime rt = Runtime.getRuntime();
                // The budget in bytes is the heap still available (max minus used) times the
                // proportion: 200 MB free at 0.75 gives 150 MB. sizeOf also counts bytes, so the
                // units match.
                final int maxCache = (int)((rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())) * cacheProportion);
                lruBitmapCache = new LruCache<String, Bitmap>(maxCache) {
                    @Override
                    protected int sizeOf(String key, Bitmap bitmap) {
                        return bitmap.getRowBytes() * bitmap.getHeight();
                    }
                };
            }
        }

    }

    private static class DiskImageCache extends ImageCache {
        public static int cacheNumber = 500;
        /**
         * Memory layer checked before the disk; its LRU is the shared static one.
         */
        private HeapImageCache heapCache = new HeapImageCache();
        private File imagesSubFolder;
        private ArrayList<File> sortedCachedFiles;

        public DiskImageCache(Context context) {
            imagesSubFolder = new File(context.getExternalCacheDir(), "image_loader_cache");
            imagesSubFolder.mkdir();
        }

        @Override
        public Bitmap getBitmap(String url) {
            Bitmap bitmap = heapCache.getBitmap(url);
            if(bitmap == null) {
                // Files are named by the URL's last path segment, so URLs that end in the same
                // segment map to the same file.
                File bitmapFile = new File(imagesSubFolder, getKey(url));

                // A missing or unreadable file decodes to null, which is returned as a miss; a hit
                // is copied into the heap cache.
                if(UIwidth != 0) bitmap = ImageLoader.getScaledBitmap(bitmapFile, UIwidth, UIheight);
                else bitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());

                if(bitmap != null) heapCache.putBitmap(url, bitmap);
            }
            return bitmap;
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            try {
                File[] cachedImages = imagesSubFolder.listFiles();
                // At or above cacheNumber files, the oldest by modification time is deleted before
                // writing. The sorted list is built when missing or used up, then one entry is
                // consumed per put.
                if (cachedImages.length >= cacheNumber) {
                    if (sortedCachedFiles == null || sortedCachedFiles.isEmpty()) {
                        // The snapshot leaves out files written later, so those can only be
                        // deleted once it is used up and rebuilt.
                        sortedCachedFiles = new ArrayList<>(Arrays.asList(cachedImages));
                        Collections.sort(sortedCachedFiles, new Comparator<File>() {
                            @Override
                            public int compare(File lhs, File rhs) {
                                return Long.compare(lhs.lastModified(), rhs.lastModified());
                            }
                        });
                    }
                    if(!sortedCachedFiles.isEmpty()) sortedCachedFiles.remove(0).delete();
                }
                FileOutputStream out = new FileOutputStream(new File(imagesSubFolder, getKey(url)));
                try {
                    // PNG is lossless, so the quality argument has no effect. The memory copy is
                    // stored only after the file write succeeds, and any failure is just printed.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    out.close();
                }
                heapCache.putBitmap(url, bitmap);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private String getKey(String url) {
            return url.replaceFirst(".*/","");
        }

        @Override
        public void setUIdimensions(int width, int height) {
            super.setUIdimensions(width, height);
            // Forwarded so the inner heap cache can also downscale the bitmaps it stores.
            heapCache.setUIdimensions(width, height);
        }
    }

}
