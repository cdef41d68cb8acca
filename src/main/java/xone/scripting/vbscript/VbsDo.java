/*
 * Shared base for the Do loop statements. It holds the control expression and the body block that
 * subclasses run in Execute, and it prints both in Dump. Body statements are collected into a
 * VbsBlock that is created on the first AddBody call and numbered one line after the loop.
 */
package xone.scripting.vbscript;

import xone.interfaces.ExecuteItem;

abstract public class VbsDo extends ExecuteItem {
    public VbsDo( int CodeLine ) {
      super( CodeLine );   
    }
    
    public void AddBody(ExecuteItem Body) {
   	    // The body block exists only after the first AddBody call.
   	    if( m_body == null )   	   
   	        m_body = new VbsBlock(codeLine + 1);
   	
        // Null statements are dropped by VbsBlock.Add.
        m_body.Add(Body);
    }

    public void setExpression( ExpressionItem Expression ) 
    {
      m_expression = Expression;
    }
    
    public ExpressionItem getExpression()
    {
      return m_expression;
    }
    
    public void Dump(int TabCount) {
      String strLog;
      String strLeader = GenerateLeader(TabCount);

      strLog = strLeader + "CVbsDo<" + hashCode() + ">\r\n";
      System.out.print(strLog);

      if( m_expression != null )
      {
          strLog = strLeader + "\tExpression:\r\n";
        System.out.print(strLog);

        m_expression.Dump( TabCount + 2 );
      }

      if( m_body != null ) {
          strLog = strLeader + "\tCode:\r\n";
        System.out.print(strLog);
        m_body.Dump( TabCount + 2 );
      }
    }

    protected VbsBlock m_body;
    protected ExpressionItem m_expression;
}
