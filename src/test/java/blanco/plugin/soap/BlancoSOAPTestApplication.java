/*
 * Test harness application. start registers this object as the workbench test harness and launches
 * the regular IDE workbench application, which calls runTests once the workbench is up. runTests
 * runs the JUnit classes in the UI thread, waits briefly for background jobs, saves the workspace
 * and signals testingFinished. start then turns the stored Result into the exit code.
 */
package blanco.plugin.soap;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.testing.ITestHarness;
import org.eclipse.ui.testing.TestableObject;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import blanco.plugin.soap.actions.BlancoXsd2CsSourceGenerateActionTest;
import blanco.soap.BlancoSoapTest;

/**
 * Eclipse IDE のワークベンチを起動し、その中で JUnit 4 のテストを実行するアプリケーションです。
 */
public class BlancoSOAPTestApplication implements IApplication, ITestHarness {
    private Result result;

    public Object start(final IApplicationContext context) throws Exception {
        PlatformUI.getTestableObject().setTestHarness(this);
        // The IDE application class comes from the org.eclipse.ui.ide.workbench extension's run
        // element. Its start runs the workbench until it exits.
        final IApplication ide = (IApplication) Platform.getExtensionRegistry()
                .getExtension("org.eclipse.core.runtime.applications",
                        "org.eclipse.ui.ide.workbench")
                .getConfigurationElements()[0].getChildren("run")[0]
                .createExecutableExtension("class");
        ide.start(context);
        // A missing result (the tests never ran) or any failure gives exit code 1.
        return (result != null && result.wasSuccessful()) ? EXIT_OK : 1;
    }

    public void stop() {
    }

    public void runTests() {
        final TestableObject testable = PlatformUI.getTestableObject();
        testable.testingStarting();
        testable.runTest(() -> {
            final JUnitCore core = new JUnitCore();
            core.addListener(new TextListener(System.out));
            result = core.run(BlancoXsd2CsSourceGenerateActionTest.class,
                    BlancoSoapTest.class);
        });
        try {
            // ジョブが終わるのを待ち、ワークスペースを保存してから閉じます。
            for (int i = 0; i < 100 && !Job.getJobManager().isIdle(); i++) {
                Thread.sleep(100);
            }
            ResourcesPlugin.getWorkspace().save(true, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        System.out.println((result.getRunCount() - result.getFailureCount())
                + " passed, " + result.getFailureCount() + " failed");
        testable.testingFinished();
    }
}
