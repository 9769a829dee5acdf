/*
 * Generates one Java class through a single-page wizard. The workbench calls init first, and it
 * stores the selection that addPages later hands to the page. performFinish fills a local runner
 * with the page's class description and runs it through the wizard container, where the page
 * creates the type. The runner's classFile field carries the created resource back to
 * performFinish, which selects it in the active window and schedules it to open in an editor.
 * Errors are logged, never shown, and the wizard always closes.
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
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

public class NewHTTPProviderWizard extends BasicNewResourceWizard implements INewWizard, IExecutableExtension {

	private NewHTTPProviderPage1 page1;
	private IStructuredSelection selection;
	private IConfigurationElement fConfigElement;
	
	public NewHTTPProviderWizard() {
		super();
        // Needed because performFinish runs its work through the container with a progress
        // monitor.
        setNeedsProgressMonitor(true);
        setDefaultPageImageDescriptor(ImageDescriptor.createFromURL(WowzaMediaServerImages.makeIconFileURL("/icons/newwclass_wiz.png")));
	}

	public void addPages() {
	
    	page1 = new NewHTTPProviderPage1();
    	addPage(page1);
    	// Depends on init having stored the selection before addPages runs; otherwise the page
    	// receives null.
    	page1.init(selection);
    	
	}
	
	public boolean performFinish() { 

    	// Local runner whose fields are set before the run and read after it; only
    	// classDescription and classFile take part.
    	class MyFinishRunner implements IRunnableWithProgress {
            WowzaProjectDescription projectDescription = null;
            WowzaClassDescription classDescription = null;
            IProject project = null;
            IFile antFile = null;
            IFile classFile = null;
            String projectName = null;
            
            public void run(IProgressMonitor monitor) throws InvocationTargetException {
                try {
                	// Any exception from type creation is logged and swallowed, so run still
                	// continues to inspect the class type below.
                	page1.createType(null, this.classDescription);
                }
                catch (Exception e) {
                    ResourcesPlugin.getPlugin().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 0, "NewProjectWizard: performFinish: runner", e)); //$NON-NLS-1$
                } finally {
                    monitor.done();
                }

                // classFile is left null when no type was recorded, which makes performFinish skip
                // the reveal and open steps.
                IType classType = this.classDescription.getClassType();
                if(classType!=null) {
                    this.classFile = (IFile)classType.getResource();
                }
            }
        }

        MyFinishRunner op = new MyFinishRunner();
        op.classDescription = page1.getWowzaClassDescription();
        op.projectName = "";
        
        try {
            // Forked and not cancelable; an exception from the run is only logged here, and
            // finishing proceeds.
            getContainer().run(true, false, op);
        }
        catch (Exception e) {
            ResourcesPlugin.getPlugin().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 0, "NewProjectWizard: performFinish: run", e)); //$NON-NLS-1$
        }

        if(op.classFile!=null) {
            selectAndReveal(op.classFile, PlatformUI.getWorkbench().getActiveWorkbenchWindow());
            openResource(op.classFile);
        }

        // Always true, so the wizard closes whether or not the class was created.
        return true;
	}
	
	 /**
	  * Opens only when both an active page and a display exist; asyncExec queues the editor
	  * opening on the UI thread to run after the current event, and a PartInitException is only
	  * logged.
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
	 * Stores the extension's configuration element; the other arguments are ignored.
	 */
	public void setInitializationData(IConfigurationElement cfig, String propertyName, Object data) {
		fConfigElement = cfig;
	}

	/**
	 * Keeps the selection so addPages can pass it to the page.
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}
	
}
