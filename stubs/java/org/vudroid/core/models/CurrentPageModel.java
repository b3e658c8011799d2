// Stand-in for the vudroid PDF renderer (not served): tells its listeners the page shown.
package org.vudroid.core.models;

import java.util.ArrayList;
import java.util.List;

import org.vudroid.core.events.CurrentPageListener;

public class CurrentPageModel
{
	private final List<CurrentPageListener> listeners = new ArrayList<CurrentPageListener>();

	public void addEventListener(CurrentPageListener listener)
	{
		listeners.add(listener);
	}

	public void setCurrentPageIndex(int pageIndex)
	{
		for (CurrentPageListener listener : listeners)
		{
			listener.currentPageChanged(pageIndex);
		}
	}
}
