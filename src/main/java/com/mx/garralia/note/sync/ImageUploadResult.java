/*
 * Holds the outcome of one image upload step, adding upload id, remote URL, size fields and
 * version to SyncResult. NotePushData.pushImage reads its success state and copies getRemoteUrl
 * into the stored image record after the commit step.
 */
package com.mx.garralia.note.sync;

import com.mx.garralia.syncutils.SyncResult;

public class ImageUploadResult extends SyncResult
{
	private String uploadId = "";
	private String remoteUrl = "";
	private int resize = 0;
	private int width = 0;
	private int height = 0;
	private int version = -1;
	private String errorMessage = null;
    	

	@Override
	public String toString()
	{
		// Adds code, version, resize and width to the base text; height, upload id and URL are
		// left out.
		String ret = super.toString();
		ret = ret + " resultCode:" + getRetCode();
		ret = ret + " version:" + getVersion();
		ret = ret + " resize:" + resize;
		ret = ret + " width:" + width;
		return ret;
	}
	
	
	
	/**
	 * Codes 0 and 7 both count as success, and isFailure below is the exact complement, so every
	 * code is one or the other.
	 */
	@Override
	public boolean isSuccess() {
	    return (getRetCode() == 0 || getRetCode() == 7); 
	}
	

	@Override
	public boolean isFailure() {
        // Any nonzero code other than 7 counts as failure.
        return (getRetCode() != 0 && getRetCode() != 7); 
	}



    @Override
    public boolean isCancelled() {
        return false;
    }



    public void setUploadId(String uploadId)
	{
		this.uploadId = uploadId;
	}
	
	public String getRemoteUrl() {
		return remoteUrl;
	}

	public void setRemoteUrl(String remoteUrl) {
		this.remoteUrl = remoteUrl;
	}

	public void setResize(int resize)
	{
		this.resize = resize;
	}
	
	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}
	
	public int getVersion()
	{
		return version;
	}
	
	public void setVersion(int version)
	{
		this.version = version;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
}
