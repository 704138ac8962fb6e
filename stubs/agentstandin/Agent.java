// Stand-in for the installer agent, which is a host program and is not rebuilt here. It does the
// agent's part and no more: it makes the job and its profile, sets cic.appDataLocation and calls
// evaluate on the plug-in.
// Usage: <app data folder> <profile id> <update|install>
package agentstandin;

import com.ibm.cdi.rad804ifix8041.workaround.ReplaceBundleEntryForJSDT;
import com.ibm.cic.agent.core.api.IAgentJob;
import com.ibm.cic.agent.core.api.IProfile;
import com.ibm.cic.common.core.model.ISelectionExpression.EvaluationContext;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;

public class Agent {

	private static class Context implements EvaluationContext, IAdaptable {
		private final IAgentJob job;

		Context(IAgentJob job) {
			this.job = job;
		}

		public <T> T getAdapter(Class<T> adapter) {
			return adapter == IAgentJob.class ? adapter.cast(job) : null;
		}
	}

	public static IStatus run(String appDataLocation, String profileId, boolean update) {
		System.setProperty("cic.appDataLocation", appDataLocation);
		IProfile profile = () -> profileId;
		IAgentJob job = new IAgentJob() {
			public boolean isUpdate() {
				return update;
			}

			public IProfile getAssociatedProfile() {
				return profile;
			}
		};
		return new ReplaceBundleEntryForJSDT().evaluate(new Context(job));
	}

	public static void main(String[] args) {
		if (args.length != 3) {
			System.err.println("Usage: <app data folder> <profile id> <update|install>");
			System.exit(2);
		}
		System.out.println(run(args[0], args[1], "update".equals(args[2])));
	}
}
