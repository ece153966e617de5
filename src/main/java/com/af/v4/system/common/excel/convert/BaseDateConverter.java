/*
 * Converts java.time values for EasyExcel, in both directions, through one text pattern. Each
 * subclass fixes the Java type, the pattern and a TemporalQuery. The base class writes the value
 * as a STRING cell formatted with that pattern. It reads a string cell back by parsing it with the
 * same formatter, and the query then builds the type. Because both directions share one formatter,
 * a value with no fraction of a second reads back equal to what was written.
 */
package com.af.v4.system.common.excel.convert;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.converters.ReadConverterContext;
import com.alibaba.excel.converters.WriteConverterContext;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.data.WriteCellData;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQuery;

/**
 * 日期转换基类：writes a date or time as text in its pattern, and reads text in that pattern back.
 */
public abstract class BaseDateConverter<T extends TemporalAccessor> implements Converter<T> {

    private final Class<T> type;

    private final DateTimeFormatter formatter;

    /**
     * Turns the parsed fields into T. Parsing throws DateTimeParseException when the text does not
     * fit the pattern or the query cannot build T from the fields.
     */
    private final TemporalQuery<T> query;

    protected BaseDateConverter(Class<T> type, String pattern, TemporalQuery<T> query) {
        this.type = type;
        // ofPattern throws IllegalArgumentException for a bad pattern, so that error shows up when
        // the converter is built, not on the first cell. The immutable formatter is then shared by
        // every cell.
        this.formatter = DateTimeFormatter.ofPattern(pattern);
        this.query = query;
    }

    @Override
    public Class<?> supportJavaTypeKey() {
        return type;
    }

    @Override
    public CellDataTypeEnum supportExcelTypeKey() {
        return CellDataTypeEnum.STRING;
    }

    @Override
    public T convertToJavaData(ReadConverterContext<?> context) {
        return formatter.parse(context.getReadCellData().getStringValue(), query);
    }

    @Override
    public WriteCellData<?> convertToExcelData(WriteConverterContext<T> context) {
        return new WriteCellData<>(formatter.format(context.getValue()));
    }

    public static class LocalDateTimeConverter extends BaseDateConverter<LocalDateTime> {
        public LocalDateTimeConverter() {
            // The time of day is required, so text holding only a date fails to parse here.
            super(LocalDateTime.class, "yyyy-MM-dd HH:mm:ss", LocalDateTime::from);
        }
    }

    public static class LocalDateConverter extends BaseDateConverter<LocalDate> {
        public LocalDateConverter() {
            super(LocalDate.class, "yyyy-MM-dd", LocalDate::from);
        }
    }

    public static class LocalTimeConverter extends BaseDateConverter<LocalTime> {
        public LocalTimeConverter() {
            super(LocalTime.class, "HH:mm:ss", LocalTime::from);
        }
    }
}
