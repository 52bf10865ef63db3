/*
 * Categories of report files, each with a fixed string name.
 */
package report;

/**
 * 上报文件的类别, 决定上报包的用途
 */
public enum ReportType {
    ERROR("error");

    private final String mName;

    ReportType(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
