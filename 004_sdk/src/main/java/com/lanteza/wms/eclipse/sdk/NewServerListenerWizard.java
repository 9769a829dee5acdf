/*
 * Runs a one-page wizard that creates a Java class from the options on NewServerListenerPage1,
 * then opens the result. init stores the selection, and addPages passes it to the page.
 * performFinish takes the page's class description and runs the page's createType as a progress
 * operation. If the description then holds a class type, performFinish selects that type's file
 * and opens it in an editor.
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

public class NewServerListenerWizard extends BasicNewResourceWizard implements INewWizard, IExecutableExtension
{
	private NewServerListenerPage1 page1;
	private IStructuredSelection selection;
	private IConfigurationElement fConfigElement;

	public NewServerListenerWizard()
	{
		super();
		// Makes the wizard container show a progress monitor, which the operation started in
		// performFinish reports to.
		setNeedsProgressMonitor(true);
		setDefaultPageImageDescriptor(ImageDescriptor.createFromURL(WowzaMediaServerImages.makeIconFileURL("/icons/newwclass_wiz.png")));
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.wizard.IWizard#addPages()
	 */
	public void addPages()
	{
		page1 = new NewServerListenerPage1();
		addPage(page1);
		// Uses the selection that init stored. The workbench calls init before addPages for new
		// wizards; if that order is not kept, the page receives null.
		page1.init(selection);
	}

	/**
	 * Stores resources from the current hierarchy selection.
	 *
	 * @see IWorkbenchWizard#init(IWorkbench,IStructuredSelection)
	 **/
	public void init(IWorkbench workbench, IStructuredSelection currentSelection)
	{
		this.selection = currentSelection;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.wizard.IWizard#performFinish()
	 */
	public boolean performFinish()
	{
		// Its fields carry data into and out of the forked operation: classDescription is set
		// before the run, and classFile is read after it.
		class MyFinishRunner implements IRunnableWithProgress
		{
			WowzaProjectDescription projectDescription = null;
			WowzaClassDescription classDescription = null;
			IProject 		project = null;
			IFile 			antFile = null;
			IFile 			classFile = null;
			String 			projectName;

			public void run(IProgressMonitor monitor) throws InvocationTargetException
			{
				try
				{
					// Any exception from createType is logged, not rethrown, so the wizard still
					// closes. monitor.done in finally runs whether or not creation succeeded.
					page1.createType(null,classDescription);
				}
				catch (Exception e)
				{
					ResourcesPlugin.getPlugin().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 0,
						"NewProjectWizard: performFinish: runner", //$NON-NLS-1$
						e));
				}
				finally
				{
					monitor.done();
				}

				// This is read even after a failure. When no type is held, classFile stays null
				// and nothing is opened. getResource gives the resource enclosing the type, cast
				// here to IFile.
				IType classType = classDescription.getClassType();
				if ( classType != null)
				{
					classFile = (IFile) classType.getResource();
				}


			}

		}

		MyFinishRunner op = new MyFinishRunner();
		op.classDescription = page1.getWowzaClassDescription();
		op.projectName = "";

		try
		{
			// fork true runs the operation off the UI thread, and cancelable false offers no
			// cancel. The call returns once the operation ends, so op.classFile can be read right
			// after. Failures here are only logged too.
			getContainer().run(true, false, op);
		} catch (Exception e)
		{
			ResourcesPlugin.getPlugin().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 0,
				"NewProjectWizard: performFinish: run", //$NON-NLS-1$
				e));
		}
		
		if (op.classFile != null) 
		{
			/* open a worker file */
			selectAndReveal(op.classFile, PlatformUI.getWorkbench().getActiveWorkbenchWindow());
			// openResource does not open the editor at once: it queues the opening on the UI
			// thread with asyncExec, and only when there is an active page and a display.
			openResource(op.classFile);
		}

	    return true;
	}

	/**
	 * Opens an editor on the given IFile resource.
	 * 
	 * @param resource
	 *            the resource to edit
	 */
	protected void openResource(final IFile resource)
	{
		final IWorkbenchPage activePage = JavaPlugin.getActivePage();
		if (activePage != null)
		{
			final Display display = getShell().getDisplay();
			if (display != null)
			{
				display.asyncExec(new Runnable()
				{
					public void run()
					{
						try
						{
							IDE.openEditor(activePage, resource, true);
						} catch (PartInitException e)
						{
							JavaPlugin.log(e);
						}
					}
				});
			}
		}
	}

	public void setInitializationData(IConfigurationElement cfig, String propertyName, Object data)
	{
		fConfigElement = cfig;
	}

}
