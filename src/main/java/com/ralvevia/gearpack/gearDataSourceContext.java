/*
 * Groups a source string, a row index, and page index and size strings in public fields filled by
 * the constructor.
 */
package com.ralvevia.gearpack;

public class gearDataSourceContext {
    public String src;
    public int row;
    public String pageIndex;
    public String pageSize;

    public gearDataSourceContext(String src, int rowIndex, String pageIdx, String size) {
        this.src = src;
        this.row = rowIndex;
        this.pageIndex = pageIdx;
        this.pageSize = size;
    }
}
