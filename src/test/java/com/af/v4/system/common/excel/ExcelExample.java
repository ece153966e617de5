/*
 * Starts a Spring Boot context without a web server, scanning the common packages so that
 * ExcelService and its collaborators are created as beans. It then exports two map rows to a file
 * and reads that file back with a table-mapping config. exportExcelToServer returns a file URI,
 * which main turns into a path before passing it to readExcelByV3Json. ExcelServiceTest starts
 * this same class as its Spring configuration.
 */
package com.af.v4.system.common.excel;

import com.af.v4.system.common.excel.service.ExcelService;
import org.json.JSONArray;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the library as the platform does, exports a few rows to the server and reads them back.
 */
@SpringBootApplication(scanBasePackages = "com.af.v4.system.common")
public class ExcelExample {

    public static void main(String[] args) {
        // try-with-resources closes the context, and its beans, once both calls have finished.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ExcelExample.class)
                .web(WebApplicationType.NONE).run(args)) {
            ExcelService excelService = context.getBean(ExcelService.class);
            List<Object> rows = new ArrayList<>();
            rows.add(row("Alice", 30));
            rows.add(row("Bob", 41));
            String link = excelService.exportExcelToServer(rows, new JSONArray("[\"Name\",\"Age\"]"), "users", new ArrayList<>());
            System.out.println("Download link: " + link);

            // Each config entry names a table and maps its field keys to header titles: f_name
            // reads the Name column and f_age reads the Age column.
            JSONArray config = new JSONArray("[{\"tablename\":\"t_user\",\"data\":{\"f_name\":\"Name\",\"f_age\":\"Age\"}}]");
            // Paths.get accepts only a URI whose file system is available, such as a file: link.
            // URI.create fails on text that is not a valid URI.
            String filepath = Paths.get(URI.create(link)).toString();
            System.out.println("Read back: " + excelService.readExcelByV3Json(filepath, config, false));
        }
    }

    /**
     * A LinkedHashMap keeps the values in insertion order, the same order as the titles.
     */
    private static Map<String, Object> row(String name, int age) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("name", name);
        row.put("age", age);
        return row;
    }
}
