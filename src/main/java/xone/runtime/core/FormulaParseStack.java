/*
 * Keeps formula tokens in a Vector used as a last-in, first-out stack. PushToken appends, and
 * PopToken removes from the end and returns null when the stack is empty. IsTopValue uses
 * FormulaUtils.IsOperator to tell operator strings from value tokens.
 */
package xone.runtime.core;

import com.pelvera.interfaces.IFormulaParseStack;

import java.util.Vector;

import xone.utils.FormulaUtils;

public class FormulaParseStack implements IFormulaParseStack
{
   private Vector<Object> m_tokens;

   public FormulaParseStack()
   {
      m_tokens = new Vector<Object>();
   }

   public void Clear()
   {
      m_tokens.removeAllElements();
   }

   public void PushToken(Object Token)
   {
      m_tokens.addElement(Token);
   }

   public Object PopToken()
   {
      Object Token;

      if (m_tokens.size() == 0)
         Token = null;
      else
      {
         Token = m_tokens.lastElement();
         m_tokens.removeElementAt(m_tokens.size() - 1);
      }
      return Token;
   }

   /**
    * Checks the top token, the one PopToken returns. Non-strings and non-operator strings count
    * as values, and an empty stack gives false.
    */
   public boolean IsTopValue()
   {
      if (m_tokens.size() == 0)
         return false;
      else
      {
         Object Token = m_tokens.lastElement();
         if (!(Token instanceof String))
            return true;
         else if (!FormulaUtils.IsOperator(Token.toString()))
            return true;
         else
            return false;
      }
   }

   /**
    * Returns the live backing Vector, so changes made through it alter the stack; index 0 is the
    * bottom.
    */
   public Vector<Object> getTokenList() {
      return m_tokens;
   }

   public int getCount() {
      return m_tokens.size();
   }

   /**
    * Shallow copy: the new stack holds the same token objects in the same bottom-to-top order.
    */
   public IFormulaParseStack Clone() {
      FormulaParseStack other = new FormulaParseStack();
      for (int i = 0; i < m_tokens.size(); i++) {
         other.PushToken(m_tokens.get(i));
      }
      return other;
   }
}
