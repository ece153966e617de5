/*
 * Registers Character with a STRING cell type so that a Character value is written as a text cell
 * holding that one character. Only the write method is overridden.
 */
package com.af.v4.system.common.excel.convert;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.converters.WriteConverterContext;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.data.WriteCellData;

/**
 * Writes Character values as one-character text cells.
 */
public class CharacterConverter implements Converter<Character> {

    @Override
    public Class<?> supportJavaTypeKey() {
        return Character.class;
    }

    @Override
    public CellDataTypeEnum supportExcelTypeKey() {
        return CellDataTypeEnum.STRING;
    }

    @Override
    public WriteCellData<?> convertToExcelData(WriteConverterContext<Character> context) {
        // String.valueOf turns the Character 'Y' into the text "Y".
        return new WriteCellData<>(String.valueOf(context.getValue()));
    }
}
