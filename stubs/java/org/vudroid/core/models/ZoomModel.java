// Stand-in for the vudroid PDF renderer (not served): the zoom never changes here, so its
// listeners are kept but never told anything.
package org.vudroid.core.models;

import java.util.ArrayList;
import java.util.List;

public class ZoomModel
{
	private final List<Object> listeners = new ArrayList<Object>();

	public void addEventListener(Object listener)
	{
		listeners.add(listener);
	}
}
