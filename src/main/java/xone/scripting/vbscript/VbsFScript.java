/*
 * Ties a source-line buffer to a parser for one named module: callers add text with AddLines, then
 * RunCode parses every loaded line into a VbsScript owned by this object, either whole or with
 * FunctionName passed to the parser. Reset clears both the lines and the parser state.
 */
package xone.scripting.vbscript;

import xone.interfaces.XoneScriptException;
import xone.localization.utils.XoneMessageHolder;

public class VbsFScript
{
    private XoneMessageHolder m_messages;
    protected String m_strModuleName;
    protected VbsLineLoader m_code;
    protected VbsParser m_parser;

    public VbsFScript(String ModuleName, XoneMessageHolder Messages)
    {
        m_messages = Messages;
        m_strModuleName = ModuleName;
        m_code = new VbsLineLoader();
        m_parser = new VbsParser(this);
        m_parser.SetCode(m_code);
    }

    public void Reset()
    {
        m_code.Reset();
        m_parser.Reset();
    }

    public void AddLines(String LineBuffer)
    {
        m_code.AddLines(LineBuffer);
    }

    public VbsScript RunCode() throws XoneScriptException
    {
        m_parser.Reset();
        VbsScript sc = m_parser.Parse(m_strModuleName, 0, m_code.getLineCount() - 1);
        if (sc != null)
            sc.setOwner(this);
        return sc;
    }

    public VbsScript RunCode(String FunctionName) throws XoneScriptException
    {
        m_parser.Reset();
        VbsScript sc = m_parser.Parse(m_strModuleName, 0, m_code.getLineCount() - 1, FunctionName);
        if (sc != null)
            sc.setOwner(this);
        return sc;
    }

    /**
     * With the loader's current line at 0 this is a full RunCode; otherwise parsing resumes at the
     * line after the current one, without resetting the parser or setting the owner of the result.
     */
    public VbsScript Cont() throws XoneScriptException
    {
        return m_code.getCurrentLine() == 0 ? RunCode() :
            m_parser.Parse(m_strModuleName, m_code.getCurrentLine() + 1, m_code.getLineCount() - 1);
    }

    public String GetLine(int Index)
    {
        return m_code.GetLine(Index);
    }

    public VbsLineLoader getLineLoader()
    {
        return m_code;
    }

    public String getModuleName()
    {
        return m_strModuleName;
    }

    public XoneMessageHolder getMessageHolder()
    {
        return m_messages;
    }

}
