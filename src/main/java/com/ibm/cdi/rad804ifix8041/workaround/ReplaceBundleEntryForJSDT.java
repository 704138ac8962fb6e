/*
 * Repairs a profile's bundles.properties during an update by rewriting five JavaScript-tooling
 * entries that list both an older bundle and its patch, so that each entry lists only the patch.
 * evaluate adapts the context to the running agent job and builds the file path from the
 * cic.appDataLocation property and the profile id. It then calls checkBundlePropForError to scan
 * the file and, only if that finds a bad entry, replaceBundlePropForError to rewrite it. Both
 * helpers use the same five WRONG/GOOD pairs, the same encoding and the same line-by-line
 * substring matching, so they must be changed together. evaluate returns an OK status whichever
 * branch it takes.
 */
package com.ibm.cdi.rad804ifix8041.workaround;

import com.ibm.cic.agent.core.api.IAgentJob;
import com.ibm.cic.agent.core.api.IProfile;
import com.ibm.cic.common.core.model.ISelectionExpression;
import com.ibm.cic.common.logging.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ReplaceBundleEntryForJSDT implements ISelectionExpression {
	
    public static final String PLUGIN_ID="com.ibm.cdi.rad804ifix8041.workaround";
    public static final String BUNDLE_FILE="bundles.properties";
    
    /**
     * Replacement text for a matched line, in which the key maps to the patch bundle alone. Each
     * GOOD constant pairs with the WRONG constant that has the same suffix.
     */
    public static final String GOOD_JSDT_CORE="org.eclipse.wst.jsdt.core=org.eclipse.wst.jsdt.feature.feature;org.eclipse.wst.jsdt.core.patch_1.1.11.v20120502_1534|1.1.11.v20120502_1534|5|RESOLVED";
    public static final String GOOD_JSDT_MANI="org.eclipse.wst.jsdt.manipulation=org.eclipse.wst.jsdt.feature.feature;org.eclipse.wst.jsdt.manipulation.patch_1.0.400.v20120502_1534|1.0.400.v20120502_1534|5|RESOLVED";
    public static final String GOOD_JSDT_SUPPORT_FF="org.eclipse.wst.jsdt.support.firefox=org.eclipse.wst.jsdt.feature.feature;org.eclipse.wst.jsdt.support.firefox.patch_1.0.500.v20120502_1534|1.0.500.v20120502_1534|5|RESOLVED";
    public static final String GOOD_JSDT_SUPPORT_IE="org.eclipse.wst.jsdt.support.ie=org.eclipse.wst.jsdt.feature.feature;org.eclipse.wst.jsdt.support.ie.patch_1.0.500.v20120502_1534|1.0.500.v20120502_1534|5|RESOLVED";
    public static final String GOOD_JSDT_UI="org.eclipse.wst.jsdt.ui=org.eclipse.wst.jsdt.feature.feature;org.eclipse.wst.jsdt.ui.patch_1.1.9.v20120502_1534|1.1.9.v20120502_1534|5|RESOLVED";
    
    
    /**
     * The "\\n" here is a literal backslash followed by n, not a line break. The whole value
     * therefore sits on one physical line of the file and can be matched against a single readLine
     * result. It lists the older bundle first and the patch second.
     */
    public static final String WRONG_JSDT_CORE="org.eclipse.wst.jsdt.core=org.eclipse.wst.jsdt.feature.feature;org.eclipse.wst.jsdt.core_1.1.8.v201109150205|1.1.8.v201109150205|5|RESOLVED\\n" +
    		"org.eclipse.wst.jsdt.feature.feature;org.eclipse.wst.jsdt.core.patch_1.1.11.v20120502_1534|1.1.11.v20120502_1534|5|RESOLVED";
    public static final String WRONG_JSDT_MANI="org.eclipse.wst.jsdt.manipulation=org.eclipse.wst.jsdt.feature.feature;org.eclipse.wst.jsdt.manipulation_1.0.200.v201004150600|1.0.200.v201004150600|5|RESOLVED\\n" +
			"org.eclipse.wst.jsdt.feature.feature;org.eclipse.wst.jsdt.manipulation.patch_1.0.400.v20120502_1534|1.0.400.v20120502_1534|5|RESOLVED";
    public static final String WRONG_JSDT_SUPPORT_FF="org.eclipse.wst.jsdt.support.firefox=org.eclipse.wst.jsdt.feature.feature;org.eclipse.wst.jsdt.support.firefox_1.0.300.v201004150600|1.0.300.v201004150600|5|RESOLVED\\n" +
			"org.eclipse.wst.jsdt.feature.feature;org.eclipse.wst.jsdt.support.firefox.patch_1.0.500.v20120502_1534|1.0.500.v20120502_1534|5|RESOLVED";
    public static final String WRONG_JSDT_SUPPORT_IE="org.eclipse.wst.jsdt.support.ie=org.eclipse.wst.jsdt.feature.feature;org.eclipse.wst.jsdt.support.ie_1.0.300.v201004150600|1.0.300.v201004150600|5|RESOLVED\\n" +
			"org.eclipse.wst.jsdt.feature.feature;org.eclipse.wst.jsdt.support.ie.patch_1.0.500.v20120502_1534|1.0.500.v20120502_1534|5|RESOLVED";
    public static final String WRONG_JSDT_UI="org.eclipse.wst.jsdt.ui=org.eclipse.wst.jsdt.feature.feature;org.eclipse.wst.jsdt.ui_1.1.7.v201109150205|1.1.7.v201109150205|5|RESOLVED\\n" +
			"org.eclipse.wst.jsdt.feature.feature;org.eclipse.wst.jsdt.ui.patch_1.1.9.v20120502_1534|1.1.9.v20120502_1534|5|RESOLVED";
    
    
    
    /**
     * Platform separator used when rebuilding the file, so every rewritten line ends with it
     * whatever line endings the file had before.
     */
    public static final String NEWLINE=System.getProperty("line.separator");
	
	public IStatus evaluate(EvaluationContext context) {
		IAdaptable adaptable= (IAdaptable) context;
		Logger.getLogger(getClass()).debug("App Data location = cic.appDataLocation");
		IAgentJob job = adaptable.getAdapter(IAgentJob.class);
		// Only update jobs are examined; any other job falls straight through to the OK status.
		if (job.isUpdate()){
			IProfile profile = job.getAssociatedProfile();
			Logger.getLogger(getClass()).debug("Profile id = " + profile.getProfileId());
						
			// now try to locate bundles.properties file
			File bundleFile = locateBundlePropForProfile(job.getAssociatedProfile());
			Logger.getLogger(getClass()).debug("bundleFile = " + bundleFile);
			Logger.getLogger(getClass()).debug("bundleFile.exists() = " + bundleFile.exists());
			// A missing file is not treated as an error; nothing is done.
			if (bundleFile.exists()){
				// try to open the file and check for error
				boolean rc = checkBundlePropForError(bundleFile);
				Logger.getLogger(getClass()).debug("rc = " + rc);
				// The file is rewritten only when the scan found a bad entry, so a file that is
				// already correct is never touched.
				if (rc){
					boolean success = replaceBundlePropForError(bundleFile);
					if (success){
						Logger.getLogger(getClass()).debug("Replace successful");
						Logger.getLogger().info("Invalid 804ifix1,8041 entries in bundles.properties has been replaced.");
					}
				}
			}
		}
		return Status.OK_STATUS;	
	}
	
	
	// private helper methods
	private File locateBundlePropForProfile(IProfile profile){
		// The path is
		// appDataLocation/adapters/eclipse/<profileId>/com.ibm.sdp.eclipse.ide/bundles.properties.
		// If the property is unset, concatenation yields a path starting with "null", which then
		// fails the exists check in evaluate.
		File bundleFile = new File(System.getProperty("cic.appDataLocation") + 
				"/adapters/eclipse/" + profile.getProfileId() + "/com.ibm.sdp.eclipse.ide/" + BUNDLE_FILE);
		return bundleFile;
	}
	
	/**
	 * The same charset is used for both reading and writing, so the rewrite keeps the file in the
	 * encoding this JVM used to decode it.
	 */
	private static final String DEFAULT_ENCODING=System.getProperty("file.encoding");
	
	private boolean checkBundlePropForError(File bundleFile){
		boolean foundBadline = false;
		BufferedReader in=null;
		
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(bundleFile), DEFAULT_ENCODING));
			String line = null;
			// Every line is scanned with no early exit, and the result is true if any line
			// contains any of the five wrong entries as a substring. A read error is printed, and
			// whatever was found before it is returned.
			while((line = in.readLine()) != null) {
            	if (line.indexOf(WRONG_JSDT_CORE) >= 0 ) {
            		foundBadline = true;
            	}
            	if (line.indexOf(WRONG_JSDT_MANI) >= 0 ) {
            		foundBadline = true;
            	}
            	if (line.indexOf(WRONG_JSDT_SUPPORT_FF) >= 0 ) {
            		foundBadline = true;
            	}
            	if (line.indexOf(WRONG_JSDT_SUPPORT_IE) >= 0 ) {
            		foundBadline = true;
            	}
            	if (line.indexOf(WRONG_JSDT_UI) >= 0 ) {
            		foundBadline = true;
            	}

			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			if (in != null) {
				try{
					in.close();
				} catch (IOException e){
					e.printStackTrace();
				}
			}
		}
		return foundBadline;

	}
	
	private boolean replaceBundlePropForError(File bundleFile){
		BufferedReader in=null;
		StringBuffer sb = new StringBuffer();
		try{
			in = new BufferedReader(new InputStreamReader(new FileInputStream(bundleFile), DEFAULT_ENCODING));
			String line = null;
			while((line = in.readLine()) != null) {
            	// A matching line is replaced whole, which drops anything else it held. For
            	// example, the ui line holding ui_1.1.7, then the literal \n, then ui.patch_1.1.9
            	// becomes GOOD_JSDT_UI, which maps the key to ui.patch_1.1.9 only. The later
            	// checks test the replaced text, which contains no wrong string because no GOOD
            	// constant names an older bundle.
            	if (line.indexOf(WRONG_JSDT_CORE) >= 0 ) {
            		line  = GOOD_JSDT_CORE;
            	}
            	if (line.indexOf(WRONG_JSDT_MANI) >= 0 ) {
            		line  = GOOD_JSDT_MANI;
            	}
            	if (line.indexOf(WRONG_JSDT_SUPPORT_FF) >= 0 ) {
            		line  = GOOD_JSDT_SUPPORT_FF;
            	}
            	if (line.indexOf(WRONG_JSDT_SUPPORT_IE) >= 0 ) {
            		line  = GOOD_JSDT_SUPPORT_IE;
            	}
            	if (line.indexOf(WRONG_JSDT_UI) >= 0 ) {
            		line  = GOOD_JSDT_UI;
            	}
            	
				// Unmatched lines are copied as read, and every line, including the last, gets a
				// NEWLINE appended.
				sb.append(line);
				sb.append(NEWLINE);

			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try{
					in.close();
				} catch (IOException e){
					e.printStackTrace();
				}
				
			}
		}
		
		
		// The returned flag reflects only the write, and it turns false only when writing throws
		// an IOException.
		boolean isWriteSuccess = true;
		PrintWriter outFile=null;
		try{
			// Opening the FileOutputStream truncates the file, so the whole file is replaced by
			// the content rebuilt in sb.
			OutputStreamWriter owriter = new OutputStreamWriter(new FileOutputStream(bundleFile), DEFAULT_ENCODING);
			owriter.write(sb.toString());
			owriter.flush();
			owriter.close();
		} catch (IOException e){
			e.printStackTrace();
			isWriteSuccess = false;
		} finally{
			if (outFile != null) {
				outFile.close();
			}
		}
		
		return isWriteSuccess;
	}
}
