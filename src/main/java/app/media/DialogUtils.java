/*
 * Shows a non-cancelable alert that sends the user to the system settings and reports the choice
 * through DialogCallback. The positive button opens this app's details page and falls back to the
 * general settings screen; the negative button only notifies. showDialogOnMainThread can be called
 * from any thread, and showDialog is the package-private path its posted runnable takes.
 */
package app.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.quatetec.common.R;

public abstract class DialogUtils {

    static void showDialog(Activity activity, DialogCallback callback)
	{
    	showSettingsDialog(activity, callback);
	}
	
    /**
     * Builds and shows the dialog at once, so it has to run on the main thread. Because it is not
     * cancelable, back presses and outside taps leave it open. Only the two buttons close it, and
     * each one notifies callback first; callback may be null.
     */
    private static void showSettingsDialog(final Activity activity , final DialogCallback callback)
    {
    	 AlertDialog.Builder builder = new AlertDialog.Builder(activity);
         builder.setMessage(R.string.alert_message)
        .setPositiveButton(R.string.alert_positive,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	// The callback runs before any settings screen is started. If both
                    	// launches fail, the error is swallowed and the dialog is still dismissed.
                    	if(callback != null)
                    		callback.onPositive();
                        try
                        {
	                        // Open this app's details page in the system settings
	                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	                        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
	                        activity.startActivity(intent);
                        }
                        catch (Exception e)
                        {
                        	try
                            {
                        		Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            	activity.startActivity(intent);
                            }
                        	catch (Exception ee)
                            {
                            	;
                            }
                        }
                        dialog.dismiss();
                    }
                })
        .setNegativeButton(R.string.alert_negative, 
                 new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                    	 if(callback != null)
                    		 callback.onNegative();
                         dialog.dismiss();
                     }
                 })
        .setCancelable(false)
        .create().show();
    }
    
	public static void showDialogOnMainThread(final Activity activity, final DialogCallback callback)
	{
	    // On the main thread the dialog is shown at once. From any other thread, showing it is
	    // handed to AsyncRunner.runOnMainThread.
	    if (Looper.myLooper() == Looper.getMainLooper())
	    {
	    	showSettingsDialog(activity, callback);
	    }
	    else
	    {   
	    	AsyncRunner.runOnMainThread(new Runnable() 
	    	{
	    		public void run()
	    		{
	    			DialogUtils.showDialog(activity, callback);
	    		}
	    	});
	    }
	}
	
	/**
	 * Each button press fires one of these, on the main thread, before the dialog is dismissed.
	 */
	public interface DialogCallback
	{
		public void onPositive();
		public void onNegative();
	}
}
