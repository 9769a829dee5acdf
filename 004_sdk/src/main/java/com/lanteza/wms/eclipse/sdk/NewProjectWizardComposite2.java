/*
 * Builds the widget layout for the class page: package and class-name rows, a "Custom Method"
 * group, and a set of event-method checkboxes. The checkbox group and its buttons are built by
 * WowzaDialogUtils.addClassEventMethods, which receives the checkBoxes map. getCheckBox looks
 * buttons up in that map by string key. Like the project-page composite, this class only builds
 * and exposes controls, and its setters swap stored references without changing what is displayed.
 */
package com.lanteza.wms.eclipse.sdk;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NewProjectWizardComposite2 extends Composite {

	private Label labelClassName = null;
	private Text textClassName = null;
	private Group groupMethodEvents = null;
	/**
	 * Package-private map passed to the helper; getCheckBox reads whatever entries it holds under
	 * each key.
	 */
	Map<String, Button> checkBoxes = new HashMap<String, Button>();
	private Label labelPackage = null;
	private Text textPackage = null;
	private Group groupCustomMethod = null;
	private Button checkBoxCustomMethod = null;
	private Text textCustomMethod = null;
	
	public NewProjectWizardComposite2(Composite parent, int style) {
		super(parent, style);
		initialize();

	}

	private void initialize() {
		GridData gridData11 = new GridData();
		gridData11.grabExcessHorizontalSpace = true;
		gridData11.horizontalAlignment = GridData.FILL;
		// Each text gets its own GridData, since SWT does not allow one instance to be shared
		// between controls.
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		GridLayout gridLayout = new GridLayout();
		// Two columns: each label and text pair forms one row, with the text taking the spare
		// width.
		gridLayout.numColumns = 2;
		this.setLayout(gridLayout);
		labelPackage = new Label(this, SWT.NONE);
		labelPackage.setText("Package:");
		textPackage = new Text(this, SWT.BORDER);
		textPackage.setLayoutData(gridData11);
		labelClassName = new Label(this, SWT.NONE);
		labelClassName.setText("Name:");
		textClassName = new Text(this, SWT.BORDER);
		textClassName.setLayoutData(gridData);
		// Empty filler labels take the first column, so the custom-method group that follows lands
		// in the second column beside it.
		new Label(this, SWT.NONE);
		createGroupCustomMethod();
		// Filler before the event-method group, which receives its own layout data from this
		// class.
		new Label(this, SWT.NONE);
		this.createGroupMethodEvents();

	}

	public void createGroupMethodEvents() {
		GridData gridData1 = new GridData();
		gridData1.grabExcessHorizontalSpace = true;
		gridData1.horizontalAlignment = GridData.FILL;
		
		// The helper creates the group and its buttons under this composite; the returned group is
		// kept in the field.
		groupMethodEvents = WowzaDialogUtils.addClassEventMethods(this, gridData1, checkBoxes);
	}

	/**
	 * This method initializes groupCustomMethod	
	 *
	 */
	private void createGroupCustomMethod() {
		GridData gridData3 = new GridData();
		gridData3.grabExcessHorizontalSpace = true;
		gridData3.horizontalAlignment = GridData.FILL;
		
		GridLayout gridLayout1 = new GridLayout();
		gridLayout1.numColumns = 2;
		// The group fills its cell; inside it, an unlabelled checkbox sits beside a text field
		// that takes the remaining width.
		GridData gridData2 = new GridData();
		gridData2.horizontalAlignment = GridData.FILL;
		gridData2.grabExcessHorizontalSpace = true;
		
		groupCustomMethod = new Group(this, SWT.NONE);
		groupCustomMethod.setLayoutData(gridData2);
		groupCustomMethod.setLayout(gridLayout1);
		groupCustomMethod.setText("Custom Method");
		checkBoxCustomMethod = new Button(groupCustomMethod, SWT.CHECK);
		textCustomMethod = new Text(groupCustomMethod, SWT.BORDER);
		textCustomMethod.setLayoutData(gridData3);
	}

	
	/**
	 * HashMap.get returns null for a name the map does not hold, so callers must handle a missing
	 * checkbox.
	 */
	public Button getCheckBox(String checkBoxName) {
		return checkBoxes.get(checkBoxName);
	}

	public Text getTextClassName() {
		return textClassName;
	}

	/**
	 * Changes only the stored reference; the text field created in initialize stays in the layout.
	 */
	public void setTextClassName(Text textClassName) {
		this.textClassName = textClassName;
	}

	public Text getTextPackage() {
		return textPackage;
	}

	public void setTextPackage(Text textPackage) {
		this.textPackage = textPackage;
	}

	public Button getCheckBoxCustomMethod() {
		return checkBoxCustomMethod;
	}

	public void setCheckBoxCustomMethod(Button checkBoxCustomMethod) {
		this.checkBoxCustomMethod = checkBoxCustomMethod;
	}

	public Text getTextCustomMethod() {
		return textCustomMethod;
	}

	public void setTextCustomMethod(Text textCustomMethod) {
		this.textCustomMethod = textCustomMethod;
	}
	
}
