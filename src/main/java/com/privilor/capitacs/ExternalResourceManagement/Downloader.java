/*
 * Streams one resource from its URL into a file under external storage in 1024-byte chunks and
 * reports how many bytes it wrote. The target is the storage root plus the caller's folder, and
 * the file name is checked to stay inside that folder before anything is written. Any failure is
 * logged, its partial file is removed and the count is reset to 0. The finally block closes both
 * streams and disconnects HTTP connections.
 */
package com.privilor.capitacs.ExternalResourceManagement;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class Downloader
{
	/**
	 * Saves the resource under external storage + FilePath + FileName and returns the number of
	 * bytes written, or 0 when the download fails.
	 */
	public int DownloadResource(ExternalResourceInfo ResourceToDownload,  String FilePath)
	{
		int count;
		int TotalCount = 0;
		URLConnection connection = null;
		File file = null;
		FileOutputStream output = null;
		InputStream input = null;
	     try {
	         URL url = new URL(ResourceToDownload.Url);
	         
	         Log.v("GGMobile", "DownloadResource - " + url.toString());
	         
	         connection = url.openConnection();
	         connection.connect();
	         connection.getContentLength();
	         //DOWNLOAD THINGS TO THIS directory
	         File baseDir = new File(Environment.getExternalStorageDirectory() + FilePath);
	         file = new File(baseDir, ResourceToDownload.FileName);
	         // Canonical paths resolve "..", so a name such as "../x" lands outside baseDir and is
	         // rejected before the file is opened; the catch below then returns 0.
	         if (!file.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator))
	         {
	             throw new IOException("Invalid file name: " + ResourceToDownload.FileName);
	         }
	         output = new FileOutputStream(file);

	         input = new BufferedInputStream(connection.getInputStream());
	         byte data[] = new byte[1024];

	         // read returns -1 at end of stream, which ends the loop, and TotalCount sums every
	         // chunk actually written.
	         while ((count = input.read(data)) > 0) 
	         {
	             output.write(data, 0, count);
	             TotalCount+=count;
	         }

	         output.close();
	         
	         Log.v("GGMobile", "Downloaded Resource - " + ResourceToDownload.Url + " ");
	         
	     } 
	     catch (Exception e) {
	    	 Log.v("GGMobile", e.toString() );
	    	 // a failed download counts no bytes and leaves no partial file
	    	 TotalCount = 0;
	    	 // output is non-null only once this call has opened the file, so a failure before
	    	 // that point leaves any existing file untouched.
	    	 if (output != null) file.delete();
	     }
	     finally {
	    	 try {
	    		 if (output != null) output.close();
	    		 if (input != null) input.close();
	    	 } catch (IOException e) {
	    		 Log.v("GGMobile", e.toString() );
	    	 }
	    	 if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
	     }
	     return TotalCount;
	}
}
