/*
 * Builds the second wizard page, which collects a class name, a package, an optional custom method
 * name and a set of event-method checkboxes for generating a module class. createControl creates
 * NewProjectWizardComposite2, routes edits of the three text fields to dialogChanged and the
 * custom-method checkbox to customMethodChanged, then applies defaults and validates once.
 * dialogChanged runs three independent validators that each return a StatusInfo, picks the most
 * severe one and hands it to updateStatus. updateStatus shows that status and decides completion
 * from both its severity and whether the required fields are filled. getWowzaClassDescription
 * copies every widget value into a WowzaClassDescription, reading the checkboxes by the same
 * string keys that initialize sets.
 */
package com.lanteza.wms.eclipse.sdk;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.JavaConventions;
import org.eclipse.jdt.internal.corext.util.Messages;
import org.eclipse.jdt.internal.ui.dialogs.StatusInfo;
import org.eclipse.jdt.internal.ui.dialogs.StatusUtil;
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
import org.eclipse.ui.PlatformUI;

	public class NewProjectWizardPage2 extends WizardPage {

		private ISelection selection;
		
		/**
		 * Null until createControl assigns it; every other method reads widgets through it.
		 */
		private NewProjectWizardComposite2 container = null;

		/**
		 * Constructor for NewProjectWizardPage2.
		 * 
		 * @param selection
		 */
		public NewProjectWizardPage2(ISelection selection) {
			super("wizardPage");
			setTitle("New Wowza Media Server Module Class");
			setDescription("Create a Wowza Media Server module class.");		
			this.setImageDescriptor(ImageDescriptor.createFromURL(WowzaMediaServerImages.makeIconFileURL("/icons/newwclass_wiz.png")));

			this.selection = selection;
			
			// Starts incomplete so the wizard cannot advance before the fields exist and have been
			// validated.
			setPageComplete(false);
		}

		/**
		 * @see IDialogPage#createControl(Composite)
		 */

		public void createControl(Composite parent) {
			container = new NewProjectWizardComposite2(parent, SWT.NONE);

			// Edits to the class, package and method fields each re-run all three validators.
			container.getTextClassName().addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					dialogChanged();
				}
			});
			container.getTextPackage().addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					dialogChanged();
				}
			});
			container.getTextCustomMethod().addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					dialogChanged();
				}
			});			
			// Toggling the checkbox goes to customMethodChanged, which only changes whether the
			// method field is enabled.
			container.getCheckBoxCustomMethod().addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e) {
					customMethodChanged();
				}
			});
			
			// Defaults are set before the first validation. With empty class and package names
			// every validator returns OK, so the page opens without an error but incomplete,
			// because packageOK in updateStatus is false.
			initialize();
			dialogChanged();
			setControl(container);
			
			PlatformUI.getWorkbench().getHelpSystem().setHelp(container, "wowzamediaserverprosdk.new_wowzaproject_wizard_class_page");
		}

		private void customMethodChanged() {
			// The method text is editable only while the checkbox is ticked; when it is unticked,
			// methodNameChanged and updateStatus also ignore the name.
			container.getTextCustomMethod().setEnabled(container.getCheckBoxCustomMethod().getSelection());
		}
		
		/**
		 * Sets the default method name and event method selections.
		 */

		private void initialize() {
			// The custom method starts on with the name doSomething. The app start/stop and
			// connect, accept, reject and disconnect boxes start ticked; the call, stream, HTTP
			// session and RTP session boxes start clear.
			container.getCheckBoxCustomMethod().setSelection(true);
			container.getTextCustomMethod().setText("doSomething");
			// Checkboxes are looked up by string key, and getWowzaClassDescription reads back the
			// same keys, so renaming a key in one place means renaming it in both.
			container.getCheckBox("checkBoxOnAppStart").setSelection(true);
			container.getCheckBox("checkBoxOnAppStop").setSelection(true);
			container.getCheckBox("checkBoxOnCall").setSelection(false);
			container.getCheckBox("checkBoxOnConnect").setSelection(true);
			container.getCheckBox("checkBoxOnConnectAccept").setSelection(true);
			container.getCheckBox("checkBoxOnConnectReject").setSelection(true);
			container.getCheckBox("checkBoxOnDisconnect").setSelection(true);
			container.getCheckBox("checkBoxOnStreamCreate").setSelection(false);
			container.getCheckBox("checkBoxOnStreamDestroy").setSelection(false);
			container.getCheckBox("checkBoxOnHTTPSessionCreate").setSelection(false);
			container.getCheckBox("checkBoxOnHTTPSessionDestroy").setSelection(false);
			container.getCheckBox("checkBoxOnHTTPCupertinoStreamingSessionCreate").setSelection(false);
			container.getCheckBox("checkBoxOnHTTPCupertinoStreamingSessionDestroy").setSelection(false);
			container.getCheckBox("checkBoxOnHTTPSmoothStreamingSessionCreate").setSelection(false);
			container.getCheckBox("checkBoxOnHTTPSmoothStreamingSessionDestroy").setSelection(false);
			container.getCheckBox("checkBoxOnRTPSessionCreate").setSelection(false);
			container.getCheckBox("checkBoxOnRTPSessionDestroy").setSelection(false);
			// Applies the enabled state for the selection set above, because a programmatic
			// setSelection does not fire the SWT selection listener.
			customMethodChanged();
		}


		/**
		 * Returns OK for an empty name, leaving the emptiness check to updateStatus. Otherwise the
		 * error or warning from validateJavaTypeName is carried into the status with the JDT
		 * message text.
		 */
		protected IStatus classNameChanged() {
			StatusInfo status = new StatusInfo();
			String className = container.getTextClassName().getText();
			if (className.length() > 0) {
				// For example, "1Module" is an ERROR because it starts with a digit, while
				// "module" is only a WARNING because type names should start with an uppercase
				// letter.
				IStatus val = JavaConventions.validateJavaTypeName(className);
				if (val.getSeverity() == IStatus.ERROR) {
					status.setError(Messages.format(NewWizardMessages.NewTypeWizardPage_warning_TypeNameDiscouraged, val.getMessage()));
					return status;
				} else if (val.getSeverity() == IStatus.WARNING) {
					status.setWarning(Messages.format(NewWizardMessages.NewTypeWizardPage_warning_TypeNameDiscouraged, val.getMessage()));
					// continue checking
				}
			}
			return status;
		}

		/**
		 * Treats an empty package as OK and otherwise carries over the severity from
		 * validatePackageName; for example, "com..foo" is an ERROR because of its empty segment.
		 */
		protected IStatus packageNameChanged() {
			StatusInfo status = new StatusInfo();
			String packageName = container.getTextPackage().getText();
			if (packageName.length() > 0) {
				IStatus val = JavaConventions.validatePackageName(packageName);
				if (val.getSeverity() == IStatus.ERROR) {
					status.setError(Messages.format(NewWizardMessages.NewTypeWizardPage_error_InvalidPackageName, val.getMessage()));
				} else if (val.getSeverity() == IStatus.WARNING) {
					status.setWarning(Messages.format(NewWizardMessages.NewTypeWizardPage_warning_DiscouragedPackageName, val.getMessage()));
					// continue
				}
			}
			return status;
		}		

		/**
		 * The name is checked only while the checkbox is ticked and only when it is not empty.
		 * Warnings from validateMethodName are dropped, so only an ERROR marks the status; for
		 * example, "do-it" fails.
		 */
		protected IStatus methodNameChanged() {
			StatusInfo status = new StatusInfo();
			
			boolean methodSelected = container.getCheckBoxCustomMethod().getSelection();
			if (methodSelected)
			{
				String methodName = container.getTextCustomMethod().getText();
				if (methodName.length() > 0) {
					IStatus val = JavaConventions.validateMethodName(methodName);
					if (val.getSeverity() == IStatus.ERROR) {
						status.setError(Messages.format("Method name is not valid. {0}", val.getMessage()));
					}
				}
			}
			
			return status;
		}		
		
		private void dialogChanged() {
			// All three validators run on every change, so one problem never hides another from
			// selection. getMostSevere then ranks ERROR above WARNING above OK; for example, a
			// lowercase class name with a valid package shows the class-name warning.
			IStatus[] status = new IStatus[] { classNameChanged(), packageNameChanged(), methodNameChanged() };
			IStatus worstStatus = StatusUtil.getMostSevere(status);
			updateStatus(worstStatus);
		}

		private void updateStatus(IStatus status) {
			// applyToStatusLine shows the message as an error or a warning according to its
			// severity, or clears it when the status is OK.
			StatusUtil.applyToStatusLine(this, status);
			// True for both OK and WARNING, so warnings still allow completion and only an ERROR
			// blocks it.
			boolean statusWarning = status.matches(IStatus.ERROR) == false;
			boolean packageOK = container.getTextPackage().getText().length() > 0;
			boolean classNameOK = container.getTextClassName().getText().length() > 0; 
			// A method name is required only while the custom-method checkbox is ticked; when it
			// is unticked, an empty name passes.
			boolean methodNameOK = !container.getCheckBoxCustomMethod().getSelection() || container.getTextCustomMethod().getText().length() > 0; 

			// Empty required fields block completion here because the validators treat empty input
			// as OK.
			setPageComplete(statusWarning && packageOK && classNameOK && methodNameOK);
		}
		
		
		/**
		 * Reads every widget at call time, so it must follow createControl. The method name is
		 * copied even when the checkbox is unticked; the flag on the next line tells the consumer
		 * whether to use it.
		 */
		public WowzaClassDescription getWowzaClassDescription()
		{
			WowzaClassDescription classDescription = new WowzaClassDescription();
			
			classDescription.setClassName(container.getTextClassName().getText());
			classDescription.setPackageName(container.getTextPackage().getText());
			classDescription.setCustomFunctionName(container.getTextCustomMethod().getText());
			classDescription.setEventMethodCustomFunction(container.getCheckBoxCustomMethod().getSelection());
			classDescription.setEventMethodOnAppStart(container.getCheckBox("checkBoxOnAppStart").getSelection());
			classDescription.setEventMethodOnAppStop(container.getCheckBox("checkBoxOnAppStop").getSelection());
			classDescription.setEventMethodOnCall(container.getCheckBox("checkBoxOnCall").getSelection());
			classDescription.setEventMethodOnConnect(container.getCheckBox("checkBoxOnConnect").getSelection());
			classDescription.setEventMethodOnConnectAccept(container.getCheckBox("checkBoxOnConnectAccept").getSelection());
			classDescription.setEventMethodOnConnectReject(container.getCheckBox("checkBoxOnConnectReject").getSelection());
			classDescription.setEventMethodOnDisconnect(container.getCheckBox("checkBoxOnDisconnect").getSelection());
			classDescription.setEventMethodOnStreamCreate(container.getCheckBox("checkBoxOnStreamCreate").getSelection());
			classDescription.setEventMethodOnStreamDestroy(container.getCheckBox("checkBoxOnStreamDestroy").getSelection());
			classDescription.setEventMethodOnHTTPSessionCreate(container.getCheckBox("checkBoxOnHTTPSessionCreate").getSelection());
			classDescription.setEventMethodOnHTTPSessionDestroy(container.getCheckBox("checkBoxOnHTTPSessionDestroy").getSelection());
			classDescription.setEventMethodOnHTTPCupertinoStreamingSessionCreate(container.getCheckBox("checkBoxOnHTTPCupertinoStreamingSessionCreate").getSelection());
			classDescription.setEventMethodOnHTTPCupertinoStreamingSessionDestroy(container.getCheckBox("checkBoxOnHTTPCupertinoStreamingSessionDestroy").getSelection());
			classDescription.setEventMethodOnHTTPSmoothStreamingSessionCreate(container.getCheckBox("checkBoxOnHTTPSmoothStreamingSessionCreate").getSelection());
			classDescription.setEventMethodOnHTTPSmoothStreamingSessionDestroy(container.getCheckBox("checkBoxOnHTTPSmoothStreamingSessionDestroy").getSelection());
			classDescription.setEventMethodOnRTPSessionCreate(container.getCheckBox("checkBoxOnRTPSessionCreate").getSelection());
			classDescription.setEventMethodOnRTPSessionDestroy(container.getCheckBox("checkBoxOnRTPSessionDestroy").getSelection());
			
			return classDescription;
		}
		
	}
