/*
 * Extends AsyncTaskEvent with the archive name and the extracted entries, which gpUnzipTask sets
 * only in its finish callback before reposting the event.
 */
package com.ralvevia.gearpack;

import java.util.List;

public class gpUnzipTaskEvent extends AsyncTaskEvent {
    private String _fileName;
    private List<gpUnZipData> _unZipDataList;

    public void setFileName(String filename){
        _fileName = filename;
    }

    public String getFileName(){
        return _fileName;
    }

    public void setList(List<gpUnZipData> unZipDataList){
        _unZipDataList = unZipDataList;
    }

    public List<gpUnZipData> getList(){
        return _unZipDataList;
    }
}
