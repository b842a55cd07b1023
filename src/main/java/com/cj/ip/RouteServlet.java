/*
 * Web page for managing the shared route table: it lists records, adds and deletes them in memory,
 * and saves them to the file named by the "config" init parameter. GET and POST are handled the
 * same way. The "act" parameter selects delete, add or save. Each action then renders mainPage
 * with an optional message. The page's form posts back to the request URL, and a script sets the
 * hidden "act" field before it submits. Without the "config" parameter only an error page is
 * shown. The Route is shared through the same context attribute that RouteFilter uses.
 */
package com.cj.ip;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * An IP filtering management
 *
 */
public class RouteServlet extends HttpServlet implements IP_Const
{	
	private final static String ACTION = "act";
	private final static String DESTINATION = "dest";
	private final static String IP = "ip";
	private final static String IP1 = "ip1";
	private final static String IP2 = "ip2";
	private final static String ADD = "add";
	private final static String DEL = "del";
	private final static String SAVE = "save";
	private static final String BGCOLOR = "#FFFFF0";
	/**
	 * Set in init and passed to saveFile to resolve a relative data file name.
	 */
	ServletContext context;
	/**
	 * A null value disables every action, as doGet shows.
	 */
	private String data_file = null;

	public void init(ServletConfig config) throws ServletException 
	{
		super.init(config);
		context = config.getServletContext();
		data_file = getInitParameter(CONFIG);
		// Creates and loads the shared table only when the filter has not already done so.
		if (context.getAttribute(IPFILTER) == null)
		{
			context.setAttribute(IPFILTER, new Route());
			if (data_file != null)
				((Route)context.getAttribute(IPFILTER)).readFile(context, data_file);
		}
		System.out.println("RouteServlet " + CPR + VERSION);
	}
	
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException 
	{
      doGet(req, res);
   	}

	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException 
	{
        String action = req.getParameter(ACTION);
		// The query string is stripped so the form posts back to the bare servlet URL.
		String url = HttpUtils.getRequestURL(req).toString();
		int indx = url.indexOf("?");
		if (indx > 0)
			url = url.substring(0, indx);
		if (data_file == null)
		{
			res.setContentType("text/html");
			PrintWriter out = res.getWriter();
			out.println("<html>");
			out.println("<head>");
			out.println(getTitle());
			out.println("</head>");
			out.println("<body>");
			out.println("<p><font face=\"Arial\" size=+2>Could not get an initial parameter config</font>");
			out.println("<p><p>"+CPR+VERSION);
			out.println("</body>");
			out.println("</html>");
			out.flush();
			out.close();
		}
		else
		{
			// Any unknown "act" value falls back to the plain listing.
			if (action == null)
				mainPage(url, req, res, null);
			else if (action.equals(DEL))
				delPage(url, req, res);
			else if (action.equals(ADD))
				addPage(url, req, res);
			else if (action.equals(SAVE))
				savePage(url, req, res);
			else
				mainPage(url, req, res, null);
		}
	}
	public String getServletInfo() {
		return("An IP filtering management "+VERSION);
	}

	private void mainPage(String url, HttpServletRequest req, HttpServletResponse res, String message) throws ServletException, IOException 
	{
		StringBuffer buff = new StringBuffer("");
		// Looked up on every request, so the listing shows changes made by any request or loaded
		// by the filter.
		Route route_set = (Route)getServletConfig().getServletContext().getAttribute(IPFILTER);
		buff.append("<html>\n");
		buff.append("<head>\n");
		buff.append(getTitle());
		buff.append("</head>\n");
		buff.append("<body bgcolor=\"" + BGCOLOR + "\">\n");
		buff.append("<script language=\"JavaScript\">\n");
		buff.append("function f(n) {\n");
		// f(n) stores "del", "save" or "add" in the hidden act field and submits; the buttons
		// below call it.
		buff.append("document.forms[0]." + ACTION + ".value=n; document.forms[0].submit(); }\n");
		buff.append("</script>\n");
		buff.append("<center><font face=\"Arial\" size=+2><b>IP filtering</b></font></center>\n");
		buff.append("<p><b>Data file:</b> <i>"+data_file+"</i>\n");
		buff.append("<p><table>\n");
		buff.append("<form method=\"post\" action=\"" + url + "\">\n");
		buff.append("<input type=\"hidden\" name=\"" + ACTION + "\">\n");
		buff.append("<tr>");
		buff.append("<td align=\"center\"><select size=\"10\" name=\"" + IP + "\" multiple>\n");
		// Placeholder option with value "none", preselected; delPage ignores it.
		buff.append("<option value=\"none\" selected>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;-------------------- IP filtering info --------------------     </option>\n");
		Enumeration e = route_set.getKeys();
		String key, last;
		route_record rec;
		while (e.hasMoreElements())
		{
			key = (String)e.nextElement();
			if ((rec = route_set.getRecord(key)) != null)
			{
				buff.append("<option value=\"");
				buff.append(key);
				buff.append("\">");
				buff.append(rec.getFirst());
				if ((last = rec.getLast()) == null)
					last = rec.getFirst();
				buff.append("&nbsp;-&nbsp;");
				buff.append(last);
				buff.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
				// Only the destination is escaped; addresses and keys pass validIP on the way in,
				// so they hold only digits and dots.
				buff.append(escapeHtml(rec.getDestination()));
				buff.append("</option>");
		    }
		}		
		buff.append("</select></td>\n");
		buff.append("<td align=\"left\" valign=\"top\"><input type=\"button\" value=\"Delete\" onClick=\"javascript:f('" + DEL + "')\">");
		buff.append("<p><input type=\"button\" value=\"Save   \" onClick=\"javascript:f('" + SAVE + "')\"></td>");
		buff.append("</tr>\n");
		buff.append("<tr><td colspan=\"2\">&nbsp;</td></tr>\n");
		buff.append("<tr><td align=\"center\">");
		buff.append("<b>IP:</b> <i>from</i> <input type=\"text\" size=\"15\" maxlength=\"15\" name=\"" + IP1 + "\">&nbsp;");
		buff.append("<i>to</i> <input type=\"text\" size=\"15\" maxlength=\"15\" name=\"" + IP2 + "\">&nbsp;&nbsp;");
		buff.append("<b>URL:</b> <input type=\"text\" size=\"20\" name=\"" + DESTINATION + "\">");
		buff.append("</td>\n");
		buff.append("<td align=\"left\"><input type=\"button\" value=\"Add    \" onClick=\"javascript:f('" + ADD + "')\">");
		buff.append("</td></tr>\n");
		buff.append("</form>\n");
		buff.append("</table>\n");
		if (message != null)
		{
			buff.append("<p><i>");
			buff.append(escapeHtml(message));
			buff.append("</i></p>\n");
		}
		buff.append("<p>&nbsp;<p>&nbsp;<p>"+CPR+VERSION);
		buff.append("</body>\n");
		buff.append("</html>\n");
		res.setContentType("text/html");
		PrintWriter out = res.getWriter();
		out.println(buff.toString());
		out.flush();
		out.close();
	}

	private void delPage(String url, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException 
	{
		Route route_set = (Route)getServletConfig().getServletContext().getAttribute(IPFILTER);
		// With several options selected, each one is deleted in turn.
		String ips[] = req.getParameterValues(IP);
		if (ips != null)
		{
			String ip;
			String first, last;
			int indx;
			for (int i = 0; i < ips.length; i++)
			{
				ip = ips[i].trim();
				if (!ip.equals("none"))
				{
					indx = ip.indexOf("-");
					if (indx > 0)
					{
						first = ip.substring(0, indx);
						last = ip.substring(indx+1);
						route_set.delRoute(first.trim(), last.trim());
					}
				}
			}
		}
		mainPage(url, req, res, null);
	}

	private void addPage(String url, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException 
	{
		String ip1 = req.getParameter(IP1);
		String ip2 = req.getParameter(IP2);
		String dest = req.getParameter(DESTINATION);
		String message = null;
		if (ip1 == null || dest == null)
			message = "Please, type IP address and URL";
		else
		{
			ip1 = ip1.trim();
			if (ip2 != null)
			{
				ip2 = ip2.trim();
				// A blank second field is treated as a single address.
				if (ip2.equals(""))
					ip2 = null;
			}
			dest = dest.trim();
			// Fields that are empty after trimming get the same prompt as missing ones.
			if (ip1.length() <= 0 || dest.length() <= 0)
				message = "Please, type IP address and URL";
			else if (!ip_util.validIP(ip1))
				message = "Invalid IP address " + ip1;
			else if (ip2 != null && !ip2.equals("") && !ip_util.validIP(ip2))
				message = "Invalid IP address " + ip2;
			else 
			{
				long l1 = ip_util.getLong(ip1);
				long l2;
				if (ip2 == null)
					l2 = l1;
				else if (ip2.equals(""))
					l2 = l1;
				else
					l2 = ip_util.getLong(ip2);
				if (l1 > l2)
					message = "Invalid interval " + ip1 + " - " + ip2;
				else
					((Route)getServletConfig().getServletContext().getAttribute(IPFILTER)).addRoute(ip1, ip2, dest);
			}
		}
		mainPage(url, req, res, message);
	}

	private void savePage(String url, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException 
	{
		String message = null;
		Route route_set = (Route)getServletConfig().getServletContext().getAttribute(IPFILTER);
		if (data_file == null)
			message = "Could not save data";
		else if (!route_set.saveFile(context, data_file))
			message = "Could not save data";
		mainPage(url, req, res, message);
	}

	private String getTitle() { return("<title>IP filtering</title>"); }

	// escapes user supplied text before it is written into the page
	private static String escapeHtml(String s)
	{
		// A null input returns null.
		if (s == null)
			return(null);
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			// Replaces the five characters that matter in HTML text and attribute values; all
			// others are copied unchanged.
			char c = s.charAt(i);
			if (c == '<') b.append("&lt;");
			else if (c == '>') b.append("&gt;");
			else if (c == '&') b.append("&amp;");
			else if (c == '"') b.append("&quot;");
			else if (c == '\'') b.append("&#39;");
			else b.append(c);
		}
		return(b.toString());
	}
}
