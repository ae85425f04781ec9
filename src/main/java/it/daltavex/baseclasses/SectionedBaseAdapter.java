package it.daltavex.baseclasses;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Shows sections as one list: a header row for each section, followed by its item rows. A
 * section with no items shows no header either.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter
{
	private static final int TIPO_HEADER = 0;
	private static final int TIPO_ITEM = 1;

	public abstract Object getItem(int section, int position);

	public abstract long getItemId(int section, int position);

	public abstract int getSectionCount();

	public abstract int getCountForSection(int section);

	public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

	public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

	@Override
	public int getCount()
	{
		int count = 0;
		for (int s = 0; s < getSectionCount(); s++)
		{
			int n = getCountForSection(s);
			if (n > 0)
				count += n + 1;
		}
		return count;
	}

	/**
	 * The section the list position belongs to, its header included; -1 past the end.
	 */
	public int getSectionForPosition(int position)
	{
		for (int s = 0; s < getSectionCount(); s++)
		{
			int n = getCountForSection(s);
			if (n > 0)
			{
				if (position <= n)
					return s;
				position -= n + 1;
			}
		}
		return -1;
	}

	/**
	 * The index of the item inside its section; -1 for a header and past the end.
	 */
	public int getPositionInSectionForPosition(int position)
	{
		for (int s = 0; s < getSectionCount(); s++)
		{
			int n = getCountForSection(s);
			if (n > 0)
			{
				if (position <= n)
					return position - 1;
				position -= n + 1;
			}
		}
		return -1;
	}

	public boolean isSectionHeader(int position)
	{
		return getSectionForPosition(position) != -1 && getPositionInSectionForPosition(position) == -1;
	}

	/**
	 * The item of the row, null for a header.
	 */
	@Override
	public Object getItem(int position)
	{
		if (isSectionHeader(position))
			return null;
		return getItem(getSectionForPosition(position), getPositionInSectionForPosition(position));
	}

	@Override
	public long getItemId(int position)
	{
		if (isSectionHeader(position))
			return -1;
		return getItemId(getSectionForPosition(position), getPositionInSectionForPosition(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (isSectionHeader(position))
			return getSectionHeaderView(getSectionForPosition(position), convertView, parent);
		return getItemView(getSectionForPosition(position), getPositionInSectionForPosition(position), convertView, parent);
	}

	// Headers and items have their own layouts, so a row is recycled only for its own kind.
	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public int getItemViewType(int position)
	{
		return isSectionHeader(position) ? TIPO_HEADER : TIPO_ITEM;
	}

	// Headers cannot be tapped.
	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return !isSectionHeader(position);
	}
}
