/*
 * Writes one asmx file per wsdl:service, named after the service, with a WebService directive
 * pointing at the C# class of the same name. Parsing and the service check happen in
 * BlancoSoapWsdlReader, so a wsdl without services fails before anything is written.
 */
package blanco.soap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.w3c.dom.Element;

/**
 * wsdl から asmx ファイルを生成します。
 */
public class BlancoSoapWsdl2Asmx {
    /**
     * サービスごとに outputDir/サービス名.asmx を生成します。
     *
     * @param wsdl
     *            入力 wsdl ファイル。
     * @param outputDir
     *            出力ディレクトリ。
     * @throws IllegalArgumentException
     *             wsdl を読み込めない場合。
     */
    public void process(final File wsdl, final File outputDir)
            throws IOException {
        for (Element service : new BlancoSoapWsdlReader(wsdl).services) {
            final String className = BlancoSoapWsdlReader.className(service);
            // Written as UTF-8, replacing any existing file of the same name.
            Files.writeString(new File(outputDir, className + ".asmx")
                    .toPath(), "<%@ WebService Language=\"C#\" Class=\""
                    + className + "\" %>\n");
        }
    }
}
