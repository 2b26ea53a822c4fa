// Stand-in for the context framework's API, which no registry serves: only the members this source uses.
package com.intel.context.service;

public interface SourceEngineAccess
{
}
