package com.calretro.busquery.train;

import java.util.HashMap;

// groups of names that stand for one another: numbered nation ("01"+nation) -> its airport names
public class SynonymProcess
{
	public HashMap synonymMap;

	public SynonymProcess(HashMap synonymMap)
	{
		this.synonymMap = synonymMap;
	}
}
