/*
 * Parses a wsdl into a namespace-aware DOM and offers the lookups the generators share: direct
 * children by namespace and name, top-level definitions by QName, a service's SOAP port, an
 * operation's wrapper elements, and the sequence fields of a type. The constructor throws
 * IllegalArgumentException when parsing fails or there is no wsdl:service, so services is never
 * empty. find and port also throw when nothing matches, while children and fields return empty
 * lists.
 */
package blanco.soap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * wsdl (document/literal wrapped) を読み込みます。C# ソースと asmx の生成で共有します。
 */
class BlancoSoapWsdlReader {
    static final String WSDL = "http://schemas.xmlsoap.org/wsdl/";

    static final String SOAP = "http://schemas.xmlsoap.org/wsdl/soap/";

    static final String XSD = XMLConstants.W3C_XML_SCHEMA_NS_URI;

    /** wsdl:definitions 要素。 */
    final Element definitions;

    /** wsdl:service 要素の一覧。 */
    final List<Element> services;

    BlancoSoapWsdlReader(final File wsdl) {
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            // Without namespace awareness, getNamespaceURI and getLocalName return null, and
            // children and find would match nothing.
            factory.setNamespaceAware(true);
            definitions = factory.newDocumentBuilder().parse(wsdl)
                    .getDocumentElement();
        } catch (Exception ex) {
            throw new IllegalArgumentException("wsdlを読み込めません: " + ex, ex);
        }
        services = children(definitions, WSDL, "service");
        if (services.isEmpty()) {
            throw new IllegalArgumentException("wsdl:serviceがありません。");
        }
    }

    /**
     * 子要素のうち、名前空間とローカル名が一致するものを取得します。
     */
    static List<Element> children(final Node parent, final String ns,
            final String localName) {
        final List<Element> result = new ArrayList<Element>();
        // Only direct children are scanned. Text and comment nodes drop out because their
        // namespace URI is null.
        for (Node node = parent.getFirstChild(); node != null; node = node
                .getNextSibling()) {
            if (ns.equals(node.getNamespaceURI())
                    && localName.equals(node.getLocalName())) {
                result.add((Element) node);
            }
        }
        return result;
    }

    /**
     * wsdl:definitions または xsd:schema 直下の定義を名前 (QName) で探します。
     *
     * @throws IllegalArgumentException
     *             見つからない場合。
     */
    Element find(final String ns, final String localName, final String qname) {
        // The prefix is dropped without being resolved, so "tns:Add" matches any definition named
        // Add. The search covers the whole document, the parent check keeps only top-level
        // definitions, and the first one in document order wins.
        final String name = qname.substring(qname.indexOf(':') + 1);
        final NodeList list = definitions.getElementsByTagNameNS(ns, localName);
        for (int index = 0; index < list.getLength(); index++) {
            final Element element = (Element) list.item(index);
            final String parent = element.getParentNode().getLocalName();
            if (name.equals(element.getAttribute("name"))
                    && (parent.equals("definitions") || parent.equals("schema"))) {
                return element;
            }
        }
        throw new IllegalArgumentException(localName + "[" + name + "]がありません。");
    }

    /**
     * サービスの SOAP 1.1 のポートを取得します。
     */
    Element port(final Element service) {
        for (Element port : children(service, WSDL, "port")) {
            // The first port with a soap:address child is taken, and ports of other bindings are
            // passed over.
            if (!children(port, SOAP, "address").isEmpty()) {
                return port;
            }
        }
        throw new IllegalArgumentException("service[" + className(service)
                + "]のsoap:addressがありません。");
    }

    /**
     * 操作の入力または出力 (direction) のラッパー要素を取得します。
     */
    Element wrapper(final Element operation, final String direction) {
        // Follows the operation's input or output to its message, then to the message's first
        // part, then to the schema element named by that part's element attribute.
        final Element message = find(WSDL, "message", children(operation,
                WSDL, direction).get(0).getAttribute("message"));
        return find(XSD, "element", children(message, WSDL, "part").get(0)
                .getAttribute("element"));
    }

    /**
     * 要素または complexType の sequence に並ぶ要素を取得します。
     */
    static List<Element> fields(final Element element) {
        // For an xsd:element, the first inline complexType is used, while a complexType is used as
        // given. Then the element children of its first sequence are returned. A missing
        // complexType or sequence yields an empty list, as for an element declared with only a
        // type attribute.
        List<Element> types = List.of(element);
        if ("element".equals(element.getLocalName())) {
            types = children(element, XSD, "complexType");
        }
        final List<Element> sequences = types.isEmpty() ? types : children(
                types.get(0), XSD, "sequence");
        return sequences.isEmpty() ? sequences : children(sequences.get(0),
                XSD, "element");
    }

    /**
     * サービスの C# のクラス名 (asmx の Class も同じ) を取得します。
     */
    static String className(final Element service) {
        return service.getAttribute("name");
    }
}
