/*
 * Prints the document through the Java print API after the inherited cutting step. cutPages first
 * runs the superclass cutting, then finds the printer named in the template and wraps every page
 * in one Book with a page format built from the template's margins and orientation. When
 * isUseCtrlMeasure is set, the printer's own dialog is shown, and the Book is rebuilt with a
 * full-page format and a plain PDFPrintable. cutPagesAndSave saves only after cutPages reports
 * success. Both getOrient overloads map orientacion the same way: 1 is landscape, 2 is portrait,
 * and anything else follows the paper's shape.
 */
package zaldetra.app.pdf.utils;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.io.File;
import java.util.List;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.OrientationRequested;

import org.apache.pdfbox.printing.PDFPrintable;

import zaldetra.app.template.PdfTemplate;
import zaldetra.utils.Log;
import zaldetra.utils.Utils;

public class PdfPrintManager extends PdfManager {
    
    public PdfPrintManager(File pdf, PdfTemplate model) throws Exception {
        super(pdf, model);
    }
    
    /**
     * Keeps the paper size and orientation the job reports for the attributes, and replaces only
     * the imageable area. imageableX and imageableY are used as points here, with no mm2pt
     * conversion, and the margins are equal on both sides. validatePage may still move the area to
     * fit the printer.
     */
    public PageFormat pageFormat(PrinterJob job, PrintRequestAttributeSet aset) {
        PageFormat pf = job.getPageFormat(aset);

        PdfUtil.debug("PdfPrintManager.pageFormat", pf);

        Paper p = pf.getPaper();

        int pageOrientation = pf.getOrientation();

        double paperWidth = p.getWidth();
        double paperHeight = p.getHeight();

        float imageableX = model.imageableX;
        float imageableY = model.imageableY;

        Paper paper = new Paper();
        paper.setSize(paperWidth, paperHeight);
        // For example, a 612 pt wide paper with imageableX 18 gives an imageable width of 612 - 36
        // = 576.
        paper.setImageableArea(imageableX, imageableY, p.getWidth() - (imageableX * 2), p.getHeight() - (imageableY * 2));

        PageFormat pageFormat = new PageFormat();
        pageFormat.setPaper(paper);
        pageFormat.setOrientation(pageOrientation);

        return job.validatePage(pageFormat);
    }
    
    public PageFormat templatePageFormat(PrinterJob job, PrintRequestAttributeSet aset) {
        PageFormat pf = job.defaultPage();
        Paper p = pf.getPaper();

        double w = p.getWidth();
        double h = p.getHeight();

        // With isUseCtrlMeasure the margins are zero. Otherwise imageableX and imageableY are
        // taken as millimetres and converted to points.
        float imgblX = model.isUseCtrlMeasure ? 0 : PdfUtil.mm2pt(model.imageableX);
        float imgblY = model.isUseCtrlMeasure ? 0 : PdfUtil.mm2pt(model.imageableY);


        Paper paper = new Paper();
        paper.setSize(w, h);
        paper.setImageableArea(imgblX, imgblY, w - (imgblX * 2), h - (imgblY * 2));
        
        pf.setPaper(paper);
        // Orientation is chosen from the new paper's size, so with orientacion unset a paper wider
        // than tall prints landscape.
        pf.setOrientation(getOrient(paper));

        PdfUtil.debug("PdfPrintManager.templatePageFormat", pf);

        return pf;
    }

    /**
     * Uses the job's default page with an imageable area covering the whole sheet. The orientation
     * is left as the default page has it.
     */
    public PageFormat pageFormatDriver(PrinterJob job) {
        PageFormat pf = job.defaultPage();

        PdfUtil.debug("PdfPrintManager.pageFormatDriver", pf);

        Paper p = pf.getPaper();
        double w = p.getWidth();
        double h = p.getHeight();
        float imgblX = 0;
        float imgblY = 0;

        Paper paper = new Paper();
        paper.setSize(w, h);
        paper.setImageableArea(imgblX, imgblY, w - (imgblX * 2), h - (imgblY * 2));

        pf.setPaper(paper);

        PdfUtil.debug("PdfPrintManager.pageFormatDriver return", pf);

        return pf;
    }

    @Override
    public boolean cutPages(List<PdfPageSource> pagesView) throws Exception {
        // The superclass result is ignored, so printing always goes on from whatever document the
        // cutting leaves.
        super.cutPages(pagesView);

        Log.d("[PdfPrintManager] cutPages()");

        PrinterJob job = PrinterJob.getPrinterJob();
        PrintService service = Utils.findPrintService(model.impresora);
        // With no matching printer this throws before any job is sent, so cutPagesAndSave never
        // reaches save.
        if (service == null) throw new Exception("no printer has been configured");
        job.setPrintService(service);

        PrintRequestAttributeSet aset = getPrefe(job);

        PageFormat pageFormat = templatePageFormat(job, aset);

        Book book = new Book();

        MPDFPrintable printable = new MPDFPrintable(document);
        // One format serves every page, and the Book holds exactly the document's current page
        // count.
        book.append(printable, pageFormat, document.getNumberOfPages());
        job.setPageable(book);

        if (model.isUseCtrlMeasure) {
            // Muestra el cuadro de opciones propio de cada impresora.
            if(!job.printDialog()) return false;

            // The Book built above is replaced, so the template margins and the MPDFPrintable
            // apply only when isUseCtrlMeasure is off.
            PageFormat pdPageFormat = pageFormatDriver(job);
            book = new Book();
            book.append(new PDFPrintable(document), pdPageFormat, document.getNumberOfPages());
            job.setPageable(book);
        }

        Log.d("[PdfPrintManager] job.print: service=" + service.getName());

        job.print();

        return true;
    }

    /**
     * Corta e imprime las páginas y, si se han impreso, guarda el documento.
     *
     * @throws Exception
     */
    public boolean cutPagesAndSave(List<PdfPageSource> pagesView) throws Exception {
        // An exception from cutPages propagates and also skips the save.
        boolean ok = cutPages(pagesView);
        if(!ok) return false;
        save();
        return true;
    }

    public PrintRequestAttributeSet getPrefe(PrinterJob job) {
        PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();

        aset.add(getOrient(job));

        return aset;
    }
    
    /**
     * For example, orientacion 0 with a 842 x 595 paper gives LANDSCAPE. Equal sides give
     * PORTRAIT.
     */
    public int getOrient(Paper p) {
        switch(model.orientacion) {
        case 1: return PageFormat.LANDSCAPE;
        case 2: return PageFormat.PORTRAIT;
        default:
            // Depends on paper orientation.
            return p.getWidth() > p.getHeight() ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT;
        }
    }
    
    /**
     * Same mapping as the Paper overload, but as a print attribute, deciding the default case from
     * the job's default page.
     */
    public OrientationRequested getOrient(PrinterJob job) {
        switch(model.orientacion) {
        case 1: return OrientationRequested.LANDSCAPE;
        case 2: return OrientationRequested.PORTRAIT;
        default:
            // Depends on paper orientation.
            PageFormat pf = job.defaultPage();
            return pf.getWidth() > pf.getHeight() ? OrientationRequested.LANDSCAPE : OrientationRequested.PORTRAIT;
        }
    }

}
