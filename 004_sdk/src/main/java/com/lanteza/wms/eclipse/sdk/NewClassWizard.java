/*
 * Provides a new-resource wizard that hosts one `NewClassPage1` and generates the class when the
 * user clicks Finish. The workbench first passes the selection to `init`, and `addPages` later
 * hands it to the page. `performFinish` snapshots the page into a description on the UI thread and
 * runs creation through the container in a background runnable. If a file was produced, it then
 * selects that file and opens it in an editor.
 */
package com.lanteza.wms.eclipse.sdk;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;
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

public class NewClassWizard extends BasicNewResourceWizard implements INewWizard, IExecutableExtension {

    private NewClassPage1 page1;

    private IStructuredSelection selection;

    private IConfigurationElement fConfigElement;

    public NewClassWizard() {

        // Makes the wizard container show a progress area for the `run` call in `performFinish`.
        this.setNeedsProgressMonitor(true);

        this.setDefaultPageImageDescriptor(ImageDescriptor.createFromURL(WowzaMediaServerImages.makeIconFileURL("/icons/newwclass_wiz.png")));
        
    }

    public void addPages() {
        page1 = new NewClassPage1();

        this.addPage(page1);
        // `init` has already stored `selection`, so the page can seed its fields from it here.
        page1.init(selection);
    }

    public boolean performFinish() {
        // Its fields carry the input in and the created file back out, because `run` can only
        // return through exceptions.
        class MyFinishRunner implements IRunnableWithProgress {

            WowzaProjectDescription projectDescription = null;
            WowzaClassDescription classDescription = null;

            IProject project = null;
            IFile antFile = null;
            IFile classFile = null;
            String projectName;

            public void run(IProgressMonitor monitor) throws InvocationTargetException {

                try {
                	// A null monitor is passed; the page's `createTypeMembers` checks for it.
                	NewClassWizard.this.page1.createType(null,classDescription);
                } catch (Exception e) {
                    // Failures are logged but not rethrown, so `classFile` stays null and no
                    // editor is opened.
                    ResourcesPlugin.getPlugin().getLog().log(
                            new Status(Status.ERROR, Activator.PLUGIN_ID, 0, "NewProjectWizard: performFinish: runner", e));
                } finally {
                    monitor.done();
                }

        		// `classType` is set inside `createTypeMembers`. It remains null if creation
        		// failed before that point.
        		IType classType = classDescription.getClassType();
        		if(classType!=null)
        			classFile = (IFile)classType.getResource();
            }
        }

        MyFinishRunner op = new MyFinishRunner();
        // The page reads SWT widgets, which must happen on the UI thread, so the snapshot is taken
        // before `run` forks.
        op.classDescription = page1.getWowzaClassDescription();
        op.projectName = "";

        try {
            // `fork=true` runs the operation on a non-UI thread; `cancelable=false` disables the
            // Cancel button.
            this.getContainer().run(true, false, op);
        } catch (Exception e) {
            ResourcesPlugin.getPlugin().getLog().log(
                    new Status(Status.ERROR, Activator.PLUGIN_ID, 0, "NewProjectWizard: performFinish: run", e));
        }
        
        if (op.classFile != null) {
            selectAndReveal(op.classFile, PlatformUI.getWorkbench().getActiveWorkbenchWindow());
            openResource(op.classFile);
        }


        // Returns `true` on every path, so the wizard closes even when creation failed and was
        // only logged.
        return true;
    }

	/**
	 * Opens the editor later through `asyncExec`, so it opens after `performFinish` returns and
	 * the wizard dialog closes.
	 */
	protected void openResource(final IFile resource) {

		final IWorkbenchPage activePage = JavaPlugin.getActivePage();
		if (activePage != null) {
			final Display display= getShell().getDisplay();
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
     * Called by the extension registry with the wizard's configuration element.
     */
    public void setInitializationData(IConfigurationElement cfig, String propertyName, Object data) {
        fConfigElement = cfig;
    }

	public void init(IWorkbench workbench, IStructuredSelection selection) {
        this.selection = selection;
	}
}
