/*
 * A read listener that also exposes what it collected as an ExcelResult.
 */
package com.af.v4.system.common.excel.core;

import com.alibaba.excel.read.listener.ReadListener;

/**
 * 导入监听：a read listener that hands over what it read.
 */
public interface ExcelListener<T> extends ReadListener<T> {

    ExcelResult<T> getExcelResult();
}
