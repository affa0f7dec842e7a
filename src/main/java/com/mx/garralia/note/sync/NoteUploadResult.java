/*
 * Result of a note push step: code 0 is success and every other code is failure.
 */
package com.mx.garralia.note.sync;

import com.mx.garralia.syncutils.SyncResult;

public class NoteUploadResult extends SyncResult {
    private String remoteId = "";
	private boolean abort = false;
	    	

	@Override
	public String toString()
	{
		String ret = super.toString();
		ret = ret + " resultCode:" + getRetCode();
		ret = ret + " version:" + getVersion();
		return ret;
	}

	
	public void setRemoteId(String remoteId)
	{
		this.remoteId = remoteId;
	}

	public String getRemoteId()
	{
		return remoteId;
	}
	
	
	@Override
	public boolean isSuccess() {
	    return getRetCode() == 0; 
	}
	

	@Override
	public boolean isFailure() {
        return (getRetCode() != 0); 
	}


    public void setAbort(boolean abort) {
        this.abort = abort;
    }


    /**
     * A conflict code counts as both failure and cancelled; setAbort lets pushMeta and
     * pushNoteContent mark a result cancelled after a version jump.
     */
    @Override
    public boolean isCancelled() {
        return (abort 
                || getRetCode() == CODE_CONFLICT); 
    }
}
