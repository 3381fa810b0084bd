/*
 * Drives a COM automation server through JACOB to import a CDS file, verify the resulting document
 * and collect the verification report paths. Each call creates its own loader and active-document
 * components and releases them before returning.
 */
package ru.welvatec.service.loader_light;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Variant;

import jakarta.ejb.LocalBean;
import jakarta.ejb.Stateless;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@LocalBean
@Stateless
public class LoaderLightService {

    /**
     * Suffixes are appended after a dot to the document name, so a document "X" yields
     * "X.sumrep.txt" and then "X.detrep.txt" in this order.
     */
    private static final String[] VERIFY_REPORT_NAMES = new String[]{"sumrep.txt", "detrep.txt"};

    /**
     * Метод для запуска на сервере Windows
     * Загружает файл в Light Loader и запускает верификацию
     */
    public List<String> verifyFile(String cdsFileName, String loaderPath) {

        // Created before the try so that the finally block always has a non-null loader to
        // release; creation throws if the ProgID is not registered.
        ActiveXComponent cLoader = new ActiveXComponent("Loader.Application");
        ActiveXComponent cActiveDoc = null;
        try {
            Variant vFileName = new Variant(cdsFileName);
            Variant vFolder = new Variant(loaderPath);

            // A false result from Import means the load failed and leads to the exception below.
            Variant vLoadResult = cLoader.invoke("Import", new Variant[]{vFileName, vFolder});
            List<String> listReports = new ArrayList<>();
            if (vLoadResult.getBoolean()) {
                cActiveDoc = cLoader.getPropertyAsComponent("ActiveDocument");
                String docName = cActiveDoc.getProperty("Name").getString();
                Variant vVerifyResult = cActiveDoc.invoke("Verify");
                if (vVerifyResult.getBoolean()) {
                    for (String prefReport : VERIFY_REPORT_NAMES) {
                        // The path is relative, so it resolves against the JVM working directory,
                        // not loaderPath. Missing files are skipped, leaving zero, one or two
                        // paths.
                        File fileReport = new File(docName + "." + prefReport);
                        if (fileReport.exists()) {
                            listReports.add(fileReport.getPath());
                        }
                    }
                    return listReports;
                } else {
                    throw new LoaderLightException("Файл " + cdsFileName + " не прошел валидацию в Light Loader");
                }
            } else {
                throw new LoaderLightException("Не удалось загрузить файл " + cdsFileName + " в Light Loader");
            }
        } finally {
            // Both COM objects are released on every path, so no loader instance outlives the call.
            if (cActiveDoc != null) {
                cActiveDoc.safeRelease();
            }
            cLoader.safeRelease();
        }
    }

}
