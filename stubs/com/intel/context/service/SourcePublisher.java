// Stand-in for the context framework's API, which no registry serves: only the members this source uses.
package com.intel.context.service;

// The framework hands it in.
public interface SourcePublisher
{
	void publishContextUpdate(DataSetIdent dataSet, Item item);
}
