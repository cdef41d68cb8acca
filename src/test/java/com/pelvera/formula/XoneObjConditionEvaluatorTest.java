package com.pelvera.formula;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvera.interfaces.IXoneObject;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The "field op value" conditions that the controls read from disableedit/disablevisible, through FormulaUtils.evalFormula. */
@RunWith(RobolectricTestRunner.class)
public class XoneObjConditionEvaluatorTest
{
	/** An object that answers only field reads. */
	private static IXoneObject host(final Map<String, Object> fields)
	{
		return (IXoneObject) Proxy.newProxyInstance(IXoneObject.class.getClassLoader(), new Class<?>[] { IXoneObject.class },
				(proxy, method, args) -> {
					if (method.getName().equals("get"))
						return fields.get(args[0]);
					if (method.getName().equals("FieldExists"))
						return fields.containsKey(args[0]);
					throw new UnsupportedOperationException(method.getName());
				});
	}

	@Test
	public void evaluatesFieldConditions()
	{
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("MAP_TOTAL", 10L);
		fields.put("MAP_IMPORTE", 1000.0);
		fields.put("MAP_NOMBRE", "Ana Maria");
		fields.put("MAP_NOTA", null);
		IXoneObject obj = host(fields);

		// Numbers compare as numbers, other text as text; quotes may hold spaces.
		assertTrue(FormulaUtils.evalFormula(obj, "MAP_TOTAL>9"));
		assertTrue(FormulaUtils.evalFormula(obj, "MAP_IMPORTE=1000 and MAP_IMPORTE>200"));
		assertTrue(FormulaUtils.evalFormula(obj, "MAP_TOTAL>=10 and MAP_NOMBRE='Ana Maria'"));
		assertFalse(FormulaUtils.evalFormula(obj, "MAP_NOMBRE<>'Ana Maria'"));
		assertTrue(FormulaUtils.evalFormula(obj, "MAP_NOTA=''"));
		// Terms join strictly left to right: (true or x) and false.
		assertFalse(FormulaUtils.evalFormula(obj, "MAP_TOTAL=10 or MAP_TOTAL=1 and MAP_TOTAL=2"));
		// No formula, or one without an operator, gives false.
		assertFalse(FormulaUtils.evalFormula(obj, ""));
		assertFalse(FormulaUtils.evalFormula(obj, "MAP_TOTAL"));
	}

	@Test
	public void comparesALastFieldToAnEmptyValue()
	{
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("MAP_TOTAL", 10L);
		fields.put("MAP_NOTA", null);

		assertTrue(FormulaUtils.evalFormula(host(fields), "MAP_TOTAL=10 and MAP_NOTA="));
	}
}
