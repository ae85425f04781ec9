/*
 * Base adapter whose drag and drop callbacks do nothing, whose getAllowDrag returns false and
 * whose drag handler id is 0; subclasses enable dragging by overriding these.
 */
package it.daltavex.baseclasses;

import android.view.View;

public abstract class AbstractExpandableDraggableListAdapter extends AbstractExpandableListAdapter implements ExpandableDraggableListView.OnItemDragNDropListener
{
	@Override
	public void onItemDrag(ExpandableDraggableListView parent, View view, int position, long id)
	{		
	}

	@Override
	public void onItemDrop(ExpandableDraggableListView parent, View view, int startPosition, int endPosition, long id)
	{		
	}

	public int getDragHandler()
	{
		return 0;
	}
	public boolean getAllowDrag()
	{
		return false;
	}
}
