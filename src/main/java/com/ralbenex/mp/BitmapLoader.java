/*
 * Loads an image from a file path or a byte array as a square thumbnail close to a requested size.
 * computeSampleOptions first reads only the bounds and picks an integer sample size. The full data
 * is then decoded with those options, scaleBitmap shrinks the result to fit the requested box, and
 * centerCrop trims it to a square. Each intermediate bitmap is recycled once a replacement exists,
 * and failures are printed and returned as null.
 */
package com.ralbenex.mp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;

public class BitmapLoader {

    /**
     * Crops to a centered square whose side is the shorter edge: for 300x200 the offset is x = 50,
     * giving the 200x200 region at (50, 0). When the edges differ by 3 pixels or less the offset
     * is at most 1, so no crop is made and the input comes back unchanged and not square.
     */
    public static Bitmap centerCrop(Bitmap srcBmp)
    {
        int w = srcBmp.getWidth();
        int h = srcBmp.getHeight();
        int sz = Math.min(h, w);

        h = h > w ? h - (h - w) : h;


        int x = (srcBmp.getWidth() - srcBmp.getHeight()) / 2;
        int y = (srcBmp.getHeight() - srcBmp.getWidth()) / 2;
        x = Math.max(x, 0);
        y = Math.max(y, 0);
        if (x > 1 || y > 1) srcBmp = Bitmap.createBitmap(srcBmp, x, y, sz, h);
        return srcBmp;
    }

    /*
     * file is closed after using
     */
    public static Bitmap loadScaledFile(String path, int desiredWidth, int desiredHeight)
    {
        // computeSampleOptions opens and closes the path itself, so the file is opened a second
        // time below for the full decode.
        BitmapFactory.Options opt = computeSampleOptions(path, null, desiredWidth, desiredHeight);
        if (opt == null) return null;

        MediaHelpers.GenericPair fp = FileUtil.openFileStream(path);
        if (fp == null) return null;
        FileInputStream fis = (FileInputStream) fp.first;

        Bitmap bmp = null;
        try {
            bmp = BitmapFactory.decodeStream(fis, null, opt);
        }catch (Throwable e){
            try{ fis.close();} catch (Throwable f){ f.printStackTrace(); return null;}
            e.printStackTrace(); return null;
        }


        // Scaling is based on the original size kept in opt, not on the size of the sampled
        // bitmap.
        bmp = scaleBitmap(opt, bmp, desiredWidth, desiredHeight);

        try{ fis.close();} catch (Throwable f){ f.printStackTrace(); return null;}

        return bmp;
    }

    public static Bitmap decodeScaledBytes(byte[] fileData, int desiredWidth, int desiredHeight) {

        BitmapFactory.Options opt = computeSampleOptions(null, fileData, desiredWidth, desiredHeight);
        if (opt == null) return null;

        Bitmap bmp = null;
        try {
            bmp = BitmapFactory.decodeByteArray(fileData, 0, fileData.length, opt);
        }catch (Throwable e){
            e.printStackTrace(); return null;
        }

        bmp = scaleBitmap(opt, bmp, desiredWidth, desiredHeight);
        return bmp;
    }

    /**
     * Fits the original size inside the requested box with its aspect ratio kept, then
     * center-crops. For an original of 1000x500 and a 200x200 request the factors are 0.2 and 0.4,
     * the smaller wins, the bitmap becomes 200x100, and the crop yields 100x100. opt must hold
     * outWidth and outHeight from the bounds pass. If scaling fails, the input is recycled and
     * null is returned.
     */
    public static Bitmap scaleBitmap(BitmapFactory.Options opt, Bitmap bmp, int desiredWidth, int desiredHeight)
    {
        if (bmp == null) return null;

        float cropFactorW = (float)desiredWidth /
                (float)opt.outWidth;

        float cropFactorH = (float)desiredHeight /
                (float)opt.outHeight;

        if (cropFactorW < cropFactorH)
        {
            cropFactorH = cropFactorW;
        }
        else if (cropFactorH < cropFactorW)
        {
            cropFactorW = cropFactorH;
        }

        int x = Math.round( (float)opt.outWidth * cropFactorW);
        int y = Math.round( (float) opt.outHeight * cropFactorH);


        Bitmap dstBmp = null;

        try {
            dstBmp = Bitmap.createScaledBitmap(bmp, x, y, true);
        }catch (Throwable e){
            bmp.recycle();
            e.printStackTrace();
            return null;
        }
        // createScaledBitmap can hand back the same object, so the source is recycled only when a
        // new bitmap was made.
        if (bmp != dstBmp) {
            bmp.recycle();
            bmp = dstBmp;
        }

        dstBmp = null;

        // If the crop fails, the scaled bitmap is returned uncropped.
        try {
            dstBmp = centerCrop(bmp);
        }catch (Throwable e){
            e.printStackTrace();
        }


        if (dstBmp != null && bmp != dstBmp)
        {

            bmp.recycle();
            bmp = dstBmp;
        }

        return bmp;
    }

    /**
     * Returns decode options with inSampleSize set, or null when a requested edge is zero, nothing
     * was read, or the bounds come out as zero. For both a path and an array, only the first 32768
     * bytes reach the bounds decode.
     */
    public static BitmapFactory.Options computeSampleOptions(String filePathStr, byte[] fileData,
                                                              int desiredWidth, int desiredHeight) {


        if (desiredWidth == 0 || desiredHeight == 0) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();

        int readedLen = 0;
        FileInputStream is = null;
        File file = null;

        if (filePathStr != null) {

            MediaHelpers.GenericPair fp = FileUtil.openFileStream(filePathStr);
            if (fp == null) return null;

            is = (FileInputStream) fp.first;
            file = (File) fp.second;

            try {
                long len = file != null ? file.length() : is.getChannel().size();

                int max = 32768; // не будем читать сотни мегов
                int toRead = (int) (len > max ? max : len);
                fileData = new byte[toRead];

                readedLen = is.read(fileData);
            } catch (Throwable e) {
                try {
                    is.close();
                } catch (Throwable f) {
                    f.printStackTrace();
                    return null;
                }
                e.printStackTrace();
                return null;
            }
            try {
                is.close();
            } catch (Throwable f) {
                f.printStackTrace();
                return null;
            }

        }else if (fileData != null)
        {
            readedLen = Math.min(fileData.length, 32768);
        }


        if (readedLen > 0)
        {
            options.inJustDecodeBounds = true;

            try {
                BitmapFactory.decodeByteArray(fileData, 0, readedLen, options);
            }catch (Throwable e){
                e.printStackTrace(); return null;
            }
            options.inJustDecodeBounds = false;

            // Calculate ratios of height and width to requested height and width

            if ( options.outWidth == 0 || options.outHeight == 0) return null;

            final float widthRatio = (float)options.outWidth / (float)desiredWidth;
            final float heightRatio = (float)options.outHeight / (float)desiredHeight;

            // The larger ratio decides, and adding 0.25 before flooring rounds up fractions of
            // 0.75 or more. A 4000x3000 image for 1000x1000 gives ratios 4 and 3, so the size is
            // 4; a width of 1750 gives 2; a width of 1700 gives 1.95, so the size is 1.
            options.inSampleSize = (int) Math.floor(Math.max(heightRatio, widthRatio) + 0.25f);
            if (options.inSampleSize <= 0 ) options.inSampleSize = 1;

            return options;

        }

        return null; // 0 read is same as null

    }
}
