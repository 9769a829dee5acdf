/*
 * Builds the widget layout for the project page and holds no logic or listeners of its own. The
 * constructor creates every control at once: a project-name row, a "Project Settings" group with
 * the location block and the source and output folder rows, and a "Wowza Media Server" group for
 * the server location. The owning page reaches the controls through the getters to read values and
 * attach behaviour. The setters only replace the stored reference and leave the originally created
 * widget in the layout.
 */
package com.lanteza.wms.eclipse.sdk;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * All controls exist once the constructor returns, so the getters return non-null widgets unless a
 * setter has replaced them.
 */
public class NewProjectWizardComposite1 extends Composite {

	private Label labelProjectName = null;
	private Text textProjectName = null;
	private Group groupProjectSettings = null;
	private Label labelSourceFolder = null;
	private Text textSourceFolder = null;
	private Label labelOutputFolder = null;
	private Text textOutputFolder = null;
	private Composite compositeLocation = null;
	private Button checkBoxLocationUseDefault = null;
	private Label labelLocation = null;
	private Text textProjectLocation = null;
	private Button buttonProjectLocationBrowse = null;
	private Group groupWMS = null;
	private Label labelWMSLocation = null;
	private Text textWMSLocation = null;
	private Button buttonWMSLocationBrowse = null;

	public NewProjectWizardComposite1(Composite parent, int style) {
		super(parent, style);
		initialize();
	}

	private void initialize() {
		// Each control gets its own GridData instance, as SWT requires, which is why so many are
		// declared.
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalSpan = 2;
		gridData.horizontalAlignment = GridData.FILL;
		
		// The outer grid has three columns: the label takes one and the text spans two, so the
		// project-name row fills exactly one row.
		labelProjectName = new Label(this, SWT.NONE);
		labelProjectName.setText("Project name:");
		
		textProjectName = new Text(this, SWT.BORDER);
		textProjectName.setLayoutData(gridData);
		
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 9;
		gridLayout.numColumns = 3;
		// Setting the layout after the first children exist is harmless, because SWT applies it
		// only when the layout pass runs.
		this.setLayout(gridLayout);
		
		this.createGroupProjectSettings();
		this.createGroupWMS();
	}

	private void createGroupProjectSettings() {
		GridData gridData5 = new GridData();
		gridData5.grabExcessHorizontalSpace = true;
		gridData5.horizontalAlignment = GridData.FILL;
		
		GridData gridData4 = new GridData();
		gridData4.grabExcessHorizontalSpace = true;
		gridData4.horizontalAlignment = GridData.FILL;
		
		GridLayout gridLayout1 = new GridLayout();
		gridLayout1.numColumns = 2;
		
		GridData gridData3 = new GridData();
		// Spanning all three outer columns makes the group take a full row below the project name.
		gridData3.horizontalSpan = 3;
		gridData3.horizontalAlignment = GridData.FILL;
		gridData3.grabExcessHorizontalSpace = true;
		
		groupProjectSettings = new Group(this, SWT.NONE);
		groupProjectSettings.setText("Project Settings");
		groupProjectSettings.setLayout(gridLayout1);
		// The location block is created first, so it becomes the group's first child and sits
		// above the folder rows.
		this.createCompositeLocation();
		
		groupProjectSettings.setLayoutData(gridData3);
		// Inside the two-column group, each label and text pair forms one row, and the text fills
		// the remaining width.
		labelSourceFolder = new Label(groupProjectSettings, SWT.NONE);
		labelSourceFolder.setText("Source folder:");
		textSourceFolder = new Text(groupProjectSettings, SWT.BORDER);
		textSourceFolder.setLayoutData(gridData4);
		labelOutputFolder = new Label(groupProjectSettings, SWT.NONE);
		labelOutputFolder.setText("Output folder:");
		textOutputFolder = new Text(groupProjectSettings, SWT.BORDER);
		textOutputFolder.setLayoutData(gridData5);
	}

	private void createCompositeLocation() {
		GridData gridData1 = new GridData();
		// The checkbox spans two of the location block's three columns; together with the filler
		// label it fills the first row.
		gridData1.horizontalSpan = 2;
		
		GridData gridData7 = new GridData();
		gridData7.grabExcessHorizontalSpace = true;
		gridData7.horizontalAlignment = GridData.FILL;
		
		GridData gridData6 = new GridData();
		// Spans both columns of the group, so the location block takes a whole row of its own.
		gridData6.horizontalSpan = 2;
		gridData6.horizontalAlignment = GridData.FILL;
		gridData6.grabExcessHorizontalSpace = true;
		
		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.numColumns = 3;
		gridLayout2.verticalSpacing = 3;
		
		compositeLocation = new Composite(groupProjectSettings, SWT.NONE);
		compositeLocation.setLayout(gridLayout2);
		compositeLocation.setLayoutData(gridData6);
		checkBoxLocationUseDefault = new Button(compositeLocation, SWT.CHECK);
		checkBoxLocationUseDefault.setText("Use default location");
		checkBoxLocationUseDefault.setLayoutData(gridData1);
		
		// filler for the third column of the checkbox row
		new Label(compositeLocation, SWT.NONE);
		
		// Second row: label, then a text field that takes the spare width, then the Browse button,
		// filling all three columns.
		labelLocation = new Label(compositeLocation, SWT.NONE);
		labelLocation.setText("Location:");
		
		textProjectLocation = new Text(compositeLocation, SWT.BORDER);
		textProjectLocation.setLayoutData(gridData7);
		
		buttonProjectLocationBrowse = new Button(compositeLocation, SWT.NONE);
		buttonProjectLocationBrowse.setText("Browse...");
	}

	private void createGroupWMS() {
		GridData gridData8 = new GridData();
		gridData8.grabExcessHorizontalSpace = true;
		
		gridData8.horizontalAlignment = GridData.FILL;
		GridLayout gridLayout3 = new GridLayout();
		gridLayout3.numColumns = 3;
		GridData gridData2 = new GridData();
		
		// Like the settings group, this group spans all three outer columns and takes the full
		// width.
		gridData2.horizontalSpan = 3;
		gridData2.horizontalAlignment = GridData.FILL;
		
		gridData2.grabExcessHorizontalSpace = true;
		
		
		groupWMS = new Group(this, SWT.NONE);
		groupWMS.setLayoutData(gridData2);
		groupWMS.setLayout(gridLayout3);
		groupWMS.setText("Wowza Media Server");
		
		// Label, stretching text and Browse button fill the group's three columns in one row.
		labelWMSLocation = new Label(groupWMS, SWT.NONE);
		labelWMSLocation.setText("Location:");
		
		textWMSLocation = new Text(groupWMS, SWT.BORDER);
		textWMSLocation.setLayoutData(gridData8);
		
		buttonWMSLocationBrowse = new Button(groupWMS, SWT.NONE);
		buttonWMSLocationBrowse.setText("Browse...");
	}

	public Button getButtonProjectLocationBrowse() {
		return buttonProjectLocationBrowse;
	}

	/**
	 * Replaces only the stored reference; the button already placed in the layout stays on screen.
	 */
	public void setButtonProjectLocationBrowse(Button buttonProjectLocationBrowse) {
		this.buttonProjectLocationBrowse = buttonProjectLocationBrowse;
	}

	public Button getButtonWMSLocationBrowse() {
		return buttonWMSLocationBrowse;
	}

	public void setButtonWMSLocationBrowse(Button buttonWMSLocationBrowse) {
		this.buttonWMSLocationBrowse = buttonWMSLocationBrowse;
	}

	public Button getCheckBoxLocationUseDefault() {
		return checkBoxLocationUseDefault;
	}

	public void setCheckBoxLocationUseDefault(Button checkBoxLocationUseDefault) {
		this.checkBoxLocationUseDefault = checkBoxLocationUseDefault;
	}

	public Text getTextOutputFolder() {
		return textOutputFolder;
	}

	public void setTextOutputFolder(Text textOutputFolder) {
		this.textOutputFolder = textOutputFolder;
	}

	public Text getTextProjectLocation() {
		return textProjectLocation;
	}

	public void setTextProjectLocation(Text textProjectLocation) {
		this.textProjectLocation = textProjectLocation;
	}

	public Text getTextProjectName() {
		return textProjectName;
	}

	public void setTextProjectName(Text textProjectName) {
		this.textProjectName = textProjectName;
	}

	public Text getTextSourceFolder() {
		return textSourceFolder;
	}

	public void setTextSourceFolder(Text textSourceFolder) {
		this.textSourceFolder = textSourceFolder;
	}

	public Text getTextWMSLocation() {
		return textWMSLocation;
	}

	public void setTextWMSLocation(Text textWMSLocation) {
		this.textWMSLocation = textWMSLocation;
	}

	
	
}
