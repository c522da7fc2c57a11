/*
 * Builds the tab list for the Heap Dump launch dialog: the standard Java application tabs in their
 * usual order, with the Dump Options tab placed right after the main tab.
 */
package heapdump.launcher;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.EnvironmentTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.sourcelookup.SourceLookupTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaArgumentsTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaClasspathTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaJRETab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaMainTab;

/**
 * The tabs of a Java application configuration, with the Dump Options tab after the main tab.
 */
public class HeapDumpLaunchConfigurationTabGroup extends AbstractLaunchConfigurationTabGroup {

	@Override
	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		// The array order is the order in which the dialog shows the tabs, and the same list is
		// built for every mode because mode is not consulted.
		setTabs(new ILaunchConfigurationTab[] {
				new JavaMainTab(),
				new HeapDumpLaunchConfigurationTab(),
				new JavaArgumentsTab(),
				new JavaJRETab(),
				new JavaClasspathTab(),
				new SourceLookupTab(),
				new EnvironmentTab(),
				new CommonTab()
		});
	}
}
