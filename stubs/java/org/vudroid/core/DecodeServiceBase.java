// Stand-in for the vudroid decode service (not served): opens the document through its codec,
// so the page count comes from the file and a file that is not a PDF throws. It decodes no pages.
package org.vudroid.core;

import android.content.ContentResolver;
import android.view.View;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.vudroid.pdfdroid.codec.PdfContext;

public class DecodeServiceBase
{
	private final PdfContext codecContext;
	private ContentResolver contentResolver;
	private View containerView;
	private PDDocument document;

	public DecodeServiceBase(PdfContext codecContext)
	{
		this.codecContext = codecContext;
	}

	public void setContentResolver(ContentResolver contentResolver)
	{
		this.contentResolver = contentResolver;
	}

	public void setContainerView(View containerView)
	{
		this.containerView = containerView;
	}

	public void open(String filePath) throws IOException
	{
		recycle();
		document = codecContext.openDocument(filePath);
	}

	public int getPageCount()
	{
		return document.getNumberOfPages();
	}

	public int getEffectivePagesWidth()
	{
		return containerView.getWidth();
	}

	public void recycle()
	{
		try
		{
			if (document != null)
			{
				document.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		document = null;
	}
}
