import com.tortadex.export.api.CustomExport;
import com.tortadex.export.api.CustomExportUtil;

/**
 * A caller of the module: starts it, exports one HTML and one file request, prints both and stops.
 */
public class ExportExample
{
    public static void main(String[] args) throws Exception {
        CustomExportUtil.startCustomExport(null, args.length > 0 ? args[0] : "example/export.properties");
        try {
            CustomExport html = new CustomExport();
            html.setParameter("outType", "HTML");
            html.setParameter("content", "<h1>Quarterly report</h1>");
            System.out.println("HTML export: " + CustomExportUtil.exportFromPhantomjs(html));

            CustomExport file = new CustomExport();
            file.setParameter("outType", "PDF");
            file.setParameter("content", "Quarterly report");
            file.setParameter("filename", "target/report.pdf");
            System.out.println("File export: " + CustomExportUtil.exportFromPhantomjs(file));
        } finally {
            CustomExportUtil.stopCustomExport();
        }
        // PhantomTracker's thread is not a daemon.
        System.exit(0);
    }
}
