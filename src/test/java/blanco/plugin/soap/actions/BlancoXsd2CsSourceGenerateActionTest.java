/*
 * JUnit tests that drive the plugin's popupMenus action inside a running workbench against a fresh
 * project P, with input files put under meta. Each test creates the action from the registry,
 * selects a file and runs it, while a timer closes any dialog titled "ソースコード生成" and records its
 * text in warnings. The assertions then read the outputs from blanco.cs, blanco.cs.client,
 * blanco.asmx and tmp/soap/xsd in P.
 */
package blanco.plugin.soap.actions;

import static blanco.plugin.soap.preferences.BlancoSOAPPreferencePage.DOT_NET_SDK_DIR;
import static blanco.plugin.soap.preferences.BlancoSOAPPreferencePage.META_DIR;
import static blanco.plugin.soap.preferences.BlancoSOAPPreferencePage.RUN_WSDL_EXE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PlatformUI;
import org.junit.Before;
import org.junit.Test;

import blanco.plugin.soap.BlancoSOAPPlugin;
import blanco.plugin.soap.editors.BlancoSOAPPluginUtil;

/**
 * plugin.xml のメニューのアクションから各ジョブを実行するテストです。
 */
public class BlancoXsd2CsSourceGenerateActionTest {
    private IProject project;

    /** 閉じた警告ダイアログの文。 */
    private final List<String> warnings = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // Deleting and recreating P removes output from earlier tests. Resetting the preferences
        // means meta is "meta" and wsdl.exe stays off unless a test sets them.
        project = ResourcesPlugin.getWorkspace().getRoot().getProject("P");
        if (project.exists()) {
            project.delete(true, null);
        }
        project.create(null);
        project.open(null);
        final IPreferenceStore store = BlancoSOAPPlugin.getDefault().getPreferenceStore();
        store.setToDefault(META_DIR);
        store.setToDefault(RUN_WSDL_EXE);
        store.setToDefault(DOT_NET_SDK_DIR);
    }

    @Test
    public void generatesServerClientAndAsmx() throws Exception {
        put("Calc.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='a' type='xs:int'/></xs:schema>");
        final IFile wsdl = put("Calc.wsdl", calcWsdl());
        BlancoSOAPPluginUtil.createFolder(wsdl, null, "tmp/soap/xsd");
        // A leftover file in tmp/soap/xsd lets the last assertion check that the action empties
        // that folder.
        project.getFile("tmp/soap/xsd/stale.txt").create(new ByteArrayInputStream(new byte[0]), true, null);
        runAction(wsdl);
        assertEquals(List.of(), warnings);
        // (?s) lets "." span line breaks, so each pattern also requires Add to appear before Save.
        assertTrue(read("blanco.cs/main/Calc.cs").matches("(?s).*: WebService.*Add\\(.*Save\\(.*"));
        assertTrue(read("blanco.cs.client/main/Calc.cs").matches("(?s).*SoapHttpClientProtocol.*Add\\(.*Save\\(.*"));
        assertTrue(read("blanco.cs/main/Point.cs").contains("class Point"));
        assertTrue(read("blanco.asmx/Calc.asmx").contains("Class=\"Calc\""));
        assertEquals(0, project.getFolder("tmp/soap/xsd").members().length);
    }

    @Test
    public void warnsOfInvalidXsd() throws Exception {
        // xs:none is not an XML Schema built-in type, so the schema is invalid. The test expects
        // both a dialog naming the file and a log entry containing "ファイル[Bad.xsd]".
        runAction(put("Bad.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='a' type='xs:none'/></xs:schema>"));
        assertTrue(warnings.get(0).contains("Bad.xsd"));
        assertTrue(Files.readString(Platform.getLogFileLocation().toFile().toPath()).contains("ファイル[Bad.xsd]"));
    }

    @Test
    public void runsWsdlExe() throws Exception {
        final IPreferenceStore store = BlancoSOAPPlugin.getDefault().getPreferenceStore();
        store.setValue(RUN_WSDL_EXE, true);
        // The stub SDK path is resolved against the working directory. Output from wsdl.exe is
        // expected directly in blanco.cs and blanco.cs.client, alongside the generated main
        // sources.
        store.setValue(DOT_NET_SDK_DIR, new File("stubs/dotnet-sdk").getAbsolutePath());
        runAction(put("Calc.wsdl", calcWsdl()));
        assertEquals(List.of(), warnings);
        assertTrue(read("blanco.cs/Calc.cs").matches("(?s).*WebService \\{.*Add\\(.*Save\\(.*"));
        assertTrue(read("blanco.cs.client/Calc.cs").matches("(?s).*SoapHttpClientProtocol \\{.*Add\\(.*Save\\(.*"));
        assertTrue(project.getFile("blanco.cs.client/main/Calc.cs").exists());
    }

    @Test
    public void warnsOfMissingMetaFolder() throws Exception {
        // The selected file sits outside any meta folder, so the warning must mention "(meta)" and
        // no blanco.cs folder may appear.
        runAction(project.getFile(".project"));
        assertTrue(warnings.get(0).contains("(meta)"));
        assertFalse(project.getFolder("blanco.cs").exists());
    }

    @Test
    public void warnsOfUnreadableWsdl() throws Exception {
        runAction(put("Broken.wsdl", "not xml"));
        assertTrue(warnings.get(0).contains("Broken.wsdl"));
    }

    public static String calcWsdl() throws Exception {
        return new String(BlancoXsd2CsSourceGenerateActionTest.class
                .getResourceAsStream("/data/Calc.wsdl").readAllBytes(), "UTF-8");
    }

    private IFile put(final String name, final String content) throws Exception {
        // The meta folder is ensured before each file is created. Creating an existing file fails,
        // so each name can be put once per test.
        BlancoSOAPPluginUtil.createFolder(project.getFile(".project"), null, "meta");
        final IFile file = project.getFile("meta/" + name);
        file.create(new ByteArrayInputStream(content.getBytes("UTF-8")), true, null);
        return file;
    }

    private String read(final String path) throws Exception {
        return new String(project.getFile(path).getContents().readAllBytes(), "UTF-8");
    }

    /**
     * plugin.xml からアクションを作成して実行し、警告ダイアログの文を記録して閉じます。
     */
    private void runAction(final IFile file) throws Exception {
        // If blanco.plugin.soap contributes several popupMenus elements, the last one wins, and
        // its first action is used.
        IConfigurationElement action = null;
        for (IConfigurationElement element : Platform.getExtensionRegistry()
                .getConfigurationElementsFor("org.eclipse.ui.popupMenus")) {
            if (element.getContributor().getName().equals("blanco.plugin.soap")) {
                action = element.getChildren("action")[0];
            }
        }
        final IObjectActionDelegate delegate = (IObjectActionDelegate) action
                .createExecutableExtension("class");
        // Opening the project explorer gives the delegate a real part, whose site supplies the
        // shell.
        delegate.setActivePart(null, PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                .getActivePage().showView(IPageLayout.ID_PROJECT_EXPLORER));
        delegate.selectionChanged(null, new StructuredSelection(file));
        final Display display = Display.getCurrent();
        final boolean[] done = { false };
        // The timer runs on the UI thread whenever the event loop spins, including inside a modal
        // dialog opened during delegate.run. It polls every 100 ms and stops rescheduling once
        // done is set after run returns.
        display.timerExec(100, new Runnable() {
            public void run() {
                if (done[0]) {
                    return;
                }
                for (Shell shell : display.getShells()) {
                    if ("ソースコード生成".equals(shell.getText())) {
                        warnings.add(text(shell));
                        shell.close();
                    }
                }
                display.timerExec(100, this);
            }
        });
        delegate.run(null);
        done[0] = true;
    }

    private static String text(final Control control) {
        // Collects Label texts depth-first, so the dialog's message text is captured wherever it
        // sits in the shell.
        String text = (control instanceof Label) ? ((Label) control).getText() : "";
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                text += text(child);
            }
        }
        return text;
    }
}
