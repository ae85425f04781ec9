package it.daltavex.baseclasses;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * ListView whose rows can be dragged by their handle (the adapter's getDragHandler view) while
 * the adapter allows it. The row follows the finger; on release the adapter hears the start
 * position and the position of the row under the finger.
 */
public class ExpandableDraggableListView extends ListView
{
	public interface OnItemDragNDropListener
	{
		public void onItemDrag(ExpandableDraggableListView parent, View view, int position, long id);

		public void onItemDrop(ExpandableDraggableListView parent, View view, int startPosition, int endPosition, long id);
	}

	private AbstractExpandableDraggableListAdapter Adapter;

	// Drag in progress: the position it started from, the row's image and where it is drawn.
	private int PosizioneInizio = INVALID_POSITION;
	private View RigaTrascinata;
	private Bitmap Immagine;
	private int ScostamentoY;
	private int Y;
	private final Paint PaintImmagine = new Paint();

	public ExpandableDraggableListView(Context context)
	{
		super(context);
	}

	public ExpandableDraggableListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setExpandableDraggableAdapter(AbstractExpandableDraggableListAdapter adapter)
	{
		Adapter = adapter;
		setAdapter(adapter);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN && IniziaDrag((int) ev.getX(), (int) ev.getY()))
			return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (PosizioneInizio == INVALID_POSITION)
			return super.onTouchEvent(ev);

		switch (ev.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_MOVE:
				Y = (int) ev.getY();
				// Near the top or bottom edge the list scrolls, so far rows can be reached.
				int bordo = getHeight() / 8;
				if (Y < bordo)
					smoothScrollBy(-bordo / 2, 50);
				else if (Y > getHeight() - bordo)
					smoothScrollBy(bordo / 2, 50);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				int Fine = PosizioneFine((int) ev.getY());
				int Inizio = PosizioneInizio;
				View riga = RigaTrascinata;
				FineDrag();
				Adapter.onItemDrop(this, riga, Inizio, Fine, Adapter.getItemId(Inizio));
				break;
			case MotionEvent.ACTION_CANCEL:
				FineDrag();
				break;
		}
		return true;
	}

	/**
	 * Starts a drag when the touch is on the handle of an adapter row and the adapter allows it.
	 */
	private boolean IniziaDrag(int x, int y)
	{
		if (Adapter == null || !Adapter.getAllowDrag())
			return false;
		int pos = pointToPosition(x, y);
		// Header and footer rows are not dragged.
		if (pos == INVALID_POSITION || pos < getHeaderViewsCount() || pos - getHeaderViewsCount() >= Adapter.getCount())
			return false;
		View riga = getChildAt(pos - getFirstVisiblePosition());
		View maniglia = riga != null ? riga.findViewById(Adapter.getDragHandler()) : null;
		if (maniglia == null || maniglia.getVisibility() != View.VISIBLE)
			return false;
		Rect r = new Rect();
		maniglia.getDrawingRect(r);
		offsetDescendantRectToMyCoords(maniglia, r);
		if (!r.contains(x, y))
			return false;

		PosizioneInizio = pos - getHeaderViewsCount();
		RigaTrascinata = riga;
		Immagine = Bitmap.createBitmap(Math.max(1, riga.getWidth()), Math.max(1, riga.getHeight()), Bitmap.Config.ARGB_8888);
		riga.draw(new Canvas(Immagine));
		ScostamentoY = y - riga.getTop();
		Y = y;
		PaintImmagine.setAlpha(180);
		Adapter.onItemDrag(this, riga, PosizioneInizio, Adapter.getItemId(PosizioneInizio));
		invalidate();
		return true;
	}

	/**
	 * The adapter row under y: the first shown row whose bottom is below y, or the last one shown.
	 * Header and footer rows count as the nearest adapter row.
	 */
	private int PosizioneFine(int y)
	{
		int pos = getLastVisiblePosition();
		for (int i = 0; i < getChildCount(); i++)
		{
			if (y < getChildAt(i).getBottom())
			{
				pos = getFirstVisiblePosition() + i;
				break;
			}
		}
		pos -= getHeaderViewsCount();
		return Math.max(0, Math.min(Adapter.getCount() - 1, pos));
	}

	private void FineDrag()
	{
		PosizioneInizio = INVALID_POSITION;
		RigaTrascinata = null;
		if (Immagine != null)
			Immagine.recycle();
		Immagine = null;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		if (Immagine != null)
			canvas.drawBitmap(Immagine, 0, Y - ScostamentoY, PaintImmagine);
	}
}
