package it.daltavex.other;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction popup: the id handed back to the listener, the text and the icon.
 */
public class ActionItem
{
	private int ActionId;
	private String Titolo;
	private Drawable Icona;

	public ActionItem(int actionId, String title, Drawable icon)
	{
		ActionId = actionId;
		Titolo = title;
		Icona = icon;
	}

	public int getActionId()
	{
		return ActionId;
	}

	public String getTitle()
	{
		return Titolo;
	}

	public Drawable getIcon()
	{
		return Icona;
	}
}
