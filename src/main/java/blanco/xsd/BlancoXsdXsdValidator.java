/*
 * Checks that a stream holds a W3C XML Schema that the JAXP SchemaFactory can compile. The
 * compiled schema is discarded.
 */
package blanco.xsd;

import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * XML Schema (xsd) ファイルの妥当性をチェックします。
 */
public class BlancoXsdXsdValidator {
    /**
     * ストリームが妥当な W3C XML Schema かどうかをチェックします。
     *
     * @param inStream
     *            xsd の入力ストリーム。
     * @param fileName
     *            メッセージに用いるファイル名。
     * @throws IllegalArgumentException
     *             妥当でない場合。
     */
    public void process(final InputStream inStream, final String fileName) {
        try {
            SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                    .newSchema(new StreamSource(inStream));
        } catch (SAXException ex) {
            // A SAXException covers both malformed XML and schema errors such as an unknown type.
            // It is rethrown naming the file so callers can report which xsd failed.
            throw new IllegalArgumentException(new StringBuffer().append(
                    "xsd[").append(fileName).append("]が妥当ではありません: ")
                    .append(ex.getMessage()).toString(), ex);
        }
    }
}
