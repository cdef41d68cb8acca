package xone.scripting.vbscript;

import java.util.Vector;

/**
 * The source lines of one module. Text is split at line ends; the parser marks the line it last
 * read as the current one.
 */
public class VbsLineLoader
{
	private Vector<String> m_lines;
	private int m_nCurrentLine;

	public VbsLineLoader()
	{
		m_lines = new Vector<String>();
		m_nCurrentLine = 0;
	}

	/**
	 * Appends every line of the buffer. "\r\n", "\n" and "\r" all end a line.
	 */
	public void AddLines(String LineBuffer)
	{
		if (LineBuffer == null)
			return;
		String[] lines = LineBuffer.split("\r\n|\n|\r", -1);
		for (int i = 0; i < lines.length; i++)
			m_lines.addElement(lines[i]);
	}

	public void Reset()
	{
		m_lines.removeAllElements();
		m_nCurrentLine = 0;
	}

	/**
	 * Returns the line at Index, or null outside the loaded range.
	 */
	public String GetLine(int Index)
	{
		if (Index < 0 || Index >= m_lines.size())
			return null;
		return m_lines.elementAt(Index);
	}

	public int getLineCount()
	{
		return m_lines.size();
	}

	public int getCurrentLine()
	{
		return m_nCurrentLine;
	}

	void setCurrentLine(int value)
	{
		m_nCurrentLine = value;
	}
}
