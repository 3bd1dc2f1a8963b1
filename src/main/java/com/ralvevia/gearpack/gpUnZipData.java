package com.ralvevia.gearpack;

/**
 * One file extracted from a zip: the entry name and the absolute path it was written to.
 */
public class gpUnZipData {
    /**
     * Both values are null until set.
     */
    private String _fileName;
    private String _filePath;

    public void setFileName(String fileName) {
        _fileName = fileName;
    }

    public void setFilePath(String filePath) {
        _filePath = filePath;
    }
}
