/*
 * Runs a real debug session of the Target program under the heap dump launch type and checks what
 * gets written. Setup copies Target.java from the test resources into a temp directory, compiles
 * it with debug info, finds the marked lines, sets a line breakpoint and launches. A debug event
 * listener queues each thread suspended at a breakpoint, and nextStop takes from that queue. The
 * static state filled in setup is shared by all tests: the output directory, line numbers, the
 * current suspended thread and the two files written by the launch. The tests call the dump
 * strategies directly on the thread held at the second stop.
 */
package heapdump.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import heapdump.strategy.ContentDump;
import heapdump.strategy.IDumpStrategy;
import heapdump.strategy.ObjectTreeDump;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate2;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.JavaRuntime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Debugs src/test/resources/Target.java through a Heap Dump configuration. It stops twice at its
 * breakpoint; the strategies are then called on the thread suspended at the second stop.
 */
public class HeapDumpLaunchTest {

	/**
	 * Filled from debug event dispatch and drained by nextStop with a timeout, so a missing stop
	 * fails after 60 seconds rather than hanging.
	 */
	private static final BlockingQueue<IJavaThread> stops = new LinkedBlockingQueue<IJavaThread>();

	private static final IDebugEventSetListener listener = events -> {
		for (DebugEvent event : events) {
			// Only breakpoint suspensions are queued; suspensions of any other kind are ignored.
			if (event.getKind() == DebugEvent.SUSPEND && event.getDetail() == DebugEvent.BREAKPOINT) {
				// Runs after this event set is dispatched, so the plug-in's listener has written its file.
				DebugPlugin.getDefault().asyncExec(() -> stops.add((IJavaThread) event.getSource()));
			}
		}
	};

	private static Path classes;
	private static File outputDir;
	private static int stopLine;
	private static int callLine;
	private static IBreakpoint breakpoint;
	private static ILaunch launch;
	/**
	 * The thread at the latest stop; after setup this is the second stop, in round 2, which the
	 * strategy tests dump.
	 */
	private static IJavaThread thread;
	private static List<String> firstDump;
	private static List<String> secondDump;

	@BeforeAll
	static void launchTarget() throws Exception {
		Path dir = classes = Files.createTempDirectory("heapdump");
		Path source = dir.resolve("Target.java");
		try (InputStream in = HeapDumpLaunchTest.class.getResourceAsStream("/Target.java")) {
			Files.copy(in, source);
		}
		List<String> lines = Files.readAllLines(source);
		// indexOf is zero-based while breakpoint lines are one-based, hence the added 1.
		stopLine = 1 + lines.indexOf(lines.stream().filter(l -> l.endsWith("// stop")).findFirst().get());
		callLine = 1 + lines.indexOf(lines.stream().filter(l -> l.endsWith("// call")).findFirst().get());
		// The -g flag keeps local variable tables, without which locals such as round and text
		// could not be named in the dumps.
		Process javac = new ProcessBuilder(System.getProperty("java.home") + "/bin/javac", "-g", "-d",
				dir.toString(), source.toString()).inheritIO().start();
		// A compile that times out after 60 seconds or exits non-zero fails setup.
		assertTrue(javac.waitFor(60, TimeUnit.SECONDS) && javac.exitValue() == 0);
		// A fresh, empty directory, so the launch's files start at 1.txt and dump() can count
		// files to find the next number.
		outputDir = Files.createDirectory(dir.resolve("out")).toFile();

		ILaunchConfigurationWorkingCopy config = runTarget(configuration(outputDir.getPath()));
		// The path selects label under first under this; the launch writes one frame and at most
		// ten objects.
		config.setAttribute(HeapDumpLaunchConfigurationTab.OBJECT_PATH, "this/first/label");
		config.setAttribute(HeapDumpLaunchConfigurationTab.MAX_STACKFRAMES, 1);
		config.setAttribute(HeapDumpLaunchConfigurationTab.MAX_OBJECTS, 10);
		// The breakpoint goes on the workspace root because Target is in no workspace project; the
		// -1 values leave the character range unset, and 0 means no hit count.
		breakpoint = JDIDebugModel.createLineBreakpoint(ResourcesPlugin.getWorkspace().getRoot(), "Target",
				stopLine, -1, -1, 0, true, null);
		// Registered before the launch so that the first stop cannot be missed.
		DebugPlugin.getDefault().addDebugEventListener(listener);
		launch = config.launch(ILaunchManager.DEBUG_MODE, null);
		nextStop();
		// The launch writes 1.txt at the first stop and 2.txt at the second; resuming in between
		// lets Target's loop reach round 2.
		firstDump = read(1);
		thread.resume();
		nextStop();
		secondDump = read(2);
	}

	@AfterAll
	static void terminate() throws CoreException {
		DebugPlugin.getDefault().removeDebugEventListener(listener);
		breakpoint.delete();
		// launch is still null if setup failed before launching.
		if (launch != null) {
			launch.terminate();
		}
	}

	private static ILaunchConfigurationWorkingCopy configuration(String outputDir) throws CoreException {
		ILaunchConfigurationWorkingCopy config = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("heapdump.launchConfigurationType").newInstance(null, "target");
		config.setAttribute(HeapDumpLaunchConfigurationTab.OUTPUT_DIR, outputDir);
		return config;
	}

	/** Sets the configuration to run the compiled Target. */
	private static ILaunchConfigurationWorkingCopy runTarget(ILaunchConfigurationWorkingCopy config)
			throws CoreException {
		config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, "Target");
		// The default classpath is turned off so that the single entry below, the temp class
		// directory, is used.
		config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_DEFAULT_CLASSPATH, false);
		config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CLASSPATH, List.of(JavaRuntime
				.newArchiveRuntimeClasspathEntry(new org.eclipse.core.runtime.Path(classes.toString())).getMemento()));
		return config;
	}

	private static void nextStop() throws InterruptedException {
		thread = stops.poll(60, TimeUnit.SECONDS);
		assertNotNull(thread, "no stop at the breakpoint");
	}

	private static List<String> read(int number) throws IOException {
		return Files.readAllLines(new File(outputDir, number + ".txt").toPath());
	}

	/** Dumps the suspended thread and returns the new file's lines. */
	private static List<String> dump(IDumpStrategy strategy) throws IOException {
		// With n files already present, the strategy is expected to write n+1.txt. After setup,
		// for example, the directory holds 1.txt and 2.txt, so the first dump reads 3.txt.
		int next = outputDir.list().length + 1;
		strategy.dump(thread);
		return read(next);
	}

	@Test
	void launchWritesNumberedDumpAtEachBreakpoint() {
		// "this/first/label" selects one variable a level; "round", "text" and "name" are filtered out.
		List<String> expected = List.of("[Target.stop (Target.java:" + stopLine + ")]", "this : Target = ",
				"  first : Target$Node = ", "    label : java.lang.String = a", "");
		for (List<String> dump : List.of(firstDump, secondDump)) {
			// Lines are matched by prefix, since the test does not pin down what follows "= " for
			// object values.
			assertEquals(expected.size(), dump.size(), dump.toString());
			for (int i = 0; i < expected.size(); i++) {
				assertTrue(dump.get(i).startsWith(expected.get(i)), dump.toString());
			}
		}
	}

	@Test
	void otherJavaLaunchIsNotDumped() throws Exception {
		// a Java Application has no output directory, so a dump of its thread would land in "."
		Set<String> before = Set.of(new File(".").list());
		ILaunch other = runTarget(DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType(
				IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION).newInstance(null, "other"))
				.launch(ILaunchManager.DEBUG_MODE, null);
		try {
			// The next breakpoint stop must come from this launch, because the heap dump session
			// stays suspended at its second stop and cannot stop again.
			assertEquals(other, stops.poll(60, TimeUnit.SECONDS).getLaunch());
			// An unchanged working directory shows that no dump file was written for this launch.
			assertEquals(before, Set.of(new File(".").list()));
		} finally {
			other.terminate();
		}
	}

	@Test
	void preLaunchCheckRefusesMissingOutputDirectory() throws CoreException {
		// Gets the delegate registered for debug mode so its pre-launch check can be called
		// without launching.
		ILaunchConfigurationDelegate2 delegate = (ILaunchConfigurationDelegate2) configuration("").getType()
				.getDelegates(Set.of(ILaunchManager.DEBUG_MODE))[0].getDelegate();
		// A nonexistent output directory is refused and an existing one is accepted.
		assertFalse(delegate.preLaunchCheck(configuration(new File(outputDir, "missing").getPath()),
				ILaunchManager.DEBUG_MODE, new NullProgressMonitor()));
		assertTrue(delegate.preLaunchCheck(configuration(outputDir.getPath()), ILaunchManager.DEBUG_MODE,
				new NullProgressMonitor()));
	}

	@Test
	void contentDumpWritesEveryFrameAndVariablesToItsDepth() throws IOException {
		List<String> dump = dump(new ContentDump(1));
		assertEquals(List.of("[STACKTRACE]", "Target.stop (Target.java:" + stopLine + ")",
				"Target.main (Target.java:" + callLine + ")", "[VARIABLES]"), dump.subList(0, 4));
		// The value is 2 because the thread is held at the second call.
		assertTrue(dump.contains("round : int = 2"), dump.toString());
		// a String is printed but not expanded, and a null value ("nothing") is skipped
		assertTrue(dump.contains("text : java.lang.String = hello"), dump.toString());
		assertTrue(dump.contains("  name : java.lang.String = target"), dump.toString());
		assertFalse(dump.toString().contains("nothing"), dump.toString());
		assertFalse(dump.stream().anyMatch(l -> l.startsWith("  hash ")), dump.toString());
		// children of "this" and "target" at depth 1, nothing deeper
		assertEquals(2, dump.stream().filter(l -> l.startsWith("  first : Target$Node = ")).count());
		// No line has a four-space indent, meaning nothing at a second level.
		assertFalse(dump.stream().anyMatch(l -> l.startsWith("    ")), dump.toString());
	}

	@Test
	void objectTreeDumpFollowsPathAndLimits() throws IOException {
		List<String> thisOnly = dump(new ObjectTreeDump("this", 100, Integer.MAX_VALUE, 1));
		// the top frame only, and nothing expanded past the last segment
		assertEquals(3, thisOnly.size(), thisOnly.toString());
		assertTrue(thisOnly.get(1).startsWith("this : Target = "));
		// maxObjects 1: "this" is expanded and counted, so nothing more is written in either frame
		List<String> limited = dump(new ObjectTreeDump("*/*", 1, Integer.MAX_VALUE, 2));
		// The second frame, main, gets only its header and a blank line, because the object limit
		// was already reached in the first frame.
		assertEquals(List.of(thisOnly.get(0), thisOnly.get(1), "", "[Target.main (Target.java:" + callLine
				+ ")]", ""), limited);
		// a leading "/" is ignored
		assertEquals(dump(new ObjectTreeDump("this/first", 100, Integer.MAX_VALUE, 1)),
				dump(new ObjectTreeDump("/this/first", 100, Integer.MAX_VALUE, 1)));
		// An empty path produces only this one-line message.
		assertEquals(List.of("No expressions are specified."), dump(new ObjectTreeDump("", 100, 1, 1)));
	}
}
