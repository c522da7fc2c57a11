/*
 * Builds the launch-dialog tab that edits the heap-dump settings of a launch configuration: an
 * output directory with a Browse button, an object path, and spinners for the stack-frame count
 * and the variable count. Every edit goes through updated(), which marks the tab dirty and asks
 * the dialog to refresh. initializeFrom copies stored attributes into the widgets, and
 * performApply writes the widget values back under the same keys. The launch delegate reads those
 * keys to build its dump strategy. isValid accepts a configuration only when its directory exists
 * and is writable and its object path is non-empty.
 */
package heapdump.launcher;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaLaunchTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

@SuppressWarnings("restriction")
public class HeapDumpLaunchConfigurationTab extends JavaLaunchTab {

	public static final String TAB_CAPTION = "Dump Options";
	public static final String OUTPUT_DIR_GROUP_CAPTION = "Output Directory";
	public static final String DUMP_OPTION_GROUP_CAPTION = "Dump Options";
	
	public static final String OUTPUT_DIR_CAPTION = "Directory to store heap data";
	public static final String OUTPUT_DIR_DIALOG_CAPTION = "Choose a directory to store output.";
	public static final String BROWSE_BTN_CAPTION = "Browse ...";
	
	public static final String ERRMSG_INVALID_OBJECTPATH = "Please specify an object path.";
	public static final String ERRMSG_INVALID_OUTPUT_DIR = "Please specify an ouptut directory.";
	
	public static final String OBJECT_PATH_CAPTION = "Path of Variable Names and Type Names";
	public static final String STACKFRAME_DEPTH_CAPTION = "Number of stackframes (1-50)";
	
	/**
	 * The 1 to 50 frame range and the 1 to 1000 variable range are enforced only by the spinner
	 * bounds; a value stored in the configuration is read without a range check.
	 */
	private static final int maxStackFrames = 50;
	private static final int minStackFrames = 1;
	
	public static final String OBJECT_COUNT_CAPTION = "Max number of variables (1-1000)";
	
	private static final int minObjectCount = 1;
	private static final int maxObjectCount = 1000;
	
	/**
	 * The "." default applies only when the attribute is missing or cannot be read; setDefaults
	 * stores a workspace or project path instead.
	 */
	public static final String OUTPUT_DIR = "heapdump.OutputDir";
	public static final String DEFAULT_OUTPUT_DIR = ".";
	
	// dump option
	public static final String MAX_STACKFRAMES = "heapdump.MaxStackFrames";
	/**
	 * Each default serves twice: setDefaults writes it, and every getAttribute call uses it as the
	 * fallback when the key is absent.
	 */
	public static final int defaultMaxStackFrames = 3;
	
	public static final String MAX_OBJECTS = "heapdump.MaxObjects";
	public static final int defaultMaxObjects = 100;
	
	public static final String OBJECT_PATH = "heapdump.ObjectPath";
	public static final String defaultObjectPath = "*";
	
	private Text outputDirText;
	private Text objectPathText;
	private Spinner maxStackframeSpinner;
	private Spinner maxObjectsSpinner;

	@Override
	public void createControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout topLayout = new GridLayout(1, false);
		comp.setLayout(topLayout);
		
		setControl(comp);

		Group directoryOptionGroup = new Group(comp, SWT.NONE);
		directoryOptionGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		directoryOptionGroup.setLayout(new GridLayout(2, false));
		directoryOptionGroup.setText(OUTPUT_DIR_GROUP_CAPTION);
		
		constructDirectoryOptionGroup(directoryOptionGroup);

		Group dumpOptionGroup = new Group(comp, SWT.NONE);
		dumpOptionGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		dumpOptionGroup.setLayout(new GridLayout(2, false));
		dumpOptionGroup.setText(DUMP_OPTION_GROUP_CAPTION);
		
		constructDumpOptionGroup(dumpOptionGroup);
	}
	
	private void constructDirectoryOptionGroup(Group directoryOptionGroup) {
		Label dirLabel = new Label(directoryOptionGroup, SWT.NONE);
		dirLabel.setText(OUTPUT_DIR_CAPTION);
		dirLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		// The empty label fills the second column of the two-column grid, so the text field and
		// the Browse button share the next row.
		Label spacerLabel = new Label(directoryOptionGroup, SWT.NONE);
		spacerLabel.setLayoutData(new GridData());

		outputDirText = new Text(directoryOptionGroup, SWT.SINGLE | SWT.BORDER);
		outputDirText.addModifyListener(new PropertyUpdateListener());
		outputDirText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Button outputBrowse = new Button(directoryOptionGroup, SWT.PUSH);
		outputBrowse.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		outputBrowse.setText(BROWSE_BTN_CAPTION);
		outputBrowse.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dirDialog = new DirectoryDialog(getShell(), SWT.OPEN);
				// The dialog opens at the directory currently typed in the field.
				dirDialog.setFilterPath(outputDirText.getText().trim());
				dirDialog.setMessage(OUTPUT_DIR_DIALOG_CAPTION);
				String dir = dirDialog.open();
				// open() returns null when the dialog is cancelled; a blank result is also
				// ignored, so the field keeps its previous value.
				if(dir != null) {
					dir = dir.trim();
					if(dir.length() > 0) {
						outputDirText.setText(dir);
						updated();
					}
				}
			}
		});
		
	}
	
	private void constructDumpOptionGroup(Group dumpOptionGroup) {
		createLabel(dumpOptionGroup, OBJECT_PATH_CAPTION);
		objectPathText = new Text(dumpOptionGroup, SWT.SINGLE | SWT.BORDER);
		// This value only fills the freshly built widget; initializeFrom overwrites it with the
		// stored attribute.
		objectPathText.setText(defaultObjectPath);
		objectPathText.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));
		objectPathText.addModifyListener(new PropertyUpdateListener());
		
		maxStackframeSpinner = createLabelSpinnerPair(dumpOptionGroup,STACKFRAME_DEPTH_CAPTION,minStackFrames,maxStackFrames,defaultMaxStackFrames);
		maxObjectsSpinner = createLabelSpinnerPair(dumpOptionGroup,OBJECT_COUNT_CAPTION,minObjectCount,maxObjectCount,defaultMaxObjects);
	}
	
	private Spinner createLabelSpinnerPair(Group optionGroup, String label, int min, int max, int defaultValue) {
		createLabel(optionGroup, label);
		Spinner spinner = new Spinner(optionGroup,SWT.BORDER);
		spinner.setLayoutData(new GridData(SWT.LEFT,SWT.CENTER,true,false));
		spinner.setMinimum(min);
		spinner.setMaximum(max);
		// Page steps are a tenth of the maximum, so 50 gives 5 and 1000 gives 100; Math.max keeps
		// the step at least 1 for a maximum below 10.
		spinner.setPageIncrement(Math.max(1,max/10));
		spinner.setSelection(defaultValue);
		spinner.addModifyListener(new PropertyUpdateListener());
		return spinner;
	}
	
	private void createLabel(Composite parent, String label) {
		Label control = new Label(parent,SWT.NONE);
		control.setText(label);
		control.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,false,false));
	}

	/**
	 * A single listener class serves the text fields and both spinners, so any edit marks the tab
	 * dirty.
	 */
	private class PropertyUpdateListener implements ModifyListener {

		@Override
		public void modifyText(ModifyEvent e) {
			updated();
		}
	}

	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {

		// The default directory is derived from the selected Java element's project, or from the
		// workspace root when there is none.
		configuration.setAttribute(OUTPUT_DIR, getDefaultOutputLocation());
		
		configuration.setAttribute(MAX_OBJECTS, defaultMaxObjects);
		configuration.setAttribute(MAX_STACKFRAMES, defaultMaxStackFrames);
		configuration.setAttribute(OBJECT_PATH, defaultObjectPath);
	}

	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {
		
		try {
			// getCanonicalPath turns a relative value such as "." into a full path before it is
			// shown. If reading or resolving fails, only the directory field is reset to ".";
			// widgets already set before the failure keep their new values.
			File f = new File(configuration.getAttribute(OUTPUT_DIR, DEFAULT_OUTPUT_DIR));
			outputDirText.setText(f.getCanonicalPath());
			
			maxObjectsSpinner.setSelection(configuration.getAttribute(MAX_OBJECTS,defaultMaxObjects));
			maxStackframeSpinner.setSelection(configuration.getAttribute(MAX_STACKFRAMES, defaultMaxStackFrames));
			
			objectPathText.setText(configuration.getAttribute(OBJECT_PATH, defaultObjectPath));
		} catch (CoreException e) {
			outputDirText.setText(DEFAULT_OUTPUT_DIR);
		} catch (IOException e) {
			outputDirText.setText(DEFAULT_OUTPUT_DIR);
		}
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		// The directory is trimmed, but the object path is stored as typed, so a path of only
		// spaces still passes the length check in isValid.
		configuration.setAttribute(OUTPUT_DIR, outputDirText.getText().trim());
		
		configuration.setAttribute(MAX_OBJECTS, maxObjectsSpinner.getSelection());
		configuration.setAttribute(MAX_STACKFRAMES, maxStackframeSpinner.getSelection());
		configuration.setAttribute(OBJECT_PATH, objectPathText.getText());
	}

	@Override
	public boolean isValid(ILaunchConfiguration launchConfig) {
		// The previous error is cleared first, so a stale message does not remain once the
		// configuration becomes valid.
		setErrorMessage(null);
		
		try {
			File f = new File(launchConfig.getAttribute(OUTPUT_DIR, DEFAULT_OUTPUT_DIR));
			
			String objectPath  = launchConfig.getAttribute(OBJECT_PATH, defaultObjectPath);
			// A relative path is resolved against the process's working directory, not the
			// project.
			if(f.isDirectory() && f.canWrite()) {
				if(objectPath.length() > 0) {
					return true;
				} else {
					// The checks run in order, so a bad directory is reported before an empty
					// object path.
					setErrorMessage(ERRMSG_INVALID_OBJECTPATH);
				}
			} else {
				setErrorMessage(ERRMSG_INVALID_OUTPUT_DIR);			
			}
		} catch (CoreException e) {
			setErrorMessage(e.getLocalizedMessage());
		}
		// Reached when either check fails or an attribute cannot be read; the error message is
		// already set by then.
		return false;
	}

	@Override
	public String getName() {
		return TAB_CAPTION;
	}
	
	/**
	 * This tab has no image.
	 */
	@Override
	public Image getImage() {
		return null;
	}

	/**
	 * Every widget change funnels through here, which keeps the dirty flag and the dialog's state
	 * in step with the fields.
	 */
	private void updated() {
		setDirty(true);
		updateLaunchConfigurationDialog();
	}
	
	/**
	 * This method returns the default file/directory location where files of the launch configuration will be saved.
	 * It is based on the java project associated with the launch configuration.
	 *  The default location is the workspace folder of the java project. 
	 * @return The absolute path of the default location
	 */
	private String getDefaultOutputLocation() {
		// first, get the workspace directory
		String location = ResourcesPlugin.getWorkspace().getRoot().
				getLocation().toFile().getAbsolutePath();
		// now, see if we can get the project directory
		IJavaElement elem = getContext();
		
		// No selected Java element, or one without a project, falls back to the workspace root
		// location.
		if(null == elem) {
			return location;
		}
		IJavaProject proj = elem.getJavaProject();
		if(null == proj) {
			return location;
		}
		// The project path is workspace-relative, so appending it to the root location gives its
		// folder; a root of ws and a project path of /p gives ws/p.
		return ResourcesPlugin.getWorkspace().getRoot().
				getLocation().append(proj.getPath()).toFile().getAbsolutePath();
	}

	
}
