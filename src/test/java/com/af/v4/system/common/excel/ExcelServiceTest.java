/*
 * Starts the ExcelExample context and drives ExcelService's exports and imports from end to end.
 * file.root points at a JUnit temporary folder, so server-side files land there. A dictionary
 * label is also set for the badge tests. Exports are checked by reading the produced bytes back
 * with EasyExcel or by opening them with POI. Imports get workbooks built by the xls helper or
 * directly with HSSFWorkbook, and the static helpers at the end turn rows, links and sheets into
 * plain Java values.
 */
package com.af.v4.system.common.excel;

import com.af.v4.system.common.excel.core.DefaultExcelListener;
import com.af.v4.system.common.excel.core.ExportStaffProgressWriteHandler;
import com.af.v4.system.common.excel.service.ExcelService;
import com.af.v4.system.common.file.utils.FilePathUtil;
import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.support.ExcelTypeEnum;
import jakarta.servlet.ServletOutputStream;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each job through ExcelService as Spring creates it, with the stand-ins, files under a temporary folder.
 */
@SpringBootTest(classes = ExcelExample.class)
@ExtendWith(OutputCaptureExtension.class)
class ExcelServiceTest {

    /**
     * One table, t_user, with f_name under the Name title and f_age under Age. The import tests
     * and the jar test share it.
     */
    private static final JSONArray CONFIG = new JSONArray("[{\"tablename\":\"t_user\",\"data\":{\"f_name\":\"Name\",\"f_age\":\"Age\"}}]");

    /**
     * Must be set before settings runs, because root::toString binds the current path at once and
     * would fail on null.
     */
    @TempDir
    static Path root;

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        // Read when the context starts, so every server export writes under the temporary folder.
        // The EXCEL folder check below relies on this.
        registry.add("file.root", root::toString);
        // Dictionary entry for key status and value 1. The PROD badge test expects Active for
        // value 1 and the raw text for value 2, which has no entry.
        registry.add("liuli.dict.status.1", () -> "Active");
    }

    @Autowired
    ExcelService excelService;

    // With the converters: a Long over 15 digits, a LocalDateTime, a null
    @Test
    void exportExcelSendsXlsAttachment() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The Long has 19 digits, so ExcelBigNumberConvert writes it as text. The LocalDateTime
        // goes through its converter's pattern, and the null cell is expected back as "--".
        ExcelService.exportExcel(List.of(row("name", "Alice", "id", 1234567890123456789L,
                "at", LocalDateTime.of(2026, 1, 2, 3, 4, 5), "none", null)),
                new JSONArray("[\"Name\",\"Id\",\"At\",\"None\"]"), "my report", response);

        String disposition = response.getHeader("Content-Disposition");
        // FileUtil encodes the space in the name as %20, and an underscore follows the name.
        assertTrue(disposition.startsWith("attachment; filename=my%20report_"), disposition);
        assertTrue(disposition.endsWith(".xls"), disposition);
        assertEquals(List.of(List.of("Name", "Id", "At", "None"), List.of("Alice", "1234567890123456789", "2026-01-02 03:04:05", "--")),
                read(new ByteArrayInputStream(response.getContentAsByteArray())));
    }

    @Test
    void exportExcelTurnsToXlsxAt256Columns() throws Exception {
        JSONArray head = new JSONArray();
        Map<String, Object> wide = new LinkedHashMap<>();
        // Builds 256 titles and 256 values. The test expects an export this wide to come out as
        // xlsx.
        for (int i = 0; i < 256; i++) {
            head.put("C" + i);
            wide.put("c" + i, i);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        ExcelService.exportExcel(List.of(wide), head, "wide", response);

        assertTrue(response.getHeader("Content-Disposition").endsWith(".xlsx"));
        List<List<String>> rows = read(new ByteArrayInputStream(response.getContentAsByteArray()));
        // Checking cell 255 in both the title row and the data row shows that no column was cut
        // off.
        assertEquals("C255", rows.get(0).get(255));
        assertEquals("255", rows.get(1).get(255));
    }

    // Another export picks its own type while this one is under way.
    @Test
    void exportExcelKeepsItsPageSizeWhileAnotherExportRuns() throws Exception {
        // Each time the big export asks for its stream, a whole small export runs on another
        // thread and is waited for.
        MockHttpServletResponse response = new MockHttpServletResponse() {
            @Override
            public ServletOutputStream getOutputStream() {
                CompletableFuture.runAsync(() -> ExcelService.exportExcel(List.of(row("n", 1)), new JSONArray("[\"N\"]"),
                        "small", new MockHttpServletResponse())).join();
                return super.getOutputStream();
            }
        };
        List<Object> rows = new ArrayList<>();
        // Writes 65531 single-column rows, and the assertion expects them all on one sheet.
        for (int i = 0; i < 65531; i++) {
            rows.add(row("n", i));
        }
        ExcelService.exportExcel(rows, new JSONArray("[\"N\"]"), "big", response);

        // Counts the sheets from the workbook's sheet list without reading any rows.
        assertEquals(1, EasyExcel.read(new ByteArrayInputStream(response.getContentAsByteArray())).build()
                .excelExecutor().sheetList().size());
    }

    @Test
    void exportTemplateFillsTheTemplate() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The template file supplies the Name and Age title row, and each map fills one row below
        // it.
        ExcelService.exportTemplate(List.of(row("name", "Alice", "age", 30), row("name", "Bob", "age", 41)),
                "users", "templates/users.xls", response);

        assertEquals(List.of(List.of("Name", "Age"), List.of("Alice", "30"), List.of("Bob", "41")),
                read(new ByteArrayInputStream(response.getContentAsByteArray())));
    }

    @Test
    void exportTemplateRefusesEmptyData() {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Empty data fails with IllegalArgumentException before anything is written, so no
        // download header is ever set.
        assertThrows(IllegalArgumentException.class,
                () -> ExcelService.exportTemplate(new ArrayList<>(), "users", "templates/users.xls", response));
        assertNull(response.getHeader("Content-Disposition"));
    }

    // The export time above the titles, the file in the Excel folder
    @Test
    void exportExcelToServerStampsTheExportTime() throws Exception {
        // The export time goes into row 0, and the file goes into the EXCEL folder.
        Path file = file(excelService.exportExcelToServer(List.of(row("name", "Alice", "age", 30)),
                new JSONArray("[\"Name\",\"Age\"]"), "users"));

        assertEquals(root.resolve("EXCEL"), file.getParent());
        // The file name is the sheet name, an underscore and 32 lowercase hex characters, then
        // .xls.
        assertTrue(file.getFileName().toString().matches("users_[0-9a-f]{32}\\.xls"), file.toString());
        List<List<String>> rows = read(Files.newInputStream(file));
        // The export time is only checked for today's date in ISO form.
        assertTrue(rows.get(0).get(0).contains(LocalDate.now().toString()), rows.get(0).get(0));
        // Titles and data follow at rows 1 and 2.
        assertEquals(List.of(List.of("Name", "Age"), List.of("Alice", "30")), rows.subList(1, 3));
    }

    @Test
    void customHeadRowsStandLeftAlignedAboveBoldTitles() throws Exception {
        // Two customHeadMsg lines take rows 0 and 1, so the title row moves to 2 and the data to
        // 3.
        Path file = file(excelService.exportExcelToServer(List.of(row("name", "Alice")),
                new JSONArray("[\"Name\"]"), "users", List.of("Line A", "Line B")));

        try (Workbook workbook = WorkbookFactory.create(file.toFile())) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals(List.of("Line A", "Line B", "Name", "Alice"),
                    List.of(text(sheet, 0), text(sheet, 1), text(sheet, 2), text(sheet, 3)));
            // Row 0 checks the left alignment of the head lines. Row 2 checks the bold, centred
            // title, and row 3 checks the thin border on content.
            assertEquals(HorizontalAlignment.LEFT, sheet.getRow(0).getCell(0).getCellStyle().getAlignment());
            CellStyle title = sheet.getRow(2).getCell(0).getCellStyle();
            assertEquals(HorizontalAlignment.CENTER, title.getAlignment());
            assertTrue(workbook.getFontAt(title.getFontIndex()).getBold());
            assertEquals(BorderStyle.THIN, sheet.getRow(3).getCell(0).getCellStyle().getBorderBottom());
        }
    }

    // Slots in DEV: badge stays raw; a header with no columnJson entry passes through
    @Test
    void slotsFormatEachColumn() throws Exception {
        // fourDecimal rounds 3.14159 to 3.1416, and towDecimal leaves 1000000.55 as is. int turns
        // 42.9 into 42, cutting off rather than rounding. The badge keeps the raw 1, and Plain has
        // no columnJson entry so it stays x.
        assertEquals(List.of("3.1416", "1000000.55", "42", "1", "x"), exportWithSlots(row("four", "3.14159",
                "two", "1000000.55", "int", "42.9", "badge", "1", "plain", "x")).get(0));
    }

    @Test
    void exportByFieldListTakesValuesByName() throws Exception {
        // The row map holds age before name. Each "key:Title" entry pairs a field key with a
        // title, so values are found by key, not by map order.
        Path file = file(excelService.exportExcelToServerByFieldList(List.of(row("age", 30, "name", "Alice")),
                new JSONArray("[\"name:Name\",\"age:Age\"]"), "users"));

        assertEquals(List.of(List.of("Name", "Age"), List.of("Alice", "30")), read(Files.newInputStream(file)));
    }

    @Test
    void sheetNameLeavingTheFolderIsRefused() {
        // A sheet name starting with ../ is refused, with the IllegalArgumentException wrapped in
        // a RuntimeException.
        RuntimeException e = assertThrows(RuntimeException.class, () -> excelService.exportExcelToServer(
                List.of(row("name", "Alice")), new JSONArray("[\"Name\"]"), "../users", new ArrayList<>()));
        assertTrue(e.getCause() instanceof IllegalArgumentException);
    }

    // With a Character value
    @Test
    void asyncExportReportsProgressToTheEnd(CapturedOutput output) throws Exception {
        // 'Y' and 'N' go through CharacterConverter. With two data rows, progress is logged at 50%
        // after the first and 100% after the second.
        Path file = file(excelService.asyncExportExcelToServer(List.of(row("name", "Alice", "flag", 'Y'), row("name", "Bob", "flag", 'N')),
                new JSONArray("[\"Name\",\"Flag\"]"), "users", new ArrayList<>(), "nightly", "u1", new JSONObject("{\"columnJson\":[]}")));

        assertEquals(List.of(List.of("Name", "Flag"), List.of("Alice", "Y"), List.of("Bob", "N")), read(Files.newInputStream(file)));
        assertTrue(output.getOut().contains("[nightly] of user [u1]: 50%"));
        assertTrue(output.getOut().contains("[nightly] of user [u1]: 100%"));
    }

    @Test
    void importExcelWithTheCallersListener() throws Exception {
        Path file = xls(List.of(List.of("Name", "Age"), List.of("Alice", 30)));
        // The caller's listener maps only the Name column, so Age is dropped from the row.
        List<Object> rows = ExcelService.importExcel(Files.newInputStream(file),
                new DefaultExcelListener<>(false, Map.of("Name", "f_name"))).getList();

        // Map.equals ignores order, so the LinkedHashMap row compares equal to Map.of.
        assertEquals(List.of(Map.of("f_name", "Alice")), rows);
    }

    @Test
    void importExcelKeysRowsByField() throws Exception {
        // The header order differs from CONFIG and has an extra column. Titles decide the fields,
        // so Extra is dropped and the age comes back as the text "30".
        Path file = xls(List.of(List.of("Extra", "Age", "Name"), List.of("e", 30, "Alice")));
        // getTableHeaders turns CONFIG into the title-to-field map that importExcel takes.
        List<Object> rows = excelService.importExcel(Files.newInputStream(file), excelService.getTableHeaders(CONFIG), true).getList();

        assertEquals(List.of(Map.of("f_name", "Alice", "f_age", "30")), rows);
    }

    @Test
    void importExcelValidationStopsOnAMissingTitle() throws Exception {
        Path file = xls(List.of(List.of("Name"), List.of("Alice")));
        Map<String, Object> headMap = excelService.getTableHeaders(CONFIG);

        // With validation on, the missing Age title stops the read and the message names it. With
        // validation off, the same file still yields a row.
        Exception e = assertThrows(Exception.class, () -> excelService.importExcel(Files.newInputStream(file), headMap, true));
        assertTrue(e.getMessage().contains("Age"), e.getMessage());
        assertFalse(excelService.importExcel(Files.newInputStream(file), headMap, false).getList().isEmpty());
    }

    // Date-formatted numbers as date text, other numbers as plain number text
    @Test
    void importUnderAHeadReadsDatesAndNumbers() throws Exception {
        // Built with POI so that each cell can carry its own data format.
        Path file = root.resolve("dates.xls");
        try (HSSFWorkbook workbook = new HSSFWorkbook(); OutputStream os = Files.newOutputStream(file)) {
            Sheet sheet = workbook.createSheet();
            sheet.createRow(0).createCell(0).setCellValue("When");
            Row data = sheet.createRow(1);
            Cell when = data.createCell(0);
            when.setCellValue(LocalDateTime.of(2026, 1, 2, 3, 4, 5));
            // m/d/yy h:mm is a date format, so the serial number comes back as date text with
            // seconds.
            when.setCellStyle(format(workbook, "m/d/yy h:mm"));
            Cell amount = data.createCell(1);
            amount.setCellValue(12.5);
            // 0.00 is not a date format, so 12.5 comes back as "12.5", not "12.50".
            amount.setCellStyle(format(workbook, "0.00"));
            workbook.write(os);
        }
        // The header row holds only When, yet column 1 still comes back, keyed by its index.
        List<Map<Integer, String>> rows = excelService.importExcel(Files.newInputStream(file), new JSONArray("[\"When\",\"Amount\"]"));

        assertEquals(List.of(Map.of(0, "2026-01-02 03:04:05", 1, "12.5")), rows);
    }

    @Test
    void readExcelByV3JsonGroupsRowsByTable() throws Exception {
        // The expected result puts Name and Age under t_user and Note under t_note, with one
        // object per row.
        Path file = xls(List.of(List.of("Name", "Age", "Note"), List.of("Alice", 30, "n")));

        JSONArray json = excelService.readExcelByV3Json(file.toString(), "users.json", false);
        assertTrue(new JSONArray("[{\"t_user\":{\"f_name\":\"Alice\",\"f_age\":\"30\"},\"t_note\":{\"f_note\":\"n\"}}]").similar(json), json.toString());
        // With the flag set to true, the result for this file is empty.
        assertTrue(excelService.readExcelByV3Json(file.toString(), "users.json", true).isEmpty());
    }

    // Run from a packaged jar, where the config lies inside the jar
    @Test
    void readExcelByV3JsonReadsTheConfigInsideAJar(@Autowired ObjectFactory<ExportStaffProgressWriteHandler> progress,
                                                   @Autowired FilePathUtil filePathUtil) throws Exception {
        // A jar whose only entry is impexp/imp/users.json, written into the temporary folder.
        Path jar = root.resolve("app.jar");
        try (JarOutputStream os = new JarOutputStream(Files.newOutputStream(jar))) {
            os.putNextEntry(new JarEntry("impexp/imp/users.json"));
            os.write(CONFIG.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The class loader has no parent, so the config can only come from this jar. The service
        // is built by hand from the progress and file-path beans.
        ExcelService inJar = new ExcelService(new DefaultResourceLoader(new URLClassLoader(new URL[]{jar.toUri().toURL()}, null)),
                progress, filePathUtil);
        Path file = xls(List.of(List.of("Name", "Age"), List.of("Alice", 30)));

        JSONArray json = inJar.readExcelByV3Json(file.toString(), "users.json", false);
        // The jar holds CONFIG, which has no Note column, so only t_user comes back.
        assertTrue(new JSONArray("[{\"t_user\":{\"f_name\":\"Alice\",\"f_age\":\"30\"}}]").similar(json), json.toString());
    }

    // In PROD a badge shows the dictionary's label, or the raw value where the dictionary has none.
    // This context is created after the one above, so SpringUtils serves it from here on.
    @Nested
    @TestPropertySource(properties = "application.env=PROD")
    class InProduction {

        @Test
        void badgeShowsTheDictionaryLabel() throws Exception {
            List<List<String>> rows = exportWithSlots(row("four", "1", "two", "1", "int", "1", "badge", "1", "plain", "1"),
                    row("four", "2", "two", "2", "int", "2", "badge", "2", "plain", "2"));
            // Value 1 shows the Active label; value 2 has no dictionary entry and stays "2".
            assertEquals("Active", rows.get(0).get(3));
            assertEquals("2", rows.get(1).get(3));
        }
    }

    @SafeVarargs
    private List<List<String>> exportWithSlots(Map<String, Object>... rows) throws Exception {
        // Four columns get a slotType, and the Badge slot names its dictionary key, status. Plain
        // has no entry.
        JSONObject queryParams = new JSONObject("{\"columnJson\":[{\"title\":\"Four\",\"slotType\":\"fourDecimal\"},"
                + "{\"title\":\"Two\",\"slotType\":\"towDecimal\"},{\"title\":\"Int\",\"slotType\":\"int\"},"
                + "{\"title\":\"Badge\",\"slotType\":\"badge\",\"slotKeyMap\":\"status\"}]}");
        JSONArray head = new JSONArray("[\"Four\",\"Two\",\"Int\",\"Badge\",\"Plain\"]");
        // The cast spreads the maps as separate list elements instead of one array element.
        Path file = file(excelService.exportExcelToServer(List.of((Object[]) rows), head, "slots", new ArrayList<>(), queryParams));
        List<List<String>> read = read(Files.newInputStream(file));
        // Drops the title row so that index 0 is the first data row.
        return read.subList(1, read.size());
    }

    /**
     * Arguments alternate key and value. An odd count fails at keysAndValues[i + 1].
     */
    private static Map<String, Object> row(Object... keysAndValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    private static Path file(String link) {
        // Turns a file: link returned by the service back into a path.
        return Paths.get(URI.create(link));
    }

    private static Path xls(List<List<Object>> rows) {
        // System.nanoTime keeps the names apart when one test writes several files.
        Path file = root.resolve("in-" + System.nanoTime() + ".xls");
        EasyExcel.write(file.toFile()).excelType(ExcelTypeEnum.XLS).sheet().doWrite(rows);
        return file;
    }

    private static List<List<String>> read(InputStream is) {
        // headRowNumber(0) treats every row as data, so the titles come back as the first list.
        List<Map<Integer, String>> rows = EasyExcel.read(is).headRowNumber(0).sheet().doReadSync();
        return rows.stream().map(cells -> (List<String>) new ArrayList<>(cells.values())).toList();
    }

    private static String text(Sheet sheet, int row) {
        return sheet.getRow(row).getCell(0).getStringCellValue();
    }

    private static CellStyle format(Workbook workbook, String format) {
        CellStyle style = workbook.createCellStyle();
        // getFormat returns the index of a built-in format, or adds the text as a new one.
        style.setDataFormat(workbook.createDataFormat().getFormat(format));
        return style;
    }
}
