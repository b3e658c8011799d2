// Stand-in for the vudroid PDF codec (not served): opens a PDF file with Apache PDFBox.
package org.vudroid.pdfdroid.codec;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfContext
{
	public PDDocument openDocument(String filePath) throws IOException
	{
		return PDDocument.load(new File(filePath));
	}
}
