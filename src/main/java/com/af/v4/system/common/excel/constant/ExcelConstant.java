package com.af.v4.system.common.excel.constant;

/**
 * 样式风格类：the style family handed to an export.
 */
public interface ExcelConstant {
}
