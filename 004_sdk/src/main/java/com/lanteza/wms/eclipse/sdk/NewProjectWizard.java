/*
 * Creates a complete project through a two-page wizard: the first page supplies the project
 * description and the second the class description. performFinish copies both into a local runner
 * and runs it through the wizard container. The runner creates the project, sets its compliance,
 * then writes the ant script, the class file and the run command, in that order. On success the
 * wizard updates the perspective, reveals the project and the class, and opens the class in an
 * editor. Failure at any step is logged, reported in a dialog and keeps the wizard open.
 */
package com.lanteza.wms.eclipse.sdk;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

public class NewProjectWizard extends BasicNewResourceWizard implements INewWizard, IExecutableExtension {

	private NewProjectWizardPage1 page1;
	private NewProjectWizardPage2 page2;
	private ISelection selection;
	private IConfigurationElement fConfigElement;
	
	public NewProjectWizard() {
		super();
        // Required because the finish work runs through the container with a monitor.
        setNeedsProgressMonitor(true);
        setDefaultPageImageDescriptor(ImageDescriptor.createFromURL(WowzaMediaServerImages.makeIconFileURL("/icons/newwprj_wiz.png")));
	}
	
	public void addPages() {
		
        // Both pages receive the selection stored by init, so init must come before addPages;
        // pages are added in display order.
        page1 = new NewProjectWizardPage1(selection);
        addPage(page1);
		
        page2 = new NewProjectWizardPage2(selection);
        addPage(page2);
        
	}
	
	public boolean performFinish() {
        // Local runner: performFinish sets the two descriptions before the run and reads project
        // and classFile after it.
        class MyFinishRunner implements IRunnableWithProgress {
            WowzaProjectDescription projectDescription = null;
            WowzaClassDescription classDescription = null;
            IProject project = null;
            IFile antFile = null;
            IFile classFile = null;
            
            public void run(IProgressMonitor monitor) throws InvocationTargetException {
                try {
                    // Four units in total: three worked(1) calls follow, and done accounts for the
                    // last step.
                    monitor.beginTask("Creating project", 4);
                    
                    // The project must exist first, since each later step takes this.project.
                    this.project = WowzaProjectUtils.createProject(monitor, this.projectDescription, this.classDescription);
                    WowzaProjectUtils.setProjectCompilerCompliance(this.project, 1.5);
                    
                    monitor.worked(1);
                    
                    monitor.setTaskName("Creating ant build script");
                    
                    this.antFile = WowzaProjectUtils.createAntBuildScript(this.project, monitor, this.projectDescription);
                    
                    monitor.worked(1);
                    monitor.setTaskName("Creating module class");
                    
                    this.classFile = WowzaProjectUtils.createClassFile(this.project, monitor, this.projectDescription, this.classDescription);
                    
                    monitor.worked(1);
                    monitor.setTaskName("Creating run command");
                    
                    WowzaProjectUtils.createJavaRunner(this.project, monitor, this.projectDescription);
                    
                    // The finally block calls done again, and on the failure path it is the only
                    // call that ends the task.
                    monitor.done();
                } 
                catch (Exception e) {
                    ResourcesPlugin.getPlugin().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 0, "NewProjectWizard: performFinish: runner", e)); //$NON-NLS-1$
                    // An exception at any step abandons the rest and is passed on to
                    // performFinish, which then reports the failure.
                    throw new InvocationTargetException(e);
                } finally {
                    monitor.done();
                }

            }
        }
        
        MyFinishRunner op = new MyFinishRunner();
        // Both descriptions are taken from the pages here, before the forked run starts.
        op.projectDescription = page1.getProjectDescription();
        op.classDescription = page2.getWowzaClassDescription();
        
        try {
            // Runs forked and not cancelable; the InvocationTargetException thrown by the runner
            // lands in the catch below.
            getContainer().run(true, false, op);
        }
        catch (Exception e) {
            ResourcesPlugin.getPlugin().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 0, "NewProjectWizard: performFinish: run", e)); //$NON-NLS-1$
            MessageDialog.openError(getShell(), "New Project", "The project could not be created. See the error log for details.");
            // Returning false keeps the wizard open, so the user can change the input and try
            // again.
            return false;
        }

        // Uses the configuration element captured in setInitializationData to offer the
        // perspective switch declared for this wizard; it runs only once project creation succeeded.
        BasicNewProjectResourceWizard.updatePerspective(fConfigElement);
        
        // The project is revealed first, so when a class file exists its selection replaces the
        // project's.
        if(op.project!=null) {
            selectAndReveal(op.project, PlatformUI.getWorkbench().getActiveWorkbenchWindow());
        }

        if(op.classFile!=null) {
            selectAndReveal(op.classFile, PlatformUI.getWorkbench().getActiveWorkbenchWindow());
            openResource(op.classFile);
        }

        // True here; failures are logged, reported and return false above.
        return true;
	}
	
    /**
     * Does nothing without an active page or display; asyncExec defers opening the editor to the
     * UI thread after performFinish returns, and PartInitException is only logged.
     */
    protected void openResource(final IFile resource) {
        final IWorkbenchPage activePage = JavaPlugin.getActivePage();
        if (activePage != null) {
            final Display display = getShell().getDisplay();
            if (display != null) {
                display.asyncExec(new Runnable() {
                 public void run() {
                     try {
                         IDE.openEditor(activePage, resource, true);
                     } catch (PartInitException e) {
                      	JavaPlugin.log(e);
                     }
                 }
                });
            }
        }
     }
	
	/**
	 * Keeps the configuration element that updatePerspective needs in performFinish.
	 */
	public void setInitializationData(IConfigurationElement cfig, String propertyName, Object data) {
		fConfigElement = cfig;
	}

	/**
	 * Stored for addPages, which passes it to both pages.
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}

}
