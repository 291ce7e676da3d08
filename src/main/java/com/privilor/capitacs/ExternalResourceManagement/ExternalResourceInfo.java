/*
 * Plain holder pairing a download URL with the file name its bytes are saved under.
 */
package com.privilor.capitacs.ExternalResourceManagement;

public class ExternalResourceInfo
{
	public String Url;
	public String FileName;
}
