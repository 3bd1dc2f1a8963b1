/*
 * Writes a byte array to a private app file on an AsyncTask and reports through a single
 * gpWriteToFileTaskEvent posted on the default EventBus. Callers set the file name and data, then
 * call execute; calling execute again cancels the running task before starting a new one. The same
 * event object is updated and posted again at start, at completion and on cancellation. destroy
 * drops the event, so later callbacks post nothing.
 */
package com.ralvevia.gearpack;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.greenrobot.eventbus.EventBus;

public class gpWriteToFileTask {

	private Context _context = null;
	private String _fileName = "";
	private byte[] _writeData;
	private gpWriteToFileTaskEvent _gpWriteToFileTaskEvent = null;
	private AsyncTask<String,Integer,Boolean> _task = null;
	
	
	public gpWriteToFileTask(Context context) {
		_context = context;
		_gpWriteToFileTaskEvent = new gpWriteToFileTaskEvent();	
	}
	
	public void setFileName(String fileName) {
		_fileName = fileName;
	}
	
	public void setWriteData(byte[] writeData) {
		_writeData = writeData;
	}
	
	public void execute() {
		
		if (_task != null) {
			_task.cancel(true);
			_task = null;
		}
		
		_task = new Task();
		// The file name is passed in as the task parameter, but the data is read from the field
		// when the background work runs.
		_task.execute(_fileName);		
		
	}
	
	public void destroy() {
		if (_writeData != null) {
			_writeData = null;
		}
		
		if (_gpWriteToFileTaskEvent != null) {
			_gpWriteToFileTaskEvent = null;
		}
		
		if (_task != null) {
			_task.cancel(true);
			_task = null;
		}
	}
	
	  //タスク処理の実装
    private class Task extends AsyncTask<String,Integer,Boolean>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            if (_gpWriteToFileTaskEvent != null) {
            	_gpWriteToFileTaskEvent.onPreExecute();
				EventBus.getDefault().post(_gpWriteToFileTaskEvent);
            }
        }
 
 
        //バックグラウンドでの動作
        @Override
        protected Boolean doInBackground(String... params) {
        	
        	try (InputStream inputStream = new ByteArrayInputStream(_writeData);
        			FileOutputStream os = _context.openFileOutput(params[0], Context.MODE_PRIVATE)) {
    			
    			// Copies in 1024-byte chunks, so 2500 bytes are written as 1024, 1024 and then
    			// 452. MODE_PRIVATE replaces any existing file with the same name.
    			byte[] buffer = new byte[1024];
    			int count = 0;
    			
    			while ((count = inputStream.read(buffer)) != -1) {
    			    os.write(buffer, 0, count);
    			}
    			os.flush();
    			
    			return true;
        	} 
        	
        	catch (Exception e) {
        		// Any failure, including null data, yields false; the streams are closed either
        		// way.
        		e.printStackTrace();
        		return false;
        	}
        }
 
        //バックグラウンド処理から都度呼ばれる硬化処理
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (_gpWriteToFileTaskEvent != null) {
            	_gpWriteToFileTaskEvent.onProgressUpdate(progress[0]);
				EventBus.getDefault().post(_gpWriteToFileTaskEvent);
            }
        }
 
        //バックグラウンドでの処理終了後に呼ばれる処理
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            
            if (_gpWriteToFileTaskEvent != null) {
            	_gpWriteToFileTaskEvent.onPostExecute(result);
            	// The name is read from the field at completion time, so it may differ from the
            	// name the file was written under if setFileName was called after execute.
            	_gpWriteToFileTaskEvent.setFileName(_fileName);
            	_gpWriteToFileTaskEvent.setSuccess(result);
				EventBus.getDefault().post(_gpWriteToFileTaskEvent);
            }
        }
 
        //バックグラウンドでの処理がキャンセルされたときに呼ばれる処理
        @Override
        protected void onCancelled() {
            // AsyncTask calls this instead of onPostExecute for a cancelled task, so listeners see
            // a failure, and the event keeps whatever file name it held before.
            super.onCancelled();
            if (_gpWriteToFileTaskEvent != null) {
            	_gpWriteToFileTaskEvent.onCancelled();
            	_gpWriteToFileTaskEvent.setSuccess(false);
				EventBus.getDefault().post(_gpWriteToFileTaskEvent);
            }
        }
    }
	
	
}
