package com.ralvevia.gearpack.utils;

import android.content.Context;

import java.io.FileOutputStream;

public class gpFileUtil {

    /**
     * Writes the data to getFilesDir()/fileName on the calling thread, replacing any file of the
     * same name. A failure is only printed; the callers do not check the result.
     */
    public static void writeBinaryFile(Context context, byte[] data, String fileName)
    {
        FileOutputStream os = null;

        try
        {
            // MODE_PRIVATE truncates an existing file, and only this app can read the file.
            os = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            os.write(data);
            os.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // os is null when openFileOutput threw. Closing here runs even if write or flush
            // failed.
            if (os != null) {
                try {
                    os.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
