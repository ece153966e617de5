package com.af.v4.system.common.excel.template;

import com.af.v4.system.common.excel.constant.ExcelConstant;

/**
 * 灰色样式风格：the default style family of a download.
 */
public class ExcelTemplate_Grey implements ExcelConstant {
}
