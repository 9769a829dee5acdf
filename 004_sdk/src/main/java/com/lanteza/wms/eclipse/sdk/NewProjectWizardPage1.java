/*
 * Builds and validates the first wizard page for a new Java project, which collects a project name
 * and location, source and output folder names, and a server installation folder. createControl
 * creates the NewProjectWizardComposite1 and connects every text field to dialogChanged, the
 * default-location checkbox to useDefaultChanged, and the two browse buttons to their directory
 * dialogs. It then fills in defaults and runs one validation pass. dialogChanged checks the fields
 * in a fixed order and stops at the first failure, passing its message to updateStatus, which sets
 * both the error line and page completion. getProjectDescription copies the current widget values
 * into a WowzaProjectDescription, so it needs createControl to have run first.
 */
package com.lanteza.wms.eclipse.sdk;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.internal.ui.wizards.NewWizardMessages;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.ui.PlatformUI;

public class NewProjectWizardPage1 extends WizardPage {
	/**
	 * Null until createControl assigns it; every other method reads widgets through it and would
	 * throw a NullPointerException if called earlier.
	 */
	NewProjectWizardComposite1 container = null;
	private ISelection selection;

	/**
	 * Constructor for NewProjectWizardPage1.
	 * 
	 * @param selection
	 */
	public NewProjectWizardPage1(ISelection selection) {
		super("wizardPage");
		setTitle("New Wowza Media Server Java Project");
		setDescription("This wizard creates a new Wowza Media Server Java project.");
		this.setImageDescriptor(ImageDescriptor.createFromURL(
				WowzaMediaServerImages.makeIconFileURL("/icons/newwprj_wiz.png")));
		this.selection = selection;
		
		// Starts incomplete so the wizard cannot advance before createControl has built and
		// validated the fields.
		setPageComplete(false);
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		container = new NewProjectWizardComposite1(parent, SWT.NONE);
		// Each edit re-runs the whole validation, so the page status reflects every field after
		// each change, not just the edited one.
		container.getTextOutputFolder().addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});
		container.getTextProjectLocation().addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});
		container.getTextProjectName().addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});
		container.getTextSourceFolder().addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});
		container.getTextWMSLocation().addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});
		container.getCheckBoxLocationUseDefault().addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e) {
				useDefaultChanged();
			}
		});
		container.getButtonProjectLocationBrowse().addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e) {
				handleProjectBrowse();
			}
		});
		container.getButtonWMSLocationBrowse().addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e) {
				handleWMSBrowse();
			}
		});
		// Defaults are filled in before the explicit validation call, so the first status
		// describes them. For example, an empty project name with valid folders and an existing
		// server folder gives no error but leaves the page incomplete.
		initialize();
		dialogChanged();
		setControl(container);

		PlatformUI.getWorkbench().getHelpSystem().setHelp(container, "wowzamediaserverprosdk.new_wowzaproject_wizard_project_page");
	}

	/**
	 * Fills the fields with their default values.
	 */

	private void initialize() {
		container.getCheckBoxLocationUseDefault().setSelection(true);
		// The workspace root path is shown as the project location. Because the checkbox is ticked
		// just above, useDefaultChanged disables the field, so it only displays the default.
		container.getTextProjectLocation().setText(ResourcesPlugin.getWorkspace().getRoot().getLocation().toString());
		useDefaultChanged();
		// If no installation is found the field stays empty, and new File("") does not exist, so
		// dialogChanged reports that the location does not exist.
		File wmsPath = WowzaProjectUtils.findWowzaMediaServerAppPath();
		if (wmsPath != null)
			container.getTextWMSLocation().setText(wmsPath.getPath());
		
		container.getTextSourceFolder().setText("src");
		container.getTextOutputFolder().setText("bin");
	}

	/**
	 * Uses a directory dialog to choose the new value for the
	 * project location field.
	 */
	private void handleProjectBrowse() {
		DirectoryDialog dialog = new DirectoryDialog(getShell());
		dialog.setMessage("Select the project location.");
		// open returns null when the dialog is cancelled, which leaves the field unchanged.
		String newPath = dialog.open();
		if (newPath != null) {
			container.getTextProjectLocation().setText(newPath);
		}
	}

	private void handleWMSBrowse() {
		DirectoryDialog dialog = new DirectoryDialog(getShell());
		dialog.setMessage("Select the Wowza Media Server installation folder.");
		// A cancelled dialog returns null and leaves the installation folder as it was.
		String newPath = dialog.open();
		if (newPath != null) {
			container.getTextWMSLocation().setText(newPath);
		}
	}
	
	/**
	 * Enables the project location controls only when the default location is not used.
	 */
	private void useDefaultChanged() {
		// Both controls take the inverse of the checkbox: ticked means the default workspace
		// location is used, and the path can be neither edited nor browsed.
		container.getTextProjectLocation().setEnabled(!container.getCheckBoxLocationUseDefault().getSelection());
		container.getButtonProjectLocationBrowse().setEnabled(!container.getCheckBoxLocationUseDefault().getSelection());
	}
	
	/**
	 * Validates the fields and updates the page status.
	 */

	private void dialogChanged() {
		IStatus status = null;

		// check the project name
		String projectName = container.getTextProjectName().getText();
		
		// An empty name skips the name checks so later fields can still report errors; completion
		// stays blocked by the length test in updateStatus.
		if (projectName.length() > 0)
		{
			// The workspace rejects names it cannot use for a project, for example one containing
			// a slash, and its message becomes the page error.
			status = ResourcesPlugin.getWorkspace().validateName(projectName, IResource.PROJECT);
			if (status.isOK() == false)
			{
				updateStatus(status.getMessage());
				return;
			}
			// The lookup is by name only, so any existing workspace project with that name blocks
			// creation wherever it is stored.
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(container.getTextProjectName().getText());
			if (project.exists())
			{
				updateStatus(NewWizardMessages.NewJavaProjectWizardPageOne_Message_projectAlreadyExists);
				return;
			}
		}

		// check the source folder
		status = ResourcesPlugin.getWorkspace().validateName(container.getTextSourceFolder().getText(), IResource.FOLDER);
		// Only ERROR stops validation here; a WARNING from validateName lets the checks continue.
		if (status.getSeverity() == IStatus.ERROR)
		{
			updateStatus("Invalid source folder name. Must be a valid folder name.");
			return;
		}

		// check the output folder
		status = ResourcesPlugin.getWorkspace().validateName(container.getTextOutputFolder().getText(), IResource.FOLDER);
		if (status.getSeverity() == IStatus.ERROR)
		{
			updateStatus("Invalid output folder name. Must be a valid folder name.");
			return;
		}

		File tmpFile = null;
		
		// check the wowza media server location
		String wmsPath = container.getTextWMSLocation().getText();
		// java.io.File resolves relative text against the process working directory, not the
		// workspace.
		tmpFile = new File(wmsPath);
		if (tmpFile.exists() == false)
		{
			updateStatus("Wowza Media Server location does not exist.");
			return;
		}
		
		// now check for the test file, lib/wms-bootstrap.jar
		File serverJarPath = new File(wmsPath+"/lib/wms-bootstrap.jar");
		if (serverJarPath.exists() == false)
		{
			updateStatus("Wowza Media Server location is invalid.\nCannot find file lib/wms-bootstrap.jar.");
			return;
		}

		// check the project location
		String projectPath = container.getTextProjectLocation().getText();
		// This check runs even when the default checkbox is ticked, in which case the field holds
		// the workspace root set by initialize.
		tmpFile = new File(projectPath);
		if (tmpFile.exists() == false)
		{
			updateStatus("Project location does not exist.");
			return;
		}

		// Reaching this line means every check passed; null clears the error line.
		updateStatus(null);
	}

	
	/**
	 * Ties the error message to completion: the page is complete only when there is no message and
	 * the project name is not empty. That is why an empty name can clear all errors yet keep the
	 * page incomplete.
	 */
	private void updateStatus(String message) {
		setErrorMessage(message);
		setPageComplete(message == null && container.getTextProjectName().getText().length() > 0);
	}

	public WowzaProjectDescription getProjectDescription()
	{
		WowzaProjectDescription projectDescription = new WowzaProjectDescription();
		// The typed path is passed even when the default checkbox is ticked; the flag on the next
		// line is set separately, so the consumer decides which one applies.
		projectDescription.setProjectLocationPath(container.getTextProjectLocation().getText());
		projectDescription.setProjectLocationUseDefault(container.getCheckBoxLocationUseDefault().getSelection());
		projectDescription.setProjectName(container.getTextProjectName().getText());
		projectDescription.setProjectOutputPath(container.getTextOutputFolder().getText());
		projectDescription.setProjectSrcPath(container.getTextSourceFolder().getText());
		projectDescription.setWowzaLocationPath(container.getTextWMSLocation().getText());	
		return projectDescription;
	}
}
