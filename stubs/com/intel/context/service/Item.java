// Stand-in for the context framework's API, which no registry serves: only the members this source uses.
package com.intel.context.service;

public class Item
{
	public DataSetIdent dataSet;
	public String value;
}
