/*
 * Error report that sends only the common parameters and info.json, since collectExtra adds
 * nothing; its type is ERROR.
 */
package app.report;

import java.util.Map;

import report.ReportType;
import app.event.EventType;

/**
 * 错误上报
 */
public class ErrorReport extends BaseReport {

    public ErrorReport(EventType scene, Map<String, String> params) {
        super(scene, params);
    }

    @Override
    public ReportType getReportType() {
        return ReportType.ERROR;
    }

    @Override
    public void collectExtra() {

    }
}
