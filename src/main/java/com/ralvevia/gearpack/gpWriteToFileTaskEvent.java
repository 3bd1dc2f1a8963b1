/*
 * Event carrying the file name and success flag of a file write, set by gpWriteToFileTask when the
 * write ends or is cancelled.
 */
package com.ralvevia.gearpack;

public class gpWriteToFileTaskEvent extends AsyncTaskEvent {
	
	private String _fileName;
	private boolean _success;
	
	public gpWriteToFileTaskEvent() {
		
	}
	
	public void setFileName(String fileName) {
		_fileName = fileName;
	}
	
	public String getFileName() {
		return _fileName;
	}
	
	public void setSuccess(boolean success) {
		_success = success;
	}
	
	public boolean getSuccess() {
		return _success;
	}
}
