/*
 * Checks XMLNode's two parsers, the pull handler and the SAX handler, on small inline documents.
 * It also checks how the parsed tree turns into Records and RecordSets addressed by
 * slash-separated paths.
 */
package com.dalmeria.studio.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

@RunWith(RobolectricTestRunner.class)
public class XMLNodeTest {

	@Test
	public void parsesIntoRecords() throws Exception {
		String xml = "<data><record><line>6789</line><bounds><ribs>115312</ribs></bounds></record>"
				+ "<item id=\"1\"><name>a</name></item><item id=\"2\"><name>b</name></item></data>";
		XMLNode root = new XMLNode().new PullHandler().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		Record data = root.toRecord("data");
		assertEquals("115312", data.getRecord("record").getRecord("bounds").get("ribs"));
		// Repeated item elements become a RecordSet under one key, while a single element becomes
		// a nested Record.
		assertEquals("b", data.getRecordSet("item").get(1).get("name"));
		RecordSet items = root.toRecordSet("data/item");
		assertEquals("a", items.get(0).get("name"));
		// getChildren returns every node at the path, and each node keeps its attributes in a map
		// by name.
		assertEquals("2", root.getChildren("data/item").get(1).attributes.get("id"));
	}

	@Test
	public void saxHandlerKeepsTextAndAttributes() throws Exception {
		String xml = "<data>\n <item id=\"7\">Fish &amp; chips, two for one</item>\n</data>";
		XMLNode.Handler handler = new XMLNode().new Handler();
		SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), handler);
		XMLNode item = handler.getRoot().getChild("data/item");
		// The escaped ampersand is decoded, and the text arrives whole even though SAX may deliver
		// it in several character calls.
		assertEquals("Fish & chips, two for one", item.read());
		assertEquals("7", item.attributes.get("id"));
	}
}
