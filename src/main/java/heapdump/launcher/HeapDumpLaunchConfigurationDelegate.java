package heapdump.launcher;

import heapdump.strategy.IDumpStrategy;
import heapdump.strategy.ObjectTreeDump;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.launching.JavaLaunchDelegate;

/**
 * Launches a Java program and writes a dump through the strategy whenever one of its threads
 * suspends at a breakpoint.
 */
public class HeapDumpLaunchConfigurationDelegate extends JavaLaunchDelegate {

	/**
	 * Replaced on every launch, so the listener dumps with the settings of the most recent launch.
	 */
	private IDumpStrategy strategy;

	/**
	 * Replaced on every launch with the strategy; only the threads of this launch are dumped.
	 */
	private ILaunch launch;
	
	@Override
	public void launch(ILaunchConfiguration configuration, String mode,
			ILaunch launch, IProgressMonitor monitor) throws CoreException {

		this.launch = launch;
		// The listener is registered on each launch and removes itself when this launch terminates;
		// adding it while it is registered has no effect.
		DebugPlugin.getDefault().addDebugEventListener(debugListener);

		String objectPath = configuration.getAttribute(HeapDumpLaunchConfigurationTab.OBJECT_PATH, 
				HeapDumpLaunchConfigurationTab.defaultObjectPath);
		int maxObjects = configuration.getAttribute(HeapDumpLaunchConfigurationTab.MAX_OBJECTS, 
				HeapDumpLaunchConfigurationTab.defaultMaxObjects);
		// The object depth has no setting in the tab and is always unlimited.
		int maxObjectDepth = Integer.MAX_VALUE;
		int maxStackframes = configuration.getAttribute(HeapDumpLaunchConfigurationTab.MAX_STACKFRAMES, 
				HeapDumpLaunchConfigurationTab.defaultMaxStackFrames);
		
		// The strategy must exist before super.launch starts the program, or an early breakpoint
		// would reach the listener with a null strategy.
		strategy = new ObjectTreeDump(objectPath,maxObjects,maxObjectDepth,
				maxStackframes);
		
		// continue with the launch
		super.launch(configuration, mode, launch, monitor);
	}

	@Override
	public boolean preLaunchCheck(ILaunchConfiguration configuration,
			String mode, IProgressMonitor monitor) throws CoreException {

		File outputDir = new File(configuration.getAttribute(HeapDumpLaunchConfigurationTab.OUTPUT_DIR,
				HeapDumpLaunchConfigurationTab.DEFAULT_OUTPUT_DIR));
		
		// The output directory is checked before the inherited checks run; an unwritable directory
		// stops the launch without any message from this method.
		if(outputDir.isDirectory() && outputDir.exists() && outputDir.canWrite() && 
				super.preLaunchCheck(configuration, mode, monitor)) {
			return true;
		}
		return false;
	}

	
	/**
	 * Receives debug events from every launch in the workbench, but dumps only the threads of the
	 * most recent launch.
	 */
	private IDebugEventSetListener debugListener = new IDebugEventSetListener() {
		@Override
		public void handleDebugEvents(DebugEvent[] events) {
			for(int i=0;i<events.length;i++) {
				// Only breakpoint suspensions of Java threads are dumped; steps and client
				// suspends are ignored.
				if(events[i].getKind() == DebugEvent.SUSPEND 
						&& events[i].getDetail() == DebugEvent.BREAKPOINT 
						&& events[i].getSource() instanceof IJavaThread
						&& ((IJavaThread)events[i].getSource()).getLaunch() == launch) {
					strategy.dump((IJavaThread)events[i].getSource());
				} else if(events[i].getKind() == DebugEvent.TERMINATE && launch.isTerminated()) {
					DebugPlugin.getDefault().removeDebugEventListener(this);
				}
			}
			
		}
	};
	
	
}
