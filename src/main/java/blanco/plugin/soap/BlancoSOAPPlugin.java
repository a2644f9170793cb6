/*
 * Plugin activator that keeps the running instance in a static field between start and stop, so
 * other classes reach its preference store through getDefault and its log through log. start also
 * registers "meta" as the default for the meta directory key, which the preference page and the
 * popup action read from the same store.
 */
package blanco.plugin.soap;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

import blanco.plugin.soap.preferences.BlancoSOAPPreferencePage;

/**
 * blancoSOAP プラグインのクラスです。
 */
public class BlancoSOAPPlugin extends AbstractUIPlugin {
    /**
     * 共有インスタンス。
     */
    private static BlancoSOAPPlugin plugin;

    public void start(final BundleContext context) throws Exception {
        super.start(context);
        // Assigned only after super.start returns and cleared in stop before super.stop, so
        // getDefault yields null outside the started period.
        plugin = this;
        // 設定の既定値。
        getPreferenceStore().setDefault(BlancoSOAPPreferencePage.META_DIR, "meta");
    }

    public void stop(final BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    /**
     * 共有インスタンスを取得します。
     *
     * @return 共有インスタンス。
     */
    public static BlancoSOAPPlugin getDefault() {
        return plugin;
    }

    /**
     * 例外をプラグインのログに記録します。
     *
     * @param ex
     *            例外。
     */
    public static void log(final Throwable ex) {
        // Records an ERROR status under the bundle's symbolic name, with the exception text as the
        // message. The shared instance must be set, so this is only usable between start and stop.
        plugin.getLog().log(
                new Status(IStatus.ERROR, plugin.getBundle().getSymbolicName(),
                        ex.toString(), ex));
    }
}
