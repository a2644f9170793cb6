/*
 * Exercises the WSDL-to-C# generator, the XSD validator and the wsdl.exe wrapper from start to
 * finish through temporary directories. The helper writes the shared calculator WSDL into a new
 * temp folder as Calc.wsdl and generates into that same folder, so tests read the C# output from
 * its main subfolder. Failure cases expect IllegalArgumentException whose message names the bad
 * input.
 */
package blanco.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import blanco.plugin.soap.actions.BlancoXsd2CsSourceGenerateActionTest;
import blanco.xsd.BlancoXsdXsdValidator;

/**
 * 生成クラスの規則のテストです。
 */
public class BlancoSoapTest {
    /**
     * wsdl を一時フォルダに置き、その中に C# ソースを生成します。
     */
    private static File generate(final String wsdl, final boolean serverSide)
            throws Exception {
        // Each call gets its own folder, so server and client runs never overwrite each other's
        // output.
        final File dir = Files.createTempDirectory("soap").toFile();
        final File file = new File(dir, "Calc.wsdl");
        Files.writeString(file.toPath(), wsdl);
        new BlancoSoapWsdl2CsClass().process(file, dir, serverSide);
        return dir;
    }

    @Test
    public void mapsTypesAndEmptyResponseToVoid() throws Exception {
        // The server-side output is checked here; the reply for Save carries no parts, so it must
        // become void.
        final File main = new File(generate(BlancoXsd2CsSourceGenerateActionTest.calcWsdl(), true), "main");
        final String service = Files.readString(new File(main, "Calc.cs").toPath());
        assertTrue(service.contains("public int Add(int @a, int @b)"));
        assertTrue(service.contains("public void Save(Point @p)"));
        final String point = Files.readString(new File(main, "Point.cs").toPath());
        assertTrue(point.contains("public string @Name;"));
        // An array field must be written with the XmlElement attribute.
        assertTrue(point.contains("[XmlElement] public int[] @Tags;"));
    }

    @Test
    public void serverAndClientCompileWithMcs() throws Exception {
        for (boolean serverSide : new boolean[] { true, false }) {
            final File dir = generate(BlancoXsd2CsSourceGenerateActionTest.calcWsdl(), serverSide);
            final Process mcs = new ProcessBuilder("sh", "-c",
                    "mcs -t:library -r:System.Web.Services.dll -out:out.dll main/*.cs")
                    .directory(dir).inheritIO().start();
            // A nonzero exit code from mcs means the generated C# did not compile for that side.
            assertEquals(0, mcs.waitFor());
        }
    }

    @Test
    public void missingMessageIsReported() throws Exception {
        try {
            // Only the Add operation's message reference is renamed, leaving it pointing at an
            // undefined message, Lost.
            generate(BlancoXsd2CsSourceGenerateActionTest.calcWsdl().replace("tns:AddSoapIn", "tns:Lost"), false);
            fail();
        } catch (IllegalArgumentException ex) {
            assertTrue(ex.getMessage().contains("message[Lost]"));
        }
    }

    @Test
    public void validatorRejectsMalformedAndInvalidSchema() {
        // The first input is truncated XML and the second uses xs:none, which is not a built-in
        // XML Schema type; both must fail.
        for (String xsd : new String[] { "<xs:schema",
                "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='a' type='xs:none'/></xs:schema>" }) {
            try {
                new BlancoXsdXsdValidator().process(new ByteArrayInputStream(xsd.getBytes()), "Bad");
                fail();
            } catch (IllegalArgumentException ex) {
                assertTrue(ex.getMessage().contains("xsd[Bad]"));
            }
        }
    }

    @Test
    public void failingWsdlExeIsReported() throws Exception {
        final BlancoSoapDotNetWsdlExe wsdlexe = new BlancoSoapDotNetWsdlExe();
        // The SDK folder is a local stub directory, and the input is not XML, so the run is
        // expected to fail.
        wsdlexe.setDotNetSdkDir("stubs/dotnet-sdk");
        final File dir = Files.createTempDirectory("soap").toFile();
        final File wsdl = new File(dir, "Bad.wsdl");
        Files.writeString(wsdl.toPath(), "not xml");
        try {
            wsdlexe.process(wsdl, dir);
            fail();
        } catch (IllegalArgumentException ex) {
            assertTrue(ex.getMessage().contains("Error"));
        }
    }
}
