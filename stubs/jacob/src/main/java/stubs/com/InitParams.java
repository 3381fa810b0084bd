package stubs.com;

/**
 * Plain stand-in for the recognition engine's COM class "ABBYY.PassportReaderSdk.InitParams": the
 * parameters its Init takes.
 */
public class InitParams {

    private String appDataPath;
    private String customerProjectId;

    public String getAppDataPath() {
        return appDataPath;
    }

    public void setAppDataPath(String appDataPath) {
        this.appDataPath = appDataPath;
    }

    public String getCustomerProjectId() {
        return customerProjectId;
    }

    public void setCustomerProjectId(String customerProjectId) {
        this.customerProjectId = customerProjectId;
    }
}
