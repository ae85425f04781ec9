package it.daltavex.baseclasses;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.WrapperListAdapter;

/**
 * ListView with an index along its right edge: the adapter's sections, one under the other.
 * Touching a section jumps to its first row. The index replaces the platform fast scroll thumb
 * and is drawn once show() is called, when the adapter is a SectionIndexer.
 */
public class ExpandableListView extends ListView
{
	public IndexScroller mScroller;

	public ExpandableListView(Context context)
	{
		super(context);
		mScroller = new IndexScroller();
	}

	public ExpandableListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mScroller = new IndexScroller();
	}

	/**
	 * Turns the index on or off instead of the platform thumb. The ListView constructor calls
	 * this before mScroller exists.
	 */
	@Override
	public void setFastScrollEnabled(boolean enabled)
	{
		if (mScroller != null)
			mScroller.Abilitato = enabled;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		if (mScroller != null)
			mScroller.draw(canvas);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// A touch on the index does not reach the rows.
		if (mScroller != null && (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN
				&& mScroller.Contiene(ev.getX(), ev.getY()))
			return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (mScroller != null && mScroller.onTouchEvent(ev))
			return true;
		return super.onTouchEvent(ev);
	}

	public class IndexScroller
	{
		boolean Abilitato = true;
		private boolean Visibile = false;
		private boolean InUso = false;
		private final RectF Area = new RectF();
		private final Paint PaintSfondo = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint PaintTesto = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final float Densita = getResources().getDisplayMetrics().density;

		IndexScroller()
		{
			PaintSfondo.setColor(Color.BLACK);
			PaintTesto.setColor(Color.WHITE);
			PaintTesto.setTextAlign(Paint.Align.CENTER);
		}

		/**
		 * Makes the index visible. The rows end where the widest index can begin, so that it
		 * covers none of their buttons.
		 */
		public void show()
		{
			Visibile = true;
			Object[] sez = getSezioni();
			if (sez != null)
				setPadding(getPaddingLeft(), getPaddingTop(), (int) Math.ceil(Larghezza(sez, 12 * getResources().getDisplayMetrics().scaledDensity) + 4 * Densita), getPaddingBottom());
			invalidate();
		}

		private SectionIndexer getIndexer()
		{
			ListAdapter adp = getAdapter();
			// Header and footer rows wrap the adapter that was set.
			if (adp instanceof WrapperListAdapter)
				adp = ((WrapperListAdapter) adp).getWrappedAdapter();
			return (adp instanceof SectionIndexer) ? (SectionIndexer) adp : null;
		}

		private Object[] getSezioni()
		{
			SectionIndexer ind = getIndexer();
			Object[] sez = ind != null ? ind.getSections() : null;
			return (sez == null || sez.length == 0) ? null : sez;
		}

		/**
		 * Places the index at the right edge, as wide as its widest label, and sizes the text so
		 * that every section fits in the height.
		 */
		private Object[] Misura()
		{
			Object[] sez = (Abilitato && Visibile) ? getSezioni() : null;
			if (sez == null)
				return null;
			float margine = 4 * Densita;
			float altezza = getHeight() - 2 * margine;
			float larghezza = Larghezza(sez, Math.min(12 * getResources().getDisplayMetrics().scaledDensity, altezza / sez.length * 0.8f));
			Area.set(getWidth() - margine - larghezza, margine, getWidth() - margine, getHeight() - margine);
			return sez;
		}

		/**
		 * The index's width with its labels at that text size, margins included.
		 */
		private float Larghezza(Object[] sez, float dimensione)
		{
			PaintTesto.setTextSize(dimensione);
			float larghezza = 0;
			for (Object s : sez)
				larghezza = Math.max(larghezza, PaintTesto.measureText(String.valueOf(s)));
			return larghezza + 8 * Densita;
		}

		boolean Contiene(float x, float y)
		{
			return Misura() != null && Area.contains(x, y);
		}

		void draw(Canvas canvas)
		{
			Object[] sez = Misura();
			if (sez == null)
				return;
			PaintSfondo.setAlpha(InUso ? 128 : 64);
			canvas.drawRoundRect(Area, 5 * Densita, 5 * Densita, PaintSfondo);
			float passo = Area.height() / sez.length;
			for (int i = 0; i < sez.length; i++)
			{
				float y = Area.top + passo * i + (passo - PaintTesto.ascent() - PaintTesto.descent()) / 2;
				canvas.drawText(String.valueOf(sez[i]), Area.centerX(), y, PaintTesto);
			}
		}

		boolean onTouchEvent(MotionEvent ev)
		{
			switch (ev.getAction() & MotionEvent.ACTION_MASK)
			{
				case MotionEvent.ACTION_DOWN:
					if (!Contiene(ev.getX(), ev.getY()))
						return false;
					InUso = true;
					Salta(ev.getY());
					return true;
				case MotionEvent.ACTION_MOVE:
					if (!InUso)
						return false;
					Salta(ev.getY());
					return true;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (!InUso)
						return false;
					InUso = false;
					invalidate();
					return true;
			}
			return false;
		}

		/**
		 * Jumps to the first row of the section under y.
		 */
		private void Salta(float y)
		{
			Object[] sez = Misura();
			if (sez == null)
				return;
			int s = (int) ((y - Area.top) / Area.height() * sez.length);
			s = Math.max(0, Math.min(sez.length - 1, s));
			setSelection(getIndexer().getPositionForSection(s));
			invalidate();
		}
	}
}
