package xone.scripting.vbscript;

/**
 * An array declared by Dim, such as Dim a(10, 2). Each dimension holds its element count, one more
 * than the upper bound written in the source.
 */
public class VbsDefArray extends VbsVar
{
	protected int[] m_dimensions;

	public VbsDefArray(String Name, int[] Dimensions, int CodeLine)
	{
		super(Dimensions == null ? 0 : Dimensions.length, Name, CodeLine);
		m_dimensions = Dimensions == null ? new int[0] : Dimensions;
	}

	public int[] getDimensions()
	{
		return m_dimensions;
	}

	@Override
	public void Dump(int TabCount)
	{
		String strLeader = GenerateLeader(TabCount);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < m_dimensions.length; i++)
		{
			if (i > 0)
				sb.append(",");
			sb.append(m_dimensions[i]);
		}
		System.out.print(strLeader + "VbsDefArray<" + hashCode() + "> Name: " + GetName() + " Dimensions: (" + sb + ")\r\n");
	}
}
