/*
 * Opens the input file, and the output file when one is given, as buffered streams, hands both to
 * the subclass's process method, and closes them when process returns or throws. Subclasses only
 * implement process and must not keep the streams after it returns.
 */
package blanco.commons.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ファイルをストリームとして処理するためのラッパーです。
 */
public abstract class File2StreamWrapper {
    private final File input;

    private final File output;

    /**
     * @param input
     *            入力ファイル。
     * @param output
     *            出力ファイル。null の場合は出力ストリームも null になります。
     */
    public File2StreamWrapper(final File input, final File output) {
        this.input = input;
        this.output = output;
    }

    /**
     * ストリームを処理します。
     */
    protected abstract void process(InputStream inStream,
            OutputStream outStream) throws Exception;

    /**
     * ファイルを開いて処理し、開いたものを閉じます。
     */
    public void run() throws Exception {
        // Try-with-resources skips a null resource, so a null output reaches process as a null
        // outStream. Resources close in reverse order: outStream first, then inStream.
        try (InputStream inStream = new BufferedInputStream(
                new FileInputStream(input));
                OutputStream outStream = (output == null) ? null
                        : new BufferedOutputStream(new FileOutputStream(output))) {
            process(inStream, outStream);
        }
    }
}
