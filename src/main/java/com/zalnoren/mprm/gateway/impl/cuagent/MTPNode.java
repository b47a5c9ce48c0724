/*
 * Builds and queries a dependency graph of metatype providers keyed by id and version, starting
 * from a root node whose id and version are both null. addCUType resolves a type recursively
 * through addMTP. Each provider is fetched via getMTP, and getDependencies reads its dependencies
 * from the "super" attribute and from "metatype.id" attribute properties. Each resolved dependency
 * becomes a super node, and the new node is appended to the sub list of every super. A shared
 * stack list of nodes still being resolved stops cycles, and each node's order is greater than the
 * order of every super, with the root at 0. listSub flattens all nodes reachable through sub links
 * and sorts them by that order, so supers come before the nodes that depend on them.
 */
package com.zalnoren.mprm.gateway.impl.cuagent;

import com.zalnoren.mprm.common.ManagementException;
import com.zalnoren.mprm.data.clientcu.MTPInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.mbs.services.metatype.AttributeDefinitionEx;
import org.mbs.services.metatype.MetaTypeProviderExtern;
import org.mbs.services.metatype.ObjectClassDefinitionEx;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;

class MTPNode implements Comparable
{
	/* debug category */
	public static final String CAT   = "CUAGENT.MTP_NODE";
	/* check whether versions of dependency MTPs can be safely assumed as valid */
	private static final boolean IGNORE_MTP_VERSIONS = Synchronizer.IGNORE_MTP_VERSIONS;
	
	private final String      id;
	/**
	 * Version of the provider; the root has null here, and comparisons are null-safe, so null
	 * matches only null.
	 */
	private final String      verison;
	/**
	 * True while the node has only been reached as a dependency; cleared once the same id and
	 * version is requested as a concrete CU type.
	 */
	private       boolean     isAbstract;
	/**
	 * Dependency (super) and dependant (sub) links. addMTP sets superMTP for each node it builds
	 * once a provider is found, and subMTP stays null until a first sub is attached.
	 */
	private       List        superMTP,
							 subMTP;
	/**
	 * Depth in the graph: 0 on the root, 1 for a node hung directly under the root, otherwise one
	 * more than its highest super.
	 */
	private       int         order;

	private MTPNode( String id, String version, boolean isAbstract)
	{
		this.id         = id;
		this.verison    = version;
		this.isAbstract = isAbstract;
	}

	/**
	 * Nodes without a resolved dependency are hung under this root, which addMTP locates with
	 * find(null, null).
	 */
	static MTPNode getRoot()
	{
		return new MTPNode( null, null, false);
	}

	/**
	 * Sorting by order difference places a node after its supers, e.g. order 1 before order 3; an
	 * object that is not an MTPNode compares as smaller than this node.
	 */
	public int compareTo(Object obj) 
	{
		if( obj instanceof MTPNode ) {
			return this.order - ((MTPNode)obj).order;
		}
		return 1;
	}
	
	/**
	 * Identity is id plus version only; the abstract flag, order and links are ignored, and the
	 * contains check in listSub relies on this.
	 */
	public boolean equals( Object obj)
	{
		if( obj instanceof MTPNode ) {
			return  equals( ((MTPNode)obj).id     , this.id     ) 
				 && equals( ((MTPNode)obj).verison, this.verison);
		}
		return false;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append( this.id       ).append(':').append(this.verison).append(':').append(this.isAbstract)
		  .append(" (order: ").append( this.order).append(')');
		if( this.superMTP != null ) {
			sb.append("\n  super: ");
			// Each super is appended through its own toString, so its supers appear nested in
			// turn, up to the root, which has no super list.
			for( int i = this.superMTP.size(); i-- > 0; ) {
				MTPNode mtp = (MTPNode)this.superMTP.get(i);
				sb.append( mtp).append(", ");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Called on the root with a fresh empty stack for each type; if no provider is found, the
	 * result is null and nothing is linked into the graph.
	 */
	void addCUType(String id, String version, Agent agent) throws ManagementException, IOException
	{
		List stackList = new LinkedList();
		MTPNode mtp = this.addMTP( id, version, false, stackList, agent);
		if( Debug.TRACE_MTP ) {
			if( agent.isDebugOn( CAT, 4) ) {
				agent.debug( CAT, "addCUType: added: " + mtp);
			}
		}
	}
	
	/**
	 * Returns each node reachable below this one exactly once, as MTPInfo values ordered by depth;
	 * called on the root, the root itself is not included.
	 */
	List listSub()
	{
		List list = new LinkedList();
		this.listSub( list);
		Collections.sort( list);
		List infoList = new ArrayList( list.size());
		for( int i = 0; i < list.size(); i++ ) {
			MTPNode mtp = (MTPNode)list.get(i);
			infoList.add( new MTPInfo( mtp.id, mtp.verison, mtp.isAbstract));
		}
		return infoList;
	}
	
	private void listSub( List list)
	{
		if( this.subMTP != null ) {
			for( Iterator i = this.subMTP.iterator(); i.hasNext(); ) {
				MTPNode mtp = (MTPNode)i.next();
				// contains uses equals, so a node shared by several supers is listed and descended
				// into only once.
				if( !list.contains( mtp) ) {
					list.add( mtp);
					mtp.listSub( list);
				}
			}
		}
	}

	/**
	 * Called on the root, findSuper has no supers to climb, so the lookup becomes a depth-first
	 * walk down the sub links.
	 */
	private MTPNode find( String id, String version)
	{
		MTPNode node = this.findSuper( id, version);
		return node == null ? this.findSub( id, version) : node;
	}

	private MTPNode findSuper( String id, String version)
	{
		if( equals( this.id, id) && equals( this.verison, version) ) {
			return this;
		} else {
			if( this.superMTP != null && !this.superMTP.isEmpty() ) {
				for( Iterator i = this.superMTP.iterator(); i.hasNext(); ) {
					// For a non-matching node, the sub tree of each super is searched, which also
					// covers this node's siblings.
					MTPNode mtpNode = ((MTPNode)i.next()).findSub( id, version);
					if( mtpNode != null ) {
						return mtpNode;
					}
				}
			}
		}
		return null;
	}

	private MTPNode findSub( String id, String version)
	{
		if( equals( this.id, id) && equals( this.verison, version) ) {
			return this;
		} else {
			if( this.subMTP != null && !this.subMTP.isEmpty() ) {
				for( Iterator i = this.subMTP.iterator(); i.hasNext(); ) {
					MTPNode mtpNode = ((MTPNode)i.next()).findSub( id, version);
					if( mtpNode != null ) {
						return mtpNode;
					}
				}
			}
		}
		return null;
	}

	private MTPNode addMTP( String id, String version, boolean isAbstract, List stackList, Agent agent) throws ManagementException, IOException
	{
		// An existing node is reused, so a type shared by several CU types appears once in the
		// graph.
		MTPNode node = this.find( id, version);
		if( node != null ) {
			// a node requested as concrete type is no longer abstract
			if( !isAbstract && node.isAbstract ) {
				node.isAbstract = false;
			}
			return node;
		}
		
		MTPNode newNode = new MTPNode( id, version, isAbstract);
		// The new node sits at the head of the stack until its dependencies are resolved; it is
		// not linked as a sub yet, so find cannot see it, and only the stack check below stops
		// endless recursion on a cycle.
		stackList.add( 0, newNode);

		MetaTypeProviderExtern mtp = getMTP( id, version, agent);
		// Without a provider, the node is dropped from the stack and never linked; for a
		// dependency, the caller logs the failure.
		if( mtp == null ) {
			stackList.remove( 0);
			return null;
		}
		
		// get MTP dependencies
		newNode.superMTP = new LinkedList();
		String[][] dependencyTypesIdAndVersion = getDependencies( id, mtp, agent);
		if( dependencyTypesIdAndVersion != null && dependencyTypesIdAndVersion.length != 0 ) {
			// Dependencies are walked from last to first; a cyclic one is skipped with continue,
			// and the remaining ones are still processed.
			dependencies:
			for( int i = dependencyTypesIdAndVersion.length; i-- > 0; ) {
				// find existing cyclic dependency
				for( int j = 0; j < stackList.size(); j++ ) {
					MTPNode dependency = (MTPNode)stackList.get(j);
					// A match means this dependency is still in progress further up the recursion,
					// so resolving it again would loop.
					if(     dependency.id.equals( dependencyTypesIdAndVersion[i][0]) 
					     && equals( dependency.verison, dependencyTypesIdAndVersion[i][1]) 
					) {
						if( agent.isDebugOn( CAT, 4) ) {
							StringBuffer sb = new StringBuffer( "addMTP: Cyclic dependency found! Chain: ");
							// The chain is printed from the matching entry to the newest one; e.g.
							// stack [C, B, A] with dependency A found at j = 2 gives "A -> B -> C
							// -> A!".
							for( int k = j + 1; k-- > 0; ) {
								MTPNode node2 = (MTPNode)stackList.get(k);
								sb.append( node2.id).append(':').append( node2.verison).append( " -> ");
							}
							sb.append( dependencyTypesIdAndVersion[i][0]).append(':').append( dependencyTypesIdAndVersion[i][1]).append('!');
							agent.debug( CAT, sb.toString());
						}
						continue dependencies;
					}
				}
				// Dependencies are requested as abstract; one that fails is logged, and the node
				// is still built from the rest.
				MTPNode dependencyType = addMTP( dependencyTypesIdAndVersion[i][0], dependencyTypesIdAndVersion[i][1], true, stackList, agent);
				if( dependencyType == null ) {
					String msg = "No dependency metatype: " + dependencyTypesIdAndVersion[i][0] + ":" + dependencyTypesIdAndVersion[i][1] 
					             + " for " + id + ":" + version + "!";
					agent.error( CAT, msg);
				} else {
					newNode.superMTP.add( dependencyType);
					// update order
					newNode.order = Math.max( newNode.order, dependencyType.order + 1);
				}
			}
		}
		// No dependency was resolved, because none was declared or all were cyclic or missing, so
		// the node hangs directly under the root with order 1.
		if( newNode.superMTP.isEmpty() ) {
			newNode.superMTP.add( this.find( null, null));
			newNode.order     = 1;
		}

		// update super MTPs with sub MTP
		for( Iterator i = newNode.superMTP.iterator(); i.hasNext(); ) {
			MTPNode superNode = (MTPNode)i.next();
			if( superNode.subMTP == null ) {
				superNode.subMTP = new LinkedList();
			}
			superNode.subMTP.add( newNode);
			if( Debug.TRACE_MTP ) {
				if( agent.isDebugOn( CAT, 4) ) {
					agent.debug( CAT, "addMTP: add relation: " + superNode.id + ":" + superNode.verison + " < " + id + ":" + version);
				}
			}
		}
		// Index 0 is this node again here, because each nested addMTP call removes its own entry
		// before returning.
		stackList.remove( 0);
		
		return newNode;
	}

	/**
	 * Unless versions are ignored, the requested version must equal the one the CU admin reports
	 * for the id, and a null request passes only when the admin also reports null. An
	 * IllegalArgumentException from the admin skips this check. Any failure of the provider lookup
	 * is logged and yields null.
	 */
	private static MetaTypeProviderExtern getMTP( String mtpId, String mtpVersion, Agent agent) throws ManagementException, IOException
	{
		if( !IGNORE_MTP_VERSIONS ) {
			try {
				String providedVersion = agent.getCUAdmin().getControlUnitTypeVersion( mtpId);
				// check whether server side MTP is with the same version as client side metatype
				if( mtpVersion == null ) {
					if( providedVersion != null ) {
						if( agent.isDebugOn( CAT, 4) ) {
							agent.debug( CAT, "getDependencies:     cuVersion differs: " + providedVersion);
						}
						return null;
					}
				} else if( !mtpVersion.equals( providedVersion) ) {
						if( agent.isDebugOn( CAT, 4) ) {
							agent.debug( CAT, "getDependencies:     cuVersion differs: " + providedVersion);
						}
						return null;
				}
			} catch ( IllegalArgumentException e) {
				// there is no server side CU with specified type
			}
		}
		try {
			return agent.getMetaDataManager().getMetaTypeProvider( mtpId, false);
		} catch ( Exception e) {
			agent.error( CAT, "Failed to get metatype for " + mtpId, e);
		}
		return null;
	}
	
	/**
	 * Collects id and version pairs from the default values of the "super" attribute and from the
	 * "metatype.id" property of attributes of the root class and its nested classes; returns null
	 * rather than an empty array.
	 */
	private static String[][] getDependencies( String cuType, MetaTypeProvider mtp, Agent agent) throws ManagementException, IOException
	{
		List result = new ArrayList();
		ObjectClassDefinitionEx ocdRoot = (ObjectClassDefinitionEx)mtp.getObjectClassDefinition( cuType, null);
		// add super types
		AttributeDefinition ad = ocdRoot.getAttributeDefinition( "super");
		if( ad != null ) {
			String[] superTypes = ad.getDefaultValue();
			if( superTypes != null ) {
				// A super attribute that is not of type STRING is logged and its values are
				// ignored; the metatype.id scan below still runs.
				if( ad.getType() != AttributeDefinition.STRING ) {
					agent.error( CAT, "getDependencies: Malformed attrbiute definition for super types. Declared type is: " + ad.getType() + "!", null);
				} else {
					String version = null;
					Dictionary props = ((AttributeDefinitionEx)ad).getProperties();
					if( props != null ) {
						version = (String)props.get( "mbs.control.version");
					}
					for( int i = 0; i < superTypes.length; i++ ) {
						// ad metatype to super dependencies only if metatype with specified metatype version 
						// is currently installed or installed and equal to client side metatype
						String providedVersion = agent.getMetaDataManager().getMetaTypeProviderVersion( superTypes[i]);
						// A super type is kept when its version passes (versions are ignored,
						// mbs.control.version names none, or it equals the installed one) and a
						// provider exists, either known by its version or fetched directly.
						if(   (  IGNORE_MTP_VERSIONS 
							  || version == null
							  || version.equals( providedVersion)
							  )
						   && (  providedVersion != null
							  || agent.getMetaDataManager().getMetaTypeProvider( superTypes[i], false) != null
							  )
						) {
							// The pair carries the installed version from the metadata manager,
							// not the required one.
							String[] superMtpIdAndVersion = new String[] { superTypes[i], providedVersion};
							result.add( superMtpIdAndVersion);
						}
					}
				}
			}
		}

		// Referenced metatypes are scanned on the root class first, then on the nested classes
		// from last to first.
		addMetatypeIds( ocdRoot, result, agent);

		ObjectClassDefinition[] nestedOcds = ocdRoot.getObjectClassDefinitions();
		if( nestedOcds != null ) {
			for( int i = nestedOcds.length; i-- > 0; ) {
				addMetatypeIds( (ObjectClassDefinitionEx)nestedOcds[i], result, agent);
			}
		}

		return result.isEmpty() ? (String[][])null : (String[][])result.toArray( new String[result.size()][2]);
	}

	private static void addMetatypeIds( ObjectClassDefinitionEx ocdRoot, List result, Agent agent) throws ManagementException
	{
		AttributeDefinition[] ads = ocdRoot.getAttributeDefinitions( ObjectClassDefinition.ALL);
		if( ads != null ) {
			for( int i = ads.length; i-- > 0; ) {
				Dictionary props = ((AttributeDefinitionEx)ads[i]).getProperties();
				if( props != null ) {
					addMetatypeId( (String)props.get( "metatype.id"), result, agent);
				}
			}
		}
	}

	/**
	 * Pairs the id with its installed version and appends it unless an equal pair is already
	 * collected, including pairs taken from the super types; a null id is ignored.
	 */
	private static void addMetatypeId( String metatype, List result, Agent agent) throws ManagementException
	{
		if( metatype == null ) {
			return;
		}

		String version = null;
		version = agent.getMetaDataManager().getMetaTypeProviderVersion( metatype);
		for( int j = result.size(); j-- > 0; ) {
			String[] existinNodeIdAndVersion = (String[])result.get(j);
			if( equals( existinNodeIdAndVersion[0], metatype) && equals( existinNodeIdAndVersion[1], version) )  {
				return;
			}
		}
		result.add( new String[] { metatype, version});
	}
	
	/**
	 * Null-safe comparison: two nulls are equal, and null never equals a non-null string.
	 */
	private static boolean equals( String s1, String s2)
	{
		if( s1 == null ) {
			return s2 == null ? true : false;
		} else if( s2 == null ) {
			return false;
		}
		return s1.equals( s2);
	}
}
