// Stand-in for the vudroid PDF renderer (not served): tells its listeners the decoding count.
package org.vudroid.core.models;

import java.util.ArrayList;
import java.util.List;

import org.vudroid.core.events.DecodingProgressListener;

public class DecodingProgressModel
{
	private final List<DecodingProgressListener> listeners = new ArrayList<DecodingProgressListener>();

	public void addEventListener(DecodingProgressListener listener)
	{
		listeners.add(listener);
	}

	public void setCurrentlyDecoding(int currentlyDecoding)
	{
		for (DecodingProgressListener listener : listeners)
		{
			listener.decodingProgressChanged(currentlyDecoding);
		}
	}
}
