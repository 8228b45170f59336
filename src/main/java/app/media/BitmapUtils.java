/*
 * Decodes a downsampled thumbnail from a content uri, a file uri or a plain path, turns it upright
 * by its EXIF orientation and packs it with its sizes into a ScanResultData; it also recolors
 * bitmaps and maps points into a rotated image. decodeThumbnail picks the route. Each decoder
 * reads the orientation, runs a bounds-only decode, asks computeSampleSize for a factor, decodes
 * for real and passes the result through rotateBitmap. All methods are static and share only the
 * log tag.
 */
package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.alipay.mobile.bqcscanservice.Logger;

import java.io.File;
import java.io.FileDescriptor;

import app.scan.ScanResultData;

public abstract class BitmapUtils {

    private static String TAG = "Utils";
    
    /**
     * Turns the bitmap by data.rotation degrees about its center, with filtering, and swaps it
     * into data. A null data or a zero rotation returns the input untouched. The old bitmap is
     * recycled in either outcome, and a null from createBitmap makes the method return null. A 90
     * or 270 turn swaps the sides, e.g. 500x375 becomes 375x500.
     */
    private static ScanResultData rotateBitmap(ScanResultData data)
    {
    	if (null == data || data.rotation == 0)
    		return data;
    	
    	Matrix matrix = new Matrix();
    	matrix.postRotate(data.rotation, data.bitmap.getWidth() / 2, data.bitmap.getHeight() / 2);
    	Bitmap rotated = Bitmap.createBitmap(data.bitmap, 0, 0, data.bitmap.getWidth(), data.bitmap.getHeight(), matrix, true);
    	data.bitmap.recycle();
    	if (rotated != null)
    	{
        	data.bitmap = rotated;
        	return data;
    	}
    	else
    	{
    		return null;
    	}
    }
    
	 /**
	  * Builds a new ARGB_8888 bitmap the size of src. Every pixel whose ARGB value is not 0
	  * becomes newColor, and every pixel equal to 0 (fully transparent black) stays 0, so the
	  * shape keeps its outline. src itself is not changed. Pixels are read in row-major order,
	  * which is the layout createBitmap expects for the array.
	  */
	 public static Bitmap replaceColor(Bitmap src,int newColor) {    
	        // Source image size    
	        int width = src.getWidth();    
	        int height = src.getHeight();
	        int pixels[] = new int[width * height];//get original image pixel    
	        int colSrc, colDest;
	        int idx = 0;    
	        for (int i = 0; i < height; i++){//scan all pixel    
	            for (int j = 0; j < width; j ++){    
	                colSrc = src.getPixel(j, i);    
	                if(colSrc != 0){//not background color when replace the new color    
	                    colDest = newColor;    
	                }else{//set it transparent    
	                    colDest = colSrc;    
	                }    
	                pixels[idx ++] = colDest;    
	            }    
	        }
	        Bitmap dest = Bitmap.createBitmap(pixels , width, height, Bitmap.Config.ARGB_8888);//create replace color bitmap    
	        return dest;        
	    }
	
    /**
     * Picks a BitmapFactory sample factor from the bounds-only sizes in options, aiming the long
     * side near maxSize. maxSize must be positive, since it is used as a divisor. A long side
     * below maxSize gives 1, and so does a failed bounds decode, which leaves both sizes at -1.
     */
    private static final int computeSampleSize(BitmapFactory.Options options, int maxSize) {
        Logger.d(TAG,new Object[]{"computeInitialSampleSize w=",options.outWidth,",h=",options.outHeight});

        int inSampleSize = 0;

        int w = options.outWidth;
        int h = options.outHeight;

        int longSize = h >= w ? h : w;
        if(longSize < maxSize)
        	return 1;
        
        // The ratio is the long side over maxSize, but a width within maxSize forces it to 1. For
        // example, 500x4000 with maxSize 1000 gives 1 here and 2 after the loop.
        inSampleSize =  w <= maxSize ? 1 : longSize / maxSize;
        if(inSampleSize <= 8)
        {
            // smallest power of two above the ratio
            int i = 1;
            // A ratio that is itself a power of two still doubles: 4000x3000 with maxSize 1000
            // gives ratio 4, the loop passes 1, 2 and 4, and the result is 8.
            for(; i<=inSampleSize; i<<=1)
            {
                continue;
            }
            inSampleSize = i;
        }
        else
        {
            // Ratios above 8 round up to a multiple of 8, e.g. 9 becomes 16 and 17 becomes 24.
            inSampleSize = inSampleSize + 7;
            inSampleSize = (inSampleSize / 8) * 8;            
        }

        return inSampleSize;
    }
    
    /**
     * Opens the uri twice through the content resolver. The first descriptor only serves the EXIF
     * read, and any failure there leaves the rotation at 0 instead of aborting. The second serves
     * the bounds pass and then the sampled decode. Any Throwable while decoding, out-of-memory
     * included, is logged and yields null, and both descriptors are closed in finally blocks.
     */
    public static final ScanResultData decodeThumbFromUri(final Context context, final Uri uri, int maxSize)
    {
    	if (null == uri)
    	{
    		return null;
    	}
    	
        ParcelFileDescriptor pfDesc = null;
        int rotate = 0;
        try 
        {
            pfDesc = context.getContentResolver().openFileDescriptor(uri, "r");
            if(pfDesc == null)
            	return null;
            
            FileDescriptor fd = pfDesc.getFileDescriptor();

            ExifInterface exif = new ExifInterface(fd);
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            // Only the three plain rotation tags map to degrees; mirrored and undefined
            // orientations keep 0.
            if(ori == ExifInterface.ORIENTATION_ROTATE_90)
                rotate = 90;
            else if(ori == ExifInterface.ORIENTATION_ROTATE_180)
                rotate = 180;
            else if(ori == ExifInterface.ORIENTATION_ROTATE_270)
                rotate = 270;
            
        }
        catch(Exception e)
        {
            rotate = 0;
        }
        finally
        {
            if (pfDesc != null)
            {
                try
                {
                    pfDesc.close();
                }
                catch (Exception e1)
                {
                    Logger.e(TAG, new Object[]{"createThumbBitmapFromFd error1:", e1.getMessage()});
                }
            }
        }

        ParcelFileDescriptor fdescriptor = null;
        try 
        {
	        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        	bitmapOptions.inJustDecodeBounds = true;
        	
	        fdescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
	        
	        if(fdescriptor == null)
	        	return null;
	        
	        FileDescriptor fileDescriptor = fdescriptor.getFileDescriptor();
	    	
	        // With inJustDecodeBounds set, this call allocates no pixels and only fills outWidth
	        // and outHeight for computeSampleSize.
	        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, bitmapOptions);
	
	        int originalWidth = bitmapOptions.outWidth;
	        int originalHeight = bitmapOptions.outHeight;
	        // The factor is written into the options for the real decode and also stored in the
	        // result as sampleSize.
	        int sampleSize = bitmapOptions.inSampleSize = computeSampleSize(bitmapOptions, maxSize);
	        // Clearing this is required, or the second decode would again return no bitmap.
	        bitmapOptions.inJustDecodeBounds = false;
	        bitmapOptions.inInputShareable = true;
	        bitmapOptions.inPurgeable = true;
	        Bitmap picBitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, bitmapOptions);
	        if (picBitmap == null)
	        {
	        	Logger.d(TAG, new Object[]{"createBitmapFromFd: decodeFile=null"});
	            return null;
	        }
	
	        Bitmap.Config cfg = picBitmap.getConfig();
	        Logger.d(TAG, new Object[]{"相册多码, Fd读取方式的原始图片 Width= ", originalWidth, ", Height=", originalHeight, 
        			", rotation=", rotate, ",longSide=", maxSize,", type=", cfg.name()});
	        
	        ScanResultData data = new ScanResultData();
	        data.bitmap = picBitmap;
	        data.rotation = rotate;
	        data.sampleSize = sampleSize;
	        
	        // Rotation happens before width and height are read, so those two fields describe the
	        // rotated bitmap. originalWidth and originalHeight keep the unrotated, unsampled
	        // bounds-pass sizes. Example: 4000x3000 with sample 8 and rotation 90 gives 375x500.
	        data = rotateBitmap(data);

	        data.originalHeight = originalHeight;
	        data.originalWidth  = originalWidth;
	        data.height = data.bitmap.getHeight();
	        data.width  = data.bitmap.getWidth();
			
			return data;
        }
        catch(Throwable e)
        {
        	Logger.e(TAG, new Object[]{"createThumbBitmapFromFd error2:", e.getMessage()});
        }
        finally
        {
        	if (fdescriptor != null)
            {
                try
                {
                	fdescriptor.close();
                }
                catch (Exception e1)
                {
                	Logger.e(TAG, new Object[]{"error:", e1.getMessage()});
                }
            }
        }
        
        return null;
    }
    
    /**
     * Same flow as decodeThumbFromUri but by file path. EXIF errors are ignored, and a decode that
     * returns null or throws yields null.
     */
    public static final ScanResultData decodeThumbFromFile(File file, int longSide)
    {
    	if (file == null) return null;
    	if (!file.exists()) return null;
    	
		int rotate = 0;
		try
		{
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		    if(ori == ExifInterface.ORIENTATION_ROTATE_90)
		        rotate = 90;
		    else if(ori == ExifInterface.ORIENTATION_ROTATE_180)
		        rotate = 180;
		    else if(ori == ExifInterface.ORIENTATION_ROTATE_270)
		        rotate = 270;
		    
		}
		catch(Exception e) { }
		
		
	    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
    	bitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bitmapOptions);

        int originalWidth = bitmapOptions.outWidth;
        int originalHeight = bitmapOptions.outHeight;
        int sampleSize = bitmapOptions.inSampleSize = computeSampleSize(bitmapOptions, longSide);
        bitmapOptions.inJustDecodeBounds = false;
        bitmapOptions.inInputShareable = true;
        bitmapOptions.inPurgeable = true;
        
        Bitmap picBitmap = null;
        
        try
        {
        	picBitmap = BitmapFactory.decodeFile(file.getPath(), bitmapOptions);
        	if (picBitmap == null)
        	{
        		Logger.d(TAG, new Object[]{"createThumbBitmapFromFile: decodeFile=null"});
        		return null;
        	}
        	
        	Bitmap.Config cfg = picBitmap.getConfig();
        	Logger.d(TAG, new Object[]{"相册多码, File读取方式的原始图片 Width=", originalWidth, ", Height=", originalHeight,
        			", rotation=", rotate,",longSide=", longSide,", type=", cfg.name()});
        }
        catch(Throwable e)
        {
        	Logger.d(TAG, new Object[]{"createThumbBitmapFromFile", e.getLocalizedMessage()});
        }

        if (picBitmap != null)
        {
            ScanResultData data = new ScanResultData();
            data.bitmap = picBitmap;
            data.rotation = rotate;
            data.sampleSize = sampleSize;
        	
            data = rotateBitmap(data);

	        data.originalHeight = originalHeight;
	        data.originalWidth  = originalWidth;
	        data.height = data.bitmap.getHeight();
	        data.width  = data.bitmap.getWidth();
            
            return data;
        }
        else
        {
        	return null;
        }
    }
 
    // Parses the uri string and decodes it through the content resolver
    private static ScanResultData decodeThumbFromUriString(Context context, String url, int maxSize)
    {
    	// Empty strings, and any parse or decode exception, give null.
    	if (TextUtils.isEmpty(url)) return null;
    	Uri uri = null;
        try 
        {
			Logger.d(TAG, new Object[]{"codeDecodePictureWithQr uriStr=", url});
			uri = Uri.parse(url);
			return decodeThumbFromUri(context, uri, maxSize);
		}
        catch (Exception e) {}
        
        return null;
    }

    // Resolves the path into a File and decodes it
    private static ScanResultData decodeThumbFromPath(String path, int maxSize) 
    {
        File file = new File(path);
        if (!file.exists()) 
        {
            return null;
        }
        
        return decodeThumbFromFile(file, maxSize);
    }
    
	public static ScanResultData decodeThumbnail(Context context, String path, int maxSize)
	{
		if (TextUtils.isEmpty(path)) return null;
		
		ScanResultData data = null;
		// content:// uris are read through the resolver only on Android Q and later (or the 28 preview)
		if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.P ||
                (Build.VERSION.SDK_INT == Build.VERSION_CODES.P && Build.VERSION.PREVIEW_SDK_INT > 0))
                && path.startsWith("content://"))
        {
            data = decodeThumbFromUriString(context, path, maxSize);
        }
        else
        {
            if (path.startsWith("file://"))
                path = path.substring(7);
            data = decodeThumbFromPath(path, maxSize);
        }
		
		if (data == null)
			return null;
		
		return data;
	}

	/**
	 * Maps (x, y) in a srcW by srcH image to the matching point in a w by h image that shows the
	 * source turned by rotated degrees and stretched to fit. The matrix moves the source center to
	 * the origin, rotates, scales each axis and moves to the new center; for 90 and 270 the scales
	 * divide by the swapped source sides. Example: srcW 400, srcH 200, rotated 90, w 100, h 200
	 * gives scales of 0.5, and (400, 0) goes to (200, -100), (100, 200), (50, 100), then (100,
	 * 200). The result is truncated toward zero.
	 */
	public static final Point mapPointToRotated(int x,int y,int srcW,int srcH, int rotated, int w, int h)
	{
		float scaleX = 0;
		float scaleY = 0;
		if(rotated == 90 || rotated == 270)
		{
			scaleX = w * 1.0f / srcH;
			scaleY = h * 1.0f / srcW;
		}
		else
		{
			scaleX = w * 1.0f / srcW;
			scaleY = h * 1.0f / srcH;
		}
		
		Matrix matrix = new Matrix();
		matrix.postTranslate(-srcW / 2, -srcH / 2);
		matrix.postRotate(rotated);
		matrix.postScale(scaleX, scaleY);
		matrix.postTranslate(w / 2, h / 2);
		
		float[] point = new float[]{x, y};
		matrix.mapPoints(point);
		
		Point pt = new Point();
		pt.x = (int)point[0];
		pt.y = (int)point[1];
		
		return pt;
	}
}
