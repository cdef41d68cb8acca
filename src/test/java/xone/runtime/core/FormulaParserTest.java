package xone.runtime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneEvalData;

import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xone.localization.utils.XoneMessageHolder;

/** Formulas parsed once and evaluated against an object's fields, as the edit layouts do for disable-edit/visible. */
@RunWith(RobolectricTestRunner.class)
public class FormulaParserTest
{
	/** An object that answers only field reads. */
	private static IXoneObject host(final Map<String, Object> fields)
	{
		return (IXoneObject) Proxy.newProxyInstance(IXoneObject.class.getClassLoader(), new Class<?>[] { IXoneObject.class },
				(proxy, method, args) -> {
					if (method.getName().equals("get"))
						return fields.get(args[0]);
					throw new UnsupportedOperationException(method.getName());
				});
	}

	private static XoneEvalData condition(String sFormula, Map<String, Object> fields)
	{
		FormulaParser fp = new FormulaParser(new XoneMessageHolder());
		assertTrue(fp.ParseFormula(sFormula) != -1);
		return new XoneEvalData(fp, host(fields));
	}

	@Test
	public void evaluatesAConditionOnTheObjectsFields() throws Exception
	{
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("MAP_TOTAL", 7L);
		fields.put("MAP_ESTADO", "cerrado");
		// A field without a value is an operand like any other.
		fields.put("MAP_URGENTE", null);
		XoneEvalData eval = condition("[MAP_TOTAL] > 5 and [MAP_ESTADO] = 'cerrado' or [MAP_URGENTE] = 1", fields);
		eval.Evaluate();
		assertTrue(eval.getBoolValue());

		// The parsed formula is kept, so it evaluates again on changed fields.
		fields.put("MAP_TOTAL", 3L);
		eval.Invalidate();
		eval.Evaluate();
		assertFalse(eval.getBoolValue());

		fields.put("MAP_URGENTE", 1L);
		eval.Invalidate();
		eval.Evaluate();
		assertTrue(eval.getBoolValue());
	}

	@Test
	public void operatorsFollowTheirPriority() throws Exception
	{
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("IMPORTE", 200L);
		fields.put("DTO", 10L);
		String[] formulas = {
				"[IMPORTE] - [IMPORTE] * [DTO] / 100 = 180",
				"[IMPORTE]-[DTO]-[DTO]-[DTO] = 170",
				"([IMPORTE] + [DTO]) * 2 = 420",
				"[IMPORTE] > [DTO] + 189" };
		for (String sFormula : formulas) {
			XoneEvalData eval = condition(sFormula, fields);
			eval.Evaluate();
			assertTrue(sFormula, eval.getBoolValue());
		}
	}

	@Test
	public void comparesDatesInclusively() throws Exception
	{
		Map<String, Object> fields = new HashMap<String, Object>();
		Calendar alta = Calendar.getInstance();
		alta.setTimeInMillis(1709287200000L);
		fields.put("MAP_ALTA", alta);
		fields.put("MAP_BAJA", alta.clone());
		XoneEvalData eval = condition("[MAP_ALTA] >= [MAP_BAJA] and [MAP_ALTA] <= [MAP_BAJA]", fields);
		eval.Evaluate();
		assertTrue(eval.getBoolValue());

		((Calendar) fields.get("MAP_BAJA")).add(Calendar.DAY_OF_MONTH, 1);
		eval.Invalidate();
		eval.Evaluate();
		assertFalse(eval.getBoolValue());
	}

	@Test
	public void waitEndsAtItsTimeoutBeforeAnyEvaluation() throws Exception
	{
		XoneEvalData eval = condition("[A] = 1", new HashMap<String, Object>());
		Thread t = new Thread(() -> eval.Wait(5));
		t.start();
		t.join(2000);
		assertFalse(t.isAlive());
	}

	@Test
	public void theTopOfAParsedStackIsItsLastOperator() throws Exception
	{
		// "[A] + 1" is parsed to [A] 1 +: a value at the bottom, the operator on top
		FormulaParser fp = new FormulaParser(new XoneMessageHolder());
		assertTrue(fp.ParseFormula("[A] + 1") != -1);
		assertFalse(fp.m_stack.IsTopValue());
		assertEquals("+", fp.m_stack.PopToken());
		assertTrue(fp.m_stack.IsTopValue());
	}

	@Test
	public void rejectsBadFormulas() throws Exception
	{
		assertEquals(-1, new FormulaParser(new XoneMessageHolder()).ParseFormula("[A] = = 1"));
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("A", 1L);
		XoneEvalData eval = condition("[A] +", fields);
		try {
			eval.Evaluate();
			fail("an operator without its operands must fail");
		} catch (Exception e) {
			assertTrue(e.getMessage().endsWith("[A] +"));
		}
	}
}
