/*
 * Extracts a zip archive stored in the app's private files directory into that same directory on
 * an AsyncTask. Progress is reported by updating one gpUnzipTaskEvent and reposting it to the
 * default EventBus at start, finish and cancellation. setFileName must precede execute, since it
 * both names the archive and creates the event; without it, no events are posted.
 */
package com.ralvevia.gearpack;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.greenrobot.eventbus.EventBus;

public class gpUnzipTask {

    private Context _context = null;
    private String _fileName = "";
    private AsyncTask<String, Integer, List<gpUnZipData>> _task = null;
    private gpUnzipTaskEvent _gpUnzipTaskEvent = null;

    public gpUnzipTask(Context context){
        _context = context;
    }

    public void setFileName(String filename){
        _fileName = filename;

        _gpUnzipTaskEvent = new gpUnzipTaskEvent();
    }

    public void execute(){
        // Starting again cancels any run still in progress, so only one extraction is active per
        // instance.
        if (_task != null) {
            _task.cancel(true);
            _task = null;
        }

        _task = new Task();

        _task.execute(_fileName);
    }

    public void destroy(){
        // The event is dropped first, so callbacks from the cancelled task find it null and post
        // nothing.
        if (_gpUnzipTaskEvent != null) {
            _gpUnzipTaskEvent = null;
        }

        if (_task != null) {
            _task.cancel(true);
            _task = null;
        }
    }

    private class Task extends AsyncTask<String, Integer, List<gpUnZipData>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (_gpUnzipTaskEvent != null) {
                _gpUnzipTaskEvent.onPreExecute();
                EventBus.getDefault().post(_gpUnzipTaskEvent);
            }
        }

        @Override
        protected List<gpUnZipData> doInBackground(String... params) {
            // Runs off the main thread; the single argument is the archive name passed by execute.
            return extract(params[0]);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            if (_gpUnzipTaskEvent != null) {
                _gpUnzipTaskEvent.onProgressUpdate(values[0]);
                EventBus.getDefault().post(_gpUnzipTaskEvent);
            }
        }

        @Override
        protected void onPostExecute(List<gpUnZipData> list) {
            super.onPostExecute(list);

            if (_gpUnzipTaskEvent != null) {
                _gpUnzipTaskEvent.onPostExecute(list);
                // Name and list are filled only here; the list is null when extraction failed.
                _gpUnzipTaskEvent.setFileName(_fileName);
                _gpUnzipTaskEvent.setList(list);
                EventBus.getDefault().post(_gpUnzipTaskEvent);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (_gpUnzipTaskEvent != null) {
                _gpUnzipTaskEvent.onCancelled();
                EventBus.getDefault().post(_gpUnzipTaskEvent);
            }
        }

        public List<gpUnZipData> extract(String file)
        {
            ZipEntry ze;
            int count;

            // The name is opened relative to the app's private files directory; the stream is
            // closed however the extraction ends.
            try (ZipInputStream zis = new ZipInputStream(_context.openFileInput(file))) {

                List<gpUnZipData> list = new ArrayList<gpUnZipData>();

                while ((ze = zis.getNextEntry()) != null) {

                    File f = new File(_context.getFilesDir(), ze.getName());

                    // Entries must stay inside the files directory
                    if (!f.getCanonicalPath().startsWith(_context.getFilesDir().getCanonicalPath() + File.separator)) {
                        Log.e("", "Skipping entry outside target directory: " + ze.getName());
                    }
                    else if (ze.isDirectory())
                    {
                        if (f.exists()){
                            Log.e("", "Directory {0} already exists!" + f);
                        }else{
                            f.mkdirs();
                        }
                    }
                    else {
                        // Parent folders are made here too, since an archive may list a file
                        // without a separate entry for its directory.
                        if (f.getParentFile() != null){
                            if (!f.getParentFile().exists()){
                                f.getParentFile().mkdirs();
                            }
                        }

                        if (!f.exists()){
                            f.createNewFile();
                        }

                        gpUnZipData data = new gpUnZipData();
                        data.setFileName(ze.getName());
                        data.setFilePath(_context.getFilesDir() + "/" + ze.getName());
                        list.add(data);

                        OutputStream out = null;
                        try {
                            // FileOutputStream truncates any existing file, so re-extracting
                            // overwrites earlier contents.
                            out = new FileOutputStream(f);
                            byte[] buffer = new byte[1024];
                            // read returns -1 at the end of the current entry, not the whole
                            // archive, so each loop copies one file.
                            while ((count = zis.read(buffer, 0, buffer.length)) != -1) {
                                out.write(buffer, 0, count);
                            }
                        }finally {
                            if (out != null) {
                                out.close();
                            }
                        }
                    }

                    // Cancellation is checked once per entry; returning null then ends the run,
                    // and AsyncTask calls onCancelled instead of onPostExecute.
                    if (this.isCancelled()){
                        return null;
                    }
                }
                return list;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Reached after an open or read error, so onPostExecute receives null.
            return null;
        }
    }
}
