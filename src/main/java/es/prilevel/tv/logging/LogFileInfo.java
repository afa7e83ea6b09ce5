/*
 * Holds a log file's name and its last-modified time as an ISO instant string, which may stay
 * null.
 */
package es.prilevel.tv.logging;

public class LogFileInfo
{
	private String Name;

	public final String getName()
	{
		return Name;
	}

	public final void setName(String value)
	{
		Name = value;
	}

	private String DateModified;

	public final String getDateModified()
	{
		return DateModified;
	}

	public final void setDateModified(String value)
	{
		DateModified = value;
	}
}
