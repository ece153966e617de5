// Stand-in for the platform's core module: the proxy through which other services import Excel.
package com.af.v4.system.common.core.proxy.excel;

import com.af.v4.system.common.excel.core.ExcelResult;
import org.json.JSONArray;

import java.io.InputStream;
import java.util.Map;

public interface IExcelServiceProxy {

    <T> ExcelResult<T> importExcel(InputStream is, Map<String, Object> headMap, boolean isValidate);

    Map<String, Object> getTableHeaders(JSONArray jsonArray);
}
