/*
 * Keys each imported row by field names. invokeHead runs first: it matches header titles against
 * headMap and fills fieldByColumn. invoke then copies each row's cells, by column index, into a
 * LinkedHashMap under those field keys and adds it to list, which getExcelResult exposes. Without
 * a header pass, fieldByColumn stays empty and every row becomes an empty map.
 */
package com.af.v4.system.common.excel.core;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.exception.ExcelAnalysisException;
import com.alibaba.excel.metadata.data.ReadCellData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 默认导入监听：turns each row into a map of field key to cell value, by the header title of its
 * column. headMap maps a title to a field key; columns whose title is not in it are left out.
 */
public class DefaultExcelListener<T> implements ExcelListener<T> {

    private final boolean isValidate;

    private final Map<String, Object> headMap;

    /**
     * column index to field key, from the header row
     */
    private final Map<Integer, String> fieldByColumn = new HashMap<>();

    private final List<T> list = new ArrayList<>();

    public DefaultExcelListener(boolean isValidate, Map<String, Object> headMap) {
        this.isValidate = isValidate;
        this.headMap = headMap;
    }

    @Override
    public void invokeHead(Map<Integer, ReadCellData<?>> headCells, AnalysisContext context) {
        // Starts with every expected title and removes each one found, so what remains is the
        // titles the header lacks.
        List<String> missing = new ArrayList<>(headMap.keySet());
        headCells.forEach((column, cell) -> {
            String title = cell.getStringValue();
            // A title in two columns maps both columns to the same field, and the row then keeps
            // only one of their values.
            if (title != null && headMap.containsKey(title)) {
                fieldByColumn.put(column, headMap.get(title).toString());
                missing.remove(title);
            }
        });
        // Without validation, missing titles are ignored and the rows simply lack those fields.
        if (isValidate && !missing.isEmpty()) {
            throw new ExcelAnalysisException("Excel header lacks the titles: " + missing);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void invoke(T data, AnalysisContext context) {
        // The cast requires data to be a map keyed by column index. A mapped column absent from it
        // puts null under its field.
        Map<Integer, Object> cells = (Map<Integer, Object>) data;
        Map<String, Object> row = new LinkedHashMap<>();
        fieldByColumn.forEach((column, field) -> row.put(field, cells.get(column)));
        list.add((T) row);
    }

    @Override
    public void doAfterAllAnalysed(AnalysisContext context) {
    }

    @Override
    public ExcelResult<T> getExcelResult() {
        // Returns the listener's own list rather than a copy, so the result sees every row added
        // to it.
        return () -> list;
    }
}
