// Stand-in for the installer agent's API: only the members that the plug-in calls.
package com.ibm.cic.common.core.model;

import org.eclipse.core.runtime.IStatus;

public interface ISelectionExpression {

	/** What the agent hands to evaluate; the plug-in casts it to IAdaptable. */
	interface EvaluationContext {
	}

	IStatus evaluate(EvaluationContext context);
}
