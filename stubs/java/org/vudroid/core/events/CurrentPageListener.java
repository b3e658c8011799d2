// Stand-in for the vudroid PDF renderer (not served): told the index of the page shown.
package org.vudroid.core.events;

public interface CurrentPageListener
{
	void currentPageChanged(int pageIndex);
}
