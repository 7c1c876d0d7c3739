package zaldetra.app.template;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import juno.io.Paths;

import zaldetra.api.ZplViewer;
import zaldetra.app.pdf.models.PdfCut;
import zaldetra.app.pdf.models.PdfImg;
import zaldetra.db.JsonMapper;
import zaldetra.utils.FileManager;
import zaldetra.utils.Log;

/**
 * A cutting template: the folder it watches, the files it takes, how pages are cut, printed or
 * exported, and its cut and image layers. Templates are kept as one JSON list in
 * {@link #FILE}; equality rests on the id, so a template read back equals the one written.
 */
public class PdfTemplate implements Comparable<PdfTemplate> {

    /** The JSON file that keeps every template. */
    public static final String FILE = Paths.join(FileManager.appDataDir, "data", "templates.json");
    /** The template file of the earlier version of the program, kept in its own data folder. */
    public static final String LEGACY_FILE = Paths.join(FileManager.USER_HOME, ".zaldetra_old", "data", "templates.json");

    public String id = UUID.randomUUID().toString();
    public String nombre = "";
    /** The folder the watcher polls; empty means none. */
    public String ruta = "";
    /** Accepted extensions, separated by commas. */
    public String extensiones = "pdf,txt,zpl";
    /** File-name pattern with the wildcards * and ?; empty accepts every name. */
    public String patronNombre = "";
    public boolean isUnzip;
    /** 0 moves the file to the trash, 1 changes its extension to {@link #nuevaExtension}. */
    public int postProccesingFieAction;
    public String nuevaExtension = "done";
    public String rutaSalida = FileManager.USER_HOME;
    public int paginaInicio = 1;
    /** Last page, inclusive; below 1 means through the last page. */
    public int paginaFin;
    public int copias = 1;
    public boolean noImpBlanco;
    public int noImpBlancoPorc = 99;
    public int noImpBlancoRgb = 0xFFFFFFFF;
    public boolean abrirAlImprimir = true;
    public boolean eliminaAlSalir;
    public String impresora;
    /** Margins in millimetres. */
    public float imageableX, imageableY;
    public boolean isUseCtrlMeasure;
    /** 1 landscape, 2 portrait, otherwise the paper shape decides. */
    public int orientacion;
    public ZplViewer.Config zplViewerConfig = new ZplViewer.Config();
    public List<PdfCut> cuts = new ArrayList<>();
    @JsonDeserialize(using = PdfImg.DeserializerList.class)
    public List<PdfImg> images = new ArrayList<>();

    public PdfTemplate() {
    }

    public File path() {
        return (ruta == null || ruta.isEmpty()) ? null : new File(ruta);
    }

    public boolean validExt(String ext) {
        if (ext == null || ext.isEmpty()) return false;
        for (String item : extensiones.split(",")) {
            if (item.trim().equalsIgnoreCase(ext)) return true;
        }
        return false;
    }

    /**
     * Matches the file name (without its folders) against {@link #patronNombre}, ignoring case.
     */
    public boolean validLookFileName(String name) {
        if (patronNombre == null || patronNombre.isEmpty()) return true;
        String regex = Pattern.quote(patronNombre).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(new File(name).getName()).matches();
    }

    /**
     * Renames the file to {@link #nuevaExtension}. The same file comes back when the rename fails.
     */
    public File changeExt(File file) throws Exception {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        File renamed = new File(file.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + "." + nuevaExtension);
        return file.renameTo(renamed) ? renamed : file;
    }

    @Override
    public int compareTo(PdfTemplate o) {
        return nombre.compareToIgnoreCase(o.nombre);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PdfTemplate && id.equals(((PdfTemplate) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return nombre;
    }

    public static List<PdfTemplate> readFile(File file) throws Exception {
        PdfTemplate[] array = JsonMapper.getInstance().readObject(file, PdfTemplate[].class);
        return new ArrayList<>(Arrays.asList(array));
    }

    public static void writeFile(File file, List<PdfTemplate> templates) throws Exception {
        JsonMapper.getInstance().writeObject(file, templates);
    }

    /** A missing or unreadable file gives an empty list (the error is logged). */
    public static List<PdfTemplate> read() {
        try {
            File file = new File(FILE);
            if (file.exists()) return readFile(file);
        } catch (Exception e) {
            Log.e("[PdfTemplate] read failed", e);
        }
        return new ArrayList<>();
    }

    public static void write(List<PdfTemplate> templates) {
        try {
            writeFile(FileManager.file(FILE), templates);
        } catch (Exception e) {
            Log.e("[PdfTemplate] write failed", e);
        }
    }

    /**
     * Adds the templates to the saved list, each replacing a saved one of the same id, and
     * returns how many. No template is an error, and nothing is saved then.
     */
    public static int importTemplates(List<PdfTemplate> templates) throws Exception {
        if (templates.isEmpty()) {
            throw new Exception("No templates found");
        }
        List<PdfTemplate> list = read();
        list.removeAll(templates);
        list.addAll(templates);
        write(list);
        return templates.size();
    }

    public static int importFile(File file) throws Exception {
        return importTemplates(readFile(file));
    }

    /** The earlier version's templates that are not in the list yet. */
    static List<PdfTemplate> legacyTemplates() throws Exception {
        File file = new File(LEGACY_FILE);
        if (!file.exists()) return new ArrayList<>();
        List<PdfTemplate> legacy = readFile(file);
        legacy.removeAll(read());
        return legacy;
    }

    public static int countLegacyTemplates() throws Exception {
        return legacyTemplates().size();
    }

    /**
     * The legacy file is renamed afterwards, so its templates are not offered again. Errors are
     * logged and give 0.
     */
    public static int importLegacyTemplates() {
        try {
            List<PdfTemplate> legacy = legacyTemplates();
            int count = legacy.isEmpty() ? 0 : importTemplates(legacy);
            File file = new File(LEGACY_FILE);
            file.renameTo(new File(file.getPath() + ".imported"));
            return count;
        } catch (Exception e) {
            Log.e("[PdfTemplate] importLegacyTemplates failed", e);
            return 0;
        }
    }
}
