// Stand-in for the vudroid PDF renderer (not served): told how many pages are being decoded.
package org.vudroid.core.events;

public interface DecodingProgressListener
{
	void decodingProgressChanged(int currentlyDecoding);
}
