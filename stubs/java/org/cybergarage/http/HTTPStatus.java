/*
 * Stands in for org.cybergarage.http.HTTPStatus of the UPnP library CyberLink for Java (a modified
 * build that no registry serves). Written from the project's callers: status codes and their reasons.
 */
package org.cybergarage.http;

public class HTTPStatus
{
	public static final int OK = 200;
	public static final int PARTIAL_CONTENT = 206;
	public static final int BAD_REQUEST = 400;
	public static final int NOT_FOUND = 404;
	public static final int PRECONDITION_FAILED = 412;
	public static final int INVALID_RANGE = 416;
	public static final int INTERNAL_SERVER_ERROR = 500;

	public static String code2String(int code)
	{
		switch (code) {
		case 100: return "Continue";
		case OK: return "OK";
		case PARTIAL_CONTENT: return "Partial Content";
		case 301: return "Moved Permanently";
		case 302: return "Found";
		case BAD_REQUEST: return "Bad Request";
		case NOT_FOUND: return "Not Found";
		case 408: return "Request Timeout";
		case PRECONDITION_FAILED: return "Precondition Failed";
		case INVALID_RANGE: return "Requested Range Not Satisfiable";
		case INTERNAL_SERVER_ERROR: return "Internal Server Error";
		default: return "Status " + code;
		}
	}
}
