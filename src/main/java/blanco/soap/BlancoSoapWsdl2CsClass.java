/*
 * Generates C# source text from a wsdl: one class for each named complexType in its schemas and
 * one class for each service, all written to outputDir/main. A service class derives from
 * WebService with stub methods on the server side, or from SoapHttpClientProtocol with methods
 * that call Invoke on the client side. process walks the wsdl through BlancoSoapWsdlReader, method
 * emits one operation, and declare, csType and isArray turn schema elements into C# declarations.
 */
package blanco.soap;

import static blanco.soap.BlancoSoapWsdlReader.SOAP;
import static blanco.soap.BlancoSoapWsdlReader.WSDL;
import static blanco.soap.BlancoSoapWsdlReader.XSD;
import static blanco.soap.BlancoSoapWsdlReader.children;
import static blanco.soap.BlancoSoapWsdlReader.fields;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.w3c.dom.Element;

/**
 * wsdl から C# ソースコード (サーバ側またはクライアント側) を生成します。
 */
public class BlancoSoapWsdl2CsClass {
    /** XML Schema の組み込み型と C# の型の対応。それ以外の組み込み型は object。 */
    private static final Map<String, String> TYPES = Map.of("string",
            "string", "int", "int", "long", "long", "short", "short",
            "boolean", "bool", "float", "float", "double", "double",
            "decimal", "decimal", "dateTime", "System.DateTime",
            "base64Binary", "byte[]");

    /**
     * Using directives and a blank line that start every generated file, for both type classes and
     * service classes.
     */
    private static final String USING = "using System;\nusing System.Web.Services;\n"
            + "using System.Web.Services.Protocols;\nusing System.Xml.Serialization;\n\n";

    /**
     * wsdl から C# ソースコードを outputDir/main に生成します。
     *
     * @param wsdl
     *            入力 wsdl ファイル。
     * @param outputDir
     *            出力ディレクトリ。
     * @param serverSide
     *            サーバ側なら true、クライアント側なら false。
     * @throws IllegalArgumentException
     *             wsdl を読み込めない場合。
     */
    public void process(final File wsdl, final File outputDir,
            final boolean serverSide) throws IOException {
        final BlancoSoapWsdlReader reader = new BlancoSoapWsdlReader(wsdl);
        // mkdirs also creates outputDir when needed. If the folder cannot be made, the failure
        // only appears as an IOException from write.
        final File dirMain = new File(outputDir, "main");
        dirMain.mkdirs();

        // 名前つきの複合型ごとにクラスを生成します。
        for (Element types : children(reader.definitions, WSDL, "types")) {
            for (Element schema : children(types, XSD, "schema")) {
                for (Element type : children(schema, XSD, "complexType")) {
                    final StringBuilder source = new StringBuilder(USING)
                            .append("[XmlType(Namespace = \"").append(
                                    schema.getAttribute("targetNamespace"))
                            .append("\")]\npublic class ").append(
                                    type.getAttribute("name")).append(" {\n");
                    // Each sequence element becomes a public field: <xs:element name="x"
                    // type="xs:int"/> gives "    public int @x;".
                    for (Element field : fields(type)) {
                        source.append("    ").append(declare(field, "public "))
                                .append(";\n");
                    }
                    write(dirMain, type.getAttribute("name"), source.append("}\n"));
                }
            }
        }

        // サービスごとにクラスを生成します。
        for (Element service : reader.services) {
            // Resolution runs from the service to its SOAP port, then to the binding named by the
            // port's binding attribute, then to the portType named by the binding's type
            // attribute. find drops QName prefixes, so each step matches on the local name only.
            final String className = BlancoSoapWsdlReader.className(service);
            final Element port = reader.port(service);
            final Element binding = reader.find(WSDL, "binding", port
                    .getAttribute("binding"));
            final Element portType = reader.find(WSDL, "portType", binding
                    .getAttribute("type"));
            final StringBuilder source = new StringBuilder(USING);
            if (serverSide) {
                source.append("[WebService(Namespace = \"").append(
                        reader.definitions.getAttribute("targetNamespace"))
                        .append("\")]\npublic class ").append(className)
                        .append(" : WebService {\n");
            } else {
                // port only returns ports that have a soap:address, so get(0) always finds one
                // here. The generated constructor sets Url to that address's location.
                source.append("public class ").append(className).append(
                        " : SoapHttpClientProtocol {\n    public ").append(
                        className).append("() {\n        Url = \"").append(
                        children(port, SOAP, "address").get(0).getAttribute(
                                "location")).append("\";\n    }\n");
            }
            // Methods follow the portType's operation order. The binding is passed along only to
            // look up each operation's soapAction.
            for (Element operation : children(portType, WSDL, "operation")) {
                method(source, reader, binding, operation, serverSide);
            }
            write(dirMain, className, source.append("}\n"));
        }
    }

    /**
     * 操作ひとつ分のメソッドを出力します。
     */
    private static void method(final StringBuilder source,
            final BlancoSoapWsdlReader reader, final Element binding,
            final Element operation, final boolean serverSide) {
        // request is the input wrapper element, and response holds the fields of the output
        // wrapper element. Only the first response field becomes the return value.
        final String name = operation.getAttribute("name");
        final Element request = reader.wrapper(operation, "input");
        final List<Element> response = fields(reader.wrapper(operation,
                "output"));
        // soapAction stays empty when no binding operation has this name or it has no
        // soap:operation. If several match, the last one wins.
        String soapAction = "";
        for (Element bindingOperation : children(binding, WSDL, "operation")) {
            if (name.equals(bindingOperation.getAttribute("name"))) {
                for (Element soapOperation : children(bindingOperation, SOAP,
                        "operation")) {
                    soapAction = soapOperation.getAttribute("soapAction");
                }
            }
        }
        // Both the request and the response namespace are taken from the schema that holds the
        // request wrapper element.
        final String namespace = ((Element) request.getParentNode())
                .getAttribute("targetNamespace");
        final StringJoiner params = new StringJoiner(", ");
        final StringJoiner args = new StringJoiner(", ");
        // Each request field yields one parameter and one argument: a field a of type xs:int gives
        // the parameter "int @a" and the argument "@a". The @ prefix lets C# keywords serve as
        // names.
        for (Element field : fields(request)) {
            params.add(declare(field, ""));
            args.add("@" + field.getAttribute("name"));
        }
        final String returnType = response.isEmpty() ? "void"
                : csType(response.get(0));

        // Server methods get [WebMethod]. Both sides get SoapDocumentMethod, and a response adds
        // [return: XmlElement] naming its first field.
        source.append(serverSide ? "\n    [WebMethod]\n" : "\n").append(
                "    [SoapDocumentMethod(\"").append(soapAction).append(
                "\", RequestNamespace = \"").append(namespace).append(
                "\", ResponseNamespace = \"").append(namespace).append(
                "\")]\n");
        if (!response.isEmpty()) {
            source.append("    [return: XmlElement(\"").append(
                    response.get(0).getAttribute("name")).append("\")]\n");
        }
        source.append("    public ").append(returnType).append(" ").append(
                name).append("(").append(params).append(") {\n        ");
        // On the client side, a return type makes the body cast element 0 of Invoke's result, for
        // example "return (int) Invoke("Add", new object[] { @a, @b })[0];".
        if (serverSide) {
            source.append("throw new NotImplementedException();");
        } else if (response.isEmpty()) {
            source.append("Invoke(\"").append(name).append(
                    "\", new object[] { ").append(args).append(" });");
        } else {
            source.append("return (").append(returnType).append(
                    ") Invoke(\"").append(name).append("\", new object[] { ")
                    .append(args).append(" })[0];");
        }
        source.append("\n    }\n");
    }

    /**
     * 要素の宣言 (フィールドまたは引数) を作成します。繰り返す要素は配列です。
     */
    private static String declare(final Element field, final String modifier) {
        // Repeating fields get [XmlElement], so the array maps to repeated elements:
        // maxOccurs="unbounded" with xs:string and name n gives "[XmlElement] public string[] @n".
        return (isArray(field) ? "[XmlElement] " : "")
                + modifier + csType(field) + " @" + field.getAttribute("name");
    }

    /**
     * 要素の C# の型を取得します。
     */
    private static String csType(final Element field) {
        // The prefix is resolved against the field's in-scope namespaces, and no colon means the
        // default namespace. XSD built-ins map through TYPES, with unmapped ones becoming object,
        // while other types keep their local name. So "xs:dateTime" gives System.DateTime, and
        // "tns:Point" repeated gives Point[].
        final String type = field.getAttribute("type");
        final int colon = type.indexOf(':');
        String result = type.substring(colon + 1);
        if (XSD.equals(field.lookupNamespaceURI(colon < 0 ? null : type
                .substring(0, colon)))) {
            result = TYPES.getOrDefault(result, "object");
        }
        return isArray(field) ? result + "[]" : result;
    }

    /**
     * 要素が繰り返す (maxOccurs が 1 より大きい) かどうか。
     */
    private static boolean isArray(final Element field) {
        // A missing maxOccurs reads as the empty string and counts as single, as does "1". Any
        // other value, such as "2" or "unbounded", makes an array.
        final String max = field.getAttribute("maxOccurs");
        return !(max.isEmpty() || max.equals("1"));
    }

    private static void write(final File dir, final String className,
            final CharSequence source) throws IOException {
        Files.writeString(new File(dir, className + ".cs").toPath(), source);
    }
}
