/*
 * Tracks export progress as rows are written. init sets the expected row count and resets the
 * counters. afterRowDispose then counts each non-head row and logs whenever the whole-number
 * percent goes up. The prototype scope gives each lookup its own counters. If init is not called,
 * dataSize stays 0 and nothing is logged.
 */
package com.af.v4.system.common.excel.core;

import com.alibaba.excel.write.handler.RowWriteHandler;
import com.alibaba.excel.write.handler.context.RowWriteHandlerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 导出进度监听：counts the data rows as they are written and logs the task's progress for its user
 * each time the whole percent rises. A fresh one serves each export.
 */
@Component
@Scope("prototype")
public class ExportStaffProgressWriteHandler implements RowWriteHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExportStaffProgressWriteHandler.class);

    private int dataSize;

    private String taskName;

    private String userId;

    private int written;

    private int percent;

    public void init(int dataSize, String taskName, String userId) {
        this.dataSize = dataSize;
        this.taskName = taskName;
        this.userId = userId;
        this.written = 0;
        this.percent = 0;
    }

    @Override
    public void afterRowDispose(RowWriteHandlerContext context) {
        if (Boolean.TRUE.equals(context.getHead()) || dataSize <= 0) {
            return;
        }
        written++;
        // The long product avoids int overflow on large counts. With dataSize 2, the first row
        // gives 50 and the second gives 100. min caps the value at 100 if more rows come than were
        // announced.
        int now = (int) Math.min(100, written * 100L / dataSize);
        // Only increases are logged. With dataSize 1000, rows 1 to 9 log nothing and row 10 logs
        // 1%.
        if (now > percent) {
            percent = now;
            LOGGER.info("Export task [{}] of user [{}]: {}%", taskName, userId, percent);
        }
    }
}
