package com.lanteza.wms.rest.swagger.utils;

import com.lanteza.wms.rest.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

/**
 * This class represents an entry in REST URL tree. For example, the REST URL /v2/servers/{serverName}/vhosts would mean there would be tree root called "v2"
 * and the child of that object would be "servers" and the child of that object would be "{serverName}" and so on.
 */
public class EndPointTreeNode implements Comparable<EndPointTreeNode>
{
	private String name = null;
	private List<EndPointTreeNode> children = new ArrayList<EndPointTreeNode>();
	private Class<?> targetClass = null;
	private String endPoint = null;
	/**
	 * 1 marks a literal segment and 2 a wildcard; lower ranks sort first.
	 */
	private int matchRank = 1;
	private boolean api = false;
	
	/**
	 * Constructor of EndPointTreeNode
	 * @param name Name of this tree node. This value must be in the normalized form as described in the setName(String) function.
	 */
	public EndPointTreeNode(String name)
	{
		setName(name);
	}
	
	/**
	 * Get the name of this tree's node
	 * @return the node's name
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Set the node's name. When calling this function instances that have '{' at the start of the name and '}' at the end of name will be considered wildcard entries as in {vhostName}.
	 * Wildcards are considered to be of a lesser path match given the fact they can match many REST url strings.
	 * @param name Sets the name of this tree node.
	 */
	public void setName(String name)
	{
		this.name = name;
		// name must not be null. Only a name that both starts with '{' and ends with '}' gets
		// wildcard rank.
		if(this.name.startsWith("{") && this.name.endsWith("}"))
			matchRank = 2;
	}
	
	/**
	 * Returns the targetClass that the endpoint references
	 */
	public Class<?> getTargetClass()
	{
		return targetClass;
	}
	
	/**
	 * Sets the target class the endpoint references
	 */
	public void setTargetClass(Class<?> targetClass)
	{
		this.targetClass = targetClass;
	}
	
	/**
	 * Returns the full REST URL path for this tree's node
	 */
	public String getEndPoint()
	{
		return endPoint;
	}
	
	/**
	 * Set the full REST URL path to this EndPoint
	 */
	public void setEndPoint(String endPoint)
	{
		this.endPoint = endPoint;
	}

	/**
	 * Adds a child node to this EndPointTreeNode
	 * @param node The child that is being added
	 */
	public void addChild(EndPointTreeNode node)
	{
		children.add(node);
	}
	
	/**
	 * Checks if this EndPointTreeNode has any children added to it
	 * @return true if this Node has any children
	 */
	public boolean hasChildren()
	{
		if(children == null || children.isEmpty())
			return false;
		return true;
	}
	
	/**
	 * Returns is this endpoint is considered an API version path.  
	 */
	public boolean isAPI()
	{
		return api;
	}
	
	/**
	 * Sets if this tree node represents an API version of the REST tree. True if it is and false if it isn't.
	 * @param api Sets this tree node to be are api version or not
	 */
	public void setAPI(boolean api)
	{
		this.api = api;
	}
	
	public int compareTo(EndPointTreeNode node)
	{
		// Literal nodes always order before wildcards, for example "servers" before
		// "{serverName}". Nodes of equal rank order by name.
		if(matchRank == node.matchRank)
			return name.compareTo(node.name);
		else
			return matchRank - node.matchRank;
	}
	
	/**
	 * Take a URL segment and searches for an EndPointTreeNode that matches the critera
	 * @param name The URL segment
	 * @param exactMatchOnly True if only nodes with exactly this name are matched; false if wildcard nodes are considered too.
	 * @return The matched node
	 */
	public EndPointTreeNode findNode(String name, boolean exactMatchOnly)
	{
		EndPointTreeNode foundMethod = null;
		
		if(children != null)
		{
			PriorityQueue<EndPointTreeNode> queue = new PriorityQueue<EndPointTreeNode>();
			
			for(EndPointTreeNode method: children)
			{	
				// A wildcard child whose name equals the segment exactly is also queued, and it
				// keeps rank 2.
				if(method.name.equals(name))
				{
					queue.add(method);
				}
				else if(!exactMatchOnly && method.matchRank == 2)
				{
					queue.add(method);
				}
			}
			
			// Returns the least match, so an exact literal beats any wildcard. Among several
			// wildcards the alphabetically first name wins. Returns null when nothing matches.
			foundMethod = queue.poll();
		}
		return foundMethod;
	}
	
	/**
	 * Returns this node if it has an endpoint assigned, plus all leaf nodes below it
	 * @param ignoreApi Excludes API versions of the endpoint if this is true
	 * @return The list of leaf endpoints below this EndPointTreeNode.
	 */
	public List<EndPointTreeNode> getLeafs(boolean ignoreApi)
	{
		List<EndPointTreeNode> list = new ArrayList<EndPointTreeNode>();
		
		// An inner node is listed only if it has an endpoint. A childless node is listed even when
		// its endPoint is null.
		if(endPoint != null)
		{
			list.add(this);
		}
					
		for(EndPointTreeNode node: children)
		{
			// ignoreApi filters children only; this node is listed whatever its api flag.
			if(ignoreApi && node.api)
				continue;
			
			if(!node.hasChildren())
			{
				list.add(node);
			}
			else
			{
				list.addAll(node.getLeafs(ignoreApi));
			}
		}
		
		return list;		
	}
	
	/**
	 * Print the REST URL Tree. This is to be used for debugging
	 * @param depth Number of spaces to indent this node by
	 */
	public void dump(int depth)
	{
		List<String> list = new ArrayList<String>();
		System.out.println(indent(depth) + Utils.toString(";)", 150) + name);
		for(EndPointTreeNode node: children)
		{
			// Children are indented past the parent's name plus two, so they line up under the
			// parent's text.
			node.dump(depth + name.length() + 2);
		}
	}
	
	/**
	 * Constructs the indent for the URL tree for the dump method
	 */
	private final String indent(int depth)
	{
		String s = "";
		// A depth of zero or below gives an empty string.
		for(int i= 0; i<depth; i++)
			s += " ";
		return s;
	}
}
