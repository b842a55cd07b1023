/*
 * Checks each client address against the shared Route table. On a match it redirects, forwards
 * within the application, or passes the request on. Unmatched requests follow the "default" init
 * parameter. initRoute creates and loads the table only when the context attribute is absent, so
 * whichever of this filter or RouteServlet initializes first reads the file, and edits made
 * through the servlet apply here immediately. A request that arrives before any initializer has
 * stored the table makes route_set null.
 */
package com.cj.ip;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter to filter client requests by IP address (optionally - and redirect them)
 *
 */
public class RouteFilter implements Filter, IP_Const
{
    private FilterConfig config;
	/**
	 * Static, so setFilterConfig initializes only if no instance has run init or setFilterConfig
	 * before.
	 */
	static private boolean no_init = true;

    public void init(FilterConfig cfg) throws ServletException
	{ 
		config = cfg; 
		no_init = false;
		initRoute();
		System.out.println("Route filter "+CPR+VERSION);
	}
	
	public void destroy() { config = null; } // free resources

    public FilterConfig getFilterConfig() { return(config); }        
    public void setFilterConfig(FilterConfig cfg) 
	{ 
		if (no_init)
		{
			no_init = false;
			config = cfg;
			initRoute();
			System.out.println("Route filter "+CPR+VERSION);
		}
	}

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		String remoteAddr = request.getRemoteAddr();
		HttpServletResponse res = (HttpServletResponse)response;
		if (remoteAddr == null)
		{
			chain.doFilter(request, response);
		}
		else
		{
			ServletContext msc = config.getServletContext();
			Route route_set = (Route)msc.getAttribute(IPFILTER);
			long iip = ip_util.getLong(remoteAddr);
			Enumeration e = route_set.getKeys();
			route_record rec;
			String key;
			// Hashtable gives no defined key order, so where ranges overlap any one of the
			// matching records may win.
			while (e.hasMoreElements())
			{
				key = (String)e.nextElement();
				if ((rec = route_set.getRecord(key)) != null)
				{
					// A record without a last address covers only its first address.
					if (iip >= rec.getLongFirst() && iip <= (rec.getLast() == null ? rec.getLongFirst() : rec.getLongLast())) // this record represents the matching IP
					{
						// Destinations starting with "http" (any case) redirect; any other value
						// is a path inside the application, except "none", which lets the request
						// through.
						if (rec.getRedirect())
						{
							res.sendRedirect(res.encodeRedirectURL(rec.getDestination()));
						}
						else
						{
							if (NONE.equals(rec.getDestination()))
							{
								chain.doFilter(request, response);
							}
							else
							{
								msc.getRequestDispatcher(res.encodeURL(rec.getDestination())).forward(request, response);
							}
						}
						// Returning here keeps the chain from also running after a redirect or
						// forward.
						return;
					}
				}
			}
			String defaultParam = config.getInitParameter(DEFAULT);
			if (defaultParam == null)
			{
				chain.doFilter(request, response);
			}
			else
			{
				if (NONE.equals(defaultParam))
				{
					chain.doFilter(request, response);
				}
				else
				{
					// Unlike record redirects, the default URL is not passed through
					// encodeRedirectURL.
					res.sendRedirect(defaultParam);
				}
			}
		}
	}
	
	public void initRoute()
	{
		ServletContext msc = config.getServletContext();
		String fl = config.getInitParameter(CONFIG);
		// Only the first initializer creates the table, so a second call leaves the loaded data in
		// place.
		if (msc.getAttribute(IPFILTER) == null)
		{
			msc.setAttribute(IPFILTER, new Route());
			if (fl != null)
				((Route)msc.getAttribute(IPFILTER)).readFile(msc, fl);
		}
	}
}
