/*
 * Provides a wizard page that creates a class from an HTTP-provider template. It offers only the
 * source folder, package and type-name fields; the superclass is fixed in `initialize`. The flow
 * matches the module page: `init` seeds fields from the selection, and `getWowzaClassDescription`
 * snapshots package and class name. `createType` stores that snapshot so the base class's callback
 * `createTypeMembers` can add template imports and one request-handling method.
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

public class NewHTTPProviderPage1 extends NewTypeWizardPage {
	private Group groupMethodEvents = null;
	/**
	 * Set only in `createType`. A null value makes `createTypeMembers` leave the type without
	 * members.
	 */
	private WowzaClassDescription classDescription = null;

	private boolean useSuperClass;
	private boolean isSettingSuperclass;

	public NewHTTPProviderPage1() {
		super(true, "page name");

		this.setTitle("New Wowza Media Server HTTPProvider Class");
		this.setDescription("Create a Wowza Media Server HTTPProvider class.");
	}

	/**
	 * Seeds source folder, package and type name from the selection, then recomputes the page
	 * status.
	 */
	public void init(IStructuredSelection selection) {
		IJavaElement jelem = getInitialJavaElement(selection);
		initContainerPage(jelem);
		initTypePage(jelem);
		doStatusUpdate();
	}

	/**
	 * Page completion depends only on the container, package and type-name statuses.
	 */
	private void doStatusUpdate() {

		// status of all used components
		IStatus[] status = new IStatus[] {
			fContainerStatus,
			fPackageStatus,
			fTypeNameStatus
		};

		this.updateStatus(status);
	}

	/**
	 * Recomputes the combined status after the base class has validated the changed field.
	 */
	protected void handleFieldChanged(String fieldName) {
		super.handleFieldChanged(fieldName);
		this.doStatusUpdate();
	}

	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		Composite overallComposite = new Composite(parent, SWT.NONE);
		overallComposite.setFont(parent.getFont());

		// Must match the column count passed to the base `create*Controls` helpers, which lay out
		// each row across that width.
		int nColumns = 4;

		GridLayout layout = new GridLayout();
		layout.numColumns = nColumns;

		overallComposite.setLayout(layout);

		// Class destination
		createContainerControls(overallComposite, nColumns);
		createPackageControls(overallComposite, nColumns);
		createTypeNameControls(overallComposite, nColumns);
		
		// Occupies the next free grid cell after the type-name row.
		new Label(overallComposite, SWT.NONE);

		GridData gridDataText = new GridData();
		gridDataText.grabExcessHorizontalSpace = true;
		gridDataText.horizontalAlignment = GridData.FILL;

		GridLayout gridLayoutGroup = new GridLayout();
		gridLayoutGroup.numColumns = 2;

		GridData gridDataGroup = new GridData();
		gridDataGroup.horizontalSpan = 2;
		gridDataGroup.horizontalAlignment = GridData.FILL;
		gridDataGroup.grabExcessHorizontalSpace = true;

		// Registering the composite as the page control is what lets the wizard show this page.
		this.setControl(overallComposite);
		Dialog.applyDialogFont(overallComposite);

		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "wowzamediaserverprosdk.new_wowzahttpprovider_wizard_class_page");

		this.initialize();
	}

	private void initialize()
	{
		// Fixes the superclass, leaving the base field editable.
		this.setSuperClass("com.lanteza.wms.http.HTTProvider2Base");
		
		customMethodChanged();
	}
	private void customMethodChanged()
	{
	}

	public void setSuperClass(String name)
	{
		useSuperClass = true;
		super.setSuperClass(name, true);
	}

	/**
	 * Only package and class name are set; every other field keeps whatever default
	 * `WowzaClassDescription` gives it.
	 */
	public WowzaClassDescription getWowzaClassDescription()
	{
		WowzaClassDescription classDescription = new WowzaClassDescription();
		
		classDescription.setPackageName(this.getPackageText());
		classDescription.setClassName(this.getTypeName());

		return classDescription;
	}

	/**
	 * The description must be stored before the base `createType` calls back into
	 * `createTypeMembers`.
	 */
	public void createType(IProgressMonitor monitor, WowzaClassDescription classDescription) throws CoreException, InterruptedException {
		this.classDescription = classDescription;
		super.createType(monitor);
	}

	protected void createTypeMembers(IType type, ImportsManager imports, IProgressMonitor monitor) throws CoreException {

		if(classDescription == null)
			return;
		
		// Records the created type so the caller can find its resource.
		classDescription.setClassType(type);

		Bundle bundle = Platform.getBundle(Activator.PLUGIN_ID);
		// `$nl$` lets `FileLocator` resolve a locale-specific copy of the template if one exists.
		URL url = FileLocator.find(bundle, new Path("$nl$/templates/httpproviderGeneric.java.tmpl"), null);
		Map moduleTmplMap = WowzaProjectUtils.indexTemplate(url);

		String importStr = WowzaProjectUtils.classFileStrReplace((String)moduleTmplMap.get("section.imports"),classDescription);

		// import statements
		String[] importStrs = importStr.split("[\n]");
		for(int i=0;i<importStrs.length;i++)
			imports.addImport(importStrs[i]);

		// Always created, with no flag check. With a null sibling it is appended; `force=false`
		// makes a clash with an existing method fail with a `JavaModelException`.
		type.createMethod(WowzaProjectUtils.classFileStrReplace((String)moduleTmplMap.get("section.onHTTPRequest"),classDescription), null, false, null);

		// Guards against the null monitor a caller may pass.
		if(monitor!=null)
			monitor.done();

	}

}
