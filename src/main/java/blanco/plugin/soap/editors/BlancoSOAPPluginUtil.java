package blanco.plugin.soap.editors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * ファイルのプロジェクト配下のフォルダを扱うユーティリティです。
 */
public class BlancoSOAPPluginUtil {
    /**
     * フォルダを中身ごと削除します。存在しない場合は何もしません。
     *
     * @param ifile
     *            ターゲットファイル。
     * @param monitor
     *            モニタ。
     * @param path
     *            プロジェクトからのパス。
     */
    public static void deleteFolder(final IFile ifile,
            final IProgressMonitor monitor, final String path)
            throws CoreException {
        final IFolder folder = findFolder(ifile, monitor, path);
        if (folder.exists()) {
            folder.delete(true, monitor);
        }
    }

    /**
     * フォルダを作成します。存在しない途中のフォルダも作成します。
     *
     * @param ifile
     *            ターゲットファイル。
     * @param monitor
     *            モニタ。
     * @param path
     *            プロジェクトからのパス。
     */
    public static void createFolder(final IFile ifile,
            final IProgressMonitor monitor, final String path)
            throws CoreException {
        IFolder folder = null;
        for (final String segment : path.split("/")) {
            folder = (folder == null) ? ifile.getProject().getFolder(segment)
                    : folder.getFolder(segment);
            if (!folder.exists()) {
                folder.create(true, true, monitor);
            }
        }
    }

    /**
     * フォルダを取得します。
     *
     * @param ifile
     *            ターゲットファイル。
     * @param monitor
     *            モニタ。
     * @param path
     *            プロジェクトからのパス。
     * @return フォルダ。
     */
    public static IFolder findFolder(final IFile ifile,
            final IProgressMonitor monitor, final String path) {
        return ifile.getProject().getFolder(path);
    }
}
