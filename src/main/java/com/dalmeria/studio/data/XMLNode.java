package com.dalmeria.studio.data;

import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/** A SAX compatible XML Document object.<br>
 * XMLNodes are built upon other XMLNodes. <br>
 * Consider the following node: <br><pre>
 * <data>
 * 		<record>
 * 			<line>6789</line>
 * 			<park>92000</park>
 * 			<bounds>
 * 				<ribs>115312</ribs>
 * 				<accounts>120s11</accounts>
 * 				<pda>200f6</pda>
 * 			</bounds>
 * 		</record>
 * </data></pre>
 * This structure is quite complicated for traversing with single {@link #getChild(String) getChild} calls.
 * For such occasions and generally for convenience, the lookup methods accept slash separated paths.<br>
 * In the example above, the ribs node could be accessed with <pre>getChild( "data/record/bounds/ribs" )</pre> <br>
 * The path is resolved relative to the XMLNode instance the method is called on.<br>
 * @see #getChild(String) */
public class XMLNode {
	/** Contains the tag name of this node:<br>
	 * In the <i>"&lt; my-node string="Hello, World!" &gt;simple node&lt;/my-node&gt;"</i> line, the tag name would be <i>my-node</i>. */
	private String tagName = null;
	/** Represents the text value stored within a node. <br>
	 * In the <i>"&lt;node&gt;my_value&lt;/node&gt;"</i> line, this node would contain a value of <i>"my_value"</i> */
	private String data = null;
	/** Custom attributes of this node.<br>
	 * For example, <i>"&lt;banner position="left" img="data/images/left_banner.png" &gt;"</i> would store <br>
	 * <i>"left"</i> as key <i>"position"</i>.<br>
	 * To access custom attributes, use {@code <nodeName>.attributes.get("<attributeKey>")} */
	public final Record attributes = new Record();
	/** The parent(or owning) XMLNode of this object. <br>
	 * <b>Note that if this node does not have a parent, the result will be <i>null</i>.</b> */
	private XMLNode parent = null;
	/** Stores the distinct tag names of the direct children of this XMLNode object. <br>
	 * A distinct index operates the children and childrenTags together. <br>
	 * For instance, children.get( 0 ) would be the children nodes with the tag name <tt>childrenTags.get( 0 )</tt>. */
	private final ArrayList< String > childrenTags = new ArrayList< String >();
	/** Stores the children data of this XMLNode object in a sub-array list. */
	private final ArrayList< ArrayList< XMLNode > > children = new ArrayList< ArrayList < XMLNode > >();
	
	
	
	
	
	
	/** Constructs a new empty node:<br>
	 * This node's {@link #getParent() parent method} will return <i>null</i>.
	 * @see #XMLNode(XMLNode, String) */
	public XMLNode(){
		//do nothing
	}
	/** Constructs a new node with the specified parent and tag name.<br>
	 * Child nodes are usually constructed by calling the {@link #append(XMLNode, String) append} method.
	 * @param parent the parent node of this object. Usually, this value would be the owner of this node.
	 * @param tag_name a string value as the tag name of this constructing node.
	 * @see #XMLNode() */
	public XMLNode( XMLNode parent, String tag_name ){
		this.parent		= parent;
		this.tagName	= tag_name;
	}
	
	
	
	
	/** Extends this node with a child named <i>tag_name</i> <br>
	 * The created node is then connected to this object as its child node.
	 * @param parent the parent node of the child to create.
	 * @param tag_name the tag name of the child to create.
	 * @return the new node that has just been added to this nodes children.*/
	public XMLNode append( XMLNode parent, String tag_name ){
		// The parent argument is stored as given and is not checked against this node; the
		// handlers always pass the node append is called on, which keeps getParent consistent with
		// the children lists.
		XMLNode node = new XMLNode( parent, tag_name );
		// Children are grouped by tag name in first-seen order; a repeated tag joins the existing
		// group, so document order is kept only within one tag, not across different tags.
		int index = getTagPosition( tag_name );
		if( index == -1 )
			{ ArrayList< XMLNode > a = new ArrayList< XMLNode >(); a.add( node );
			children.add( a ); childrenTags.add( tag_name );
		}else children.get( index ).add( node );
		return node;
	}
	
	
	
	
	/** Sets this node's data as the specified string.<br>
	 * This implementation is mostly for internal use.
	 * @param data the string data to set as XMLNode data */
	public void setData( String data ){ this.data = data; }
	/** Returns the data of this node.<br>
	 * @return the data of this node. In the case of a non-existing node data, the returning string is <i>null</i>
	 * @see #read(String) */
	public String read(){ return data; }
	/** Returns the integer content stored within the text node of this XMLNode.<br>
	 * If this node does not contain any text data OR its data are not integers within a string format,
	 * the returning integer will be 0.
	 * @return the integer content of this node. This method will return 0 if the XMLNode's text string data are not numbers or this
	 * node does not contain data.<br>
	 * In case of Java internal parsing errors, a 0 value is returned. */
	public Integer readAsInt() throws NullPointerException{
		Integer i;
		// A null data (node without text) makes parseInt throw, so empty nodes and non-numeric
		// text such as "12a" both fall through to 0; callers cannot tell a stored 0 from a failed
		// parse.
		try{ i = Integer.parseInt( data ); }
		catch( Exception e ){
			Log.e( "XMLNode", "Error parsing node as integer" );
			e.printStackTrace(); i = 0;
		} return i;
	}
	
	
	
	
	/** Gets the data of the specified child node.<br>
	 * @param child_tag the child tag of this node.
	 * @return the data of the specified child tag. If the child node does not exist, the returning string is empty
	 * @see #read() */
	public String read( String child_tag ) throws NullPointerException{
		String str;
		// Both a missing child (getChild returns null) and a broken path (xPath throws) land here
		// and yield "", whereas read() on an existing node without text returns null.
		try{ str = getChild( child_tag ).read(); }catch( Exception e ){
			Log.e( "XMLNode", "Could not find child node <"+child_tag+">" );
			e.printStackTrace(); str = "";
		} return str;
	}
	/** Returns the data of the specified child node parsed in Integer format.<br>
	 * If the tag specified does not exist or does not contain a value parsable in integer format,
	 * the returning integer will be 0.
	 * @param child_tag the target child tag name storing int value of this node
	 * @return the integer content of the node tag whose name has been specified. This method will return 0 if<br>
	 * the XMLNode's text string data are not numbers or this node does not contain data.<br>
	 * In case of Java internal parsing errors, a 0 value is returned.
	 * @see #readAsInt() */
	public Integer readAsInt( String child_tag ) throws NullPointerException{
		Integer i;
		// A missing child, null text or non-numeric text all give 0 here, with an error log each
		// time.
		try{ i = Integer.parseInt( getChild( child_tag ).read() ); }
		catch( Exception e ){
			Log.e( "XMLNode", "Error parsing child node <"+child_tag+"> as integer" );
			e.printStackTrace(); i = 0;
		} return i;
	}
	
	
	
	
	/** Returns the number of distinct child tag names of this node.<br>
	 * This functions is useful when traversing an XML structure.
	 * @return the number of distinct child tags this object contains as {@code integer}
	 * @see #getChild(String) */
	public int childrenSize() throws NullPointerException{ return children.size(); }
	
	
	
	
	/** Returns the owner, or parent of this XMLNode.<br>
	 * <b>Note that if this node does not have a parent, the result will be <i>null</i>.</b>
	 * @return the owner of this XMLNode object, or in other words, the parent XMLNode of this object.
	 * @see #XMLNode(XMLNode, String) */
	public XMLNode getParent(){ return parent; }
	/** Retrieves the child XMLNode(s) of this node, where tag name is <tt>tag_name</tt>.<br>
	 * <tt>getChildren( "bounds" )</tt> would return an <i>XMLNode</i> type ArrayList<br>
	 * that contains the <i>children</i> of this node, where their tag name is <i>"bounds"</i>.<br>
	 * <tt>tag_name</tt> may also be a slash separated path relative to this node.<br>
	 * Note that this method will return an empty ArrayList of type XMLNode if<br>
	 * there are no nodes whose tag name is <tt>tag_name</tt> within this node's <i>children</i> array.
	 * @param tag_name The name of the required child tag of this XMLNode.
	 * @return an array list of type XMLNode containing all the children that's tag is <i>tag_name</i>. Note that, this array list will always
	 * be of type XMLNode, however might be empty, if <tt>tag_name</tt> doesn't exist within this node children.
	 * @see #getChild(String) */
	public ArrayList< XMLNode > getChildren( String tag_name ){
		// Only the last slash matters for the final lookup: for "data/record/bounds", xPath walks
		// "data" and "record", and "bounds" is then looked up in that node.
		XMLNode target = this; int i = tag_name.lastIndexOf( '/' );
		// xPath throws NullPointerException when an intermediate segment is missing, so a bad path
		// throws rather than returning an empty list.
		if( i != -1 ){ target = xPath( tag_name ); tag_name = tag_name.substring( i + 1 ); }
		ArrayList< XMLNode > a = new ArrayList< XMLNode >();
		int index = target.getTagPosition( tag_name );
		// The returned list is the node's own internal group, not a copy, so adding to or removing
		// from it changes this tree.
		if( index != -1 ) a = target.children.get( index );
		return a;
	}
	/** Retrieves the child <i>XMLNode</i> of this node, where tag name is <tt>tag_name</tt>.<br>
	 * <tt>getChild( "accounts" )</tt> would return the child <i>XMLNode</i> of this node whose tag name is <i>"accounts"</i>.<br>
	 * <tt>tag_name</tt> may also be a slash separated path relative to this node.<br>
	 * Note that this method assumes that only one node of <tt>tag_name</tt> exists within this XMLNode's children.<br>
	 * <u><b>If multiple nodes of the same tag name exist, this function will return only the tag that exists first!</b></u><br>
	 * Note that this method will return null if <tt>tag_name</tt> is not found within this node's children array.
	 * @param tag_name The name of the required child tag of this XMLNode.
	 * @return an XMLNode object whose tag name is <i>tag_name</i>. Note that, this node might be <i>null</i>, if <tt>tag_name</tt> does not exist
	 * within this node children.
	 * @see #getChildren(String) */
	public XMLNode getChild( String tag_name ){
		// Same path rule as getChildren: every segment but the last is resolved by xPath, which
		// throws on a missing intermediate node.
		XMLNode target = this; int i = tag_name.lastIndexOf( '/' );
		if( i != -1 ){ target = xPath( tag_name ); tag_name = tag_name.substring( i + 1 ); }
		ArrayList< XMLNode > a; XMLNode c = null;
		int index = target.getTagPosition( tag_name );
		// Groups are only created with one node in them, so get(0) is the first child of that tag
		// in document order.
		if( index != -1 ){ a = target.children.get( index ); c = a.get( 0 ); }
		return c;
	}
	/** Retrieves the index of the specified child tag name within this node's children.<br>
	 * The tag name has to match exactly.
	 * @param tag_name the tag name of the target child of this node.
	 * @return the index of the children group with the given tag name, or -1 if no child has that tag name.*/
	public int getTagPosition( String tag_name ){
		int i, l = childrenTags.size(), j = -1;
		// Linear scan over distinct tag names; equals throws if a stored tag is null, which
		// happens only if append was given a null tag.
		for( i = 0; i < l; i++ ) if( childrenTags.get( i ).equals( tag_name ) ){
			j = i; break; //load it with the desired value
		}
		return j;
	}
	
	
	
	
	/** A simple custom method that only dumps the <i>tagName, data, parent, children tags and children nodes</i> of this node into report log. <br>
	 * For the content of this node as a Record, see the <i>toString()</i> method. */
	public void debug(){
		Log.d( "XMLNode", "XMLNode:" );
		Log.d( "XMLNode", "tagName: "			+ tagName );
		Log.d( "XMLNode", "data: "				+ data );
		Log.d( "XMLNode", "parent: "			+ parent );
		Log.d( "XMLNode", "childrenTags: "		+ childrenTags );
		Log.d( "XMLNode", "children: "			+ children );
		Log.d( "XMLNode", "-------------------" );
	}
	/** Returns a string representation of this <i>XMLNode</i>, which is the string form of its {@link #toRecord() Record}.
	 * @return a string representation of this node's child tree
	 * @see #toRecord()
	 * @see #debug() */
	@Override
	public String toString(){ return toRecord().toString(); }
	
	
	
	
	/** Traverses every segment of the given path except the last one, starting from this node.<br>
	 * For example, {@code xPath( "parking/cars/car" )} returns the <i>cars</i> node, which holds the <i>car</i> children.
	 * @param xpath the slash separated path to traverse.
	 * @return the node that holds the last segment of the path.
	 * @throws NullPointerException if a node along the path does not exist.*/
	private XMLNode xPath( String xpath ) throws NullPointerException{
		XMLNode target = this;
		// split drops trailing empty strings, so a path ending in "/" loses its last segment; a
		// leading "/" yields an empty first segment that matches no tag.
		String[] splitted = xpath.split( "/" ); int i, l = splitted.length - 1;
		// Each step takes the first child of that name, so "a/b" never descends into a second <a>
		// element.
		for( i = 0; i < l; i++ ) if( ( target = target.getChild( splitted[i] ) ) == null )
			throw new NullPointerException( "Could not find tag <"+splitted[i]+">. Used path = "+xpath );
		return target;
	}
	/** Converts the child node designated by <i>tagName</i> into a Record.<br>
	 * <i>tagName</i> may be a slash separated path; if it is <i>null</i>, this node itself is converted.<br>
	 * Children whose tag appears once are stored as their text (when they have no children) or as a nested Record;<br>
	 * children whose tag appears multiple times are stored as a RecordSet.
	 * @param  tagName the tag name or path of the node to convert, or null for this node
	 * @return a Record compiled from the node's tag tree with its inner text.
	 * @see #xPath(String)
	 * @see #toRecord() */
	public Record toRecord( String tagName ){
		Record r = new Record(); XMLNode c; XMLNode target = this;
		if( tagName != null ){
			int i = tagName.lastIndexOf( '/' );
			if( i != -1 ){ target = xPath( tagName ); tagName = tagName.substring( i + 1 ); }
			// A missing named child gives an empty Record, as a missing tag gives toRecordSet an
			// empty RecordSet.
			target = target.getChild( tagName );
			if( target == null ) return r;
		}
		// The copy into a LinkedHashSet removes nothing, since childrenTags already holds distinct
		// names, and keeps first-seen order for the Record keys.
		Set< String > rKeys = new LinkedHashSet< String >( target.childrenTags ); for( String key : rKeys ){
			ArrayList< XMLNode > array = target.getChildren( key );
			// A tag seen once becomes text or a nested Record; a repeated tag becomes a RecordSet.
			// So the same XML element can yield different shapes depending on how many siblings
			// share its name.
			if( array.size() == 1 )
				try{
				c = target.getChild( key );
				// A leaf stores its text, which may be null for an empty element; attributes are
				// never copied into the Record.
				if( c.children.size() == 0 ) r.put( key, c.read() );
				else r.put( key, c.toRecord() );
			} catch( Exception e ){
				// This logs the requested tagName, not the failing key, and the key is then simply
				// absent from the result.
				Log.e( "XMLNode", "Error parsing child node <"+tagName+"> as Record" );
				e.printStackTrace();
			}
			else r.put( key, target.toRecordSet( key ) );
		} return r;
	}
	/** Returns this node's tree represented in a Record.
	@return this XMLNode's node tree represented in a Record
	@see #toRecordSet(String)
	@see #toRecord(String) */
	public Record toRecord(){ return toRecord( null ); }
	/** Converts every child node named by <i>xpath</i> into a <i>Record</i> and returns them in a RecordSet.<br>
	 * <i>xpath</i> may be a slash separated path relative to this node; its last segment names the repeated children.<br><br>
	 * For example:<pre>
   <xml-node>
   	<myMatchingNodes>
	    <line1>here</line1>
	    <line2>there</line2>
    </myMatchingNodes>
    <myMatchingNodes>
	    <line1>x</line1>
	    <line2>y</line2>
    </myMatchingNodes>
   </xml-node></pre>
{node}.toRecordSet( <b>"<i>xml-node/</i>myMatchingNodes"</b> ) called on the parent of <i>xml-node</i> will return:<br>
0 = Record{line1=here, line2=there}<br>
1 = Record{line1=x, line2=y}<br><br>
@param xpath the tag name or path of the nodes to convert, relative to this node
@return a RecordSet holding a Record for each matching node **/
	public RecordSet toRecordSet( String xpath ){
		RecordSet valRecordSet = new RecordSet();
		XMLNode target = this;
		int i = xpath.lastIndexOf( '/' );
		if( i != -1 ){
			// Throws NullPointerException if an intermediate segment is missing; a missing final
			// tag just gives an empty RecordSet.
			target = xPath( xpath );
			xpath = xpath.substring( i + 1 );
		}
		ArrayList< XMLNode > array = target.getChildren( xpath );
		for( XMLNode node : array ) valRecordSet.add( node.toRecord() );
	return valRecordSet; }
	
	
	
	
///////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////// CLASSES
	
	
	
	
	/** A SAX handler that builds an XMLNode tree.
	 * @see #XMLNode(XMLNode, String) */
	public class Handler extends DefaultHandler{
		private XMLNode root = null;
		private XMLNode pointer = null;
		
		@Override
		public void startDocument(){ root = new XMLNode( null, null ); pointer = root; }
		@Override
		public void startElement( String uri, String localName, String qName, Attributes attributes ){ pointer = pointer.append( pointer, qName );
			for( int i = 0; i < attributes.getLength(); i++ ) pointer.attributes.put( attributes.getQName( i ), attributes.getValue( i ) ); }
		@Override
		public void endElement( String uri, String localName, String qName ){ if( pointer.read() != null ) pointer.setData( pointer.read().trim() ); pointer = pointer.getParent(); }
		@Override
		public void characters( char[] ch, int start, int length ){
			// SAX may deliver one text run in several chunks; they are joined as they come and the
			// text is trimmed when its element ends. Whitespace-only chunks are skipped until the
			// node has data.
			String newData = new String( ch, start, length );
			String data = pointer.read(); //fetch the current data of the node
			
			//append the new data to the current data if it is not blank or data already exists
			if( newData.trim().length() > 0 || data != null ) pointer.setData( ( ( data != null ) ? data : "" ) + newData );
		}
		
		public XMLNode getRoot(){ return this.root; }
	}
	public class PullHandler{
		private XmlPullParserFactory factory;
		private XmlPullParser pullParser;
		private XMLNode root = null;
		private XMLNode pointer = null;
		
		/** Returns the root node of the tree parsed with this PullHandler.<br>
		 * The root is initially set as <i>null</i> upon inflation of this handler,<br>
		 * and is set when the root node is constructed.<br>
		 * <b>If the tree was unable to be parsed, this function might return <i>null</i>.</b><br>
		 * Note that if the parsing generated an exception, the stack trace will be printed.
		 * @param status_xmlstream the XML input stream to parse.
		 * @return the root node of the tree parsed with this handler.*/
		public XMLNode parse( InputStream status_xmlstream ){
			try {
				int c, l, previousLine = 0; int position = 0; int lastColumn = 0; //read position tracking, not otherwise used
				factory = XmlPullParserFactory.newInstance();
				// With namespace awareness, getName returns the local name without prefix, so
				// "ns:item" is stored as "item".
				factory.setNamespaceAware( true );
				pullParser = factory.newPullParser();
				pullParser.setInput( status_xmlstream, null );
				int event = pullParser.getEventType();
				while( event != XmlPullParser.END_DOCUMENT ){
					switch( event ){
					case XmlPullParser.START_DOCUMENT:
						pointer = new XMLNode( null, null );
						root = pointer;
						break;
					case XmlPullParser.START_TAG:
						pointer = pointer.append( pointer, pullParser.getName() );
						for( l = pullParser.getAttributeCount(), c = 0; c < l; c++ ){
							String attribute_name = pullParser.getAttributeName( c );
							// Lookup passes a null namespace with the local attribute name; a
							// prefixed attribute may resolve to a different value or to null.
							pointer.attributes.put( attribute_name, pullParser.getAttributeValue( null, attribute_name ) );
						} break;
					case XmlPullParser.TEXT:
						// Each TEXT event replaces earlier data, so text split by a child element
						// keeps only its last run. Whitespace between tags is also stored, and the
						// last such run wins on the parent.
						pointer.setData( pullParser.getText() );
						break;
					case XmlPullParser.END_TAG:
						pointer = pointer.getParent();
						break;
					default:
						break;
					} event = pullParser.next(); c = pullParser.getLineNumber();
					if( previousLine != c ){ previousLine = c; position += lastColumn; } lastColumn = pullParser.getColumnNumber(); //track the read position
				}
			} catch( Exception e ){ e.printStackTrace(); }
			return root;
		}
		
		public XMLNode getRoot(){ return this.root; }
	}
}
