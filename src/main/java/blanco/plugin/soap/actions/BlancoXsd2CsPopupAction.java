/*
 * Popup-menu action delegate for a selected file. The workbench calls setActivePart and
 * selectionChanged to record the target part and the file, and then run passes both, with the
 * three plugin preferences, to BlancoXsd2CsSourceGenerateAction.process. Any exception from that
 * call goes to the plugin log instead of reaching the workbench.
 */
package blanco.plugin.soap.actions;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

import blanco.plugin.soap.BlancoSOAPPlugin;
import blanco.plugin.soap.preferences.BlancoSOAPPreferencePage;

/**
 * ファイルのポップアップメニューから C# ソースコード生成を呼び出すアクションです。
 */
public class BlancoXsd2CsPopupAction implements IObjectActionDelegate {
    private IWorkbenchPart part;

    private IFile file;

    public void setActivePart(final IAction action,
            final IWorkbenchPart targetPart) {
        part = targetPart;
    }

    public void selectionChanged(final IAction action,
            final ISelection selection) {
        // Only the first element of the selection is kept, and it is cast to IFile, so the action
        // has to be contributed for file objects.
        file = (IFile) ((IStructuredSelection) selection).getFirstElement();
    }

    public void run(final IAction action) {
        final IPreferenceStore store = BlancoSOAPPlugin.getDefault()
                .getPreferenceStore();
        try {
            // The preferences are read at every run, so values changed on the preference page
            // apply from the next invocation. The NullProgressMonitor means no progress is
            // reported.
            BlancoXsd2CsSourceGenerateAction.process(file, part.getSite()
                    .getShell(), new NullProgressMonitor(), store
                    .getString(BlancoSOAPPreferencePage.META_DIR), store
                    .getBoolean(BlancoSOAPPreferencePage.RUN_WSDL_EXE), store
                    .getString(BlancoSOAPPreferencePage.DOT_NET_SDK_DIR));
        } catch (Exception ex) {
            BlancoSOAPPlugin.log(ex);
        }
    }
}
