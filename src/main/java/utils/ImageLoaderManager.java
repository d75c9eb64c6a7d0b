/*
 * Builds one shared Universal Image Loader and one set of display options the first time each is
 * requested, and keeps both in static fields. getImageLoader configures the library's singleton
 * with the application context, a memory cache and disc cache limits, then initializes it.
 * getImageOptions supplies options that show default_head while loading, for an empty URI and on
 * failure, and cache results in memory and on disc.
 */
package utils;

import android.graphics.Bitmap;
import android.os.Handler;

import com.zenvilio.seller.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import config.BaseApplication;

public class ImageLoaderManager {

    /**
     * Stays null until the first getImageLoader call and is then reused.
     */
    private static ImageLoader imageLoader;
    private static DisplayImageOptions displayImageOptions;

    /**
     * Creates and initializes the loader only while the field is null, so init runs once per
     * process.
     */
    public static ImageLoader getImageLoader() {
        if (imageLoader==null)
            imageLoader = createImageLoader();
        return imageLoader;
    }

    public static DisplayImageOptions getImageOptions() {
        if (displayImageOptions==null)
            displayImageOptions = createImageOptions();
        return displayImageOptions;
    }

    /**
     * ImageLoader图片加载器配置
     */
    private static ImageLoader createImageLoader() {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(BaseApplication.getApplication());
        config.threadPriority(Thread.NORM_PRIORITY);
        config.denyCacheImageMultipleSizesInMemory();
        config.discCacheFileNameGenerator(new Md5FileNameGenerator());
        // LIFO makes the most recently queued load run first, so the latest requests start before
        // older ones.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        // The memory cache is capped at 2 MB. Keep it equal to memoryCacheSize below.
        config.memoryCache(new LruMemoryCache(2 * 1024 * 1024));

        config.memoryCacheSize(2 * 1024 * 1024);
        // The disc cache holds at most 50 MB and at most 100 files.
        config.discCacheSize(50 * 1024 * 1024);
        config.discCacheFileCount(100);
        ImageLoaderConfiguration configuration = config.build();
        // getInstance returns the library's process-wide singleton, so this configuration applies
        // to every user of ImageLoader, not only callers of this class.
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(configuration);
        return imageLoader;
    }

    /**
     * 图片配置
     */
    private static DisplayImageOptions createImageOptions() {
        DisplayImageOptions.Builder option = new DisplayImageOptions.Builder();
        //下载时的默认图片显示
        option.showImageOnLoading(R.drawable.default_head);
        //Uri为空时的默认图片显示
        option.showImageForEmptyUri(R.drawable.default_head);
        //加载出错时的默认图片显示
        option.showImageOnFail(R.drawable.default_head);
        //加载前重置imageview
        option.resetViewBeforeLoading(true);
        //是否加入内存缓存
        option.cacheInMemory(true);
        //是否加入外存缓存
        option.cacheOnDisc(true);
        // Decodes with a power-of-two sample size, e.g. a 1000-pixel-wide image for a 300-pixel
        // view is halved to 500 but not to 250, which would fall below the target.
        option.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        //设置位图的解码类型
        option.bitmapConfig(Bitmap.Config.ARGB_8888);
        //图片采用简单的方法绘制出来
        option.displayer(new SimpleBitmapDisplayer());
        //绑定一个回调的handler
        option.handler(new Handler());
        return option.build();
    }
}
