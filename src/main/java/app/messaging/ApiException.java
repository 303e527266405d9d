package app.messaging;

import com.google.android.gms.common.api.Status;

public class ApiException extends Exception
{
	public ApiException(Status status)
	{
		// Joins status.j and status.k with a colon. A null k becomes empty.
		super(status.j + ": " + (status.k != null ? status.k : ""));
	}

	public ApiException(String message)
	{
		super(message);
	}

	public ApiException()
	{
	}

	public ApiException(String s, Throwable throwable)
	{
		super(s, throwable);
	}
}
