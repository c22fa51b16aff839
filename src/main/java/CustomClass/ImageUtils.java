/*
 * Static helpers that write bitmaps, streams and byte arrays to files and decode image files into
 * size-limited, EXIF-rotated, centre-cropped, square, rounded or tiled bitmaps. Decoding follows
 * one pattern: a bounds-only pass reads the source size, an inSampleSize is chosen from it, and
 * the real decode runs. Each intermediate bitmap is then recycled, but only once a different
 * object has replaced it. Several decoders delete a source that decodes to null or to zero area
 * and throw FileNotFoundException. The static matrix, paint, rect and transfer modes are shared by
 * all calls and reset or reconfigured before each use.
 */
package CustomClass;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.media.ExifInterface;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 工具类，辅助储存位图，编辑位图
 *
 */
public class ImageUtils {

    /**
     * Shared by the rotate and scale paths, each of which resets or overwrites it before use.
     */
    private static Matrix matrix = new Matrix();
    private static RectF rect;
    /**
     * The paint, the rect and the two transfer modes are created lazily by
     * getSquareBitmapWithCorner.
     */
    private static Paint paint;
    private static Xfermode modeIn;
    private static Xfermode modeAll;

    /**
     * 保存bitmap
     *
     * @param bitmap
     * @return
     */
    public static boolean save(Bitmap bitmap, String path) {
        try {
            File f = new File(path);
            File parent = new File(f.getParent());
            if (!parent.exists()) {
                // Missing parent directories are created so the stream can be opened.
                parent.mkdirs();
            }

            FileOutputStream fout = new FileOutputStream(path);
            // Encodes as lossless PNG; the quality argument has no effect for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
            fout.flush();
            fout.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when opening or writing the file failed; the exception is only printed.
        return false;
    }

    public static boolean save(InputStream in, final String path) {
        byte[] buffer = new byte[1024];
        FileOutputStream fOut;
        try {
            File f = new File(path);
            File parent = f.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }

            fOut = new FileOutputStream(path);
            int num = 0;
            // Copies in 1024-byte chunks until read returns -1; a read of 0 writes nothing and the
            // loop goes on.
            while (num != -1) {
                num = in.read(buffer);
                if (num > 0) {
                    fOut.write(buffer, 0, num);
                }
                fOut.flush();
            }
            fOut.close();
            // On success the input stream is closed here as well, so the caller must not reuse it.
            in.close();
            return true;
        } catch (FileNotFoundException e) {
            Log.e("ImageUtils", e.toString());
        } catch (IOException e) {
            Log.e("ImageUtils", e.toString());
        }
        return false;
    }

    private static BitmapFactory.Options getOptions(String res,
                                                    int limitWidth, int limitHeight) {
        int bw, bh;
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(res, option);
        bw = option.outWidth;
        bh = option.outHeight;
        // 默认压缩
        if (limitWidth * bh > limitHeight * bw) {
            option.inSampleSize = Math.round(bw * 1.0f / limitWidth);
        } else {
            option.inSampleSize = Math.round(bh * 1.0f / limitHeight);
        }
        option.inJustDecodeBounds = false;
        return option;
    }

    /**
     * @param res
     * @param limitWidth  宽限制
     * @param limitHeight 高限制
     * @return 限制后的Bitmap
     */
    public static Bitmap getLimitedBitmap(String res, int limitWidth,
                                          int limitHeight) {
        // The limits only steer the sample size, so the decoded bitmap is not scaled to match them
        // exactly.
        return BitmapFactory.decodeFile(res, getOptions(res,
                limitWidth, limitHeight));
    }

    private static BitmapFactory.Options getOptions(String res,
                                                    int maxAreaPxSquare) {
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(res, option);

        // The side ratio that brings the source's pixels down to the allowed area, e.g. 4000x3000
        // with 1,000,000 gives 3. Values below 1 decode at full size.
        option.inSampleSize = Math.round((float) Math.sqrt(1.0f * option.outWidth
                * option.outHeight / maxAreaPxSquare));
        option.inJustDecodeBounds = false;
        return option;
    }

    /**
     * @param res
     * @param area 1000*1000=100万=1百万size
     * @return 限制后的Bitmap
     * @throws OutOfMemoryError
     */
    public static Bitmap getLimitedBitmap(String res, int area)
            throws FileNotFoundException, OutOfMemoryError {
        assert (area > 0) : "传入的参数应该为正数";
        Bitmap map;
        try {
            map = BitmapFactory.decodeFile(res, getOptions(res, area));
        } catch (OutOfMemoryError e) {
            throw e;
        }
        // A null or zero-area decode is treated as a corrupt file: the source is deleted and
        // FileNotFoundException is thrown.
        if (map == null || map.getWidth() * map.getHeight() == 0) {
            new File(res).delete();
            throw new FileNotFoundException();
        }

        // EXIF orientation is applied after decoding so the result is upright. createBitmap can
        // return its input unchanged, so the decode is recycled only when a new object came back.
        final int degree = getImgRotateDegree(res);
        Bitmap resultBitmap;
        if (degree != 0) {
            matrix.reset();
            matrix.postRotate(degree);
            resultBitmap = Bitmap.createBitmap(map, 0, 0, map.getWidth(),
                    map.getHeight(), matrix, false);
            if (map != resultBitmap) {
                map.recycle();
            }
        } else {
            resultBitmap = map;
        }

        return resultBitmap;
    }

    public static int getImgRotateDegree(String imgPath) {
        ExifInterface exif = null;
        try {
            // A file whose EXIF data cannot be read yields 0 degrees.
            exif = new ExifInterface(imgPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int degree = 0;
        if (exif != null) {
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            // Only the three pure rotations are mapped; mirrored, undefined and normal
            // orientations all give 0.
            switch (ori) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                default:
                    degree = 0;
                    break;
            }
        }
        return degree;
    }

    /**
     * @param bitmap 输入的bitmap
     * @param w      输出bitmap的宽度
     * @param h      输出bitmap的高度
     * @return
     */
    public static Bitmap getBitmap(final Bitmap bitmap, int w, int h) {
        assert (bitmap != null) : "输入的Bitmap为null";
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        Bitmap result;
        matrix.reset();

        // Compares bw/bh with w/h by cross-multiplying, so the three cases are equal, wider and
        // taller.
        if (bw * h == w * bh) {// 长宽比相同，只缩放
            float s = h * 1.0f / bh;
            // When the ratio matches and the size is already right, the input itself is returned,
            // so callers compare identity before recycling.
            if (s != 1) {// 缩放比不为1，则缩放
                matrix.setScale(s, s);
                result = Bitmap
                        .createBitmap(bitmap, 0, 0, bw, bh, matrix, false);
            } else {
                result = bitmap;
            }
        } else if (bw * h > w * bh) {// 原图较宽，高缩放至输出图片的高度，然后宽取中间的
            float s = h * 1.0f / bh;
            matrix.setScale(s, s);
            // Takes a centred strip bh*w/h wide, then scales it. For example, 400x200 to 100x100
            // scales by 0.5 and crops the middle 200x200 from left 100.
            int left = (int) ((bw - bh * 1.0f * w / h) / 2);
            result = Bitmap.createBitmap(bitmap, left, 0, bh * w / h, bh,
                    matrix, false);
        } else {// 原图较高，宽缩放至输出图片的宽度，然后高取中间的
            float s = w * 1.0f / bw;
            matrix.setScale(s, s);
            // For example, 300x600 to 150x100 scales by 0.5 and crops 300x200 from top 200, which
            // scales to 150x100.
            int top = (int) ((bh - bw * 1.0f * h / w) / 2);
            result = Bitmap.createBitmap(bitmap, 0, top, bw, bw * h / w,
                    matrix, false);
        }
        return result;
    }

    /**
     * @param res 输入图片的路径
     * @param w   输出bitmap的宽度
     * @param h   输出bitmap的高度
     * @return
     * @throws FileNotFoundException
     */
    public static Bitmap getBitmap(String res, int w, int h)
            throws FileNotFoundException {
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(res, option);
        int bw = option.outWidth;
        int bh = option.outHeight;
        // A failed bounds decode reports -1 for both sides, so an area of 1 or less is rejected
        // here, and the file is not deleted.
        if (bw * bh <= 1) {
            throw new FileNotFoundException();
        }
        option.inJustDecodeBounds = false;
        // Takes the smaller of the two truncated ratios, so neither decoded side falls below the
        // target before cropping, e.g. 1000x600 to 200x200 gives min(5, 3) = 3.
        option.inSampleSize = bw / w < bh / h ? bw / w : bh / h;
        // Integer division yields 0 whenever the source is smaller than the target; 0 is replaced
        // with 1.
        if (option.inSampleSize == 0) {
            option.inSampleSize = 1;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(res, option);
        if (bitmap == null) {
            System.out.println("图片路径：" + res + "文件损坏，已尝试删除");
            new File(res).delete();
            throw new FileNotFoundException();
        }
        final int degree = getImgRotateDegree(res);
        Bitmap bm;
        // Rotation uses filtering here, unlike the other rotate paths.
        if (degree != 0) {
            matrix.reset();
            matrix.postRotate(degree);
            bm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
            if (bm != bitmap) {
                bitmap.recycle();
            }
        } else {
            bm = bitmap;
        }
        // Crops and scales the upright bitmap to exactly w by h; the upright copy is recycled only
        // if a new object replaced it.
        Bitmap resBitmap = getBitmap(bm, w, h);
        if (resBitmap != bm) {
            bm.recycle();
        }
        return resBitmap;
    }

    /**
     * 返回Bitmap的字节数组
     *
     * @param map
     * @return
     */
    public static byte[] getBytes(Bitmap map) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG has no alpha channel, so transparent pixels do not survive this encoding.
        map.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    public static Bitmap getSquareBitmapWithCorner(String resPath, int size,
                                                   int cornerRadius) {
        // The shared drawing objects are built on the first call and reused by every later call.
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            modeIn = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
            modeAll = new PorterDuffXfermode(PorterDuff.Mode.SRC);
        }
        if (rect == null) {
            rect = new RectF();
        }
        Bitmap bitmap;
        try {
            bitmap = getBitmapSquare(resPath, size);
        } catch (FileNotFoundException e) {
            // An unreadable source yields a blank ARGB square instead of an error.
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }
        Bitmap resBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        rect.set(0, 0, size, size);
        Canvas canvas = new Canvas(resBitmap);
        canvas.drawARGB(0, 0, 0, 0);
        // SRC draws the rounded rectangle as a mask; SRC_IN then keeps image pixels only where the
        // mask is opaque, which cuts the corners.
        paint.setXfermode(modeAll);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        paint.setXfermode(modeIn);
        canvas.drawBitmap(bitmap, null, rect, paint);
        // Clears the transfer mode so the shared paint carries no SRC_IN into its next use.
        paint.setXfermode(null);
        return resBitmap;
    }

    /**
     * @param resPath
     * @param sideLength 返回Bitmap的边长
     * @return
     * @throws FileNotFoundException
     * @throws OutOfMemoryError
     */
    public static Bitmap getBitmapSquare(String resPath, final int sideLength)
            throws FileNotFoundException, OutOfMemoryError {
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(resPath, option);
        // A failed bounds decode deletes the source and throws.
        if (option.outHeight * option.outWidth <= 1) {
            new File(resPath).delete();
            throw new FileNotFoundException();
        }
        final int length;
        // The shorter side is the largest square the source can supply.
        if (option.outHeight < option.outWidth) {
            length = option.outHeight;
        } else {
            length = option.outWidth;
        }
        Bitmap resBitmap, temp;
        // A source shorter than the requested side is decoded whole, cropped to a square, then
        // scaled up.
        if (length < sideLength) {
            temp = getBitmapMaxSquare(resPath);
            resBitmap = Bitmap.createScaledBitmap(temp, sideLength,
                    sideLength, false);
            temp.recycle();
        } else {
            // Truncating keeps the decoded short side at or above sideLength, e.g. a short side of
            // 1000 for 300 gives 3.
            option.inSampleSize = (int) (length * 1.0f / sideLength);
            option.inJustDecodeBounds = false;
            Bitmap map = BitmapFactory.decodeFile(resPath, option);
            temp = getBitmapMaxSquare(map);
            resBitmap = Bitmap.createScaledBitmap(temp, sideLength,
                    sideLength, false);
            // A square source decoded at sideLength is itself the result.
            if (map != resBitmap) {
                map.recycle();
            }
            if (temp != resBitmap) {
                temp.recycle();
            }
        }
        return resBitmap;
    }

    /**
     * @param bitmap 传入的bitmap
     * @return 以传入图片宽高中的较小者为边长、取中间部分的正方形图片
     */
    public static Bitmap getBitmapMaxSquare(final Bitmap bitmap) {
        Bitmap map;
        // Null in gives null out. A square input is returned itself, not copied, and this overload
        // never recycles its input, so the caller still owns it.
        if (bitmap == null) {
            map = null;
        } else {
            final int height = bitmap.getHeight();
            final int width = bitmap.getWidth();
            if (height > width) {
                // Centres the crop on the longer side, e.g. 300x500 keeps rows 100 to 399.
                final int top = (int) ((height - width) / 2f);
                map = Bitmap.createBitmap(bitmap, 0, top, width, width);
            } else if (height < width) {
                final int left = (int) ((width - height) / 2f);
                map = Bitmap.createBitmap(bitmap, left, 0, height, height);
            } else {
                map = bitmap;
            }
        }
        return map;
    }

    /**
     * @param resPath 图片路径
     * @return 从输入的图片路径中获取一张正方形图片
     * @throws FileNotFoundException
     * @throws OutOfMemoryError
     */
    public static Bitmap getBitmapMaxSquare(final String resPath)
            throws FileNotFoundException, OutOfMemoryError {
        // Decodes at full resolution without inSampleSize before cropping.
        Bitmap bitmap = BitmapFactory.decodeFile(resPath);
        if (bitmap == null || bitmap.getWidth() * bitmap.getHeight() == 0) {
            new File(resPath).delete();
            throw new FileNotFoundException();
        }
        final int degree = getImgRotateDegree(resPath);
        if (degree != 0) {
            matrix.reset();
            matrix.postRotate(degree);
            Bitmap tmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, false);
            if (tmp != bitmap) {
                System.out.println("ImageUtils.getBitmapMaxSquare()");
                bitmap.recycle();
                bitmap = tmp;
            }
        }
        Bitmap resBitmap;
        final int height = bitmap.getHeight();
        final int width = bitmap.getWidth();
        if (height > width) {
            final int top = (int) ((height - width) / 2f);
            resBitmap = Bitmap.createBitmap(bitmap, 0, top, width, width);
            // Unlike the Bitmap overload, the full decode is recycled here once the separate
            // square crop exists.
            bitmap.recycle();
        } else if (height < width) {
            final int left = (int) ((width - height) / 2f);
            resBitmap = Bitmap.createBitmap(bitmap, left, 0, height, height);
            bitmap.recycle();
        } else {
            resBitmap = bitmap;
        }
        return resBitmap;
    }

    public static boolean save(byte[] bytes, final String path) {
        FileOutputStream fOut;
        try {
            File f = new File(path);
            // Parent directories are created only when the target file does not exist yet.
            if (!f.exists()) {
                f.getParentFile().mkdirs();
            }
            fOut = new FileOutputStream(f);
            fOut.write(bytes);
            fOut.flush();
            fOut.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static Bitmap getBitmapSquareTogether(String[] imageFilePaths, final int size) {
        // Draws up to four sources as a 2x2 grid on a dark grey square, each tile inset by the
        // 1-pixel padding so gaps show between tiles. For example, size 200 puts the first tile at
        // 1,1 to 99,99.
        Bitmap map = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(map);
        canvas.drawARGB(255, 50, 50, 50);
        final int padding = 1;
        // Paths past the fourth are ignored. A failure in one tile skips the tiles after it but
        // keeps those already drawn, so a partial grid is still returned.
        try {
            if (imageFilePaths.length > 0) {
                Bitmap b0 = getBitmapSquare(imageFilePaths[0], size / 2);
                canvas.drawBitmap(b0, null, new Rect(padding, padding, size / 2
                        - padding, size / 2 - padding), null);
            }
            if (imageFilePaths.length > 1) {
                Bitmap b1 = getBitmapSquare(imageFilePaths[1], size / 2);
                canvas.drawBitmap(b1, null, new Rect(size / 2 + padding,
                        padding, size - padding, size / 2 - padding), null);
            }
            if (imageFilePaths.length > 2) {
                Bitmap b2 = getBitmapSquare(imageFilePaths[2], size / 2);
                canvas.drawBitmap(b2, null, new Rect(padding, size / 2
                        + padding, size / 2 - padding, size - padding), null);
            }
            if (imageFilePaths.length > 3) {
                Bitmap b3 = getBitmapSquare(imageFilePaths[3], size / 2);
                canvas.drawBitmap(b3, null, new Rect(size / 2 + padding, size
                        / 2 + padding, size - padding, size - padding), null);
            }
            canvas.save();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return map;
    }
}
