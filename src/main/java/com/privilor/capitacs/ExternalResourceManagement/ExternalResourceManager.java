/*
 * Prepares per-event folders under external storage, then downloads a list of resources into them
 * on a background task. The constructor sets the folder path and creates the base and event
 * directories before it starts the task, so the folders exist before the first file is written.
 * The task writes per-resource progress into ProgressPercent and, at the end, the total byte count
 * into Status. Both public fields stay null until those callbacks run.
 */
package com.privilor.capitacs.ExternalResourceManagement;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class ExternalResourceManager 
{
	private final static String FilePathPrefix = "/ggmobile/";
	private String FilePath;
	private int EventId;
	private ExternalResourceInfo[] ExternalResources;
	
	public String Status;
	public Integer ProgressPercent;
	
	public ExternalResourceManager(ExternalResourceInfo[] resourcesToDownload, int eventId)
	{
		ExternalResources = resourcesToDownload;
		EventId = eventId;
		FilePath = FilePathPrefix + "/" + eventId + "/";
		
		Log.v("GGMobile", "ExternalResourceManager created");
		
		CreateEventStorageDirectory();
		
		Log.v("GGMobile", "Created storage directories");
		
		// download resources in another thread, so we don't block the main one
		// pass which resources we want to download
		new DownloadExternalResourcesTask().execute(ExternalResources);
	}
	
	private class DownloadExternalResourcesTask extends AsyncTask<ExternalResourceInfo, Integer, Long>
	{
	     @Override
	     protected Long doInBackground(ExternalResourceInfo... resourcesToDownload) 
	     {
	         int count = resourcesToDownload.length;
	         long totalSize = 0;
	         for (int i = 0; i < count; i++) 
	         {
	        	 Downloader downloader = new Downloader();
	        	 totalSize += downloader.DownloadResource(resourcesToDownload[i], FilePath);
	        	 // Integer division: with 3 resources, progress goes 33, 66, 100, and a failed
	        	 // download still advances it.
	        	 publishProgress((i + 1) * 100 / count);
	             // Cancellation is checked only after a download finishes, so the resource in
	             // progress always completes.
	             if (this.isCancelled()) break;
	         }
	         return totalSize;
	     }

	     @Override
	     protected void onProgressUpdate(Integer... progress) 
	     {
	    	 ProgressPercent = progress[0];
	     }

	     @Override
	     protected void onPostExecute(Long result) 
	     {
	    	 Status = "Downloaded " + result + " bytes";
	     }
	 }
	
	private Boolean CreateEventStorageDirectory()
	{
		boolean success;
		success = CreateGenericStorageDirectory();
		// The && skips the event folder when the base folder could not be made; for example,
		// EventId 5 gives CreateDirectory("5/", "/ggmobile/").
		success = success && CreateDirectory(Integer.toString(EventId) + "/", FilePathPrefix );
		
		if(success)
			return true;
		else
			return false;
	}
	
    private Boolean CreateGenericStorageDirectory()
    {
    	return CreateDirectory(FilePathPrefix, "");
    }
    
	/**
	 * The parameters shadow the fields of the same names, so the path below uses the arguments.
	 * Only MEDIA_MOUNTED allows creation, and true is then returned whether dir already existed or
	 * was just made.
	 */
	private Boolean CreateDirectory(String FilePath, String FilePathPrefix)
	{
		boolean mExternalStorageAvailable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) 
		{
			// We can read and write the media
			mExternalStorageAvailable = true;
		} 
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
		{
		    // We can only read the media
		    mExternalStorageAvailable = false;
		} 
		else 
		{
		    // Something else is wrong. It may be one of many other states, but all we need
		    //  to know is we can neither read nor write
			mExternalStorageAvailable = false;
		}
		
		if(mExternalStorageAvailable)
		{
			File dir = new File(Environment.getExternalStorageDirectory() + FilePathPrefix, FilePath);
            if(!dir.exists())
            {
            	dir.mkdirs();
            }
            
            return true;
		}
		else
			return false;
	}
	
}
