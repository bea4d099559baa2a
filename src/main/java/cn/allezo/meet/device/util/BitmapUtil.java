/*
 * Decodes image files at reduced size in two passes, first reading only the bounds to pick a
 * sample factor and then decoding with it, and frames a bitmap by drawing it onto a larger colored
 * canvas.
 */
package cn.allezo.meet.device.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.ThumbnailUtils;

public class BitmapUtil {

    /**
     * 按采样解码图片并裁剪成 width x height 的缩略图，无法解码时返回 null
     */
    public static Bitmap getImageThumbnail(String imagePath, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        // Example: a 1920x1080 file for a 320x180 thumbnail gives min(6, 6) = 6; an image smaller
        // than the target gives 0, which the next line raises to 1.
        int be = Math.min(options.outWidth / width, options.outHeight / height);
        options.inSampleSize = Math.max(be, 1);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        if (bitmap == null) {
            return null;
        }
        // The recycle option frees the decoded bitmap, so only the returned thumbnail may be used.
        return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * 给图片加边框：左右各 x、上下各 y 像素，边框颜色为 color
     */
    public static Bitmap bitmapCombine(Bitmap bitmap, int x, int y, int color) {
        if (bitmap == null) {
            return null;
        }
        // Example: a 100x80 bitmap with x = 5 and y = 3 gives a 110x86 result.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth() + 2 * x, bitmap.getHeight() + 2 * y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(color);
        canvas.drawBitmap(bitmap, x, y, null);
        return result;
    }

    /**
     * 按采样解码，使宽度约为 reqWidth，无法解码时返回 null
     */
    public static Bitmap decodeSampledBitmapFromResource(String path, int reqWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        // Doubles only while the next halving stays at or above reqWidth: width 1000 and reqWidth
        // 200 stop at 4, giving 250.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
