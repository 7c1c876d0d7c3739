/*
 * Converts a ZPL or text file to PDF with a viewer built from the template's configuration,
 * writing into a temporary file deleted when the JVM exits.
 */
package zaldetra.app.pdf.utils;

import java.io.File;

import zaldetra.api.ZplViewer;
import zaldetra.app.template.PdfTemplate;

public final class ZplToPdfConverter {

	private ZplToPdfConverter() {}

	public static File convert(File zplOrTxt, PdfTemplate template) throws Exception {
		File pdf = File.createTempFile("zpl", ".pdf");
		pdf.deleteOnExit();
		
		ZplViewer zplViewer = template.zplViewerConfig.create();
		zplViewer.storeFile(zplOrTxt, pdf);
		
		return pdf;
	}
	
	
}
