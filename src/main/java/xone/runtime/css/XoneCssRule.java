/*
 * Holds the declarations of one CSS selector block as key-to-value strings, filled by the parser
 * through addRule and read back by key.
 */
package xone.runtime.css;

import java.util.Hashtable;

public class XoneCssRule  {
    private String m_strName;
    private Hashtable<String, String> m_lstRules;
    
    public XoneCssRule(String SelectorName) {
        m_strName = SelectorName;
        m_lstRules = new Hashtable<String, String>();
    }
    
    public String getName()
    {
        return m_strName;
    }

    public void addRule(String RuleKey, String RuleValue)
    {
        // A repeated key replaces the earlier value; keys are case-sensitive.
        m_lstRules.put(RuleKey.intern(), RuleValue);
    }
    
    public String getRuleValue(String RuleKey)
    {
    	if (m_lstRules.containsKey(RuleKey.intern()))
    		return m_lstRules.get(RuleKey.intern());
    	else
    		return null;
    }
    
    public boolean contains(String RuleKey)
    {
    	return m_lstRules.containsKey(RuleKey.intern());
    }
}
