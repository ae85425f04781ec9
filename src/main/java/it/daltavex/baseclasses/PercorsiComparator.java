/*
 * Sorts routes by a rank derived from TipoLinea, then by DescrizioneNumero through
 * NaturalOrderComparator; routes with equal Ids compare as 0.
 */
package it.daltavex.baseclasses;

import it.daltavex.ATMApi.Percorso;

import java.util.Comparator;

public class PercorsiComparator implements Comparator<Percorso>
{
	@Override
	public int compare(Percorso l1, Percorso l2)
	{
		int i;
		if(l1.Id==l2.Id)
			i=0;
		else
		{
			int t1=Ordine(l1);
			int t2=Ordine(l2);
			if(t1==t2)
				i=new NaturalOrderComparator().compare(l1.DescrizioneNumero, l2.DescrizioneNumero);
			else
				i=t1-t2;
		}
        return i;
	}
	/**
	 * Rank order is type 9 (-1), then 1, 5 and 4, with any other type last. For example, a type 9
	 * route sorts before a type 7 one, since -1 < 3.
	 */
	private int Ordine(Percorso l1)
	{
		int i;
		switch(l1.TipoLinea)
		{
		case 9:
			i=-1;
			break;
		case 1:
			i=0;
			break;
		case 5:
			i=1;
			break;
		case 4:
			i=2;
			break;
		default:
			i=3;
			break;
		}		
		return i;
	}
}
