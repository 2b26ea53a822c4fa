// Stand-in for the context framework's API, which no registry serves: only the members this source uses.
package com.intel.context.service;

public class CFException extends Exception
{
	public enum Source
	{
		CFERROR_SRC_SOURCE
	}

	public enum ErrorCode
	{
		CFERROR_INVALID_PARAM
	}

	private Source mSource;
	private ErrorCode mErrCode;
	private String mMessage;

	public void setSource(Source source)
	{
		mSource = source;
	}

	public void setErrCode(ErrorCode errCode)
	{
		mErrCode = errCode;
	}

	public void setMessage(String message)
	{
		mMessage = message;
	}

	@Override
	public String getMessage()
	{
		return mMessage;
	}
}
