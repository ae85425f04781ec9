/*
 * Sorts lines by Dir, then by Id. For example, Dir 1 Id 5 comes before Dir 2 Id 3, and equal Ids
 * compare as 0.
 */
package it.daltavex.baseclasses;

import it.daltavex.ATMApi.Linea;

import java.util.Comparator;

public class LineeComparator implements Comparator<Linea>
{
	@Override
	public int compare(Linea l1, Linea l2)
	{
		int i;
		if(l1.Id==l2.Id)
			i=0;
		else
		{
			int t1=l1.Dir;
			int t2=l2.Dir;
			if(t1==t2)
				i=l1.Id-l2.Id;
			else
				i=t1-t2;
		}
        return i;
	}	
}
