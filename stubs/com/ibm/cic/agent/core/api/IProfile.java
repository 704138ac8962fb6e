// Stand-in for the installer agent's API: only the members that the plug-in calls.
package com.ibm.cic.agent.core.api;

public interface IProfile {

	String getProfileId();
}
