// Stand-in for the context framework's API, which no registry serves: only the members this source uses.
package com.intel.context.service;

public class DataSetIdent
{
	public byte[] value;

	public void setValue(byte[] value)
	{
		this.value = value;
	}
}
