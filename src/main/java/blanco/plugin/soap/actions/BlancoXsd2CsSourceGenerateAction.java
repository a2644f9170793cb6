/*
 * Validates the XSD files in a project's meta folder and generates C# server and client sources
 * and ASMX files from the WSDL files there, for an Eclipse workbench action. The single static
 * process method first checks that the meta folder exists, then runs the whole job under the
 * workbench progress service with a busy cursor. Inside that runnable it prepares the output
 * folders blanco.cs, blanco.cs.client and blanco.asmx and a working folder tmp/soap/xsd, walks the
 * top-level files of the meta folder by extension, and finally refreshes the output folders so
 * Eclipse sees the files written straight to disk. Any failure inside the runnable is wrapped in
 * an InvocationTargetException and reported to the user in a warning dialog.
 */
package blanco.plugin.soap.actions;

import blanco.commons.io.File2StreamWrapper;
import blanco.commons.util.BlancoNameUtil;
import blanco.plugin.soap.BlancoSOAPPlugin;
import blanco.plugin.soap.editors.BlancoSOAPPluginUtil;
import blanco.soap.BlancoSoapDotNetWsdlExe;
import blanco.soap.BlancoSoapWsdl2Asmx;
import blanco.soap.BlancoSoapWsdl2CsClass;
import blanco.xsd.BlancoXsdXsdValidator;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

// メタモデルから各種ファイルを生成するアクションクラスです。

public class BlancoXsd2CsSourceGenerateAction {
    private static final boolean IS_DEBUG_SLOW = false;

    /**
     * 各種ファイルを生成します。
     *
     * @param ifile
     *            ターゲットファイル
     * @param shell
     *            親シェル。
     * @param workbenchMonitor
     *            モニタ。
     * @param metaDir フォルダ名。
     * @param isRunWsdlExe
     *            wsdlからC#ソースを生成する際にwsdl.exeを同時につかうかどうか。
     * @param dotNetSdkDir
     *            Microsoft（TM）.NET Framework SDK のインストールディレクトリ。
     */
    public static final void process(final IFile ifile
            , final Shell shell
            , final IProgressMonitor workbenchMonitor
            , final String metaDir
            , final boolean isRunWsdlExe
            , final String dotNetSdkDir) throws InvocationTargetException, InterruptedException {
        // メタデータが格納されているディレクトリの存在チェックを行います。
        {
            // The meta folder is resolved against the project that owns the target file, not
            // against the file's own folder; for example, with metaDir "meta" and a target file
            // anywhere in project P, the folder checked is P/meta.
            final IFolder folderMeta = ifile.getProject().getFolder(
                    metaDir);
            // When the folder is absent the method warns and returns before any progress dialog
            // starts, so no output or working folder is created or touched.
            if (!folderMeta.exists()) {
                MessageDialog.openWarning(shell, "ソースコード生成",
                        new StringBuffer().append(
                                "メタディレクトリ (").append(metaDir).append(") が存在しません。処理を中断します。")
                				.toString());
                return;
            }
        }

        try {
            // busyCursorWhile runs the runnable and rethrows what it throws;
            // InvocationTargetException carrying the wrapped cause and InterruptedException are
            // both caught at the bottom of this method, so neither leaves process through this
            // call.
            PlatformUI.getWorkbench().getProgressService()
                    .busyCursorWhile(new IRunnableWithProgress() {
                        // Two monitors are in play: the monitor passed to run carries the progress
                        // text and the cancellation checks, while workbenchMonitor, captured from
                        // the caller, is the one handed to every resource refresh and create call.
                        public void run(IProgressMonitor monitor)
                                throws InvocationTargetException,
                                InterruptedException {
                            try {
                                // Cancelling before any folder is touched returns at once; the
                                // finally block at the end still calls done on this monitor.
                                monitor.beginTask("blancoXsdソースコード生成", 10);
                                if (monitor.isCanceled()) {
                                    return;
                                }
                                // 生成対象ソースを出力するディレクトリの調整を行います。
                                monitor.subTask("フォルダ作成: blanco.csフォルダ");
                                // blanco.cs receives the server-side generated sources. Refreshing
                                // before the exists check syncs the workspace with the file
                                // system, so a folder already present on disk counts as existing
                                // and is not created again.
                                final IFolder folderDirBlanco = ifile
                                        .getProject().getFolder("blanco.cs");
                                /*
                                 * ローカルの状態からリソースを更新します。
                                 */
                                folderDirBlanco.refreshLocal(
                                        IResource.DEPTH_INFINITE,
                                        workbenchMonitor);
                                // フォルダが存在しない場合には、作成をします。
                                if (!folderDirBlanco.exists()) {
                                    // create(true, true, ...) forces creation even when the
                                    // workspace is out of sync and also creates the folder in the
                                    // local file system.
                                    folderDirBlanco.create(true, true,
                                            workbenchMonitor);
                                }

                                monitor.subTask("フォルダ作成: blanco.cs/mainフォルダ");
                                // The main subfolder needs no refresh of its own because its
                                // parent was refreshed at infinite depth just above; the
                                // generators below are passed the parent folder, not this one.
                                final IFolder folderDirBlancoMain = folderDirBlanco
                                        .getFolder("main");
                                // フォルダが存在しない場合には、作成をします。
                                if (!folderDirBlancoMain.exists()) {
                                    folderDirBlancoMain.create(true, true,
                                            workbenchMonitor);
                                }

                                monitor.subTask("フォルダ作成: blanco.cs.clientフォルダ");
                                // blanco.cs.client holds the client-side sources and goes through
                                // the same refresh, exists check and create steps as blanco.cs.
                                final IFolder folderDirBlancoClient = ifile
                                        .getProject().getFolder(
                                                "blanco.cs.client");
                                /*
                                 * ローカルの状態からリソースを更新します。
                                 */
                                folderDirBlancoClient.refreshLocal(
                                        IResource.DEPTH_INFINITE,
                                        workbenchMonitor);
                                // フォルダが存在しない場合には、作成をします。
                                if (!folderDirBlancoClient.exists()) {
                                    folderDirBlancoClient.create(true, true,
                                            workbenchMonitor);
                                }

                                monitor.subTask("フォルダ作成: blanco.cs.client/mainフォルダ");
                                // Created under the client folder the same way main is created
                                // under blanco.cs; the client generators also receive the parent
                                // folder.
                                final IFolder folderDirBlancoMainClient = folderDirBlancoClient.getFolder("main");
                                // フォルダが存在しない場合には、作成をします。
                                if (!folderDirBlancoMainClient.exists()) {
                                    folderDirBlancoMainClient.create(true, true,
                                            workbenchMonitor);
                                }

                                monitor.subTask("フォルダ作成: blanco.asmxフォルダ");
                                // blanco.asmx is the target of ASMX generation; unlike the two C#
                                // folders it gets no main subfolder.
                                final IFolder folderDirBlancoAsmx = ifile
                                .getProject().getFolder("blanco.asmx");
                                /*
                                 * ローカルの状態からリソースを更新します。
                                 */
                                folderDirBlancoAsmx.refreshLocal(
                                        IResource.DEPTH_INFINITE,
                                        workbenchMonitor);
                                // フォルダが存在しない場合には、作成をします。
                                if (!folderDirBlancoAsmx.exists()) {
                                    folderDirBlancoAsmx.create(true, true,
                                            workbenchMonitor);
                                }

                                // The helper is called to delete and then to create tmp/soap/xsd,
                                // in that order, before the folder is looked up, so the lookup
                                // below runs only after both calls have returned.
                                monitor.subTask("ディレクトリ: テンポラリフォルダの調整");

                                // 作業ディレクトリを削除します。
                                BlancoSOAPPluginUtil.deleteFolder(ifile,
                                        workbenchMonitor, "tmp/soap/xsd");

                                // 作業ディレクトリを作成します。
                                BlancoSOAPPluginUtil.createFolder(ifile,
                                        workbenchMonitor, "tmp/soap/xsd");
                                // This working folder is refreshed now and again at the very end
                                // of the run, unless the job is cancelled just before that last
                                // refresh.
                                final IFolder folderDirSoapXsd = BlancoSOAPPluginUtil
                                        .findFolder(ifile, workbenchMonitor,
                                                "tmp/soap/xsd");
                                /*
                                 * ローカルの状態からリソースを更新します。
                                 */
                                folderDirSoapXsd.refreshLocal(
                                        IResource.DEPTH_INFINITE,
                                        workbenchMonitor);

                                // メタディレクトリ配下の xsd および wsdl ファイルを処理します。

                                final IFolder folderDirMetaDir = BlancoSOAPPluginUtil
                                        .findFolder(ifile, workbenchMonitor,
                                        		metaDir);
                                /*
                                 * ローカルの状態からリソースを更新します。
                                 */
                                folderDirMetaDir.refreshLocal(
                                        IResource.DEPTH_INFINITE,
                                        workbenchMonitor);

                                // members() lists only the direct children of the refreshed meta
                                // folder, so files inside subfolders are never processed; the
                                // array length, folders included, is the total in the progress
                                // text, so the third of five members shows as (3/5).
                                final IResource[] resourcesMetaFiles = folderDirMetaDir
                                        .members();
                                for (int index = 0; index < resourcesMetaFiles.length; index++) {
                                    // モニタを確認します。
                                    if (monitor.isCanceled()) {
                                        // Cancellation is checked once per member before any work
                                        // on it; output already written stays in place and every
                                        // final refresh is skipped.
                                        return;
                                    }
                                    // Subfolders and other non-file members fall through with no
                                    // action.
                                    if (resourcesMetaFiles[index] instanceof IFile) {
                                        final IFile fileLookMetaFile = (IFile) resourcesMetaFiles[index];

                                        // The extension test is exact and case-sensitive, so A.XSD
                                        // matches neither branch; a file without an extension
                                        // gives null from getFileExtension, which equals treats as
                                        // no match.
                                        if ("xsd".equals(fileLookMetaFile.getFileExtension())) {
                                            // xsd ファイルを処理します。

                                            // 対象ファイルの妥当性チェックを行います。
                                            monitor.subTask("C#.NETソースコード作成: ファイル["
                                                            + fileLookMetaFile.getName()
                                                            + "]の妥当性チェックを処理します ("
                                                            + (index + 1)
                                                            + "/"
                                                            + resourcesMetaFiles.length
                                                            + ")");

                                            // The trimmed name goes to the validator along with
                                            // the file contents; a null result ends the whole run,
                                            // because the exception thrown below leaves the loop
                                            // and is wrapped by the outer catch.
                                            final String fileName =
                                                BlancoNameUtil.trimFileExtension(
                                                        fileLookMetaFile.getName());
                                            
                                            // 拡張子を除いたファイル名が得られない場合は処理を中断します。
                                            if (fileName == null) {
                                                throw new IllegalArgumentException(
                                                        new StringBuffer().append(
                                                            "処理の過程で加工後のファイル名がnullになってしまいました。加工前のファイル名["
                                                        ).append(fileName)
                                                         .append("]").toString());
                                            }

                                            try {
                                                // The file is opened through its local file-system
                                                // path rather than through the workspace API, with
                                                // null passed as the output target; the overridden
                                                // process hands the input stream and the trimmed
                                                // name to a validator.
                                                new File2StreamWrapper(fileLookMetaFile
                                                        .getLocation().toFile(),
                                                        null) {
                                                    protected void process(
                                                            InputStream inStream,
                                                            OutputStream outStreamIgnore)
                                                            throws Exception {
                                                        // A new validator is built for each XSD file, so no
                                                        // validator state carries over from one file to the
                                                        // next.
                                                        final BlancoXsdXsdValidator validator =
                                                            new BlancoXsdXsdValidator();
                                                        validator.process(inStream, fileName);
                                                    }
                                                }.run();
                                            } catch (IllegalArgumentException ex) {
                                                // 元の例外をログに記録しておく。
                                                BlancoSOAPPlugin.log(ex);

                                                // Only IllegalArgumentException gets this handling:
                                                // the original is logged and replaced by one whose
                                                // message names the file and embeds the original
                                                // text, which ends the loop; other exception types
                                                // leave the try unchanged and reach the outer catch
                                                // without the file name.
                                                throw new IllegalArgumentException(
                                                                new StringBuffer()
                                                                        .append(
                                                                                "ファイル[")
                                                                        .append(
                                                                                fileLookMetaFile
                                                                                        .getName())
                                                                        .append(
                                                                                "]のValueObject処理中にエラーが発生しました。処理を中断します。\n\n")
                                                                        .append(
                                                                                ex.toString())
                                                                        .toString());
                                            }
                                        } else if ("wsdl".equals(fileLookMetaFile.getFileExtension())) {
                                            // wsdl ファイルを処理します。

                                            // 対象ファイルから C# ソースを生成します。
                                            monitor.subTask("C#.NETソースコード作成: ファイル["
                                                            + fileLookMetaFile.getName()
                                                            + "]の処理をおこないます ("
                                                            + (index + 1)
                                                            + "/"
                                                            + resourcesMetaFiles.length
                                                            + ")");

                                            // Each WSDL goes through a fixed order: server classes
                                            // into blanco.cs, client classes into
                                            // blanco.cs.client, optionally wsdl.exe for each side,
                                            // then the ASMX output into blanco.asmx; a failure at
                                            // any step skips the remaining steps for this file and
                                            // all later files.
                                            try {
                                                // サーバ側生成.
                                                final BlancoSoapWsdl2CsClass
                                                    wsdl2CsServer = new BlancoSoapWsdl2CsClass();
                                                // The generators are given java.io.File locations
                                                // and so write outside the Eclipse resource API,
                                                // which is why the output folders are refreshed
                                                // after the loop.
                                                wsdl2CsServer.process(fileLookMetaFile.getLocation().toFile()
                                                		, folderDirBlanco.getLocation().toFile()
                                                		, true); // serverSide
                                                
                                                // クライアント側生成.
                                                final BlancoSoapWsdl2CsClass
                                                    wsdl2CsClient = new BlancoSoapWsdl2CsClass();
                                                // A separate instance with false as the third
                                                // argument produces the client side from the same
                                                // WSDL.
                                                wsdl2CsClient.process(fileLookMetaFile.getLocation().toFile()
                                                		, folderDirBlancoClient.getLocation().toFile()
                                                		, false); // serverSide
                                                
                                                // wsdl.exe runs only when the caller enables it, and
                                                // then twice: once with setServer(true) into the
                                                // server folder and once with setServer(false) into
                                                // the client folder, each through its own instance
                                                // set with the SDK directory.
                                                if (isRunWsdlExe) {
                                                    final BlancoSoapDotNetWsdlExe wsdlexe =
                                                        new BlancoSoapDotNetWsdlExe();
                                                    wsdlexe.setDotNetSdkDir(dotNetSdkDir);
                                                    wsdlexe.setServer(true);
                                                    wsdlexe.process(fileLookMetaFile.getLocation().toFile()
                                                    		, folderDirBlanco.getLocation().toFile());
                                                }
                                                if (isRunWsdlExe) {
                                                    final BlancoSoapDotNetWsdlExe wsdlexe =
                                                        new BlancoSoapDotNetWsdlExe();
                                                    wsdlexe.setDotNetSdkDir(dotNetSdkDir);
                                                    wsdlexe.setServer(false);
                                                    wsdlexe.process(fileLookMetaFile.getLocation().toFile()
                                                    		, folderDirBlancoClient.getLocation().toFile());
                                                }

                                                // ASMX生成。
                                                final BlancoSoapWsdl2Asmx wsdl2Asmx =
                                                    new BlancoSoapWsdl2Asmx();
                                                // ASMX generation runs for every WSDL that reaches
                                                // this point, whatever isRunWsdlExe is.
                                                wsdl2Asmx.process(fileLookMetaFile.getLocation().toFile()
                                                		, folderDirBlancoAsmx.getLocation().toFile());
                                            } catch (IllegalArgumentException ex) {
                                                // 元の例外をログに記録しておく。
                                                BlancoSOAPPlugin.log(ex);

                                                // Same handling as for XSD validation: the original
                                                // is logged and a new exception naming the WSDL file
                                                // aborts the run.
                                                throw new IllegalArgumentException(
                                                                new StringBuffer()
                                                                        .append(
                                                                                "ファイル[")
                                                                        .append(
                                                                                fileLookMetaFile
                                                                                        .getName())
                                                                        .append(
                                                                                "]のValueObject処理中にエラーが発生しました。処理を中断します。\n\n")
                                                                        .append(
                                                                                ex.toString())
                                                                        .toString());
                                            }
                                        }
                                    }
                                }

                                // Both worked calls come only after every meta file has been
                                // handled, so the progress bar does not move while files are
                                // processed.
                                monitor.subTask("C#.NETソースコード作成");
                                monitor.worked(1);

                                monitor.subTask("フォルダ更新: blanco.csフォルダを更新");
                                monitor.worked(1);
                                // blanco.cs 配下のリソースを更新します。
                                folderDirBlanco.refreshLocal(
                                        IResource.DEPTH_INFINITE,
                                        workbenchMonitor);

                                // blanco.cs.clientも更新します。
                                folderDirBlancoClient.refreshLocal(
                                        IResource.DEPTH_INFINITE,
                                        workbenchMonitor);

                                // blanco.asmxも更新します。
                                folderDirBlancoAsmx.refreshLocal(
                                        IResource.DEPTH_INFINITE,
                                        workbenchMonitor);
                                // A cancel noticed here comes after the output folders were
                                // refreshed, so it only skips the refresh of the working folder.
                                if (monitor.isCanceled()) {
                                    // モニタによってキャンセルされた場合
                                    // ここでは何もしないです。
                                    return;
                                }

                                // This last refresh brings the working folder in line with the
                                // disk at the end of a completed run.
                                folderDirSoapXsd.refreshLocal(
                                        IResource.DEPTH_INFINITE,
                                        workbenchMonitor);
                            } catch (Exception e) {
                                // Checked exceptions, runtime exceptions including the rewritten
                                // IllegalArgumentExceptions, and Errors are all printed and
                                // wrapped in InvocationTargetException with the cause's text as
                                // message, the form busyCursorWhile passes back to its caller.
                                e.printStackTrace();
                                throw new InvocationTargetException(e, e
                                        .toString());
                            } catch (Error e) {
                                e.printStackTrace();
                                throw new InvocationTargetException(e, e
                                        .toString());
                            } finally {
                                // done is called on every exit path, including the early returns
                                // on cancel and the exception paths.
                                monitor.done();
                            }
                        };
                    });
        } catch (InvocationTargetException ex) {
            // The cause shown is the exception wrapped inside the runnable, so for a failing meta
            // file the dialog shows the rewritten message that names that file.
            BlancoSOAPPlugin.log(ex);
            MessageDialog
                    .openWarning(shell, "ソースコード生成",
                            new StringBuffer()
                                    .append(
                                            "例外が発生しました。処理を中断します。\n")
                                    .append(
                                            ex
                                                    .getCause()
                                                    .toString()).toString());
            ex.printStackTrace();
        } catch (InterruptedException ex) {
            // Reached when busyCursorWhile reports an interruption; the user gets a warning, and
            // unlike the branch above nothing is logged through the plugin.
            MessageDialog.openWarning(shell, "ソースコード生成",
                    new StringBuffer().append(
                            "割り込み中断例外が発生しました。処理を中断します。\n").append(
                            ex.toString()).toString());
            ex.printStackTrace();
        } catch (Exception ex) {
            // Catches anything else thrown while starting or running the progress service outside
            // the runnable's own handling, and only shows a warning and prints the stack trace.
            MessageDialog.openWarning(shell, "ソースコード生成",
                    new StringBuffer().append(
                            "予期せぬ例外が発生しました。処理を中断します。\n").append(
                            ex.toString()).toString());
            ex.printStackTrace();
        }
    }
}
