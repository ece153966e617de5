/*
 * Reads NUMBER cells into String fields. It asks EasyExcel's DateUtils whether the cell's data
 * format is a date format. If it is, the serial number becomes a LocalDateTime, using the
 * workbook's 1904 setting, and is formatted with DATE_FORMAT_19. Otherwise the exact number is
 * returned as plain text.
 */
package com.af.v4.system.common.excel.convert;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.converters.ReadConverterContext;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.data.DataFormatData;
import com.alibaba.excel.metadata.data.ReadCellData;
import com.alibaba.excel.util.DateUtils;

/**
 * Reads numeric cells as text: a date-formatted cell as "yyyy-MM-dd HH:mm:ss", any other number
 * as its plain number text.
 */
public class NumberToDateConverter implements Converter<String> {

    @Override
    public Class<?> supportJavaTypeKey() {
        return String.class;
    }

    @Override
    public CellDataTypeEnum supportExcelTypeKey() {
        return CellDataTypeEnum.NUMBER;
    }

    @Override
    public String convertToJavaData(ReadConverterContext<?> context) {
        ReadCellData<?> cellData = context.getReadCellData();
        DataFormatData format = cellData.getDataFormatData();
        // A cell without format data is never treated as a date and falls through to number text.
        if (format != null && DateUtils.isADateFormat(format.getIndex(), format.getFormat())) {
            // The global setting may be null, and Boolean.TRUE.equals turns null into false.
            boolean use1904 = Boolean.TRUE.equals(context.getAnalysisContext().readWorkbookHolder().getGlobalConfiguration().getUse1904windowing());
            return DateUtils.format(DateUtils.getLocalDateTime(cellData.getNumberValue().doubleValue(), use1904), DateUtils.DATE_FORMAT_19);
        }
        // stripTrailingZeros with toPlainString gives "12.5" for 12.50 and "1000" rather than
        // "1E+3" for 1000.0.
        return cellData.getNumberValue().stripTrailingZeros().toPlainString();
    }
}
