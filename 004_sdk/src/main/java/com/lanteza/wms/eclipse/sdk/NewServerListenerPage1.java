/*
 * Builds a new-type wizard page on top of the JDT NewTypeWizardPage to generate a server listener
 * class that implements a fixed server-notify interface. init seeds the source folder, package and
 * type-name fields from the current selection. createControl lays out only those controls in a
 * four-column grid, and initialize then adds the interface. Generation happens in two steps:
 * createType stores a WowzaClassDescription and calls the inherited createType, which calls back
 * into createTypeMembers. createTypeMembers fills template sections from that description and adds
 * them to the new type as imports and methods.
 */
package com.lanteza.wms.eclipse.sdk;

import java.net.URL;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.ui.wizards.NewTypeWizardPage;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

public class NewServerListenerPage1 extends NewTypeWizardPage 
{
	private boolean useSuperClass;
	private boolean isSettingSuperclass;

	private Group groupMethodEvents = null;
	/**
	 * Set by createType just before JDT generation and read in createTypeMembers; while it is
	 * null, the type is created with no generated members.
	 */
	private WowzaClassDescription classDescription = null;

	public NewServerListenerPage1() {
		super(true, "page name");
		setTitle("New Wowza Media Server ServerListener Class");
		setDescription("Create a Wowza Media Server ServerListener class.");
	}
	
	public void init(IStructuredSelection selection) {
		IJavaElement jelem = getInitialJavaElement(selection);
		initContainerPage(jelem);
		initTypePage(jelem);
		// The status fields are computed by the two init calls above, so this must come after
		// them.
		doStatusUpdate();		
	}	
	
	/**
	 * Only the container, package and type-name statuses go into the page status; the superclass
	 * and interface statuses are not passed here.
	 */
	private void doStatusUpdate() {
		// status of all used components
		IStatus[] status= new IStatus[] {
			fContainerStatus,
			fPackageStatus,
			fTypeNameStatus,
		};
		
		// the most severe status will be displayed and the OK button enabled/disabled.
		updateStatus(status);
	}

	/**
	 * Handles changes in the input fields.
	 * @param fieldName The field that has changed.
	 */
	protected void handleFieldChanged(String fieldName) {
		// Calls the inherited handler first, then recomputes the page status from the latest field
		// statuses.
		super.handleFieldChanged(fieldName);
		doStatusUpdate();
	}
	
	/**
	 * @see IDialogPage#createControl(Composite)
	 */

	public void createControl(Composite parent) {
		// Must run before the create*Controls calls, which size their widgets in dialog units.
		initializeDialogUnits(parent);
		
		Composite overallComposite = new Composite(parent, SWT.NONE);
		overallComposite.setFont(parent.getFont());
				
		// Each create*Controls call spreads its row across nColumns cells, so the grid and those
		// calls must agree on the same count.
		int nColumns= 4;
		
		GridLayout layout= new GridLayout();
		layout.numColumns= nColumns;
		overallComposite.setLayout(layout);

		// pick & choose the wanted UI components
		
		createContainerControls(overallComposite, nColumns);		
		createPackageControls(overallComposite, nColumns);	
		createTypeNameControls(overallComposite, nColumns);

        // filler cell
        Label label = new Label(overallComposite, SWT.NONE);
			
        GridData gridData3 = new GridData();
        gridData3.grabExcessHorizontalSpace = true;
        gridData3.horizontalAlignment = GridData.FILL;		

		GridLayout gridLayout1 = new GridLayout();
		gridLayout1.numColumns = 2;
					
		GridData gridData2 = new GridData();
		gridData2.horizontalSpan = 2;
		gridData2.horizontalAlignment = GridData.FILL;
		gridData2.grabExcessHorizontalSpace = true;
		
		setControl(overallComposite);
		Dialog.applyDialogFont(overallComposite);

        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "wowzamediaserverprosdk.new_wowzaserverlistener_wizard_class_page");
        
		// Runs after setControl, so the interface is added once the page's fields exist.
		initialize();
	}
	
	/**
	 * Adds the server listener interface to the new type.
	 */

	private void initialize() {

		// The generated type will list this interface in its implements clause.
		addSuperInterface("com.lanteza.wms.server.IServerNotify2");
		
		customMethodChanged();
	}

	private void customMethodChanged() {
	}
	
	/**
	 * Records that a superclass was requested and passes it to JDT with true, which keeps the
	 * field editable.
	 */
	public void setSuperClass(String name) {
		useSuperClass = true;
		super.setSuperClass(name, true);
	}	
	
	/**
	 * Only the package and class name are taken from the JDT fields; the other description fields
	 * keep whatever a new WowzaClassDescription holds.
	 */
	public WowzaClassDescription getWowzaClassDescription()
	{
		WowzaClassDescription classDescription = new WowzaClassDescription();
		
		classDescription.setPackageName(getPackageText());
		classDescription.setClassName(getTypeName());
		
		return classDescription;
	}

	/**
	 * Callers need this overload rather than the inherited createType(monitor) alone, because
	 * createTypeMembers returns early when no description is stored.
	 */
	public void createType(IProgressMonitor monitor, WowzaClassDescription classDescription) throws CoreException, InterruptedException 
	{
		this.classDescription = classDescription;
		super.createType(monitor);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void createTypeMembers(IType type, ImportsManager imports, IProgressMonitor monitor) throws CoreException 
	{			
		WowzaClassDescription classDescription = this.classDescription;
		
		if (classDescription == null)
			return;
		
		// The description receives the new IType before any template section below is filled in.
		classDescription.setClassType(type);
		
        Bundle bundle = Platform.getBundle(Activator.PLUGIN_ID); //$NON-NLS-1$
        // The $nl$ prefix lets FileLocator pick a locale-specific copy of the template inside the
        // plugin bundle before falling back to the plain path.
        URL url = FileLocator.find(bundle, new Path("$nl$/templates/servernotifyGeneric.java.tmpl"), null); //$NON-NLS-1$
		Map moduleTmplMap = WowzaProjectUtils.indexTemplate(url);

		String importStr = WowzaProjectUtils.classFileStrReplace((String)moduleTmplMap.get("section.imports"), classDescription); //$NON-NLS-1$
		// The filled imports section is split on newlines, and each resulting line is passed to
		// addImport as one import.
		String[] importStrs = importStr.split("[\n]"); //$NON-NLS-1$
		for(int i=0; i<importStrs.length; i++)
			imports.addImport(importStrs[i]);
		
		// The sibling is null and force is false, so each method is appended after the previous
		// one, and a clash with an existing method of the same signature throws instead of
		// replacing it.
		type.createMethod(WowzaProjectUtils.classFileStrReplace((String)moduleTmplMap.get("section.onServerConfigLoaded"), classDescription), null, false, null); //$NON-NLS-1$
		type.createMethod(WowzaProjectUtils.classFileStrReplace((String)moduleTmplMap.get("section.onServerCreate"), classDescription), null, false, null); //$NON-NLS-1$
		type.createMethod(WowzaProjectUtils.classFileStrReplace((String)moduleTmplMap.get("section.onServerInit"), classDescription), null, false, null); //$NON-NLS-1$
		type.createMethod(WowzaProjectUtils.classFileStrReplace((String)moduleTmplMap.get("section.onServerShutdownStart"), classDescription), null, false, null); //$NON-NLS-1$
		type.createMethod(WowzaProjectUtils.classFileStrReplace((String)moduleTmplMap.get("section.onServerShutdownComplete"), classDescription), null, false, null); //$NON-NLS-1$

		// The monitor may be null, so done() is called only when one was supplied.
		if (monitor != null)
			monitor.done();
	}
}
