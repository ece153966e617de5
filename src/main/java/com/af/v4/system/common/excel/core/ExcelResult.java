package com.af.v4.system.common.excel.core;

import java.util.List;

/**
 * 导入结果
 */
public interface ExcelResult<T> {

    /**
     * @return the rows read
     */
    List<T> getList();
}
