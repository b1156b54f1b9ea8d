// Stand-in for the in-app billing helper's IabResult (the Google Play billing service is not rebuilt):
// the outcome of a billing call, a response code and a message.
package com.lanvaria.superfastwebdl.inapp;

public class IabResult
{
	int		mResponse;
	String	mMessage;

	public IabResult(int response, String message)
	{
		mResponse = response;
		// The message is kept as given; the real IabResult adds the response's description to it.
		mMessage = message;
	}

	public boolean isSuccess()
	{
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	@Override
	public String toString()
	{
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
