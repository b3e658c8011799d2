// Stand-in for the vudroid document view (not served): it draws no pages. Going to a page tells
// the page listeners, and showing it reports decoding progress (one page, then 0).
package org.vudroid.core;

import android.content.Context;
import android.view.View;

import org.vudroid.core.models.CurrentPageModel;
import org.vudroid.core.models.DecodingProgressModel;
import org.vudroid.core.models.ZoomModel;

public class DocumentView extends View
{
	private final ZoomModel zoomModel;
	private final DecodingProgressModel progressModel;
	private final CurrentPageModel currentPageModel;
	private DecodeServiceBase decodeService;

	public DocumentView(Context context, ZoomModel zoomModel, DecodingProgressModel progressModel, CurrentPageModel currentPageModel)
	{
		super(context);
		this.zoomModel = zoomModel;
		this.progressModel = progressModel;
		this.currentPageModel = currentPageModel;
	}

	public void setDecodeService(DecodeServiceBase decodeService)
	{
		this.decodeService = decodeService;
	}

	public void goToPage(int pageIndex)
	{
		currentPageModel.setCurrentPageIndex(pageIndex);
		showDocument();
	}

	public void showDocument()
	{
		progressModel.setCurrentlyDecoding(1);
		progressModel.setCurrentlyDecoding(0);
	}
}
