/*
 * Turns image files into downsampled bitmaps. resizePhoto re-encodes a photo as JPEG bytes at one
 * of three quality levels, and loadPreview returns a tiny bitmap for previews. Both methods read
 * the file twice. The first pass reads only the bounds to learn the dimensions, and the second
 * decodes the pixels with a sample size computed from those dimensions.
 */
package com.torvenia.iloaderlite;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ImageHelper {
	/**
	 * Returns JPEG bytes of the image at the path, downsampled so its longer side is near 720 px.
	 * Returns null when the file is missing or not an image, or the quality is not 1, 2 or 3.
	 */
	public static byte[] resizePhoto(int quality, String imagePath) {
        Bitmap bm = null;
        byte[] data = null;
        ByteArrayOutputStream baos = null;
 
        final int IMAGE_MAX_SIZE = 720;
        
        try {        		
    		//Decode image size
    		BitmapFactory.Options o = new BitmapFactory.Options();
    		// Only the header is parsed here, so outWidth and outHeight are filled without
    		// allocating pixels. The first pass uses up the stream, so a new stream is opened for
    		// the real decode.
    		o.inJustDecodeBounds = true;
    		FileInputStream in = new FileInputStream(new File(imagePath));
    		BitmapFactory.decodeStream(in, null, o);
    		in.close();
    		 		
    		BitmapFactory.Options o2;
    		
    		int scale = 1;	  
    		
    		if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
    			// This picks the smallest power of two that brings the longer side to 720 or
    			// below. For 3000x2000: 720/3000 = 0.24, log(0.24)/log(0.5) ≈ 2.06, ceil gives 3,
    			// so scale = 8 and the longer side becomes 375.
    			scale = (int) Math.pow(2, Math.ceil(Math.log(IMAGE_MAX_SIZE /
    					(double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
    			
    			// If that power of two leaves both sides more than 150 px under the limit, the
    			// scale is stepped back by 2 to keep more detail. In the 3000x2000 example,
    			// 720-375 = 345 and 720-250 = 470, so scale becomes 6.
    			if (((IMAGE_MAX_SIZE - o.outWidth/scale) > 150) &&
		    		((IMAGE_MAX_SIZE - o.outHeight/scale) > 150))
    				scale = scale - 2;
	              		
    		}
    		
            o2 = new BitmapFactory.Options();    
            o2.inTempStorage = new byte[16 * 1024];
            o2.inSampleSize = scale;

            in = new FileInputStream(new File(imagePath));
            bm = BitmapFactory.decodeStream(in, null, o2);
            in.close();
            // A null bitmap means the file could not be decoded as an image, so the method returns
            // before any compression.
            if (bm == null)
            	return null;
                      		
        	// Each branch compresses at its own fixed JPEG quality (80, 60 or 45). The bitmap is
        	// recycled only after its bytes have been copied into data.
        	switch (quality) {
        		case Constants.PHOTO_QUALITY_HIGH:
                    baos = new ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                    data = baos.toByteArray();
                    bm.recycle();
        			break;
        		case Constants.PHOTO_QUALITY_NORMAL:
                    baos = new ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.JPEG, 60, baos);
                    data = baos.toByteArray();
                    bm.recycle();
        			break;
        		case Constants.PHOTO_QUALITY_LOW:
                    baos = new ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.JPEG, 45, baos);
                    data = baos.toByteArray();
                    bm.recycle();
        			break;        			      			
        	}
        	
        } catch (IOException e) {
            // A missing file raises FileNotFoundException, which is an IOException, so it also
            // ends here with data still null.
            e.printStackTrace();
        }
        // This runs after both the success path and the IOException path, but not after the early
        // null return.
        System.gc();
        return data;
	} 
	
	/**
	 * Returns a bitmap whose longer side is scaled down by a power of two, or null after an
	 * IOException or OutOfMemoryError. For 640x480: 60/640 ≈ 0.094, the log ratio ≈ 3.42, ceil
	 * gives 4, so scale = 16 and the result is 40x30. Unlike resizePhoto, the test uses >= and has
	 * no step-back, so a 60x60 image gets scale 2^0 = 1.
	 */
	public static Bitmap loadPreview(String path) { 
		   Bitmap bitmap = null;  
		   final int IMAGE_MAX_SIZE = 60; //60 pixels thumbnail preview        
	       try {        		
	       		//Decode image size
	       		BitmapFactory.Options o = new BitmapFactory.Options();
	       		o.inJustDecodeBounds = true;
	       		FileInputStream in = new FileInputStream(path);
	       		BitmapFactory.decodeStream(in, null, o);
	       		in.close();
	       		       		
	       		BitmapFactory.Options o2;
	       		
	       		int scale = 1;	   
	       		
	       		if (o.outHeight >= IMAGE_MAX_SIZE || o.outWidth >= IMAGE_MAX_SIZE) {
	       			scale = (int) Math.pow(2, Math.ceil(Math.log(IMAGE_MAX_SIZE /
	       					(double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
	       		}
	       		
	               o2 = new BitmapFactory.Options();    
	               o2.inTempStorage = new byte[16 * 1024];
	               o2.inSampleSize = scale;
	
	               // decodeFile opens the path itself, so there is no second stream to close. It
	               // returns null when the data cannot be decoded.
	               bitmap = BitmapFactory.decodeFile(path, o2);
	                             		
	       	} catch (IOException e) {
               e.printStackTrace();
	       	} catch (OutOfMemoryError e) {
	       		// An out-of-memory decode is caught instead of being thrown on, so the caller
	       		// receives null. A collection is requested after the failed allocation.
	       		System.gc();
	       		e.printStackTrace();
	       	} 
		   
		   return bitmap;  
		}  
}
