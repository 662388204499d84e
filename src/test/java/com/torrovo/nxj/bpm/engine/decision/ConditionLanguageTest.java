/*
 * Tests of the condition language, used directly through Evaluator and Validator and as a separate
 * program. eval builds a fresh Evaluator for each call over fixed operand values. Other tests run
 * TestMain in a child JVM, compare validation messages, and resolve operands through
 * DesignerOperandRetriever over a small process tree. The remaining tests cover precedence,
 * arithmetic, strings compared with numbers, and names written as words or as ${...} label paths.
 */
package com.torrovo.nxj.bpm.engine.decision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.decision.parse.ParseException;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.engine.processMediation.ProcessMediationObject;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The condition language: TestMain, validation, and the evaluator's rules.
 */
public class ConditionLanguageTest {

	/**
	 * The values are strings; the evaluator decides whether each acts as a number, for example
	 * "2.2" in a + b, or as text, for example "foo".
	 */
	private boolean eval(String expression) throws Exception {
		TestOperandRetriever retriever = new TestOperandRetriever();
		retriever.setValue("a", "1");
		retriever.setValue("b", "2.2");
		retriever.setValue("c", "foo");
		retriever.setValue("Process Title", "Invoice");
		retriever.setValue("../Order/Amount", "150");
		Evaluator evaluator = new Evaluator();
		evaluator.setOperandRetriever(retriever);
		return evaluator.evaluate(expression);
	}

	@Test
	public void testMainEvaluatesEachLineOfStandardInput() throws Exception {
		// Runs TestMain in a new JVM with this test's classpath and merges its error output into
		// its standard output. Closing its input ends the lines it reads.
		java.lang.Process java = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), TestMain.class.getName()).redirectErrorStream(true).start();
		try (OutputStream in = java.getOutputStream()) {
			// Five expressions and a blank line: a sum, a string test, a modulo, an unclosed
			// parenthesis and an unknown operand d.
			in.write("a + b > 3\nc = \"foo\" && !(a > b)\n${a} * 2 % 3 = 2\n(a\nd > 1\n\n".getBytes(StandardCharsets.UTF_8));
		}
		String out = new String(java.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, java.waitFor());
		// Before the first result TestMain prints its sample operands, then shows each parse with
		// parentheses added; 1 + 2.2 = 3.2 is greater than 3.
		assertTrue(out.startsWith("a = 1\nb = 2.2\nc = foo\nOperands:\n\ta\n\tb\nExpression:\n((a+b) > 3)\nParsed OK\nResult = true\n"), out);
		assertTrue(out.contains("((c = \"foo\") && !(a > b))\nParsed OK\nResult = true\n"), out);
		// 1 * 2 = 2 and 2 % 3 = 2, so the test holds; * and % print at one level, applied left to
		// right.
		assertTrue(out.contains("((a*2%3) = 2)\nParsed OK\nResult = true\n"), out);
		// "(a" runs out of input at column 2 before its closing parenthesis.
		assertTrue(out.contains("Encountered \"<EOF>\" at line 1, column 2."), out);
		assertTrue(out.contains("Parse exception\n"), out);
		// The output ends with d's error, so the blank last line adds nothing to it.
		assertTrue(out.endsWith("Operand not found: d\nEvaluation exception\n"), out);
	}

	@Test
	public void validationGivesTheParserMessageOrOK() {
		// "a >" needs a right-hand side, so the parser stops at column 3.
		assertTrue(new DecisionBooleanExpression("x", "a >").performExpressionValidition().startsWith("Encountered \"<EOF>\" at line 1, column 3."));
		assertEquals(DecisionBooleanExpression.RESULT_OK, new DecisionBooleanExpression("x", "a > 1").performExpressionValidition());
		// a character that is no token is a lexical error, reported as a ParseException
		assertThrows(ParseException.class, () -> new Validator().validate("a ; b"));
	}

	@Test
	public void designerRetrieverFindsOperandsByLabelSubprocessPathAndFullPath() throws Exception {
		// Keyed by BPMObjectId, which is how the retriever looks up the ids stored on each
		// process.
		Map objects = new HashMap();
		Process root = new Process();
		root.setLabel("Root");
		Process order = new Process();
		order.setLabel("Order");
		order.setParent(id(root));
		root.addSubprocess(id(order));
		root.addOperand(id(put(objects, operand("Amount", "5"))));
		order.addOperand(id(put(objects, operand("Amount", "70"))));
		put(objects, root);
		put(objects, order);
		Evaluator evaluator = new Evaluator();
		evaluator.setOperandRetriever(new DesignerOperandRetriever(objects, root));
		// A bare label resolves in the root process (5); "Order/Amount" goes through the
		// subprocess and "/Root/Order/Amount" starts at the root, both giving 70.
		assertTrue(evaluator.evaluate("Amount = 5"));
		assertTrue(evaluator.evaluate("${Order/Amount} = 70"));
		assertTrue(evaluator.evaluate("${/Root/Order/Amount} = 70"));
		EvaluationException missing = assertThrows(EvaluationException.class, () -> evaluator.evaluate("${Order/Total} = 1"));
		assertEquals("Could not find operand \"Order/Total\"", missing.getMessage());
		// An unknown subprocess in a full path fails in the same way as an unknown operand.
		assertThrows(EvaluationException.class, () -> evaluator.evaluate("${/Root/Shipping/Amount} = 5"));
	}

	@Test
	public void orBindsLooserThanAndWhichBindsLooserThanComparisons() throws Exception {
		// Read as 1 = 1 || (1 = 2 && 1 = 2), which is true; grouping the || first makes it false.
		assertTrue(eval("1 = 1 || 1 = 2 && 1 = 2"));
		assertFalse(eval("(1 = 1 || 1 = 2) && 1 = 2"));
		assertTrue(eval("a < b and b > a or 1 = 2"));
		assertTrue(eval("a == 1 && a <= 1 && a >= 1 && a != 2"));
	}

	@Test
	public void arithmeticKeepsPrecedenceAndGoesLeftToRight() throws Exception {
		assertTrue(eval("2 + 3 * 4 = 14"));
		// Left to right: (10 - 4) - 3 = 3, where 10 - (4 - 3) would give 9.
		assertTrue(eval("10 - 4 - 3 = 3"));
		// Division is not cut to an integer: 7 / 2 gives 3.5.
		assertTrue(eval("7 / 2 = 3.5"));
		assertTrue(eval("7 % 4 = 3"));
		assertTrue(eval("(2 + 3) * 4 = 20"));
		// 0x10 is hexadecimal 16 and 010 is octal 8, so the sum is 24.
		assertTrue(eval("0x10 + 010 = 24"));
		assertTrue(eval("1.5e2 = 150"));
	}

	@Test
	public void unaryMinusAndNot() throws Exception {
		assertTrue(eval("-3 + 5 = 2"));
		assertTrue(eval("2 - -3 = 5"));
		assertTrue(eval("!(a > b)"));
		assertFalse(eval("not a = 1"));
		assertTrue(eval("!!a = 1"));
	}

	@Test
	public void stringsCompareAsTextAndAgainstNumbersAsNumbers() throws Exception {
		assertTrue(eval("c = \"foo\""));
		assertTrue(eval("'foo' = \"foo\""));
		assertTrue(eval("c + \"bar\" = 'foobar'"));
		// A numeric string against a number compares as numbers: "9" < 10 holds, although as text
		// "9" sorts after "10".
		assertTrue(eval("\"10\" = 10"));
		assertTrue(eval("\"9\" < 10"));
		// "foo" is not a number, so ordering it against 1 is an evaluation error.
		assertThrows(EvaluationException.class, () -> eval("c > 1"));
	}

	@Test
	public void operandNamesAreWordsOrLabelPaths() throws Exception {
		// A plain name may hold a space, as in "Process Title"; a label path needs the ${...}
		// form.
		assertTrue(eval("Process Title = \"Invoice\""));
		assertTrue(eval("${../Order/Amount} > 100"));
		List names = new ArrayList();
		Evaluator evaluator = new Evaluator();
		// This retriever records each name it is asked for and gives every operand the value 1, so
		// 1 + 1 + 1 = 3. The names arrive in order of appearance, exactly as written inside ${}.
		evaluator.setOperandRetriever((name, v) -> { names.add(name); v.setLong(1); });
		evaluator.evaluate("${./Step 2/Amount} + ${/Root/x} + ${Order/Amount} = 3");
		assertEquals(List.of("./Step 2/Amount", "/Root/x", "Order/Amount"), names);
	}

	private static Operand operand(String label, String value) throws Exception {
		Operand operand = new Operand();
		operand.setLabel(label);
		operand.setIndexValue(value);
		return operand;
	}

	/**
	 * Returns its argument so a call can be nested inside id(...).
	 */
	private static ProcessMediationObject put(Map objects, ProcessMediationObject o) {
		objects.put(id(o), o);
		return o;
	}

	private static BPMObjectId id(ProcessMediationObject o) {
		return new BPMObjectId(o.getId());
	}
}
