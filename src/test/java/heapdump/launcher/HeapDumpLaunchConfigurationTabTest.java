/*
 * Checks the Dump Options tab end to end in the running workbench. It looks up the tab group
 * registered for the heap dump configuration type and picks the dump tab out of it. It then drives
 * that tab through its defaults, an initialize-and-apply round trip, and validation. The body runs
 * on the SWT display thread because the tab builds widgets on a Shell. Checked exceptions are
 * rethrown unchecked so that a failure inside syncExec still fails the test.
 */
package heapdump.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationPresentationManager;
import org.eclipse.debug.ui.ILaunchConfigurationTabGroup;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The Dump Options tab as the launch dialog gets it from the tab group, in the running workbench.
 */
@SuppressWarnings("restriction")
public class HeapDumpLaunchConfigurationTabTest {

	@Test
	void dumpOptionsTabStoresShowsAndValidatesItsSettings() {
		Display.getDefault().syncExec(() -> {
			try {
				checkTab();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	private void checkTab() throws Exception {
		ILaunchConfigurationType type = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("heapdump.launchConfigurationType");
		ILaunchConfigurationTabGroup group = LaunchConfigurationPresentationManager.getDefault().getTabGroup(type,
				ILaunchManager.DEBUG_MODE);
		// The tabs are created with a null dialog, so they are only built and never attached to a
		// dialog.
		group.createTabs(null, ILaunchManager.DEBUG_MODE);
		HeapDumpLaunchConfigurationTab tab = (HeapDumpLaunchConfigurationTab) Arrays.stream(group.getTabs())
				.filter(t -> t instanceof HeapDumpLaunchConfigurationTab).findFirst().get();
		assertEquals("Dump Options", tab.getName());
		Shell shell = new Shell();
		// The controls must exist before initializeFrom and performApply, which move values
		// between the configuration and these widgets.
		tab.createControl(shell);

		// no Java element is selected, so the directory defaults to the workspace root
		ILaunchConfigurationWorkingCopy config = type.newInstance(null, "tab");
		tab.setDefaults(config);
		assertEquals(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().getAbsolutePath(),
				config.getAttribute(HeapDumpLaunchConfigurationTab.OUTPUT_DIR, ""));
		// The numeric defaults are 100 objects and 3 stack frames.
		assertEquals(100, config.getAttribute(HeapDumpLaunchConfigurationTab.MAX_OBJECTS, 0));
		assertEquals(3, config.getAttribute(HeapDumpLaunchConfigurationTab.MAX_STACKFRAMES, 0));
		assertEquals("*", config.getAttribute(HeapDumpLaunchConfigurationTab.OBJECT_PATH, ""));

		// saved settings are shown again, and applied back unchanged
		Path dir = Files.createTempDirectory("heapdump");
		config.setAttribute(HeapDumpLaunchConfigurationTab.OUTPUT_DIR, dir.toString());
		config.setAttribute(HeapDumpLaunchConfigurationTab.OBJECT_PATH, "this/first");
		config.setAttribute(HeapDumpLaunchConfigurationTab.MAX_STACKFRAMES, 7);
		config.setAttribute(HeapDumpLaunchConfigurationTab.MAX_OBJECTS, 42);
		// The values reach the fresh copy only through the widgets, so each field's load and store
		// are both exercised.
		tab.initializeFrom(config);
		ILaunchConfigurationWorkingCopy saved = type.newInstance(null, "saved");
		tab.performApply(saved);
		// The directory comes back in canonical form, which can differ from dir.toString() when
		// the temp directory is reached through a symbolic link.
		assertEquals(dir.toFile().getCanonicalPath(), saved.getAttribute(HeapDumpLaunchConfigurationTab.OUTPUT_DIR, ""));
		assertEquals("this/first", saved.getAttribute(HeapDumpLaunchConfigurationTab.OBJECT_PATH, ""));
		assertEquals(7, saved.getAttribute(HeapDumpLaunchConfigurationTab.MAX_STACKFRAMES, 0));
		assertEquals(42, saved.getAttribute(HeapDumpLaunchConfigurationTab.MAX_OBJECTS, 0));
		assertTrue(tab.isValid(saved));
		assertNull(tab.getErrorMessage());

		// An empty object path is rejected, and the tab reports exactly this message.
		saved.setAttribute(HeapDumpLaunchConfigurationTab.OBJECT_PATH, "");
		assertFalse(tab.isValid(saved));
		assertEquals(HeapDumpLaunchConfigurationTab.ERRMSG_INVALID_OBJECTPATH, tab.getErrorMessage());
		saved.setAttribute(HeapDumpLaunchConfigurationTab.OBJECT_PATH, "*");
		// The path is reset to "*" first, so that only the nonexistent directory can cause the
		// failure.
		saved.setAttribute(HeapDumpLaunchConfigurationTab.OUTPUT_DIR, dir.resolve("missing").toString());
		assertFalse(tab.isValid(saved));
		assertEquals(HeapDumpLaunchConfigurationTab.ERRMSG_INVALID_OUTPUT_DIR, tab.getErrorMessage());
		// The shell is disposed so that the widgets made for the tab do not outlive the test.
		shell.dispose();
	}
}
