/*
 * The README's example: does the engine's part for a decision node. It builds an
 * order with an Amount and a Decide activity, attaches the DecisionNodePolicy to
 * the activity's start, starts it and prints what changed.
 */
import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.decision.DecisionNodePolicy;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.engine.processMediation.Status;

import java.util.Arrays;
import java.util.HashSet;

public class DecisionNodeExample {

	public static void main(String[] args) throws Exception {
		// The first argument, if given, replaces the default amount "150"; with 150 the expression
		// below reads 150 > 100 and holds, while with 50 it does not.
		String amountValue = (args.length > 0) ? args[0] : "150";
		Process order = new Process();
		order.setLabel("Order");
		Operand amount = new Operand();
		amount.setLabel("Amount");
		amount.setIndexValue(amountValue);
		order.addOperand(new BPMObjectId(amount.getId()));
		Process decide = new Process();
		decide.setLabel("Decide");
		// Making Order the parent of Decide places Decide under the process that holds the Amount
		// operand.
		decide.setParent(new BPMObjectId(order.getId()));
		Status big = new Status("Big");
		// The second status takes its label from the policy's OTHERWISE_STATUS_LABEL constant, so
		// it matches that constant rather than a literal.
		Status otherwise = new Status(DecisionNodePolicy.OTHERWISE_STATUS_LABEL);
		decide.addDefinedStatus(new BPMObjectId(big.getId()));
		decide.addDefinedStatus(new BPMObjectId(otherwise.getId()));
		Policy policy = new Policy();
		policy.setLabel("Decision");
		policy.setEventName("ProcessStarted");
		policy.setEventSource(new BPMObjectId(decide.getId()));
		policy.setSourceCode(DecisionNodePolicy.class.getName());
		// The metadata pairs each name with the value after it: one expression, indexed 0, whose
		// "&gt;" is XML's escaped ">", and Status0 names the status "Big".
		policy.putAttribute("policyMetaData", "<parameters><name>ExpressionCount</name><value>1</value>"
				+ "<name>Expression0</name><value>${../Amount} &gt; 100</value><name>Status0</name><value>Big</value></parameters>");

		NavigatorProxy engine = new NavigatorProxy(null, null);
		// The engine is given every object built above, the policy included, before the start
		// call.
		engine.setObjects(new HashSet(Arrays.asList(order, amount, decide, big, otherwise, policy)));
		engine.startProcess(decide);

		Process decided = (Process) engine.get(new BPMObjectId(decide.getId()));
		System.out.println("Amount " + amountValue + ": Decide started " + decided.getStartDate() + ", finished " + decided.getEndDate());
		// The statuses are ids, so each one is cast and looked up in the engine to print its
		// label.
		for (Object statusId : decided.getStatuses()) {
			System.out.println("Decide holds the status " + engine.get((BPMObjectId) statusId).getLabel());
		}
	}
}
