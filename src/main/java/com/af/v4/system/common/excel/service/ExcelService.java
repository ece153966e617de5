/*
 * Builds and reads spreadsheets with EasyExcel: exports either stream straight to an HTTP response
 * or are written under the server's EXCEL directory and answered with a download URL, while
 * imports read the first sheet into a listener result or a list. Every export first calls
 * getExcelType, which picks XLS or XLSX from the row and column counts and stores the matching
 * per-sheet row limit in a thread-local; the later page checks and branchSheet read that limit, so
 * this order is required. Row maps become cell lists either through assembleDataWithSlot, which
 * can round, convert to int or swap in dictionary labels per column using slots built by
 * getExportFieldsSlot, or through assembleDataWithFields, which picks values by field name. For
 * imports, mapping JSON whose data objects map keys to header titles is inverted by
 * getTableHeaders for reading, and mergeJsonData regroups each read row under each mapping's
 * tablename.
 */
package com.af.v4.system.common.excel.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.resource.ClassPathResource;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.NumberUtil;

import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.proxy.excel.IExcelServiceProxy;
import com.af.v4.system.common.core.proxy.liuli.ILiuLiDictServiceProxy;
import com.af.v4.system.common.core.service.ApplicationService;
import com.af.v4.system.common.core.utils.SpringUtils;
import com.af.v4.system.common.excel.constant.ExcelConstant;
import com.af.v4.system.common.excel.convert.BaseDateConverter;
import com.af.v4.system.common.excel.convert.CharacterConverter;
import com.af.v4.system.common.excel.convert.ExcelBigNumberConvert;
import com.af.v4.system.common.excel.convert.NumberToDateConverter;
import com.af.v4.system.common.excel.convert.StringConverter;
import com.af.v4.system.common.excel.core.CustomCellStyleHandler;
import com.af.v4.system.common.excel.core.DefaultExcelListener;
import com.af.v4.system.common.excel.core.ExcelListener;
import com.af.v4.system.common.excel.core.ExcelResult;
import com.af.v4.system.common.excel.core.ExportStaffProgressWriteHandler;
import com.af.v4.system.common.excel.template.ExcelTemplate_Grey;
import com.af.v4.system.common.excel.utils.FileUtil;
import com.af.v4.system.common.file.utils.FilePathUtil;
import com.af.v4.system.common.plugins.date.DateTools;
import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.exception.ExcelGenerateException;
import com.alibaba.excel.support.ExcelTypeEnum;
import com.alibaba.excel.write.builder.ExcelWriterBuilder;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.excel.write.style.column.LongestMatchColumnWidthStyleStrategy;
import com.alibaba.excel.write.style.column.SimpleColumnWidthStyleStrategy;
import com.alibaba.excel.write.style.row.SimpleRowHeightStyleStrategy;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.context.annotation.Primary;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;

/**
 * Excel相关处理
 */
@Primary
@Service
public class ExcelService implements IExcelServiceProxy {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExcelService.class);

    /**
     * Set only by getExcelType as a side effect. Every page check and branchSheet read it, so
     * getExcelType must run before either in the same call. Each thread holds its own value, so
     * concurrent exports do not change each other's page size.
     */
    private static final ThreadLocal<Integer> pageMaxSize = new ThreadLocal<>();

    /**
     * Static so the static write overload with progress tracking can reach it; it is assigned in
     * the constructor, so that overload works only after Spring has built this bean. A handler is
     * taken from it on each such write call.
     */
    private static ObjectFactory<ExportStaffProgressWriteHandler> exportStaffProgressWriteHandlerObjectFactory;

    /**
     * Used by readExcelByV3Json to load mapping JSON from the classpath.
     */
    private final ResourceLoader resourceLoader;

    /**
     * Resolves the server directory for the EXCEL category and turns a stored file name into a
     * download URL.
     */
    private final FilePathUtil filePathUtil;

    public ExcelService(ResourceLoader resourceLoader, ObjectFactory<ExportStaffProgressWriteHandler> exportStaffProgressWriteHandlerObjectFactory
            , FilePathUtil filePathUtil) {
        this.resourceLoader = resourceLoader;
        // The static field is set from the instance constructor, which is what makes the factory
        // available to static code.
        ExcelService.exportStaffProgressWriteHandlerObjectFactory = exportStaffProgressWriteHandlerObjectFactory;
        this.filePathUtil = filePathUtil;
    }

    /**
     * Chooses XLS while rows stay under 65530 and columns under 256, otherwise XLSX. For example,
     * 70000 rows by 10 columns gives XLSX with a limit of 1048570 rows per sheet, and 100 rows by
     * 300 columns also gives XLSX. Both limits sit just under each format's row cap, 65536 for XLS
     * and 1048576 for XLSX, and 256 is the XLS column cap.
     */
    private static String getExcelType(int dataSize, int headSize) {
        String type;
        if (dataSize < 65530 && headSize < 256) {
            type = ExcelTypeEnum.XLS.name();
            pageMaxSize.set(65530);
        } else {
            type = ExcelTypeEnum.XLSX.name();
            pageMaxSize.set(1048570);
        }
        return type;
    }

    /**
     * Splits rows across sheets of at most the thread's page limit. With a head, rows come from
     * writeData and go through write; with head null, rows come from fillData and go through
     * template fill, and the callers then pass writeData as null so the size is taken from
     * fillData. Sheets are named sheetName followed by the zero-based page number.
     */
    private static void branchSheet(String sheetName, ExcelWriter writer, List<List<String>> head, List<List<Object>> writeData, List<Object> fillData) {
        int start = 0;
        int pageMaxSize = ExcelService.pageMaxSize.get();
        int sheetCount;
        int dataSize = writeData == null ? fillData.size() : writeData.size();
        // Ceiling division. For example, a template export with 70000 rows at the XLS limit of
        // 65530 gives 2 sheets, holding rows 0 to 65529 and 65530 to 69999.
        if (dataSize % pageMaxSize == 0) {
            sheetCount = dataSize / pageMaxSize;
        } else {
            sheetCount = (dataSize / pageMaxSize) + 1;
        }
        try {
            //多分页
            for (int pageNo = 0; pageNo < sheetCount; pageNo++) {
                // end is clamped on the last page so subList never runs past the data, and start
                // then advances to end for the next page.
                int end = (pageNo + 1) * pageMaxSize;
                if (end > dataSize) {
                    end = dataSize;
                }
                if (head != null) {
                    // 一定得写一个sheet
                    WriteSheet writeSheet = EasyExcel.writerSheet(pageNo, sheetName + pageNo).head(head).build();
                    if (writeData != null) {
                        writer.write(writeData.subList(start, end), writeSheet);
                    }
                } else {
                    WriteSheet writeSheet = EasyExcel.writerSheet(pageNo, sheetName + pageNo).build();
                    // Each page is filled into the sheet with index pageNo.
                    writer.fill(fillData.subList(start, end), writeSheet);
                }
                start = end;
            }
        } catch (Exception e) {
            // Any failure while paging, from write or fill, is wrapped in EasyExcel's generation
            // exception with its cause kept.
            throw new ExcelGenerateException("\u5206\u9875\u5bfc\u51fa\u9519\u8bef\uff01\u5982\u662f\u6a21\u677f\u586b\u5145\u5bfc\u51fa\u8bf7\u786e\u5b9a\u662f\u5426\u6839\u636e\u6587\u4ef6\u9650\u5236\u5927\u5c0f\u63d0\u524d\u8bbe\u7f6e\u6a21\u677f\u9875\u6570\uff01", e);
        }
    }

    /**
     * Sets attachment headers with a unique file name and picks the content type from the format;
     * any type other than XLS gets the XLSX content type. Callers run it before fetching the
     * output stream, so the headers are set before the response commits.
     */
    private static void resetResponse(String sheetName, String type, HttpServletResponse response) {
        String filename = encodingFilename(sheetName, type);
        FileUtil.setAttachmentResponseHeader(response, filename);
        response.setContentType(ExcelTypeEnum.XLS.name().equals(type) ? "application/vnd.ms-excel;charset=UTF-8"
                : "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;charset=UTF-8");
    }

    /**
     * Appends an underscore, a hyphen-free UUID and the format's extension. For example,
     * ("report", "XLSX") gives report_ followed by 32 hex characters and .xlsx. Any type other
     * than XLSX or XLS falls back to the CSV extension. The server exports use the result as both
     * sheet name and stored file name.
     */
    public static String encodingFilename(String filename, String type) {
        if (type.equals(ExcelTypeEnum.XLSX.name())) {
            return filename + "_" + IdUtil.fastSimpleUUID() + ExcelTypeEnum.XLSX.getValue();
        } else if (type.equals(ExcelTypeEnum.XLS.name())) {
            return filename + "_" + IdUtil.fastSimpleUUID() + ExcelTypeEnum.XLS.getValue();
        }
        return filename + "_" + IdUtil.fastSimpleUUID() + ExcelTypeEnum.CSV.getValue();
    }

    /**
     * 导入excel
     *
     * @param is       输入流
     * @param listener 自定义监听器
     * @return 返回 ExcelResult
     */
    public static <T> ExcelResult<T> importExcel(InputStream is, ExcelListener<T> listener) {
        // Reads the first sheet through the given listener, adding a LocalDateTime converter. The
        // listener gathers the rows, and its ExcelResult is returned once doRead has finished.
        EasyExcel.read(is, listener).sheet().registerConverter(new BaseDateConverter.LocalDateTimeConverter()).doRead();
        return listener.getExcelResult();
    }

    /**
     * Delegates with no custom header lines, which CustomCellStyleHandler receives as null.
     */
    protected static ExcelWriterBuilder write(String type, OutputStream os, ExcelConstant constants, boolean isCustomStyle, List<Object> style, boolean hasAppoint, List<Object> appointCell) {
        return write(type, os, constants, isCustomStyle, style, hasAppoint, appointCell, null);
    }

    /**
     * Builds the shared writer: the stream is left open for the caller to close, EasyExcel's
     * default style is off, and converters for big numbers, strings, characters and LocalDateTime
     * are registered. Both a longest-match width and a fixed width of 20 are registered, plus head
     * and content row heights of 20. ExcelTypeEnum.valueOf expects the XLS or XLSX name produced
     * by getExcelType.
     */
    protected static ExcelWriterBuilder write(String type, OutputStream os, ExcelConstant constants, boolean isCustomStyle, List<Object> style, boolean hasAppoint, List<Object> appointCell, List<String> customHeadMsg) {
        return EasyExcel.write(os)
                .autoCloseStream(false)
                .useDefaultStyle(false)
                .registerConverter(new ExcelBigNumberConvert())
                .registerConverter(new StringConverter())
                .registerConverter(new CharacterConverter())
                .registerConverter(new BaseDateConverter.LocalDateTimeConverter())
                .excelType(ExcelTypeEnum.valueOf(type))
                // 自适应最长度
                .registerWriteHandler(new LongestMatchColumnWidthStyleStrategy())
                // 自定义样式
                .registerWriteHandler(new CustomCellStyleHandler(customHeadMsg))
                .registerWriteHandler(new SimpleColumnWidthStyleStrategy(20))
                .registerWriteHandler(new SimpleRowHeightStyleStrategy((short) 20, (short) 20));
    }

    /**
     * 导出excel
     *
     * @param dataList 列表对象
     * @param headList head
     * @param response 响应体
     */
    public static void exportExcel(List<Object> dataList, JSONArray headList, String sheetName, HttpServletResponse response) {
        // Uses the grey template constant with custom style on and no per-cell settings.
        exportExcel(dataList, headList, sheetName, null, true, new ExcelTemplate_Grey(), false, null, response);
    }

    /**
     * 导出excel
     *
     * @param dataList    列表对象
     * @param headList    head
     * @param style       开始结束行数
     * @param hasStyle    是否自定义样式
     * @param constant    样式风格类
     * @param hasAppoint  是否自定义指定行列样式
     * @param appointCell 单元格信息
     * @param response    响应体
     */
    public static void exportExcel(List<Object> dataList, JSONArray headList, String sheetName, List<Object> style, boolean hasStyle, ExcelConstant constant, boolean hasAppoint, List<Object> appointCell, HttpServletResponse response) {
        try {
            // Must come first: it sets the thread's page limit read by the size check below.
            String type = getExcelType(dataList.size(), headList.length());
            // Headers are set before the output stream is fetched and written.
            resetResponse(sheetName, type, response);
            ServletOutputStream os = response.getOutputStream();
            List<List<String>> head = assembleHead(headList);
            // An empty slot list means values pass through, except that null becomes --.
            List<List<Object>> data = assembleDataWithSlot(dataList, new ArrayList<>());
            int dataSize = dataList.size();
            // Above the limit the writer is built explicitly so that branchSheet can write several
            // sheets before finish; otherwise doWrite writes one sheet and finishes. In both cases
            // the servlet stream stays open because autoCloseStream is false.
            if (dataSize > pageMaxSize.get()) {
                // 分页导出
                ExcelWriter writer = write(type, os, constant, hasStyle, style, hasAppoint, appointCell).build();
                branchSheet(sheetName, writer, head, data, null);
                writer.finish();
            } else {
                ExcelWriterBuilder builder = write(type, os, constant, hasStyle, style, hasAppoint, appointCell);
                builder.sheet(sheetName).head(head).doWrite(data);
            }
        } catch (IOException e) {
            // Only IOException, as thrown by getOutputStream, is wrapped here; runtime exceptions
            // from building or writing propagate unchanged.
            throw new RuntimeException("\u5bfc\u51faExcel\u5f02\u5e38\uff01", e);
        }
    }

    /**
     * 导出模板 样式生效
     *
     * @param data         数据
     * @param fileName     文件名称
     * @param templatePath 模板路径
     * @param response     响应体
     */
    public static void exportTemplate(List<Object> data, String fileName, String templatePath, HttpServletResponse response) {
        try {
            // 校验参数是否合法
            if (CollUtil.isEmpty(data)) {
                // Null or empty data is rejected before any header is set; this exception is not
                // caught by the IOException handler below.
                throw new IllegalArgumentException("\u6570\u636e\u4e3a\u7a7a");
            }
            // The fixed sizes always select XLS and a 65530-row page limit for template exports.
            String type = getExcelType(1, 1);
            resetResponse(fileName, type, response);
            ServletOutputStream os = response.getOutputStream();
            // The template is loaded from the classpath with Hutool's ClassPathResource, and its
            // stream is supplied as the writer's template.
            ClassPathResource templateResource = new ClassPathResource(templatePath);
            ExcelWriter writer = write(type, os, null, false, null, false, null).withTemplate(templateResource.getStream()).build();
            int dataSize = data.size();
            // 超过单页上限时分多页导出
            if (dataSize > pageMaxSize.get()) {
                branchSheet(fileName, writer, null, null, data);
            } else {
                // A single page is filled into the template's default sheet.
                WriteSheet writeSheet = EasyExcel.writerSheet().build();
                writer.fill(data, writeSheet);
            }
            // 关闭流
            writer.finish();
        } catch (IOException e) {
            throw new RuntimeException("\u5bfc\u51faExcel\u5f02\u5e38", e);
        }
    }

    /**
     * Each header title becomes its own single-row column head; for example, ["Name","Age"] gives
     * [["Name"],["Age"]].
     */
    protected static List<List<String>> assembleHead(JSONArray headList) {
        List<List<String>> list = new ArrayList<>();
        headList.forEach(str -> {
            List<String> heads = new ArrayList<>();
            heads.add(str.toString());
            list.add(heads);
        });
        return list;
    }

    /**
     * 添加自定义列
     *
     * @param headList     headList
     * @param customHeadMsg 自定义列内容
     * @return List<List < String>>
     */
    private static List<List<String>> assembleHead(JSONArray headList, List<String> customHeadMsg) {
        // Prefixes every column with the same custom lines, so EasyExcel stacks them as multi-row
        // heads. For example, custom ["X"] and headers ["Name","Age"] give
        // [["X","Name"],["X","Age"]].
        List<List<String>> list = new ArrayList<>();
        // A copy is taken so that changes to the caller's list do not reach the heads; null means
        // no prefix.
        List<String> finalCustomHeadMsg = customHeadMsg != null ? new ArrayList<>(customHeadMsg) : new ArrayList<>();

        headList.forEach(str -> {
            List<String> heads = new ArrayList<>(finalCustomHeadMsg);
            heads.add(str.toString());
            list.add(heads);
        });
        return list;
    }

    /**
     * Turns each row map into a value list in the map's own iteration order, not the header order,
     * so callers' maps must hold columns in header order. Slot i applies to the i-th value of
     * every row.
     */
    protected static List<List<Object>> assembleDataWithSlot(List<Object> dataList, List<Map<String, String>> exportFieldsSlot) {
        List<List<Object>> lists = new ArrayList<>(dataList.size());
        // Beans are looked up on every call through SpringUtils, so this static method needs a
        // running Spring context.
        ILiuLiDictServiceProxy liuLiDictService = SpringUtils.getBean(ILiuLiDictServiceProxy.class);
        ApplicationService applicationService = SpringUtils.getBean(ApplicationService.class);
        // Any environment other than PROD counts as dev; the warning is logged once per call, and
        // badge slots read the environment again below.
        boolean isDev = applicationService.getEnvType() != EnvType.PROD;
        if (isDev) {
            LOGGER.warn("\u5f00\u53d1\u6a21\u5f0f\u5bfc\u51fa\u4e0d\u83b7\u53d6\u5b57\u5178\u952e");
        }
        dataList.forEach(item -> {
            List<Object> data = new ArrayList<>();
            // The raw cast requires every item to be a Map; any other item throws
            // ClassCastException.
            List<Object> valuesList = new ArrayList<>(((Map) item).values());
            IntStream.range(0, valuesList.size()).forEach(index -> {
                Object value = valuesList.get(index);
                // 空值统一显示为 --，再按插槽类型处理
                value = (value == JSONObject.NULL) ? "--" : Objects.requireNonNullElse(value, "--");
                // Rows with more values than slots get no slot for the extra columns, and those
                // values pass through.
                Map<String, String> slot = ((!exportFieldsSlot.isEmpty() && exportFieldsSlot.size() > index) ?
                        exportFieldsSlot.get(index) : null);
                if (slot != null) {
                    // A header with no columnJson entry has an empty slot and passes through.
                    value = switch (slot.getOrDefault("slotType", "")) {
                        // Numeric strings are parsed as double and then rounded, so "3.14159" gives
                        // 3.1416 for fourDecimal and 3.14 for towDecimal. Non-numeric values pass
                        // through unchanged.
                        case "fourDecimal" -> NumberUtil.isNumber(value.toString()) ? NumberUtil.round(
                                NumberUtil.parseDouble(value.toString(), 0D), 4) : value;
                        // The case label is spelled towDecimal, so a columnJson slotType must use
                        // that exact spelling to get two-place rounding.
                        case "towDecimal" -> NumberUtil.isNumber(value.toString()) ? NumberUtil.round(
                                NumberUtil.parseDouble(value.toString(), 0D), 2) : value;
                        // Numeric strings become int values through NumberUtil.parseInt with a
                        // default of 0.
                        case "int" -> NumberUtil.isNumber(value.toString()) ? NumberUtil.parseInt(value.toString(), 0) : value;
                        // Labels are looked up only in PROD and only when the slot names a key
                        // map. A null label keeps the raw value as a string; for example, a value
                        // 1 with no label is written as "1".
                        case "badge" -> (slot.get("slotKeyMap") != null && applicationService.getEnvType() == EnvType.PROD) ?
                                Optional.ofNullable(liuLiDictService.getDictLabel(slot.get("slotKeyMap"), value.toString()))
                                        .orElse(value.toString()) : value;
                        // An unknown or empty slotType leaves the value as it is.
                        default -> value;
                    };
                }
                data.add(value);
            });
            lists.add(data);
        });
        return lists;
    }

    /**
     * 解析数据-按字段顺序取值
     *
     * @param dataList  值
     * @param fields fields
     * @return List<List < Object>>
     */
    private static List<List<Object>> assembleDataWithFields(List<Object> dataList, List<String> fields) {
        // Values are taken in the order of fields, so columns match the header order whatever the
        // map order is. A key missing from the map yields null, while an org.json NULL becomes --.
        // No slot conversion is applied on this path.
        List<List<Object>> lists = new ArrayList<>(dataList.size());
        dataList.forEach(item -> {
            List<Object> data = new ArrayList<>();
            fields.forEach(field -> {
                Object v = ((Map) item).get(field);
                if (JSONObject.NULL == v) {
                    v = "--";
                }
                data.add(v);
            });
            lists.add(data);
        });
        return lists;
    }


    /**
     * Same writer setup as the shorter overloads, plus the progress handler; dataSize is the
     * source row count that is handed to the handler.
     */
    protected static ExcelWriterBuilder write(String type, OutputStream os, ExcelConstant constants, boolean isCustomStyle
            , List<Object> style, boolean hasAppoint, List<Object> appointCell, List<String> customHeadMsg, int dataSize,
                                              String taskName
            , String userId) {
        // A handler is fetched from the factory on every call and is initialised with the row
        // count, task name and user id before it is registered.
        ExportStaffProgressWriteHandler exportStaffProgressWriteHandler = exportStaffProgressWriteHandlerObjectFactory.getObject();
        exportStaffProgressWriteHandler.init(dataSize, taskName, userId);
        return EasyExcel.write(os)
                .autoCloseStream(false)
                .useDefaultStyle(false)
                .registerConverter(new ExcelBigNumberConvert())
                .registerConverter(new StringConverter())
                .registerConverter(new CharacterConverter())
                .registerConverter(new BaseDateConverter.LocalDateTimeConverter())

                .excelType(ExcelTypeEnum.valueOf(type))
                // 自适应最长度
                .registerWriteHandler(new LongestMatchColumnWidthStyleStrategy())
                // 自定义样式
                .registerWriteHandler(new CustomCellStyleHandler(customHeadMsg))
                .registerWriteHandler(new SimpleRowHeightStyleStrategy((short) 20, (short) 20))
                .registerWriteHandler(new SimpleColumnWidthStyleStrategy(20))
                // 导出进度监听
                .registerWriteHandler(exportStaffProgressWriteHandler);

    }

    /**
     * 合并格式化数据
     */
    public static JSONArray mergeJsonData(JSONArray mappings, JSONArray baseArray) {
        // For each base row, builds one object keyed by every mapping's tablename, each holding
        // only those of the row's values whose keys appear in that mapping's data. For example,
        // mapping {tablename:"t", data:{name:"Name"}} and row {name:"Ann", age:3} give
        // {t:{name:"Ann"}}. Keys absent from the row are skipped rather than set to null, and two
        // mappings with the same tablename leave only the later one.
        JSONArray resultArray = new JSONArray();

        // 遍历基础数据中的每个对象
        for (int i = 0; i < baseArray.length(); i++) {
            JSONObject baseObject = baseArray.getJSONObject(i);

            JSONObject finalObject = new JSONObject();

            // 遍历映射配置
            for (int j = 0; j < mappings.length(); j++) {
                JSONObject mapping = mappings.getJSONObject(j);
                String tableName = mapping.getString("tablename");
                JSONObject mappedData = mapping.getJSONObject("data");

                JSONObject newObject = new JSONObject();

                // 遍历数据字段，从基础数据中提取相应字段
                for (String key : mappedData.keySet()) {
                    if (baseObject.has(key)) {
                        newObject.put(key, baseObject.get(key));
                    }
                }

                // 将新的对象添加到最终对象中
                finalObject.put(tableName, newObject);
            }

            // 将最终对象添加到结果数组中
            resultArray.put(finalObject);
        }

        return resultArray;
    }


    /**
     * 导入excel
     *
     * @param is       输入流
     * @param headList 表头
     * @return 读取到的数据列表
     */
    public <T> List<T> importExcel(InputStream is, JSONArray headList) {
        // Reads the first sheet synchronously, using single-row heads built from headList and a
        // number-to-date converter. The input stream is left open for the caller to close.
        return EasyExcel.read(is)
                .registerConverter(new NumberToDateConverter())
                .head(assembleHead(headList))
                .autoCloseStream(false)
                .sheet()
                .doReadSync();
    }


    /**
     * 导入excel
     *
     * @param is         输入流
     * @param headMap    属性
     * @param isValidate 是否需要对导入内容格式校验
     * @return 返回 ExcelResult
     */
    @Override
    public <T> ExcelResult<T> importExcel(InputStream is, Map<String, Object> headMap, boolean isValidate) {
        // The listener receives the validation flag and the header map. LocalDateTime, LocalDate
        // and LocalTime converters are registered, and the listener's result is returned after
        // doRead finishes.
        DefaultExcelListener<T> listener = new DefaultExcelListener<>(isValidate, headMap);
        EasyExcel.read(is, listener)
                .sheet()
                .registerConverter(new BaseDateConverter.LocalDateTimeConverter())
                .registerConverter(new BaseDateConverter.LocalDateConverter())
                .registerConverter(new BaseDateConverter.LocalTimeConverter())
                .doRead();
        return listener.getExcelResult();
    }

    /**
     * 根据json获取表头
     *
     * @param jsonArray 表头映射配置
     * @return map
     */
    @Override
    public Map<String, Object> getTableHeaders(JSONArray jsonArray) {
        // Inverts every mapping's data object from key-to-title into title-to-key; for example,
        // data {name:"Name"} gives {"Name":"name"}. When two mappings share a title, the later
        // mapping's key wins. Each data value must be a string or getString throws.
        Map<String, Object> headers = new HashMap<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            JSONObject data = jsonObject.getJSONObject("data");
            for (String key : data.keySet()) {
                headers.put(data.getString(key), key);
            }
        }

        return headers;
    }


    /**
     * 生成excel到服务器 方法
     *
     * @param dataList      列表对象
     * @param headList      head
     * @param customHeadMsg 自定义表头信息
     * @return 下载链接
     */
    public String asyncExportExcelToServer(List<Object> dataList, JSONArray headList, String sheetName,
                                           List<String> customHeadMsg, String taskName, String userId) {
        // Delegates with no style options and an empty slot list, so values get only the
        // null-to-dash handling.
        return asyncExportExcelToServer(dataList, headList, sheetName, null, false, null,
                false, null, customHeadMsg, taskName, userId, new ArrayList<>());
    }

    /**
     * 生成excel到服务器 方法
     *
     * @param dataList      列表对象
     * @param headList      head
     * @param customHeadMsg 自定义表头信息
     * @return 下载链接
     */
    public String asyncExportExcelToServer(List<Object> dataList, JSONArray headList, String sheetName,
                                           List<String> customHeadMsg, String taskName, String userId, JSONObject queryParams) {
        // Slots come from queryParams' columnJson, matched to headList by title.
        return asyncExportExcelToServer(dataList, headList, sheetName, null, false, null,
                false, null, customHeadMsg, taskName, userId,
                this.getExportFieldsSlot(queryParams, headList));
    }

    /**
     * 生成excel到服务器 方法
     *
     * @param dataList         列表对象
     * @param headList         head
     * @param sheetName        sheet名
     * @param style            样式
     * @param hasStyle         是否有样式标识
     * @param constant         常量
     * @param hasAppoint       是否指定了
     * @param appointCell      appoint cell
     * @param customHeadMsg    自定义表头信息
     * @param taskName         任务名
     * @param userId           用户id
     * @param exportFieldsSlot 上传字段插槽
     * @return 下载链接
     */
    private String asyncExportExcelToServer(List<Object> dataList, JSONArray headList, String sheetName,
                                            List<Object> style, boolean hasStyle, ExcelConstant constant,
                                            boolean hasAppoint, List<Object> appointCell, List<String> customHeadMsg, String taskName,
                                            String userId, List<Map<String, String>> exportFieldsSlot) {
        try {
            // Sets the thread's page limit before the size checks below.
            String type = getExcelType(dataList.size(), headList.length());
            // The sheet name becomes name, an underscore, a UUID and the extension; it also serves
            // as the stored file name, so each export gets its own file.
            sheetName = encodingFilename(sheetName, type);
            // Also creates the EXCEL directory when it is absent.
            String filePath = getFilePath();
            String fileName = getFileName(sheetName);

            List<List<String>> head = assembleHead(headList, customHeadMsg);
            List<List<Object>> data = assembleDataWithSlot(dataList, exportFieldsSlot);
            int dataSize = dataList.size();
            // try-with-resources closes the file after the writer finishes, because the writer is
            // built not to close the stream itself.
            try (FileOutputStream fos = new FileOutputStream(resolveOutputFile(filePath, fileName))) {
                if (dataSize > pageMaxSize.get()) {
                    // 分页导出
                    ExcelWriter writer = write(type, fos, constant, hasStyle, style, hasAppoint, appointCell, customHeadMsg, dataSize,
                            taskName, userId).build();
                    // Paged sheets are named Sheet0, Sheet1 and so on, rather than after the
                    // encoded sheet name.
                    branchSheet("Sheet", writer, head, data, null);
                    writer.finish();
                } else {
                    ExcelWriterBuilder builder = write(type, fos, constant, hasStyle, style, hasAppoint, appointCell, customHeadMsg, dataSize,
                            taskName, userId);
                    builder.sheet(sheetName).head(head).doWrite(data);
                }
            }
            // The URL is built from the EXCEL category and the generated file name.
            return filePathUtil.getFileDownloadUrlByServer("EXCEL", fileName);
        } catch (Exception e) {
            // Any failure, including file creation, paging and dictionary lookups, is rethrown as
            // a RuntimeException with its cause.
            throw new RuntimeException("\u521b\u5efaExcel\u5f02\u5e38\uff01", e);
        }
    }

    /**
     * 生成excel到服务器 方法
     *
     * @param dataList         列表对象
     * @param headList         head
     * @param fields           fields
     * @param sheetName        sheet名
     * @param style            样式
     * @param hasStyle         是否有样式标识
     * @param constant         常量
     * @param hasAppoint       是否指定了
     * @param appointCell      appoint cell
     * @param customHeadMsg    自定义表头信息
     * @param exportFieldsSlot 上传字段插槽
     * @return 下载链接
     */
    private String exportExcelToServer(List<Object> dataList, JSONArray headList, List<String> fields,
                                       String sheetName, List<Object> style, boolean hasStyle, ExcelConstant constant,
                                       boolean hasAppoint, List<Object> appointCell, List<String> customHeadMsg,
                                       List<Map<String, String>> exportFieldsSlot) {
        // Same flow as asyncExportExcelToServer but without the progress handler. When fields is
        // given, values are picked by field name instead of map order and slots are ignored.
        try {
            String type = getExcelType(dataList.size(), headList.length());
            sheetName = encodingFilename(sheetName, type);
            String filePath = getFilePath();
            String fileName = getFileName(sheetName);

            List<List<String>> head = assembleHead(headList, customHeadMsg);
            List<List<Object>> data = fields == null ? assembleDataWithSlot(dataList, exportFieldsSlot)
                    : assembleDataWithFields(dataList, fields);
            int dataSize = dataList.size();
            try (FileOutputStream fos = new FileOutputStream(resolveOutputFile(filePath, fileName))) {
                if (dataSize > pageMaxSize.get()) {
                    // 分页导出
                    ExcelWriter writer = write(type, fos, constant, hasStyle, style, hasAppoint, appointCell, customHeadMsg).build();
                    branchSheet("Sheet", writer, head, data, null);
                    writer.finish();
                } else {
                    ExcelWriterBuilder builder = write(type, fos, constant, hasStyle, style, hasAppoint, appointCell, customHeadMsg);
                    builder.sheet(sheetName).head(head).doWrite(data);
                }
            }
            return filePathUtil.getFileDownloadUrlByServer("EXCEL", fileName);
        } catch (Exception e) {
            throw new RuntimeException("\u521b\u5efaExcel\u5f02\u5e38\uff01", e);
        }
    }

    /**
     * 生成excel到服务器 方法
     *
     * @param dataList  值
     * @param headList  head
     * @param sheetName sheet名
     * @return 下载链接
     */
    public String exportExcelToServer(List<Object> dataList, JSONArray headList, String sheetName) {
        List<String> headerMsg = new ArrayList<>();
        // A single custom header line, a fixed label followed by DateTools.getNow2, is stacked
        // above every column title.
        headerMsg.add("\u5bfc\u51fa\u65f6\u95f4\uff1a" + DateTools.getNow2());
        return exportExcelToServer(dataList, headList, null, sheetName, null, false, null,
                false, null, headerMsg, new ArrayList<>());
    }

    /**
     * 生成excel到服务器 方法
     *
     * @param dataList      值
     * @param headList      head
     * @param sheetName     sheet名
     * @param customHeadMsg 自定义表头信息
     * @param queryParams   查询参数json
     * @return 下载链接
     */
    public String exportExcelToServer(List<Object> dataList, JSONArray headList, String sheetName,
                                      List<String> customHeadMsg, JSONObject queryParams) {
        // Slots are built from the columnJson in queryParams so that rounding, int and badge
        // conversions apply per column.
        return exportExcelToServer(dataList, headList, null, sheetName, null, false, null,
                false, null, customHeadMsg, this.getExportFieldsSlot(queryParams, headList));
    }

    /**
     * 生成excel到服务器 方法
     *
     * @param dataList      值
     * @param headList      head
     * @param sheetName     sheet名
     * @param customHeadMsg 自定义表头信息
     * @return 下载链接
     */
    public String exportExcelToServer(List<Object> dataList, JSONArray headList, String sheetName, List<String> customHeadMsg) {
        // No slots are passed, so values are written as they are apart from the null-to-dash
        // handling.
        return exportExcelToServer(dataList, headList, null, sheetName, null, false, null,
                false, null, customHeadMsg, new ArrayList<>());
    }

    /**
     * 生成excel到服务器 方法
     *
     * @param dataList  值
     * @param fieldList 字段列表，格式为 字段:表头
     * @param sheetName sheet名
     * @return 下载链接
     */
    public String exportExcelToServerByFieldList(List<Object> dataList, JSONArray fieldList, String sheetName) {
        // Each entry must be a String of the form field:title; for example, "name:Name" adds field
        // name and header Name. A non-string entry throws ClassCastException, an entry without a
        // colon throws ArrayIndexOutOfBoundsException, and text after a second colon is dropped.
        JSONArray headList = new JSONArray();
        List<String> fields = new ArrayList<>(fieldList.length());
        for (Object entry : fieldList) {
            fields.add(((String) entry).split(":")[0]);
            headList.put(((String) entry).split(":")[1]);
        }
        // Uses no custom header lines and no slots; the field list drives the value order.
        return exportExcelToServer(dataList, headList, fields, sheetName, null, false, null,
                false, null, new ArrayList<>(), new ArrayList<>());
    }

    /**
     * Only local files are read: with isRemote true, an empty array is returned at once, and a
     * null isRemote throws on unboxing.
     */
    public JSONArray readExcelByV3Json(String filepath, String jsonName, Boolean isRemote) {
        // Backslashes are turned into forward slashes before the path is opened.
        filepath = filepath.replaceAll("\\\\", "/");

        filepath = filepath.replace("\\", "/");
        JSONArray result = new JSONArray();
        if (isRemote) {
            return result;
        }
        try {
            // The mapping JSON is read by name from impexp/imp on the classpath and decoded as
            // UTF-8.
            Resource resource = resourceLoader.getResource("classpath:/impexp/imp/" + jsonName);
            byte[] bytes = resource.getContentAsByteArray();
            JSONArray config = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
            // Reads the sheet with the title-to-key header map and no validation, then regroups
            // the rows by tablename.
            JSONArray basedata = new JSONArray(importExcel(new FileInputStream(filepath),
                    getTableHeaders(config), false).getList());
            return mergeJsonData(config, basedata);
        } catch (Exception e) {
            // Checked and unchecked failures alike are rethrown as RuntimeException with the cause
            // kept.
            throw new RuntimeException(e);
        }
    }

    /**
     * Same as the overload above, but the mapping array is passed in instead of being loaded by
     * name.
     */
    public JSONArray readExcelByV3Json(String filepath, JSONArray config, Boolean isRemote) {
        filepath = filepath.replaceAll("\\\\", "/");

        filepath = filepath.replace("\\", "/");
        JSONArray result = new JSONArray();
        if (isRemote) {
            return result;
        }
        try {
            JSONArray basedata = new JSONArray(importExcel(new FileInputStream(filepath),
                    getTableHeaders(config), false).getList());
            return mergeJsonData(config, basedata);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Asks for the EXCEL directory with an empty file name and creates it, with any parents, when
     * it does not exist.
     */
    protected String getFilePath() {
        String fullPath = filePathUtil.getFileFullPathByServer("EXCEL", "");
        // 如果目录不存在，创建目录
        File file = new File(fullPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return fullPath;
    }

    /**
     * A null name falls back to a random UUID with .xlsx; the exports here always pass the encoded
     * sheet name.
     */
    public String getFileName(String name) {
        return name == null ? UUID.randomUUID() + ".xlsx" : name;
    }

    /**
     * Joins the two strings by concatenation, so filePath must end with a separator or the target
     * falls outside base and is rejected. Both paths are normalised so that .. segments resolve
     * before the check. A name that leaves the directory or resolves to the directory itself
     * throws IllegalArgumentException; for example, "../x.xlsx" fails while "a_1.xlsx" passes.
     */
    private static File resolveOutputFile(String filePath, String fileName) {
        Path base = Paths.get(filePath).toAbsolutePath().normalize();
        Path target = Paths.get(filePath + fileName).toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IllegalArgumentException("Invalid file name: " + fileName);
        }
        return target.toFile();
    }


    /**
     * 获取导出字段对应special
     * [
     * {},
     * {slotType: "statusA", slotKeyMap: "key"}
     * ]
     *
     * @param queryParams 查询参数json
     * @param fields      字段list
     */
    public List<Map<String, String>> getExportFieldsSlot(JSONObject queryParams, JSONArray fields) {
        // A missing columnJson yields null, which the inner loop dereferences whenever fields is
        // non-empty.
        JSONArray columnJson = queryParams.optJSONArray("columnJson");
        List<Map<String, String>> exportFieldsSlot = new ArrayList<>();
        if (!fields.isEmpty()) {
            // One slot map per header, in header order, so slot i lines up with column i; a header
            // with no matching title gets an empty map.
            for (int i = 0; i < fields.length(); i++) {
                Map<String, String> slot = new HashMap<>();
                for (int j = 0; j < columnJson.length(); j++) {
                    // The first entry whose title equals the header wins. Each entry needs a
                    // string title or getString throws, and slotType is stored as an empty string
                    // when it is absent.
                    if (columnJson.getJSONObject(j).getString("title").equals(fields.getString(i))) {
                        slot.put("slotType", columnJson.getJSONObject(j).optString("slotType"));
                        if (columnJson.getJSONObject(j).has("slotKeyMap")) {
                            // slotKeyMap is copied only when present, so badge conversion is
                            // skipped for columns without it.
                            slot.put("slotKeyMap", columnJson.getJSONObject(j).optString("slotKeyMap"));
                        }
                        break;
                    }
                }
                exportFieldsSlot.add(slot);
            }
        }
        return exportFieldsSlot;
    }
}
