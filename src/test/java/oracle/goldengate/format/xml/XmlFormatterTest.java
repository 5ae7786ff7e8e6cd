/*
 * Checks that XmlFormatter writes one operation element. Its attributes hold the metadata, and it
 * has a col child for each table column with before and after images and the tokens. Some tests
 * parse the output with DOM and compare attributes. Others check exact substrings to confirm which
 * missing images are written under the setMissing, setMissingBefore and setMissingAfter options.
 */
package oracle.goldengate.format.xml;

import static oracle.goldengate.datasource.DsOperation.OpType.DO_DELETE;
import static oracle.goldengate.datasource.DsOperation.OpType.DO_INSERT;
import static oracle.goldengate.datasource.DsOperation.OpType.DO_UPDATE;
import static oracle.goldengate.format.Fixture.POS;
import static oracle.goldengate.format.Fixture.ROW;
import static oracle.goldengate.format.Fixture.TABLE;
import static oracle.goldengate.format.Fixture.TS;
import static oracle.goldengate.format.Fixture.format;
import static oracle.goldengate.format.Fixture.init;
import static oracle.goldengate.format.Fixture.op;
import static oracle.goldengate.format.Fixture.text;
import static oracle.goldengate.format.Fixture.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsToken;
import oracle.goldengate.datasource.GGTranID;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class XmlFormatterTest {

    /**
     * The expected indentation uses the platform line separator, so the substring checks match on
     * any system.
     */
    private static final String NL = System.lineSeparator();

    @Test
    void writesAnOperationElementWithColumnImagesAndTokens() throws Exception {
        XmlFormatter f = new XmlFormatter();
        f.setIncludeProlog("true");
        init(f);
        // The after value contains ]]>, which would end a CDATA section if written unchanged.
        String xml = text(format(f, op(DO_UPDATE, values("CUST_CODE", "WILL", "NAME", null), values("CUST_CODE", "A]]>B"))));
        // The prolog uses single quotes and declares UTF-8.
        assertTrue(xml.startsWith("<?xml version='1.0' encoding='UTF-8'?>"));

        Element operation = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        assertEquals("QASOURCE.TCUSTMER", operation.getAttribute("table"));
        assertEquals("U", operation.getAttribute("type"));
        assertEquals(TS, operation.getAttribute("ts"));
        assertEquals(POS, operation.getAttribute("pos"));
        // numCols and the number of col elements are 6, one for each table column, although only
        // two columns have images.
        assertEquals("6", operation.getAttribute("numCols"));
        NodeList cols = operation.getElementsByTagName("col");
        assertEquals(6, cols.getLength());
        Element code = (Element) cols.item(0);
        assertEquals("CUST_CODE", code.getAttribute("name"));
        assertEquals("WILL", code.getElementsByTagName("before").item(0).getTextContent());
        // a CDATA end marker in a value stays safe
        assertEquals("A]]>B", code.getElementsByTagName("after").item(0).getTextContent());
        Element name = (Element) cols.item(1);
        // NAME's before image is null and is marked isNull. NAME has no after image, so that image
        // is marked missing.
        assertEquals("true", ((Element) name.getElementsByTagName("before").item(0)).getAttribute("isNull"));
        assertEquals("true", ((Element) name.getElementsByTagName("after").item(0)).getAttribute("missing"));
        // ORDERS has neither image and gets a single missing element.
        assertEquals(1, ((Element) cols.item(2)).getElementsByTagName("missing").getLength());
        assertEquals("AADP", ((Element) operation.getElementsByTagName("Value").item(0)).getTextContent());
    }

    @Test
    void leavesOutMissingImagesAsConfigured() throws Exception {
        XmlFormatter f = new XmlFormatter();
        // With setMissing(false) and setMissingAfter(false) set, the delete writes only
        // CUST_CODE's before image, and NAME does not appear at all. The expected text also fixes
        // the indentation: one space before col and three before before.
        f.setMissing(false);
        f.setMissingAfter(false);
        init(f);
        String xml = text(format(f, op(DO_DELETE, values("CUST_CODE", "WILL"), values())));
        assertTrue(xml.contains(" <col name='CUST_CODE' index='0'>" + NL + "   <before><![CDATA[WILL]]></before>" + NL + " </col>"));
        assertFalse(xml.contains("NAME"));

        // With only missing before images turned off, missing after images still appear as <after
        // missing='true'/>. A column with no images still gets <missing/>.
        XmlFormatter before = new XmlFormatter();
        before.setMissingBefore(false);
        init(before);
        xml = text(format(before, op(DO_DELETE, values("CUST_CODE", "WILL"), values())));
        assertTrue(xml.contains("<after missing='true'/>"));
        assertFalse(xml.contains("<before missing='true'/>"));
        assertTrue(xml.contains("<missing/>"));
    }

    @Test
    void escapesMetaColumnValuesInTheOperationAttributes() throws Exception {
        XmlFormatter f = new XmlFormatter();
        // The meta columns become attributes of the operation element, named optype and alltokens.
        f.setMetaColumnsTemplate("${optype},${alltokens}");
        init(f);
        // The token value contains an apostrophe, an ampersand and angle brackets. Parsing it back
        // unchanged shows the attribute text is escaped.
        DsOperation op = new DsOperation(DO_INSERT, TABLE.getTableName(), TS, GGTranID.getID(0, 1444),
                Collections.singletonMap("L", new DsToken("L", "O'Neil & <Co>")), op(DO_INSERT, values(), ROW).getColumns());
        Element operation = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(text(format(f, op)).getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        assertEquals("I", operation.getAttribute("optype"));
        assertEquals("{L=O'Neil & <Co>}", operation.getAttribute("alltokens"));
    }
}
