/*
 * Removes the last extension from a file name, keeping null as null.
 */
package blanco.commons.util;

/**
 * 名前を加工するユーティリティです。
 */
public class BlancoNameUtil {
    /**
     * ファイル名から最後の拡張子を取り除きます。
     *
     * @param fileName
     *            ファイル名。
     * @return 拡張子を除いたファイル名。null の場合は null。
     */
    public static String trimFileExtension(final String fileName) {
        if (fileName == null) {
            return null;
        }
        // Only the last dot counts: "Calc.v1.wsdl" gives "Calc.v1", and a name without a dot comes
        // back unchanged.
        final int index = fileName.lastIndexOf('.');
        return (index < 0) ? fileName : fileName.substring(0, index);
    }
}
