package app.messaging;

import com.google.android.gms.common.api.Status;

public class ApiException extends Exception
{
	public ApiException(Status status)
	{
		// Joins status.statusCode and status.statusMessage with a colon. A null statusMessage becomes empty.
		super(status.statusCode + ": " + (status.statusMessage != null ? status.statusMessage : ""));
	}

	public ApiException(String message)
	{
		super(message);
	}

	public ApiException()
	{
	}

	public ApiException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
