/*
 * Resolves folders relative to the project of a given file; the file only supplies its project.
 * deleteFolder and createFolder let callers clear a project-relative work path and rebuild it,
 * nested segments included.
 */
package blanco.plugin.soap.editors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * ターゲットファイルのプロジェクト配下のフォルダを扱います。path はプロジェクトからのパスです。
 */
public class BlancoSOAPPluginUtil {
    /**
     * フォルダが存在すれば中身ごと削除します。
     */
    public static void deleteFolder(final IFile ifile,
            final IProgressMonitor monitor, final String path)
            throws CoreException {
        // findFolder only makes a handle, so existence is checked before deleting. The force flag
        // deletes even when the workspace is out of sync with the file system.
        final IFolder folder = findFolder(ifile, monitor, path);
        if (folder.exists()) {
            folder.delete(true, monitor);
        }
    }

    /**
     * フォルダを、存在しない途中のフォルダも含めて作成します。
     */
    public static void createFolder(final IFile ifile,
            final IProgressMonitor monitor, final String path)
            throws CoreException {
        IFolder folder = null;
        // Each segment is created in turn from the project downward. For "tmp/soap/xsd" that is
        // tmp, then tmp/soap, then tmp/soap/xsd, and folders that already exist are skipped.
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
     */
    public static IFolder findFolder(final IFile ifile,
            final IProgressMonitor monitor, final String path) {
        return ifile.getProject().getFolder(path);
    }
}
