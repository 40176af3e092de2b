/*
 * A serializable holder for the data of an install-add-column step: column maps with integer
 * values, a java objects map, an apply flag, first and last parent maps, a child list, parent
 * attributes and an ordered map. The collection getters return a new empty collection when the
 * field is null, so callers can iterate without null checks. Anything added to that fallback is
 * not kept in the wrapper, though, so a setter must store a collection first. Setters keep the
 * reference they are given, so the caller and the wrapper share the same collection.
 */
package com.lorlevik.ssp.se.implementor.java.utilities.wrappers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Wrapper class hold all necessary data of an InstallAddColumn.
 */
public class InstallAddColumnDataWrapper implements Serializable
{
	/**
	 * Keep this value as it is while serialized instances must still be read back.
	 */
	private static final long serialVersionUID = 3407670499852550519L;
	/**
	 * The only collection field with no initial value, so it is null after the no-argument
	 * constructor.
	 */
	private LinkedHashMap<String, LinkedHashMap<String, Integer>> COLUMNSTOADDTEMPORARY;
	protected LinkedHashMap<String, String> JAVAOBJECTS = new LinkedHashMap<String, String>();
	/**
	 * Defaults to false.
	 */
	private boolean APPLYADD;
	/**
	 * These fields are public, so they can be reassigned directly, even to null, without going
	 * through the setters.
	 */
	public LinkedHashMap<String,String>firstParentMap = new LinkedHashMap<String,String>();
	public LinkedHashMap<String,String> lastParentMap = new LinkedHashMap<String,String>();
	public ArrayList<String> childList = new ArrayList<String>();
	private LinkedHashMap<String, LinkedHashMap<String, Integer>> parentAttribiute = new LinkedHashMap<String, LinkedHashMap<String,Integer>>();
	public LinkedHashMap<String,LinkedHashMap<String, String>> orderedMap = new LinkedHashMap<String, LinkedHashMap<String,String>>();
	
	public InstallAddColumnDataWrapper() {
	}
	/**
	 * Constructor that sets the columns to add temporarily.
	 * @param columnsToAddTemporary
	 */
	public InstallAddColumnDataWrapper(LinkedHashMap<String, LinkedHashMap<String, Integer>> columnsToAddTemporary) {
		this.COLUMNSTOADDTEMPORARY = columnsToAddTemporary;
	}
	
	/**
	 * Returns COLUMNSTOADDTEMPORARY, or an empty map if it is not set.
	 */
	public LinkedHashMap<String, LinkedHashMap<String, Integer>> getCOLUMNSTOADDTEMPORARY() 
	{
		// For example, after the no-argument constructor, getCOLUMNSTOADDTEMPORARY().put(...) adds
		// to a map that is thrown away.
		return COLUMNSTOADDTEMPORARY!=null ? COLUMNSTOADDTEMPORARY:new LinkedHashMap<String, LinkedHashMap<String, Integer>>();
	}
	
	public void setCOLUMNSTOADDTEMPORARY(LinkedHashMap<String, LinkedHashMap<String, Integer>> columnsToAddTemporary)
	{
		this.COLUMNSTOADDTEMPORARY=columnsToAddTemporary;
	}
	
	public LinkedHashMap<String, String> getJAVAOBJECTS()
	{
		return JAVAOBJECTS!=null?JAVAOBJECTS:new LinkedHashMap<String, String>();
	}
	
	public void setJAVAOBJECTS(LinkedHashMap<String, String> jAVAOBJECTS) 
	{
		// Null is accepted here, and the getter then returns an empty map in its place.
		JAVAOBJECTS = jAVAOBJECTS;
	}
	
	public boolean isAPPLYADD() 
	{
		return APPLYADD;
	}
	
	public void setAPPLYADD(boolean aPPLYADD) 
	{
		APPLYADD = aPPLYADD;
	}
	public LinkedHashMap<String, String> getFirstParentMap()
	{
		return firstParentMap!=null?firstParentMap:new LinkedHashMap<String,String>();
	}
	public void setFirstParentMap(LinkedHashMap<String, String> firstParentMap)
	{
		this.firstParentMap = firstParentMap;
	}
	public LinkedHashMap<String, String> getLastParentMap()
	{
		return lastParentMap!=null?lastParentMap:new LinkedHashMap<String,String>();
	}
	public void setLastParentMap(LinkedHashMap<String, String> lastParentMap)
	{
		this.lastParentMap = lastParentMap;
	}
	public ArrayList<String> getChildList()
	{
		return childList!=null?childList:new ArrayList<String>();
	}
	public void setChildList(ArrayList<String> childList)
	{
		this.childList = childList;
	}
	public LinkedHashMap<String, LinkedHashMap<String, Integer>> getParentAttribiute()
	{
		return parentAttribiute!=null?parentAttribiute:new LinkedHashMap<String,LinkedHashMap<String,Integer>>();
	}
	public void setParentAttribiute(LinkedHashMap<String, LinkedHashMap<String, Integer>> parentAttribiute) 
	{
		this.parentAttribiute = parentAttribiute;
	}
	public LinkedHashMap<String, LinkedHashMap<String, String>> getOrderedMap() 
	{
		return orderedMap!=null?orderedMap:new LinkedHashMap<String,LinkedHashMap<String,String>>();
	}
	public void setOrderedMap(LinkedHashMap<String, LinkedHashMap<String, String>> orderedMap)
	{
		this.orderedMap = orderedMap;
	}
}
