/*
 * Address helpers. validIP accepts only four dot-separated decimal parts, each one to three digits
 * with a value from 0 to 255. getLong maps an address to a number that orders like the address by
 * zero-padding each part to three digits and concatenating them. The result is a sortable decimal,
 * not the 32-bit value of the address.
 */
package com.cj.ip;

import java.util.StringTokenizer;

public class ip_util
{
    /**
     * Convert a string ip (#.#.#.#) to a long.
     */
	public static long getLong(String ip)
	{
		StringBuffer ret = new StringBuffer("");
		StringTokenizer t = new StringTokenizer(ip, ".");
		String s;
		while (t.hasMoreTokens())
		{
			s = t.nextToken();
			while (s.length() < 3)
				s = "0" + s;
			ret.append(s);
		}
		// Input is expected to be validated first; a non-digit part makes parseLong throw
		// NumberFormatException.
		return(Long.parseLong(ret.toString()));
	}

    /**
     * Check a string ip (#.#.#.#) for validity.
     */
	public static boolean validIP(String sip)
	{
		char c;
		int indx = 0;
		int tot = 0;
		int ndots = 0;
		StringBuffer b = new StringBuffer("");
		while (indx < sip.length())
		{
			c = sip.charAt(indx++);
			if (c == '.')
			{
				ndots++;
				tot++;
				// A part of more than three digits, e.g. "0001", is rejected even though its value
				// fits.
				if (b.length() > 3)
					return(false);
				// An empty part, as in "1..2.3", fails to parse in validByte and is rejected.
				if (!validByte(b.toString()))
					return(false);
				else
					b.setLength(0);
			}
			else if (Character.isDigit(c))
				b.append(c);
			else
				return(false);
		}
		// An empty final part, as in "1.2.3.", is rejected.
		if (b.length() == 0)
			return(false);
		if (b.length() > 3)
			return(false);
		if (!validByte(b.toString()))
			return(false);
		else
			tot++;
		// Exactly three dots and four non-empty parts are required, so "1.2.3" and "1.2.3.4.5"
		// both fail.
		if (ndots != 3)
			return(false);
		if (tot != 4)
			return(false);
		return(true);
	}

	private static boolean validByte(String str)
	{
		try
		{
			int bt = Integer.parseInt(str);
			return(!(bt < 0 || bt > 255));
		}
		catch (Exception ex)
		{
		}
		return(false);
	}

}
