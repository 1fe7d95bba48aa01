/*
 * Stands in for org.cybergarage.http.HTTPResponse of the UPnP library CyberLink for Java (a modified
 * build that no registry serves). Written from the project's callers: a status code with headers and
 * a body; as a client's result its body may still be streaming from the socket.
 */
package org.cybergarage.http;

public class HTTPResponse extends HTTPPacket
{
	private int statusCode;

	/** A 200 response with a default Content-Type, which callers replace or remove. */
	public HTTPResponse()
	{
		setStatusCode(HTTPStatus.OK);
		setContentType("text/html; charset=\"utf-8\"");
	}

	public HTTPResponse(HTTPResponse res)
	{
		set(res);
		statusCode = res.statusCode;
	}

	public void setStatusCode(int code)
	{
		statusCode = code;
		firstLine = "HTTP/" + HTTP.VERSION + " " + code + " " + HTTPStatus.code2String(code);
	}

	/** The status code; 0 when no response was received. */
	public int getStatusCode()
	{
		return statusCode;
	}

	public boolean isSuccessful()
	{
		return 200 <= statusCode && statusCode < 300;
	}

	/** Parses the status line read from the wire. */
	void parseStatusLine()
	{
		String[] f = firstLine.split(" +", 3);
		try {
			statusCode = Integer.parseInt(f[1].trim());
		}
		catch (Exception e) {
			statusCode = 0;
		}
	}
}
