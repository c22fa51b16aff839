/*
 * Holds one image file path and decodes it into a bitmap at a requested size, keeping the decoded
 * copy in memory and a PNG copy on disk. Each disk copy is named from the source path with slashes
 * removed, placed in cacheDirectory and suffixed with WIDTHxHEIGHT, so one source can have one
 * cached file per size. Every getBitmap overload except the deprecated one ends in the
 * four-argument form. That form reuses the held bitmap until recycle() is called or it is recycled
 * elsewhere. When a fresh decode comes out null or empty, the source file is deleted and
 * FileNotFoundException is thrown.
 */
package CustomClass;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;

public class Image<T> {

    private String src;


    /**
     * The size of the last decode request; it also forms the cache file suffix.
     */
    private int width, height;

    private Bitmap bitmap;
    public Bitmap defaultBitmap;
    public String cacheDirectory;
    /**
     * Built by setCache from cacheDirectory and src; the size suffix is appended only when a cache
     * file is read or written.
     */
    private String cacheFilePath;


    private T data;

    public boolean hasPictureInServer = true;

    public Image(String src, Bitmap deafultBitmap, String cacheDirectory) {
        super();
        this.src = src;
        this.defaultBitmap = deafultBitmap;
        this.cacheDirectory = cacheDirectory;
        setCache();
        // Reads the field just assigned, so a null argument is replaced by a blank 100x100 RGB_565
        // placeholder.
        if (defaultBitmap == null) {
            defaultBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.RGB_565);
        }
    }

    public boolean exists() {
        File f = new File(src);
        // Files of 1024 bytes or less count as missing.
        return (f.exists() && f.length() > 1024);
    }

    public void deleteCacheFile() {
        // The cached sizes are files in cacheDirectory whose names start with cacheFilePath's.
        File f = new File(cacheDirectory);
        File file = new File(cacheFilePath);
        String fileName = file.getName();
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            File cache = children[i];
            // Matching is by substring, so every file whose name contains the base name matches,
            // whatever its size suffix.
            if (cache.getName().contains(fileName)) {
                cache.delete();
            }
        }
    }

    public void deleteFile() {
        File file = new File(src);
        // Removes the source first, then every cached size of it.
        file.delete();
        this.deleteCacheFile();
    }

    public boolean isBitmapLoaded() {
        // Drops a reference to a bitmap recycled elsewhere, so this and later calls report it as
        // not loaded.
        if (bitmap != null && bitmap.isRecycled()) {
            bitmap = null;
        }
        return bitmap != null;
    }


    @Deprecated
    public Bitmap getBitmap() {
        return bitmap;
    }

    public Bitmap getBitmap(int size) throws OutOfMemoryError, FileNotFoundException {
        Bitmap bitmap = null;
        try {
            // A square request that both reads from and writes to the disk cache.
            bitmap = getBitmap(size, true, true);
        } catch (FileNotFoundException f) {
            throw f;
        } catch (OutOfMemoryError e) {
            throw e;
        }
        return bitmap;
    }

    public Bitmap getBitmap(int size, boolean fromCatch, boolean toCatch)
            throws FileNotFoundException, OutOfMemoryError {
        Bitmap bitmap = null;
        try {
            bitmap = getBitmap(size, size, fromCatch, toCatch);
        } catch (FileNotFoundException f) {
            throw f;
        } catch (OutOfMemoryError e) {
            throw e;
        }
        return bitmap;
    }

    public Bitmap getBitmap(int width, int height) throws FileNotFoundException,
            OutOfMemoryError {
        Bitmap bitmap = null;
        try {
            // Reads from and writes to the disk cache.
            bitmap = getBitmap(width, height, true, true);
        } catch (FileNotFoundException f) {
            throw f;
        } catch (OutOfMemoryError e) {
            throw e;
        }
        return bitmap;
    }

    /**
     * @param fromCatch 是否获取缓存
     * @param toCatch   是否写入缓存
     * @return
     */
    public Bitmap getBitmap(int width, int height, boolean fromCatch,
                            boolean toCatch) throws FileNotFoundException, OutOfMemoryError {
        if (this.bitmap == null || this.bitmap.isRecycled()) {
            // A bitmap recycled elsewhere is decoded again.
            this.bitmap = null;
            // The size is stored before the cache read because getBitmapFromCatch and saveCatch
            // build the file name from these fields, e.g. a 200x150 request reads cacheFilePath +
            // "200x150".
            this.width = width;
            this.height = height;
            if (fromCatch) {
                bitmap = getBitmapFromCatch();
            }
            if (bitmap == null) {// 如果没有缓存的话，或者缓存的不合要求，则慢慢读
                // 删除原有缓存
                File f = new File(cacheFilePath + width + "x" + height);
                f.delete();
                // 根据输入的要求获取图片位图，位图无效时删除原图并抛出FileNotFoundException
                try {
                    bitmap = ImageUtils.getBitmap(src, this.width, this.height);
                    if (bitmap == null || bitmap.getWidth() * bitmap.getHeight() == 0) {
                        new File(src).delete();
                        throw new FileNotFoundException();
                    }
                    // The disk copy is written only after a fresh decode, not after a cache hit.
                    if (toCatch) {
                        saveCatch();
                    }
                } catch (OutOfMemoryError e) {
                    throw e;
                }
            }
        }
        // A bitmap that is already held and not recycled is returned as is, even if this call
        // asked for a different size.
        return bitmap;
    }

    private Bitmap getBitmapFromCatch() {
        String photoPath = cacheFilePath + width + "x" + height;
        // Returns null when no file exists for this size or it cannot be decoded, which sends
        // getBitmap back to the source file.
        return BitmapFactory.decodeFile(photoPath);
    }

    public String getCatchFilePath(String path) {
        return cacheDirectory;
    }

    public T getData() {
        return data;
    }

    public Bitmap getDefaultBitmap() {
        return defaultBitmap;
    }

    public String getImagePath() {
        return src;
    }

    public void recycle() {
        // Clearing the reference makes the next getBitmap decode again.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    private void saveCatch() {
        if (bitmap != null) {
            final String path = cacheFilePath + width + "x" + height;
            File f = new File(path);
            // An existing cache file for this size is left untouched.
            if (!f.exists()) {
                // The PNG write runs on a new thread, which reads the bitmap field when it runs
                // rather than when saveCatch is called.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ImageUtils.save(bitmap, path);
                    }
                }).start();
            }
        }
    }


    public void setSrc(String src) {
        this.src = src;
        // Only the cache path is rebuilt; a bitmap already held is kept.
        setCache();
    }

    private void setCache() {
        // Slashes are dropped so the whole source path becomes one file name, e.g. /sd/a.jpg with
        // directory /cache gives /cache/sda.jpg.
        cacheFilePath = cacheDirectory + "/" + src.replace("/", "");
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setDefaultBitmap(Bitmap defaultBitmap) {
        this.defaultBitmap = defaultBitmap;
    }

}
