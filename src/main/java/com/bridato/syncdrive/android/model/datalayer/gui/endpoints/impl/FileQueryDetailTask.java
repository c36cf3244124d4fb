/*
 * Fetches one file's detail off the main thread by sending query through endPoint's
 * fileController. onPreExecute hands the task to callback, doInBackground does the call, and
 * onPostExecute sends the returned detail to onSuccess or the stored exception to onError. The
 * package-private fields query, endPoint and callback must be set before the task is executed.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.sng.community.req.FileQueryDetail;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.util.AsyncTask;

class FileQueryDetailTask extends AsyncTask
{

	protected FileQueryDetailTask()
	{
		super(null);
	}

	@Override
	protected FileQueryDetail doInBackground(Object params[])
	{
		return loadFileDetail();
	}

	@Override
	protected void onPostExecute(Object result)
	{
		FileQueryDetail filequerydetail = (FileQueryDetail)result;
		if (filequerydetail != null)
		{
			callback.onSuccess(filequerydetail);
			return;
		} else
		{
			// A null result without a ModelException passes a null exception to onError.
			callback.onError(exception);
			return;
		}
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		callback.setTask(this);
	}

	private FileQueryDetail loadFileDetail()
	{
		FileQueryDetail filequerydetail;
		try
		{
			// A ModelException is kept for onPostExecute and the result forced to null, which
			// selects the error branch there.
			filequerydetail = endPoint.fileController.sendMediaFile(query);
		} catch (ModelException modelexception)
		{
			exception = modelexception;
			filequerydetail = null;
		}
		return filequerydetail;
	}

	private ModelException exception;
	FileQueryDetail query;
	RemoteDataEndPointImpl endPoint;
	GuiCallback callback;
}
