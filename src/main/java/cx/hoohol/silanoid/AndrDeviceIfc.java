/*
 * Interface for objects that fill an Android context menu for a resource index.
 */
package cx.hoohol.silanoid;

import android.view.ContextMenu;

public interface AndrDeviceIfc {
	public void createContextMenu(int resIdx, ContextMenu menu);
}
