// Stand-in for the context framework's API, which no registry serves: only the members this source uses.
package com.intel.context.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class SourceAccessService extends Service
{
	public abstract void init(SourceEngineAccess engine);

	public abstract boolean activateContext(SubscriptionTuplet tuplet, DataSetIdent dSet, SourcePublisher publisher)
			throws CFException;

	public abstract boolean deactivateContext(DataSetIdent dSet) throws CFException;

	public abstract void updateContext();

	// The framework's binding is not rebuilt.
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
