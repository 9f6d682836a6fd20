/*
 * Decodes, downloads, reshapes and encodes Android bitmaps. Decoding runs in two passes: a
 * bounds-only pass fills outWidth and outHeight, a sample size is computed from them, and then the
 * real decode runs. File and JPEG download decodes then go through applyExifOrientation.
 * makeCircular and scaleBitmap recycle their input bitmap, so callers must use only the returned
 * bitmap afterwards. Failures to download or decode yield null rather than an exception, except
 * the EXIF read in decodeSampledFile, which throws IOException.
 */
package com.pelsatix.messenger.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class BitmapUtils {

    private static final TaggedLogger logger = TaggedLogger.forClass(BitmapUtils.class);

    /**
     * Applied as both the connect and the read timeout on each of the two connections that
     * downloadBitmap opens.
     */
    private static final int TIMEOUT_MS = 5000;

    private BitmapUtils() {
    }

    /**
     * Returns null when the file cannot be decoded; otherwise the sampled bitmap is rotated or
     * mirrored according to the file's EXIF orientation.
     */
    public static Bitmap decodeSampledFile(String path, int reqWidth, int reqHeight) throws IOException {

        ArgumentValidator.checkNotNull(path, "path");

        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel and has no alpha channel, about half the memory of
        // ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth and
        // outHeight for the sample size calculation.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // A null result skips the EXIF step, which would otherwise need a bitmap to transform.
        if (bitmap == null) {
            return null;
        }

        return applyExifOrientationFromPath(bitmap, path);
    }

    /**
     * Returns an ARGB_8888 copy with everything outside the inscribed oval made transparent; a
     * non-square input gives an ellipse, not a circle.
     */
    public static Bitmap makeCircular(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(),
                bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Starts from a fully transparent canvas so that pixels outside the oval stay clear.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.RED);
        // The red color only makes the oval opaque; with SRC_IN, just the destination's alpha
        // matters, so the hue never shows.
        canvas.drawOval(rectF, paint);

        // SRC_IN keeps source pixels only where the oval was drawn, which clips the bitmap to the
        // oval.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // The input is recycled, so passing a bitmap that is still displayed elsewhere leaves that
        // use with a recycled bitmap.
        bitmap.recycle();
        return output;
    }

    /**
     * Fetches the URL twice: first to read only the image bounds and choose a sample size, then to
     * save the full body to a temp file that is decoded and deleted. Any IOException during
     * download is logged and yields null.
     */
    public static Bitmap downloadBitmap(String url, int thumbnailSideLength) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        // Download bitmap to temp file.
        URL imageUrl;
        try {
            imageUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                connection.setDoInput(true);
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inPurgeable = true;
                // This first connection decodes bounds only, so the stream is read only as far as
                // BitmapFactory needs to find the size.
                options.inJustDecodeBounds = true;

                BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();
                // A positive side length picks a power-of-two sample size; zero or less falls back
                // to a fixed sample size of 4, a quarter of each dimension.
                if (thumbnailSideLength > 0) {
                    options.inSampleSize = calculatePowerOfTwoSampleSize(options, thumbnailSideLength);
                } else {
                    options.inSampleSize = 4;
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            logger.info("Could not download url image. : " + url);
            return null;
        }
        // The second request is needed because the first stream was consumed by the bounds pass.
        InputStream inputStream = null;
        HttpURLConnection connection = null;
        String mimeType;
        File tempFile = null;
        try {
            connection = (HttpURLConnection) imageUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoInput(true);
            connection.connect();
            inputStream = connection.getInputStream();
            // The response Content-Type is kept so EXIF correction runs only for JPEG data.
            mimeType = connection.getContentType();

            // Decoding from a file rather than the stream lets ExifInterface read the same bytes
            // by path afterwards.
            tempFile = File.createTempFile("temp", null);
            OutputStream output = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
            } finally {
                output.close();
            }
            inputStream.close();
        } catch (IOException e) {
            logger.info("Could not download url image. : " + url);
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                    // Already failing.
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            if (tempFile != null) {
                tempFile.delete();
            }
            return null;
        }

        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getPath(), options);
        // The regex matches anywhere in the header, so for example "image/jpeg; charset=binary"
        // still counts as JPEG; an EXIF read failure keeps the unrotated bitmap.
        if (bitmap != null && StringUtils.isNotEmpty(mimeType) && mimeType.matches(".*(image/jpeg|image/jpg).*")) {
            try {
                bitmap = applyExifOrientation(bitmap, new android.media.ExifInterface(tempFile.getPath()));
            } catch (IOException ignored) {
                // Orientation error.
            }
        }

        // Runs whether or not decoding produced a bitmap; a null bitmap is returned after the temp
        // file is removed.
        connection.disconnect();
        tempFile.delete();

        return bitmap;
    }

    /**
     * Same two-pass decode as downloadBitmap but from memory, with no EXIF handling; a
     * thumbnailSize of zero or less uses sample size 4.
     */
    public static Bitmap decodeSampledBytes(byte[] source, int thumbnailSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = true;
        options.inPurgeable = true;
        BitmapFactory.decodeByteArray(source, 0, source.length, options);
        if (thumbnailSize > 0) {
            options.inSampleSize = calculatePowerOfTwoSampleSize(options, thumbnailSize);
        } else {
            options.inSampleSize = 4;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(source, 0, source.length, options);
    }

    /**
     * Divides the shorter side by its requested length and rounds; for example, a 4000x3000 image
     * with a 1000x1000 request has width greater than height, so round(3000/1000) gives 3. Images
     * that already fit keep 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options,
                                             int reqWidth,
                                             int reqHeight)
    {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    /**
     * Uses the smaller of the two side ratios so that neither side drops below the thumbnail
     * length. For a 1600x1200 image and side 300, the ratios are 5.33 and 4.0, maxScale is 4, and
     * the loop returns 4.
     */
    private static int calculatePowerOfTwoSampleSize(BitmapFactory.Options options, int thumbnailSideLength) {

        float widthRatio = (float) options.outWidth / thumbnailSideLength;
        float heightRatio = (float) options.outHeight / thumbnailSideLength;

        float scale = widthRatio > heightRatio ? heightRatio : widthRatio;
        // Largest power of two not above the smaller ratio, at least 1.
        int maxScale = (int) Math.floor(scale);
        int ret = 1;
        int calcScale = 2;
        while (calcScale <= maxScale) {
            ret = calcScale;
            calcScale = ret * 2;
        }
        return ret;
    }

    private static Bitmap applyExifOrientationFromPath(Bitmap bitmap, String filePath) throws IOException {
        return applyExifOrientation(bitmap, new android.media.ExifInterface(filePath));
    }

    /**
     * Maps the standard EXIF orientation codes 2 to 8 to mirror and rotation matrices and returns
     * a transformed copy; the input bitmap is not recycled.
     */
    private static Bitmap applyExifOrientation(Bitmap bitmap, android.media.ExifInterface exif) {

        Matrix matrix = new Matrix();
        matrix.reset();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // A missing tag reads as 0, and 0, 1 and any other unlisted value fall to default and
        // return the input unchanged.
        switch (exif.getAttributeInt("Orientation", 0)) {
            case 2:
                matrix.postScale(-1, 1);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                break;
            case 3:
                matrix.postRotate(180);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                break;
            case 4:
                matrix.postScale(1, -1);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                break;
            case 5:
                matrix.postRotate(90);
                matrix.postScale(-1, 1);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                break;
            case 6:
                matrix.postRotate(90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                break;
            case 7:
                matrix.postRotate(-90);
                matrix.postScale(-1, 1);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                break;
            case 8:
                matrix.postRotate(-90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                break;
            default:
                break;
        }
        return bitmap;
    }

    /**
     * Scale bitmap.
     *
     * @param bitmap    Bitmap.
     * @param maxWidth  Maximum width.
     * @param maxHeight Maximum height.
     * @return Scaled image.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        // A null input gives null, so callers can chain this directly after a decode that may
        // fail.
        if (bitmap == null) {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Both sides must be strictly smaller to skip scaling, so a bitmap exactly at a limit, for
        // example 500x300 with limits 500x500, is copied at scale 1 and the original is recycled.
        if ((width < maxWidth) && (height < maxHeight)) {
            return bitmap;
        }

        // The smaller ratio fits both limits while keeping the aspect ratio; for example,
        // 2000x1000 with limits 500x500 gives min(0.25, 0.5) = 0.25, producing 500x250.
        float scale = Math.min(maxWidth / (float) width, maxHeight / (float) height);

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        bitmap.recycle();

        return scaledBitmap;
    }

    public static byte[] toPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 0 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
        return bos.toByteArray();
    }
}
