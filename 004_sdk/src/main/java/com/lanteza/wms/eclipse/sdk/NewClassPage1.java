/*
 * Provides a wizard page that creates a Java class from a template. The user picks the source
 * folder, package and type name, an optional custom method name, and a set of event-method
 * checkboxes. `init` seeds the destination fields from the workbench selection. `createControl`
 * builds the widgets and then calls `initialize` to set the superclass and default checks.
 * `getWowzaClassDescription` copies the widget state into a new description object. `createType`
 * stores that object in the `classDescription` field before calling the base `createType`, which
 * calls back into `createTypeMembers`. There, template sections are turned into imports and into
 * one method per enabled flag.
 */
package com.lanteza.wms.eclipse.sdk;

import java.net.URL;
import java.util.HashMap;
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
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

public class NewClassPage1 extends NewTypeWizardPage {
	private Group groupMethodEvents = null;
	/**
	 * Filled by `WowzaDialogUtils.addClassEventMethods` during `createControl`. `initialize` and
	 * `getWowzaClassDescription` look boxes up by fixed key strings, so any key the helper did not
	 * register makes `get` return null and the chained call throw `NullPointerException`.
	 */
	Map<String,Button> checkBoxes = new HashMap<String,Button>();
	private Group groupCustomMethod = null;
	private Text textCustomMethod = null;
	private Button checkBoxCustomMethod = null;
	
	/**
	 * Set only by `createType`. While it is null, `createTypeMembers` returns without adding any
	 * members.
	 */
	private WowzaClassDescription classDescription = null;

	private boolean useSuperClass;
	private boolean isSettingSuperclass;

	public NewClassPage1() {
		// The `true` argument tells `NewTypeWizardPage` that a class is being created rather than
		// an interface.
		super(true, "page name");

		this.setTitle("New Wowza Media Server Module Class");
		this.setDescription("Create a Wowza Media Server module class.");
	}

	/**
	 * Called by the wizard right after the page is added. The trailing status update makes the
	 * page's completion state reflect the seeded container and type values before the page is
	 * first shown.
	 */
	public void init(IStructuredSelection selection) {
		IJavaElement jelem = getInitialJavaElement(selection);
		initContainerPage(jelem);
		initTypePage(jelem);
		doStatusUpdate();
	}

	/**
	 * Only the container, package and type-name statuses are combined. Superclass and interface
	 * checks from the base page therefore never block completion here.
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
	 * The base class calls this on every field edit. Its super call revalidates the changed field
	 * first, so the combined status is computed from fresh values.
	 */
	protected void handleFieldChanged(String fieldName) {
		super.handleFieldChanged(fieldName);
		this.doStatusUpdate();
	}

	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		Composite overallComposite = new Composite(parent, SWT.NONE);
		overallComposite.setFont(parent.getFont());

		// The base `create*Controls` helpers spread each row over this many columns, so the grid
		// width must match the value passed to them.
		int nColumns = 4;

		GridLayout layout = new GridLayout();
		layout.numColumns = nColumns;

		overallComposite.setLayout(layout);

		// Class destination
		createContainerControls(overallComposite, nColumns);
		createPackageControls(overallComposite, nColumns);
		createTypeNameControls(overallComposite, nColumns);
		
		// Filler for column 1, so the custom-method group (span 2) fills columns 2–3.
		new Label(overallComposite, SWT.NONE);

		// custom method
		GridData gridDataCustomText = new GridData();
		gridDataCustomText.grabExcessHorizontalSpace = true;
		gridDataCustomText.horizontalAlignment = GridData.FILL;

		GridLayout gridLayoutCustomGroup = new GridLayout();
		gridLayoutCustomGroup.numColumns = 2;

		GridData gridDataCustomGroup = new GridData();
		gridDataCustomGroup.horizontalSpan = 2;
		gridDataCustomGroup.horizontalAlignment = GridData.FILL;
		gridDataCustomGroup.grabExcessHorizontalSpace = true;

		groupCustomMethod = new Group(overallComposite, SWT.NONE);
		groupCustomMethod.setLayoutData(gridDataCustomGroup);
		groupCustomMethod.setLayout(gridLayoutCustomGroup);
		groupCustomMethod.setText("Custom Method");
		
		// The checkbox has no text of its own; the group title labels it.
		checkBoxCustomMethod = new Button(groupCustomMethod,SWT.CHECK);
		textCustomMethod = new Text(groupCustomMethod,SWT.BORDER);
		textCustomMethod.setLayoutData(gridDataCustomText);
		
		
		// These two fillers take column 4 of the current row and column 1 of the next, so the
		// event group again lands in columns 2–3.
		new Label(overallComposite, SWT.NONE);
		new Label(overallComposite, SWT.NONE);

		// Module Event methods
		GridData gridDataMethodEvents = new GridData();
		gridDataMethodEvents.grabExcessHorizontalSpace = true;
		gridDataMethodEvents.horizontalSpan = 2;
		gridDataMethodEvents.horizontalAlignment = GridData.FILL;

		// The helper creates the event group using the given layout data, registers each of its
		// checkboxes in `checkBoxes`, and returns the group.
		groupMethodEvents = WowzaDialogUtils.addClassEventMethods(overallComposite,gridDataMethodEvents,checkBoxes);

		
		// Fills column 4, completing the row after the event group.
		new Label(overallComposite, SWT.NONE);

		
		// Keeps the text field's enabled state tied to the checkbox whenever the user toggles it.
		this.checkBoxCustomMethod.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				customMethodChanged();
			}
		});


		this.setControl(overallComposite);
		Dialog.applyDialogFont(overallComposite);

		// Links the page to its context help ID, so the help key shows help for this page.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "wowzamediaserverprosdk.new_wowzaclass_wizard_class_page");

		// Must run last, because it needs the custom widgets and the filled `checkBoxes` map.
		this.initialize();
	}

	private void initialize()
	{
		// Fixes the superclass of the generated class. The base field stays editable because the
		// override passes `true`.
		this.setSuperClass("com.lanteza.wms.module.ModuleBase");
		checkBoxCustomMethod.setSelection(true);
		textCustomMethod.setText("doSomething");
		
		// Defaults: the app start/stop, connect, accept, reject and disconnect events start
		// checked; call, stream and all session events start unchecked.
		checkBoxes.get("checkBoxOnAppStart").setSelection(true);
		checkBoxes.get("checkBoxOnAppStop").setSelection(true);
		checkBoxes.get("checkBoxOnCall").setSelection(false);
		checkBoxes.get("checkBoxOnConnect").setSelection(true);
		checkBoxes.get("checkBoxOnConnectAccept").setSelection(true);
		checkBoxes.get("checkBoxOnConnectReject").setSelection(true);
		checkBoxes.get("checkBoxOnDisconnect").setSelection(true);
		checkBoxes.get("checkBoxOnStreamCreate").setSelection(false);
		checkBoxes.get("checkBoxOnStreamDestroy").setSelection(false);
		checkBoxes.get("checkBoxOnHTTPSessionCreate").setSelection(false);
		checkBoxes.get("checkBoxOnHTTPSessionDestroy").setSelection(false);
		checkBoxes.get("checkBoxOnHTTPCupertinoStreamingSessionCreate").setSelection(false);
		checkBoxes.get("checkBoxOnHTTPCupertinoStreamingSessionDestroy").setSelection(false);
		checkBoxes.get("checkBoxOnHTTPSmoothStreamingSessionCreate").setSelection(false);
		checkBoxes.get("checkBoxOnHTTPSmoothStreamingSessionDestroy").setSelection(false);
		checkBoxes.get("checkBoxOnRTPSessionCreate").setSelection(false);
		checkBoxes.get("checkBoxOnRTPSessionDestroy").setSelection(false);
		
		// SWT's `setSelection` fires no selection event, so the listener did not run for the
		// default above. Without this call the text enabled state would not follow the checkbox.
		customMethodChanged();
	}
	private void customMethodChanged()
	{
		// Greys out the method-name field whenever the custom-method box is unchecked.
		textCustomMethod.setEnabled(checkBoxCustomMethod.getSelection());
	}

	public void setSuperClass(String name)
	{
		useSuperClass = true;
		super.setSuperClass(name, true);
	}
	
	/**
	 * Must run on the UI thread because it reads SWT widgets. Each call builds a fresh object; the
	 * local shadows the field, which this method leaves untouched.
	 */
	public WowzaClassDescription getWowzaClassDescription()
	{
		WowzaClassDescription classDescription = new WowzaClassDescription();
		
		classDescription.setPackageName(this.getPackageText());
		classDescription.setClassName(this.getTypeName());
		// The name is copied even when the checkbox is off; the boolean set on the next line
		// decides whether `createTypeMembers` uses it.
		classDescription.setCustomFunctionName(textCustomMethod.getText());
		classDescription.setEventMethodCustomFunction(checkBoxCustomMethod.getSelection());
		
		classDescription.setEventMethodOnAppStart(checkBoxes.get("checkBoxOnAppStart").getSelection());
		classDescription.setEventMethodOnAppStop(checkBoxes.get("checkBoxOnAppStop").getSelection());
		classDescription.setEventMethodOnCall(checkBoxes.get("checkBoxOnCall").getSelection());
		classDescription.setEventMethodOnConnect(checkBoxes.get("checkBoxOnConnect").getSelection());
		classDescription.setEventMethodOnConnectAccept(checkBoxes.get("checkBoxOnConnectAccept").getSelection());
		classDescription.setEventMethodOnConnectReject(checkBoxes.get("checkBoxOnConnectReject").getSelection());
		classDescription.setEventMethodOnDisconnect(checkBoxes.get("checkBoxOnDisconnect").getSelection());
		classDescription.setEventMethodOnStreamCreate(checkBoxes.get("checkBoxOnStreamCreate").getSelection());
		classDescription.setEventMethodOnStreamDestroy(checkBoxes.get("checkBoxOnStreamDestroy").getSelection());
		classDescription.setEventMethodOnHTTPSessionCreate(checkBoxes.get("checkBoxOnHTTPSessionCreate").getSelection());
		classDescription.setEventMethodOnHTTPSessionDestroy(checkBoxes.get("checkBoxOnHTTPSessionDestroy").getSelection());
		classDescription.setEventMethodOnHTTPCupertinoStreamingSessionCreate(checkBoxes.get("checkBoxOnHTTPCupertinoStreamingSessionCreate").getSelection());
		classDescription.setEventMethodOnHTTPCupertinoStreamingSessionDestroy(checkBoxes.get("checkBoxOnHTTPCupertinoStreamingSessionDestroy").getSelection());
		classDescription.setEventMethodOnHTTPSmoothStreamingSessionCreate(checkBoxes.get("checkBoxOnHTTPSmoothStreamingSessionCreate").getSelection());
		classDescription.setEventMethodOnHTTPSmoothStreamingSessionDestroy(checkBoxes.get("checkBoxOnHTTPSmoothStreamingSessionDestroy").getSelection());
		classDescription.setEventMethodOnRTPSessionCreate(checkBoxes.get("checkBoxOnRTPSessionCreate").getSelection());
		classDescription.setEventMethodOnRTPSessionDestroy(checkBoxes.get("checkBoxOnRTPSessionDestroy").getSelection());

		
		return classDescription;
	}
	
	/**
	 * Stores the description before delegating, because the base `createType` calls back into
	 * `createTypeMembers`, which reads the field.
	 */
	public void createType(IProgressMonitor monitor, WowzaClassDescription classDescription) throws CoreException, InterruptedException {
		this.classDescription = classDescription;
		super.createType(monitor);
	}

	/**
	 * Called back by the base class once the type exists; all members come from template sections
	 * chosen by the description's flags.
	 */
	protected void createTypeMembers(IType type, ImportsManager imports, IProgressMonitor monitor) throws CoreException {

		if(classDescription == null)
			return;
		
		// Records the created type so the caller can later reach its resource file.
		classDescription.setClassType(type);

		Bundle bundle = Platform.getBundle(Activator.PLUGIN_ID);
		// The `$nl$` segment lets `FileLocator` pick a locale-specific copy of the template when
		// the bundle has one.
		URL url = FileLocator.find(bundle, new Path("$nl$/templates/moduleGeneric.java.tmpl"), null);
		Map moduleTmplMap = WowzaProjectUtils.indexTemplate(url);

		// Each section is looked up by key in the indexed template map and passed through
		// `classFileStrReplace` with the description.
		String importStr = WowzaProjectUtils.classFileStrReplace((String)moduleTmplMap.get("section.imports"),classDescription);

		// import statements
		String[] importStrs = importStr.split("[\n]");
		for(int i=0;i<importStrs.length;i++)
			imports.addImport(importStrs[i]);

		// custom function
		if(classDescription.isEventMethodCustomFunction()){
			// A null sibling appends the method at the end of the type; `force` set to false makes
			// a clash with an existing method fail with a `JavaModelException`. Methods are
			// created in the order of these checks, not the order of the checkboxes.
			type.createMethod(WowzaProjectUtils.classFileStrReplace((String)moduleTmplMap.get("section.actionMethod"), classDescription), null, false, null);
		}

		// event methods
		if(classDescription.isEventMethodOnAppStart()){
			type.createMethod(WowzaProjectUtils.classFileStrReplace((String)moduleTmplMap.get("section.event.onAppStart"),classDescription), null, false, null);
		}
		if(classDescription.isEventMethodOnAppStop()){
			type.createMethod(WowzaProjectUtils.classFileStrReplace((String)moduleTmplMap.get("section.event.onAppStop"),classDescription), null, false, null);
		}
		if(classDescription.isEventMethodOnConnect()){
			type.createMethod(WowzaProjectUtils.classFileStrReplace((String)moduleTmplMap.get("section.event.onConnect"),classDescription), null, false, null);
		}
		if(classDescription.isEventMethodOnConnectAccept()){
			type.createMethod(WowzaProjectUtils.classFileStrReplace((String)moduleTmplMap.get("section.event.onConnectAccept"),classDescription), null, false, null);
		}
		if(classDescription.isEventMethodOnConnectReject()){
			type.createMethod(WowzaProjectUtils.classFileStrReplace((String)moduleTmplMap.get("section.event.onConnectReject"),classDescription), null, false, null);
		}
		if(classDescription.isEventMethodOnDisconnect()){
			type.createMethod(WowzaProjectUtils.classFileStrReplace((String)moduleTmplMap.get("section.event.onDisconnect"),classDescription), null, false, null);
		}
		if(classDescription.isEventMethodOnStreamCreate()){
			type.createMethod(WowzaProjectUtils.classFileStrReplace((String)moduleTmplMap.get("section.event.onStreamCreate"),classDescription), null, false, null);
		}
		if(classDescription.isEventMethodOnStreamDestroy()){
			type.createMethod(WowzaProjectUtils.classFileStrReplace((String)moduleTmplMap.get("section.event.onStreamDestroy"),classDescription), null, false, null);
		}
		if(classDescription.isEventMethodOnHTTPSessionCreate()){
			type.createMethod(WowzaProjectUtils.classFileStrReplace((String)moduleTmplMap.get("section.event.onHTTPSessionCreate"),classDescription), null, false, null);
		}
		if(classDescription.isEventMethodOnHTTPSessionDestroy()){
			type.createMethod(WowzaProjectUtils.classFileStrReplace((String)moduleTmplMap.get("section.event.onHTTPSessionDestroy"),classDescription), null, false, null);
		}

		if(classDescription.isEventMethodOnHTTPCupertinoStreamingSessionCreate()){
			type.createMethod(WowzaProjectUtils.classFileStrReplace((String)moduleTmplMap.get("section.event.onHTTPCupertinoStreamingSessionCreate"),classDescription), null, false, null);
		}
		if(classDescription.isEventMethodOnHTTPCupertinoStreamingSessionDestroy()){
			type.createMethod(WowzaProjectUtils.classFileStrReplace((String)moduleTmplMap.get("section.event.onHTTPCupertinoStreamingSessionDestroy"),classDescription), null, false, null);
		}
		if(classDescription.isEventMethodOnHTTPSmoothStreamingSessionCreate()){
			type.createMethod(WowzaProjectUtils.classFileStrReplace((String)moduleTmplMap.get("section.event.onHTTPSmoothStreamingSessionCreate"),classDescription), null, false, null);
		}
		if(classDescription.isEventMethodOnHTTPSmoothStreamingSessionDestroy()){
			type.createMethod(WowzaProjectUtils.classFileStrReplace((String)moduleTmplMap.get("section.event.onHTTPSmoothStreamingSessionDestroy"),classDescription), null, false, null);
		}
		if(classDescription.isEventMethodOnRTPSessionCreate()){
			type.createMethod(WowzaProjectUtils.classFileStrReplace((String)moduleTmplMap.get("section.event.onRTPSessionCreate"),classDescription), null, false, null);
		}
		if(classDescription.isEventMethodOnRTPSessionDestroy()){
			type.createMethod(WowzaProjectUtils.classFileStrReplace((String)moduleTmplMap.get("section.event.onRTPSessionDestroy"),classDescription), null, false, null);
		}
		// `onCall` is created last, even though `initialize` lists it third.
		if(classDescription.isEventMethodOnCall()){
			type.createMethod(WowzaProjectUtils.classFileStrReplace((String)moduleTmplMap.get("section.event.onCall"),classDescription), null, false, null);
		}

		// The wizard passes a null monitor, hence the check.
		if(monitor!=null)
			monitor.done();

	}

}
