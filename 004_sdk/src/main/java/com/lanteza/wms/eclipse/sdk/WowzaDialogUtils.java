/*
 * Builds the scrollable group of check boxes from which a page picks the event methods to
 * generate. addClassEventMethods creates a titled group holding a fixed-size scrolled panel. It
 * then adds one check box per row of its table and records each box in the caller's map under a
 * CHECKBOX constant, so callers read the boxes by key rather than by position.
 */
package com.lanteza.wms.eclipse.sdk;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class WowzaDialogUtils
{
	/**
	 * Each constant is a map key, not a label. The text shown to the user comes from the second
	 * column of the table in addClassEventMethods.
	 */
	public static final String CHECKBOXONAPPSTART 	= "checkBoxOnAppStart"; //$NON-NLS-1$
	public static final String CHECKBOXONAPPSTOP 	= "checkBoxOnAppStop"; //$NON-NLS-1$
	public static final String CHECKBOXONCONNECT 	= "checkBoxOnConnect"; //$NON-NLS-1$
	public static final String CHECKBOXONCONNECTACCEPT 	= "checkBoxOnConnectAccept"; //$NON-NLS-1$
	public static final String CHECKBOXONCONNECTREJECT 	= "checkBoxOnConnectReject"; //$NON-NLS-1$
	public static final String CHECKBOXONDISCONNECT = "checkBoxOnDisconnect"; //$NON-NLS-1$
	public static final String CHECKBOXONSTREAMCREATE 	= "checkBoxOnStreamCreate"; //$NON-NLS-1$
	public static final String CHECKBOXONSTREAMDESTROY 	= "checkBoxOnStreamDestroy"; //$NON-NLS-1$
	
	public static final String CHECKBOXONHTTPSESSIONCREATE 	= "checkBoxOnHTTPSessionCreate"; //$NON-NLS-1$
	public static final String CHECKBOXONHTTPSESSIONDESTROY 	= "checkBoxOnHTTPSessionDestroy"; //$NON-NLS-1$
	public static final String CHECKBOXONHTTPCUPERTINOSTREAMINGSESSIONCREATE 	= "checkBoxOnHTTPCupertinoStreamingSessionCreate"; //$NON-NLS-1$
	public static final String CHECKBOXONHTTPCUPERTINOSTREAMINGSESSIONDESTROY 	= "checkBoxOnHTTPCupertinoStreamingSessionDestroy"; //$NON-NLS-1$

	public static final String CHECKBOXONHTTPSMOOTHSTREAMINGSESSIONCREATE 	= "checkBoxOnHTTPSmoothStreamingSessionCreate"; //$NON-NLS-1$
	public static final String CHECKBOXONHTTPSMOOTHSTREAMINGSESSIONDESTROY 	= "checkBoxOnHTTPSmoothStreamingSessionDestroy"; //$NON-NLS-1$
	public static final String CHECKBOXONRTPSESSIONCREATE 	= "checkBoxOnRTPSessionCreate"; //$NON-NLS-1$
	public static final String CHECKBOXONRTPSESSIONDESTROY	= "checkBoxOnRTPSessionDestroy"; //$NON-NLS-1$ 
	
	public static final String CHECKBOXONCALL					= "checkBoxOnCall"; //$NON-NLS-1$
	
	
	
    /**
     * checkBoxes is filled in place, so it must be non-null and writable. A key already present is
     * replaced by the new button.
     */
    public static Group addClassEventMethods(Composite overallComposite,GridData gridData1,Map<String, Button> checkBoxes)
    {
    	Group groupMethodEvents = null;
        groupMethodEvents = new Group(overallComposite, SWT.NONE);
        groupMethodEvents.setLayout(new GridLayout());
        groupMethodEvents.setText("Event Methods");
        groupMethodEvents.setLayoutData(gridData1);

        // forceSize gets no layout, so the fixed sizes set at the end with setSize stay as set
        // rather than being recomputed by a layout.
        Composite forceSize = new Composite(groupMethodEvents, SWT.NONE);
        
        // Only vertical scrolling is enabled, so text wider than the panel is clipped rather than
        // scrolled.
        ScrolledComposite sc1 = new ScrolledComposite(forceSize, SWT.V_SCROLL | SWT.BORDER);
            
        // the container page
        Composite c1 = new Composite(sc1, SWT.NONE);
        
        // A layout to arrange elements within the page
        GridLayout l1 = new GridLayout();
        l1.numColumns = 1;
        c1.setLayout(l1);
        
        // Seventeen rows of key and label, shown top to bottom in this order. A new event method
        // needs a key constant and a row here.
        String checkBoxData[][] =
        {
        		{ CHECKBOXONAPPSTART, "onAppStart" },
        		{ CHECKBOXONAPPSTOP, "onAppStop" },
        		{ CHECKBOXONCONNECT, "onConnect" },
        		{ CHECKBOXONCONNECTACCEPT, "onConnectAccept" },
        		{ CHECKBOXONCONNECTREJECT, "onConnectReject" },
        		{ CHECKBOXONDISCONNECT, "onDisconnect" },
        		{ CHECKBOXONSTREAMCREATE, "onStreamCreate" },
        		{ CHECKBOXONSTREAMDESTROY, "onStreamDestroy" },
        		
        		{ CHECKBOXONHTTPSESSIONCREATE, "onHTTPSessionCreate" },
        		{ CHECKBOXONHTTPSESSIONDESTROY, "onHTTPSessionDestroy" },
        		{ CHECKBOXONHTTPCUPERTINOSTREAMINGSESSIONCREATE, "onHTTPCupertinoStreamingSessionCreate" },
        		{ CHECKBOXONHTTPCUPERTINOSTREAMINGSESSIONDESTROY, "onHTTPCupertinoStreamingSessionDestroy" },
        		{ CHECKBOXONHTTPSMOOTHSTREAMINGSESSIONCREATE, "onHTTPSmoothStreamingSessionCreate" },
        		{ CHECKBOXONHTTPSMOOTHSTREAMINGSESSIONDESTROY, "onHTTPSmoothStreamingSessionDestroy" },
        		{ CHECKBOXONRTPSESSIONCREATE, "onRTPSessionCreate" },
        		{ CHECKBOXONRTPSESSIONDESTROY, "onRTPSessionDestroy" },
        		
        		{ CHECKBOXONCALL, "onCall" },
        };
        
        for(int i=0;i<checkBoxData.length;i++){
            Button button = new Button(c1, SWT.CHECK);
            button.setText(checkBoxData[i][1]);
            checkBoxes.put(checkBoxData[i][0], button);
        }
        
        
		// Set the minimum size
		c1.setSize(c1.computeSize (SWT.DEFAULT, SWT.DEFAULT));
		
		// Set the content for the scrolled composite
		sc1.setContent(c1);
		
	
		// The scroller and its parent both get the same fixed 302 by 200 size, since forceSize has
		// no layout to size sc1 for it.
		sc1.setSize(302, 200);
		forceSize.setSize(302, 200);
		
		return groupMethodEvents;
    }
}
