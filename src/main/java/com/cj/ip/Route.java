package com.cj.ip;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;

public class Route 
{
	private Hashtable ip_set;
	/**
	 * Static, so a save and a read never overlap, even across different Route instances.
	 */
	private static Object lock = new Object();
	private String NEWLINE = "\n";

	public Route() 
	{
		ip_set = new Hashtable();
		// Replaces the "\n" default with the platform separator used by saveFile; readLine in
		// readFile accepts either ending.
		NEWLINE = System.getProperty("line.separator");
	}
	public boolean saveFile(ServletContext context, String f)
	{
		synchronized(lock)
		{
			try (FileOutputStream out = new FileOutputStream(lookupFile(context, f)))
			{
				Enumeration e = ip_set.elements();
				route_record rec;
				String last;
				while (e.hasMoreElements()) 
				{
					rec = (route_record)e.nextElement();
					String first = rec.getFirst();
					// A single-address record is written as "a-a", which readFile turns back into
					// a range with equal ends.
					if ((last = rec.getLast()) == null)
						last = first;
					out.write((first + "-" + last + "\t" + rec.getDestination() + NEWLINE).getBytes());
				}
				return(true);
			}
			catch (Exception ex)
			{
				// Any failure, including a file that cannot be opened, gives false without
				// logging.
				return(false);
			}
		}
	}

	public boolean readFile(ServletContext context, String f)
	{
		synchronized(lock)
		{
			// The table is emptied before the file is opened, so a read that fails leaves it empty
			// or partly filled.
			ip_set.clear();
			try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(context, f)))))
			{
				String line;
				int indx;
				while ((line = br.readLine()) != null)
				{
					line = line.trim();
					if (line.length() > 0)
					{
						indx = line.indexOf("\t");
						// Skips lines with no tab, a tab at the start or nothing after it, and
						// comment lines starting with "#" or "//".
						if (indx <= 0 || indx >= line.length() -1 || line.charAt(0) == '#' || line.startsWith("//"))
							continue;
						String first = line.substring(0, indx).trim();
						String last = null;
						String dest = line.substring(indx + "\t".length()).trim();
						if ((indx = first.indexOf("-")) > 0)
						{
							last = first.substring(indx+1).trim();
							first = first.substring(0, indx).trim();
						}
						else

							first = first.trim();
						// Lines with a malformed address are dropped silently.
						if (!ip_util.validIP(first) || (last != null && !ip_util.validIP(last)))
							continue;
						addRoute(first, last, dest);
					}
				}
				return(true);
			}
			catch (Exception ex)
			{
				context.log("Could not read route file " + f, ex);
				return(false);
			}
		}
	}
	public Enumeration getKeys()
	{
		return(ip_set.keys());
	}
	/**
	 * The key is always "first-last", with a lone address doubled, so adding an existing range
	 * replaces its record rather than adding a second one.
	 */
	public void addRoute(String first, String last, String dest)
	{
		route_record rec;
		String key;
		if (last == null)
		{
			rec = new route_record(first, dest);
			key = first + "-" + first;
		}
		else
		{
			rec = new route_record(first, last, dest);
			key = first + "-" + last;
		}
		ip_set.put(key, rec);
	}
	/**
	 * Builds the key exactly as addRoute does; removing a key that is absent does nothing.
	 */
	public void delRoute(String first, String last)
	{
		String key;
		if (last == null)
			key = first + "-" + first;
		else
			key = first + "-" + last;
		ip_set.remove(key);
	}
	public route_record getRecord(String key)
	{
		return((route_record)ip_set.get(key));
	}
/*
** Resolve a relative file name against the web application root
*/
    private File lookupFile(ServletContext ctx, String filename) 
	{
		// Absolute names are used as given; relative ones resolve under the path that
		// getRealPath("/") returns.
		File f = new File(filename );
		if (f.isAbsolute())
			return(f);
		else
			return(new File(ctx.getRealPath("/"), filename));
	}
}
