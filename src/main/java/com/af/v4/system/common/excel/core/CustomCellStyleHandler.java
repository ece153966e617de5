/*
 * Styles an export that may carry extra head lines above its title row. The constructor counts
 * those lines from customHeadMsg. For every head cell, setHeadCellStyle compares the row index
 * with that count and chooses either a plain left-aligned style or the bold, centred, bordered
 * title style. Content cells only get thin borders, through the same setBorder helper, so the
 * title and data rows share one border.
 */
package com.af.v4.system.common.excel.core;

import com.alibaba.excel.write.handler.context.CellWriteHandlerContext;
import com.alibaba.excel.write.metadata.style.WriteCellStyle;
import com.alibaba.excel.write.metadata.style.WriteFont;
import com.alibaba.excel.write.style.AbstractCellStyleStrategy;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;

import java.util.List;

/**
 * 自定义样式：the head rows that hold customHeadMsg are left-aligned text above the title row; the
 * title row is bold, centred and bordered; content cells are bordered. A null customHeadMsg means
 * the title row alone.
 */
public class CustomCellStyleHandler extends AbstractCellStyleStrategy {

    /**
     * Head rows with an index below this count are the customHeadMsg lines. With two lines, rows 0
     * and 1 are left-aligned and row 2 is the title row.
     */
    private final int customHeadRows;

    public CustomCellStyleHandler(List<String> customHeadMsg) {
        this.customHeadRows = customHeadMsg == null ? 0 : customHeadMsg.size();
    }

    @Override
    protected void setHeadCellStyle(CellWriteHandlerContext context) {
        WriteCellStyle style = context.getFirstCellData().getOrCreateStyle();
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        // Returning early here means these lines get neither the bold font nor borders.
        if (context.getRowIndex() < customHeadRows) {
            style.setHorizontalAlignment(HorizontalAlignment.LEFT);
            return;
        }
        // A new WriteFont is set on the style, replacing any font the title cell had.
        WriteFont font = new WriteFont();
        font.setBold(true);
        style.setWriteFont(font);
        style.setHorizontalAlignment(HorizontalAlignment.CENTER);
        setBorder(style);
    }

    @Override
    protected void setContentCellStyle(CellWriteHandlerContext context) {
        setBorder(context.getFirstCellData().getOrCreateStyle());
    }

    /**
     * Sets a thin border on all four sides. Head and content cells both use it, so the grid looks
     * the same throughout.
     */
    private static void setBorder(WriteCellStyle style) {
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
    }
}
