/*
 * Preference page that edits three values in the plugin's preference store: the meta directory
 * name, whether wsdl.exe also runs, and the .NET Framework SDK directory. The key constants are
 * shared with the plugin's start, the popup action and the tests, which all use the same store.
 */
package blanco.plugin.soap.preferences;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

import blanco.plugin.soap.BlancoSOAPPlugin;

/**
 * blancoSOAP の設定ページです。
 */
public class BlancoSOAPPreferencePage extends FieldEditorPreferencePage
        implements IWorkbenchPreferencePage {
    /** メタディレクトリ。 */
    public static final String META_DIR = "metaDir";

    /** wsdl.exe を実行するかどうか。 */
    public static final String RUN_WSDL_EXE = "runWsdlExe";

    /** .NET Framework SDK のインストールディレクトリ。 */
    public static final String DOT_NET_SDK_DIR = "dotNetSdkDir";

    public BlancoSOAPPreferencePage() {
        super(GRID);
        // Binding to the plugin's own store is what makes edits visible to readers of
        // BlancoSOAPPlugin.getDefault().getPreferenceStore(). The plugin must already be started
        // when the page is created, because getDefault is null otherwise.
        setPreferenceStore(BlancoSOAPPlugin.getDefault().getPreferenceStore());
    }

    protected void createFieldEditors() {
        addField(new StringFieldEditor(META_DIR, "メタディレクトリ",
                getFieldEditorParent()));
        addField(new BooleanFieldEditor(RUN_WSDL_EXE,
                "wsdl.exe も実行する", getFieldEditorParent()));
        addField(new DirectoryFieldEditor(DOT_NET_SDK_DIR,
                ".NET Framework SDK ディレクトリ", getFieldEditorParent()));
    }

    public void init(final IWorkbench workbench) {
    }
}
