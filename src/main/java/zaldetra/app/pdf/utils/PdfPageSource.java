package zaldetra.app.pdf.utils;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.util.Matrix;

import zaldetra.app.pdf.PdfElementView;
import zaldetra.app.pdf.models.PdfCut;
import zaldetra.app.pdf.models.PdfImg;
import zaldetra.app.template.PdfTemplate;
import zaldetra.utils.Log;

/**
 * Proporciona métodos para pintar sobre el documento PDF.
 *
 */
public class PdfPageSource {

	public final PDFRenderer pdfRenderer;
	public final PDPage pPage;
	
	public final int index;
	
	public PdfPageSource(PDFRenderer pdfRenderer, PDPage page, int index) {
		this.pdfRenderer = pdfRenderer;
		this.pPage = page;
		this.index = index;
	}
	
	/**
	 * Builds one source per page, all sharing a single renderer. The index is the zero-based page
	 * position. The template is not read here.
	 */
	public static List<PdfPageSource> forDocument(PDDocument document, PdfTemplate template) {
		var result = new ArrayList<PdfPageSource>();
		PDFRenderer pdfRenderer = new PDFRenderer(document);
		for(int i = 0; i < document.getNumberOfPages(); i++) {
			var page = document.getPage(i);
			result.add(new PdfPageSource(pdfRenderer, page, i));
		}
		
		return result;
	}

	/**
	 * If there is a page, add a default cut covering the first page if there is not any
	 * in the template; otherwise resize the first cut to the first page.
	 */
	public static void addDefaultCutIfMissing(PDDocument document, PdfTemplate template) {
		// An empty document leaves the template untouched.
		if(document.getNumberOfPages() == 0) {
			return;
		}
		
		var firstPage = document.getPage(0);
		float w = firstPage.getMediaBox().getWidth();
		float h = firstPage.getMediaBox().getHeight();
		
		if(template.cuts.isEmpty()) {
			// Sizes are cut down to whole points. For example, a 595.28 x 841.89 media box gives a
			// 595 x 841 cut.
			template.cuts.add(new PdfCut(0, 0, (int) w, (int) h));
		}
	    else {
	    	var cut = template.cuts.get(0);
	    	
	    	cut.setX(0);
	    	cut.setY(0);
	    	cut.setWidth((int) w);
	    	cut.setHeight((int) h);
	    }
	}

	/**
	 * Layers marked behind go into a prepended stream, so they are drawn before the existing
	 * content and sit under it. All other layers are appended on top. Both streams close through
	 * try-with-resources, and any exception is only logged, not rethrown.
	 */
	public void paintPage(PDDocument pdf, PDPage page, List<PdfImg> imageLayers) {
		try (
			PDPageContentStream prepend = new PDPageContentStream(pdf, page, PDPageContentStream.AppendMode.PREPEND, false, true);
			PDPageContentStream append = new PDPageContentStream(pdf, page, PDPageContentStream.AppendMode.APPEND, false, true);
		) {

			for (int i = 0; i < imageLayers.size(); i++) {
				PdfImg node = imageLayers.get(i);
				PDImageXObject image = LosslessFactory.createFromImage(pdf, node.bufferedImage());

				Matrix matrix = computeTransformMatrix(page, node);

				if (node.behind) {
					prepend.drawImage(image, matrix);
				} else {
					append.drawImage(image, matrix);
				}

			}

		} catch (Exception e) {
			Log.e("[PdfPageSource] paintPage failed", e);
		}
	}
	
	/**
	 * Builds the matrix that places the unit image square over the view rectangle: it scales by
	 * width and height, moves to the corner, then turns by the page rotation.
	 */
	public Matrix computeTransformMatrix(PDPage page, PdfElementView node) {
		PDRectangle rect = convertToPDRectangle(page, node);
		int rotationAngle = page.getRotation();
		
		float x = rect.getLowerLeftX();
		float y = rect.getLowerLeftY();
		float w = rect.getWidth();
		float h = rect.getHeight();

		switch (rotationAngle) {
			case 90:
				x = rect.getLowerLeftX() + node.getHeight();
				break;
			case 180:
				x = rect.getLowerLeftX() + node.getWidth();
				y = rect.getLowerLeftY() + node.getHeight();
				break;
			case 270:
				y = rect.getLowerLeftY() + node.getWidth();
				break;
			default:
				break;
		}

		// AffineTransform.rotate concatenates on the right, so the image is rotated about its own
		// origin before the scale and translation apply.
		AffineTransform at = new AffineTransform(w, 0, 0, h, x, y);
		double radians = Math.toRadians(rotationAngle);
		at.rotate(radians);
		
		return new Matrix(at);
	}
	
	/**
	 * Clones the given page and crops it to the cut area.
	 *
	 * @param pdfPage
	 * @param cut
	 */
	public PDPage cutPage(PDPage pdfPage, PdfElementView cut) {
		var newPage = PdfUtil.clone(pdfPage);
		PDRectangle newCropBox = convertToPDRectangle(newPage, cut);
		// Media box and crop box both become the cut, so the new page holds only the cut area.
		newPage.setCropBox(newCropBox);
		newPage.setMediaBox(newCropBox);

		return newPage;
	}

	public PDRectangle getMediaBox() {
        return PdfUtil.getNormalizedMediaBox(pPage);
	}

	/**
	 * Devuelve el rectángulo en coordenadas PDF que corresponde a {@code rect}.
	 *
	 * @param rect rectángulo de la vista
	 * @return es el Rectangle que corresponde al rectángulo en coordenadas PDF
	 */
	public PDRectangle convertToPDRectangle(PDPage pdfPage, PdfElementView rect) {
		// View coordinates start top-left, PDF coordinates bottom-left. For example, an 842 pt
		// high page with a view rect at y=100, h=200 gives a lower-left y of 842-200-100 = 542.
		var mediaBox = PdfUtil.getNormalizedMediaBox(pdfPage);
		var page_height = mediaBox.getHeight();
		
		float w = rect.getWidth();
		float h = rect.getHeight();
		float x = rect.getX();
		float y = page_height - h - rect.getY();

		int rotationAngle = pdfPage.getRotation();

		// A page shown turned by 180 is mirrored on both axes: the view's left is the page's right
		// and the view's top the page's bottom.
		if (rotationAngle == 180) {
			return new PDRectangle(mediaBox.getWidth() - w - x, rect.getY(), w, h);
		}

		// 0 and any other value keep the flipped y without swapping sides.
		if (rotationAngle != 90 && rotationAngle != 270) {
			return new PDRectangle(x, y, w, h);
		}

		// Turned by 270 the view's top is the page's left and the view's left the page's top.
		if (rotationAngle == 270) {
			return new PDRectangle(y, mediaBox.getWidth() - w - x, h, w);
		}

		// Si la pagina está rotada a 90 se han de intercambiar los lados
		return new PDRectangle(rect.getY(), x, h, w);
	}

}
