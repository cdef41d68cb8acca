/*
 * Evaluates simple condition formulas such as "STATUS=1 and TOTAL>100" against an IXoneObject's
 * fields. The string overload splits the formula into clauses at spaces that fall outside single
 * quotes. Each left side is resolved to a field value or kept as literal text, compared with
 * EvalCondition, and folded into a running result by the connector word between clauses. The node
 * overload first fetches the formula text from the object's node properties and then delegates.
 * Any exception leaves the caller's default as the result.
 */
package com.pelvera.formula;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneObject;

import xone.utils.StringUtils;

public class XoneObjConditionEvaluator
{
	/**
	 * Operators are built from runs of these characters, which gives forms such as "=", "<>",
	 * "!=", ">=" and "<=".
	 */
	private final static String OperatorChars = "=<>!";
	/**
	 * Returns the index of the first operator character in Value and, when aCreateOper is set, the
	 * full operator text. When no operator is found, pos is 0 and sOper is null, the same pos as
	 * an operator at index 0.
	 */
	private static CheckPosition ChkMarkPos(int  StartIndex, String Value, boolean aCreateOper)
	{
		int     nOut = 0;
		CheckPosition   ck = new CheckPosition();
		ck.sOper = null;
		ck.pos = 0;
			int nLenValue = Value.length();
			int nLenArr = OperatorChars.length();
			for(int i = 0; i < nLenValue; i++) 
			{
				for(int j = 0; j < nLenArr; j++) 
				{
					if (Value.charAt(i) == OperatorChars.charAt(j)) 
					{
						nOut = i;
						int k=1;
						StringBuilder sOper = new StringBuilder(String.valueOf(OperatorChars.charAt(j)));
						if (i+k < nLenValue) OperatorChars.indexOf(Value.substring(i+k, i+k+1),0);
				    	int indexOf = 0;
				    	// Extends the operator while the next characters are also in OperatorChars;
				    	// "a>=5" gives pos 1 and ">=".
				    	while(i+k < nLenValue && (indexOf = OperatorChars.indexOf(Value.substring(i+k, i+k+1),0))>=0)
				    	{
				    		sOper.append(OperatorChars.charAt(indexOf));
				    		k=k+1;	
				    	}
						if (!aCreateOper)
						{
							ck.sOper = null;
						}
						else
						{
							ck.sOper = sOper.toString();
						}
						ck.pos  = nOut;     
						return ck;
					}
				}
			}

		ck.pos = nOut;
		ck.sOper = null;
		return ck;
	}
	
	
	/**
	 * Compares as numbers when both sides parse, otherwise as text. "10">"9" is true as numbers,
	 * but "a10">"a9" is false as text. An unknown operator yields true.
	 */
	private static boolean EvalCondition(String Find, String v1, String v2)
	{
		// Starts true, and each branch below can only clear it.
		boolean bOut = true;
		
		double nv1=0;
		double nv2=0;
		boolean bNumbers=false;
		try 
		{
			// Decimal fields read as "0.0", which must equal "0".
			nv1 = Double.parseDouble(v1);
			nv2 = Double.parseDouble(v2);
			// Reached only when both sides parse, so "abc" on either side forces text comparison,
			// while "5" and "5.0" compare as equal numbers.
			bNumbers=true;
		}catch (NumberFormatException e)
		{
			
		}
		
		if ("=".equals(Find))
		{
			if (bNumbers)
			{
				if (nv1 != nv2) 
					bOut = false;
				
			}
			else
			{
				if (!v1.equals(v2))
					bOut = false;
				
			}
		}
		else if (">".equals(Find))
		{
			if (bNumbers)
			{
				if (nv1 <= nv2) 
					bOut = false;
			}
			else
			{
				if (v1.compareTo(v2) <= 0) 
					bOut = false;
			}
		}
		else if ("<".equals(Find))
		{
			if (bNumbers)
			{
				if (nv1 >= nv2) 
					bOut = false;
			}
			else
			{
				if (v1.compareTo(v2) >= 0) 
					bOut = false;
			}
		}
		else if (">=".equals(Find))
		{
			if (bNumbers)
			{
				if (nv1 < nv2) 
					bOut = false;
			}
			else
			{
				if (v1.compareTo(v2) <= 0 && !v1.equals(v2))
					bOut = false;
			}
		}
		else if ("<=".equals(Find))
		{
			if (bNumbers)
			{
				if (nv1 > nv2) 
					bOut = false;
			}
			else
			{
				if (v1.compareTo(v2) >= 0 && !v1.equals(v2))
					bOut = false;
			}
		}
		else if ("<>".equals(Find) || "!=".equals(Find))
		{
			if (bNumbers)
			{
				if (nv1 == nv2)
					bOut = false;
			}
			else
			{
				if (v1.equals(v2))
					bOut = false;
			}
		}
		return bOut;
	}
	
	
	/**
	 * Looks up the formula for an item under the given node and evaluates it, returning aDefault
	 * on any lookup failure.
	 */
	public static boolean EvaluateConditionFormula(String NodeName, String ItemName, String FormulaField, boolean aDefault, IXoneObject m_obj)
	{
		boolean bOut = false;
		
		bOut = aDefault;
		try
		{
			String szFormula = m_obj.NodePropertyValue(NodeName, ItemName, FormulaField);
			// For "group", the value comes from the owner collection's group properties instead of
			// the object's own node.
			if (NodeName.equals("group")) {
				szFormula = m_obj.getOwnerCollection().GroupPropertyValue(ItemName, FormulaField);
			}
			// An empty formula on any node except "prop" falls back to the same item under the
			// "button" node.
			if (TextUtils.isEmpty(szFormula) && !"prop".equals(NodeName)) 
			{	
				szFormula = m_obj.NodePropertyValue("button", ItemName, FormulaField);
			}
			
			bOut = EvaluateConditionFormula(szFormula, aDefault, m_obj);
		}
		catch(Exception ex)
		{
			//No pasa nada, nos quedamos con el valor por defecto
		}
		
		return bOut;
	}
	
	public static boolean EvaluateConditionFormula(String szFormula, boolean aDefault, IXoneObject m_obj)
	{
		boolean  bOut = false;
		int      n;
		int      nEqual;
		String  st1;
		String  st2;
		CheckPosition ck;
		String sTmp;
		boolean  bEval;
		String sOper = null;
		
		// bOut is replaced only after every clause is processed, so an exception at any point
		// returns aDefault.
		bOut = aDefault;
		try
		{
			if (!TextUtils.isEmpty(szFormula))
			{
				bEval = bOut;
				int nspc = 0;
				ck = ChkMarkPos(0, szFormula, false);
				// A pos of 0 means either no operator or an operator as the first character, as in
				// "=1"; both return the default.
				if (ck.pos != 0)
				{
					
					String v1 ="";
					sTmp = szFormula.trim();
					do {
						// A clause ends at the first space that has an even number of quotes
						// before it. In "b='x y' and c=1", the space at index 4 follows one quote,
						// so the space at index 7 ends the clause.
						n = sTmp.indexOf(" ");
						if (n>0){
							boolean repetir = true;
							while (repetir){
								repetir=false;
								//Se estan contando las comillas de sTMP.substring(0,n)
								int quotes =0;
								for (int x=0; x<n; x++){
									if (sTmp.charAt(x)=='\''){
										quotes++;
									}
								}
								//Si son impares se buscará otro espacio
								if (quotes%2 !=0){
									n=sTmp.indexOf(" ", n+1);
									//Si no quedan espacios salimos del proceso
									if (n==-1){
										repetir=false;
										continue;
									}
									repetir=true;
								}
							}
						}
						//Si no se han encontrado mas espacios se leerá todo sTmp;
						if (n < 0)
							n = sTmp.length();
						
						// The search starts at the clause start, so the left side is sTmp[0, pos)
						// and the right side begins after the operator's full length.
						ck = ChkMarkPos(n, sTmp, true);
						nEqual = ck.pos;
						st1 = sTmp.substring(0, nEqual).trim();
						
						st2 = sTmp.substring(nEqual+ck.sOper.length(),n);
					
						// Quotes become spaces and are trimmed away, so 'x y' compares as "x y".
						st2 = st2.replace("'", " ").trim();
						
						//v1
						 if (m_obj.FieldExists(st1) )
						 {
							Object vl = m_obj.get(st1);
							if (vl==null){
								v1 = "";
							} else {
								v1 = StringUtils.SafeToString(vl);
							}
						 } else
							 v1 = st1;
						
						// Clauses combine left to right with no precedence, so "a=1 or b=2 and
						// c=3" is evaluated as ((a=1) or (b=2)) and (c=3).
						if (TextUtils.isEmpty(sOper))
						{
							bEval = EvalCondition(ck.sOper, v1, st2);
						}
						else
						{
							String sLowerOper = sOper.toLowerCase();
							if ("or".equals(sLowerOper))
							{
								if (bEval || EvalCondition(ck.sOper, v1, st2))
									bEval = true;
								else
									bEval = false;
							}
							else if ("and".equals(sLowerOper))
							{
								if (bEval && EvalCondition(ck.sOper, v1, st2))
									bEval = true;
								else
									bEval = false;
							}
							else
							{
								// Any connector other than "and" or "or" drops the running result
								// and keeps this clause's result alone.
								bEval = EvalCondition(ck.sOper, v1, st2);
							}
						}
						
						
						if (n < sTmp.length())
						{
							
							// After a clause, the next word is taken as the connector and the rest
							// as the next clause; for example, "and c=2" gives the connector "and"
							// and the clause "c=2".
							sTmp = sTmp.substring(n).trim();
							nspc = sTmp.indexOf(" ", 0);
							if (nspc >= 0)
							{
								sOper = sTmp.substring(0,nspc).trim();
								sTmp = sTmp.substring(nspc + 1).trim();
							}
						}
						else
						{
							// A clause that reached the end of the text ends the loop.
							sTmp = null;
						}
					} while (sTmp != null && sTmp.length()>0);
					bOut = bEval;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return bOut;
	}

}
