package it.daltavex.baseclasses;

import java.util.Comparator;

/**
 * Compares strings reading each run of digits as one number, so "2" comes before "10", "90"
 * before "91" and "N3" before "N25". Other characters are compared one by one. A null string
 * comes before any other.
 */
public class NaturalOrderComparator implements Comparator<String>
{
	@Override
	public int compare(String s1, String s2)
	{
		if (s1 == null || s2 == null)
			return (s1 == null ? 0 : 1) - (s2 == null ? 0 : 1);

		int i = 0;
		int j = 0;
		while (i < s1.length() && j < s2.length())
		{
			char c1 = s1.charAt(i);
			char c2 = s2.charAt(j);
			if (Character.isDigit(c1) && Character.isDigit(c2))
			{
				// Both runs of digits are read whole and compared as numbers.
				int fine1 = FineNumero(s1, i);
				int fine2 = FineNumero(s2, j);
				int r = ConfrontaNumeri(s1.substring(i, fine1), s2.substring(j, fine2));
				if (r != 0)
					return r;
				i = fine1;
				j = fine2;
			}
			else
			{
				if (c1 != c2)
					return c1 - c2;
				i++;
				j++;
			}
		}
		// The string that ends first comes first, e.g. "90" before "90/".
		return (s1.length() - i) - (s2.length() - j);
	}

	private static int FineNumero(String s, int inizio)
	{
		int k = inizio;
		while (k < s.length() && Character.isDigit(s.charAt(k)))
			k++;
		return k;
	}

	/**
	 * Compares two runs of digits by value, without limits on their length. Equal values with a
	 * different number of leading zeros are ordered by length, "7" before "07".
	 */
	private static int ConfrontaNumeri(String n1, String n2)
	{
		String t1 = TogliZeri(n1);
		String t2 = TogliZeri(n2);
		if (t1.length() != t2.length())
			return t1.length() - t2.length();
		int r = t1.compareTo(t2);
		if (r != 0)
			return r;
		return n1.length() - n2.length();
	}

	private static String TogliZeri(String n)
	{
		int k = 0;
		while (k < n.length() - 1 && n.charAt(k) == '0')
			k++;
		return n.substring(k);
	}
}
