/*
 * Runs wsdl.exe from a configured .NET Framework SDK directory as an external process, turning one
 * wsdl file into one C# source file. Callers set the SDK directory and the server flag first, then
 * call process. process builds the command line, collects the tool's combined output, waits for it
 * to exit, and turns a nonzero exit code into an exception that carries that output.
 */
package blanco.soap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import blanco.commons.util.BlancoNameUtil;

/**
 * .NET Framework SDK の wsdl.exe を実行して wsdl から C# ソースを生成します。
 */
public class BlancoSoapDotNetWsdlExe {
    private String dotNetSdkDir;

    private boolean server;

    /**
     * @param dotNetSdkDir
     *            .NET Framework SDK のインストールディレクトリ。
     */
    public void setDotNetSdkDir(final String dotNetSdkDir) {
        this.dotNetSdkDir = dotNetSdkDir;
    }

    /**
     * @param server
     *            サーバ側 (/server) なら true。
     */
    public void setServer(final boolean server) {
        this.server = server;
    }

    /**
     * wsdl.exe を実行し、outputDir/ファイル名.cs に出力します。
     *
     * @param wsdl
     *            入力 wsdl ファイル。
     * @param outputDir
     *            出力ディレクトリ。
     * @throws IllegalArgumentException
     *             wsdl.exe が異常終了した場合。
     */
    public void process(final File wsdl, final File outputDir)
            throws IOException, InterruptedException {
        final List<String> command = new ArrayList<String>();
        // The tool is resolved as Bin/wsdl.exe under the SDK directory. If the directory was never
        // set, File treats the null parent as absent and the path stays relative.
        command.add(new File(dotNetSdkDir, "Bin/wsdl.exe").getPath());
        if (server) {
            command.add("/server");
        }
        // The output is named after the wsdl without its extension: Calc.wsdl with outputDir out
        // gives /out:out/Calc.cs.
        command.add("/out:"
                + new File(outputDir, BlancoNameUtil.trimFileExtension(wsdl
                        .getName()) + ".cs"));
        command.add(wsdl.getPath());
        final Process process = new ProcessBuilder(command)
                .redirectErrorStream(true).start();
        // stderr is merged into stdout, and everything is read before waitFor. This keeps the
        // child from blocking on a full pipe and puts error text into the exception message.
        final String output = new String(process.getInputStream()
                .readAllBytes());
        if (process.waitFor() != 0) {
            throw new IllegalArgumentException("wsdl.exeが異常終了しました。\n"
                    + output);
        }
    }
}
