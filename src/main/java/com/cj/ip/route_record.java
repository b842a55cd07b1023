/*
 * One route entry. It keeps an address range both as strings and in getLong form, plus a
 * destination and a redirect flag that is set when the destination starts with "http" in any case,
 * which also covers "https". The two-argument constructor makes a single-address record with no
 * last address and a numeric last of 0, so callers check getLast before using getLongLast.
 */
package com.cj.ip;

public class route_record 
{
	private long lfirst, llast;
	private String sfirst, slast;
	private boolean redirect;
	private String destination;

	public route_record(String f, String dest)
	{
		sfirst = f;
		slast = null;
		destination = dest;
		if (dest.toUpperCase().startsWith("HTTP"))
			redirect = true;
		else
			redirect = false;
		lfirst = ip_util.getLong(sfirst);
		// Zero here is only a placeholder; RouteFilter falls back to the first address when
		// getLast is null.
		llast = 0;
	}
	public route_record(String f, String l, String dest)
	{
		sfirst = f;
		slast = l;
		destination = dest;
		if (dest.toUpperCase().startsWith("HTTP"))
			redirect = true;
		else
			redirect = false;
		lfirst = ip_util.getLong(sfirst);
		llast = ip_util.getLong(slast);
	}
	
	public boolean getRedirect() { return(redirect); }
	public String getDestination() { return(destination); }
	public long getLongFirst() { return(lfirst); }
	public long getLongLast() { return(llast); }
	public String getFirst() { return(sfirst); }
	public String getLast() { return(slast); }
}
