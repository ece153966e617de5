/*
 * Writes each Long as a numeric cell or as text. The choice is made per value, not per column.
 */
package com.af.v4.system.common.excel.convert;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.converters.WriteConverterContext;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.data.WriteCellData;

import java.math.BigDecimal;

/**
 * Writes Long values. Excel keeps 15 significant digits, so a longer number is written as text
 * to stay whole; shorter ones stay numbers.
 */
public class ExcelBigNumberConvert implements Converter<Long> {

    private static final int MAX_EXCEL_DIGITS = 15;

    @Override
    public Class<?> supportJavaTypeKey() {
        return Long.class;
    }

    @Override
    public CellDataTypeEnum supportExcelTypeKey() {
        return CellDataTypeEnum.NUMBER;
    }

    @Override
    public WriteCellData<?> convertToExcelData(WriteConverterContext<Long> context) {
        String text = context.getValue().toString();
        // The minus sign is not a digit, so it is removed before counting. -123456789012345 has 15
        // digits and stays a number. 1234567890123456789 has 19 digits and is written as the text
        // "1234567890123456789".
        if (text.replace("-", "").length() > MAX_EXCEL_DIGITS) {
            return new WriteCellData<>(text);
        }
        // BigDecimal.valueOf(long) is exact, so a value of 15 digits or fewer keeps every digit in
        // the numeric cell.
        return new WriteCellData<>(BigDecimal.valueOf(context.getValue()));
    }
}
