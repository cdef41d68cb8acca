package com.pelvera.layout;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.properties.PropData;

import java.util.Iterator;
import java.util.LinkedHashMap;

import xone.utils.StringUtils;

public class XoneViewLayout {
	
	/**
	 * Returns the child at a zero-based index. Past the end it returns layout itself, and it
	 * returns null only when layout has no children.
	 */
	public static XoneLayout getElementPosition(XoneLayout layout , int position)
	{
		int i = 0;
		boolean hasEl = false;
		for(XoneLayout _ly : layout.values())
		{
			if(i == position)
				return _ly;
			hasEl = true;
			i++;
		}
		if(!hasEl)
			return null;
		return layout;
	}
	
	private XoneLayout _rootDocument;
	
	public void createStruc(IXoneCollection coll, int mask)
	{

		try {

			// The root has null propData, so findLayout never matches the root by name.
			_rootDocument = new XoneLayout(null, true, false, false);

			Integer nLastLine = 0;
			Integer nPosition = 0;

			boolean bIsDebug = coll.getOwnerApp().isDebugMode();
			
			if (bIsDebug)
				Utils.DebugLog("XoneUI.log", "CreateLayout Structure");

			nLastLine++;
			nPosition++; // Inicialmente, uma linha em branco
			
			//Inicializa o último prop data como nulo
			XoneLayout lastPropData = null;
			String sLastGroup = null;
			String sLastFrame = null;

			//Goes through each field and adds its layout to its group
			for (int i = 0; i < coll.getPropertyCount() ; i++)
			{

				//Prop Name
				String sPropName = coll.PropertyName(i);

				// Integer.decode accepts decimal or hex text. A bad value ends the whole build
				// silently through the outer catch.
				if((Integer.decode(coll.PropVisibility(sPropName)) & mask) != 0)
				{

					//GroupName
					String sGroup = coll.FieldPropertyValue(sPropName, "group");
					
					//GroupIndex
					Integer nGroup = Utils.getIntegerValue(sGroup,1);
					
					// Fields without a group are skipped, after the group index has already been
					// parsed.
					if(TextUtils.isEmpty(sGroup))
						continue;
					
					//Group layout
					XoneLayout layoutGroup;
					
					//If the group doesn't exist yet in the structure, creates it
					if(!_rootDocument.containsKey(sGroup))
					{
						layoutGroup = new XoneLayout(new PropData(sGroup, sGroup, 0, 0), true, false, false);
						_rootDocument.addLayout(sGroup, layoutGroup);
					}
					else
						layoutGroup = _rootDocument.get(sGroup);

					//FrameName
					String sFrame = coll.FieldPropertyValue(sPropName, "frame");
										
					// Se NewLine ou Grupo diferente ou Frame diferente então atualiza a Linha

					if (StringUtils.ParseBoolValue(coll.FieldPropertyValue(sPropName, "newline"), true) || !(sGroup.equals(sLastGroup)) || !(TextUtils.isEmpty(sFrame) || sFrame.equals(sLastFrame)))
						nLastLine++;
					else //Se sem linha, mesmo grupo e sem frame ou mesmo frame --> Incrementa nPosition para manter alinhamento da grade
					{
						// The previous field now shares this row, so it is marked horizontal.
						if (lastPropData != null)
							lastPropData.setHorizontalLayout(true);
						
						nPosition++;
					}
					
					// A new line keeps nPosition, and only same-row fields advance it. For
					// example, A (newline) then B (no newline) in the same group gives A line 2
					// position 1 and B line 2 position 2. The first field always starts a line
					// because sLastGroup is null.
					lastPropData = new XoneLayout(new PropData(sPropName, coll.PropertyTitle(sPropName), nLastLine, nPosition, nGroup, 0), false, false,false);

					sLastGroup = sGroup;
					sLastFrame = sFrame;
					
					if (TextUtils.isEmpty(sFrame))
						//Adiciona a lista de itens do layout grupal
						layoutGroup.addLayout(sPropName, lastPropData);
					else
						//Encontra o Frame de referência e Adiciona a lista de itens do layout grupal do frame encontrado
						addPropToFrame(layoutGroup, coll, sFrame, lastPropData);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Checks direct keys first, then recurses into each child. Any exception yields null.
	 */
	public PropData getPropDataFromFrame(LinkedHashMap<String, XoneLayout> parent, String sFrameName)
	{
		if (parent == null)
			return null;
		
		PropData pd = null;
		
		try 
		{
			if (parent.containsKey(sFrameName))
				return parent.get(sFrameName).getPropData();
			else
				for(XoneLayout value:parent.values())
				{
					if (value.containsKey(sFrameName))
					{
						return value.get(sFrameName).getPropData();
					}
					else
					{
						pd = getPropDataFromFrame(value, sFrameName);
						if(pd != null) return pd;
					}
				}
		}
		catch (Exception e) {}
		
		return null;
	}
	
	private static void setHorizontalLayout(XoneLayout layoutParent){
		if(layoutParent!=null){
			layoutParent.getPropData().setHorizontalLayout(true);
			layoutParent.setHorizontalLayout(true);
		}
	}

	/**
	 * The previous sibling in insertion order. Null for the first child or a layout without a
	 * parent.
	 */
	private static XoneLayout findPrevLayout(XoneLayout child)
	{
		if(child.getParent() != null )
		{
		XoneLayout result = null;
		for(XoneLayout val : child.getParent().values())
		{
			if(val == child)
				return result;
			result = val;
		}
		}
		return null;
	}

	public static XoneLayout findLayout(XoneLayout layoutParent, String name)
	{
		XoneLayout child = null;

		// A non-container never matches, even by its own name. Otherwise it checks its own name,
		// then direct keys, then depth-first, then depth-first into the floating layouts.
		if(!layoutParent.isContainer())
			return null;
		else if(layoutParent.getPropData() != null && layoutParent.getPropData().getPropName() != null && layoutParent.getPropData().getPropName().equals(name))
		{
			return layoutParent;
		}
		else if(layoutParent.containsKey(name))
			return layoutParent.get(name);

		for(XoneLayout val:layoutParent.values())
		{
			child = findLayout(val,name);
			if(child != null) 
				return child;
		}
		for(XoneLayout val:layoutParent.getFloatLayouts().values())
		{
			child = findLayout(val,name);
			if(child != null)
				return child;
		}
		return null;
	}

	public static XoneLayout getFirstChild(XoneLayout item)
	{
		if(item==null)
			return null;
		if(item.values()==null)
			return null;
		for(XoneLayout val:item.values())
			return val;
		return null;
	}
	/**
	 * Climbs to the ancestor whose parent is the root. Returns item itself when it has no parent.
	 */
	public static XoneLayout findFirstFrameLayout(XoneLayout item)
	{
		XoneLayout parent = item.getParent();
		if(parent == null || parent.getParent()==null)
			return item;
		
		return findFirstFrameLayout(parent);
	}

	/**
	 * Zero-based index by identity, or -1 if absent.
	 */
	public static int getLayoutPosition(XoneLayout parent, XoneLayout item)
	{
		int i = -1;
		for(XoneLayout val:parent.values())
		{
			i++;
			if(item == val)
				return i;
		}
		return -1;
	}
	
	private void addPropToFrame(XoneLayout layoutGroup, IXoneCollection coll, String sFrame, XoneLayout prop)
	{
		if (coll == null || layoutGroup == null || prop == null)
			return;
			
		try {
			// A frame nested in another frame is attached by recursing on the outer frame, which
			// builds the chain upward.
			String sFrameInFrame = coll.NodePropertyValue("frame", sFrame, "frame");
			boolean bFloat = StringUtils.ParseBoolValue(coll.NodePropertyValue("frame", sFrame, "floating"), false);
			boolean bScroll =  StringUtils.ParseBoolValue(coll.NodePropertyValue("frame", sFrame, "scroll"), false);
			
			String propName = prop.getPropData().getPropName();
			boolean bNewline;

			if (prop.isContainer())
				bNewline = StringUtils.ParseBoolValue(coll.NodePropertyValue("frame", propName, "newline"), true);
			else
				bNewline = StringUtils.ParseBoolValue(coll.FieldPropertyValue(propName, "newline"), true);
			
			// An existing frame is reused. bFloat and bScroll only apply when the frame is
			// created.
			XoneLayout layout = findLayout(layoutGroup, sFrame);
			//Caso não possua ainda o frame especificado no PropData na estrutura de layout, cria o frame
			if(layout == null)
			{
				PropData frameData = new PropData(sFrame, sFrame, 0, 0, prop.getPropData().getGroup(), 0);
				layout = new XoneLayout(frameData, true, bFloat, bScroll);
				
				if(!TextUtils.isEmpty(sFrameInFrame))
					addPropToFrame(layoutGroup, coll, sFrameInFrame, layout);
				else
				{
					// In a group named ##MAINFRAME##, top-level frames go inside a frame of that
					// same name.
					if (layoutGroup.getPropData().getPropName().equals("##MAINFRAME##"))
						addPropToFrame(layoutGroup, coll, "##MAINFRAME##", layout);
					else
						if (bFloat)
							layoutGroup.addFloatLayout(sFrame, layout);
						else
							layoutGroup.addLayout(sFrame, layout);

				}
			}
			
			//Se não possuir o prop data no frame, adiciona
			if(!layout.containsKey(propName))
			{
				layout.addLayout(prop.getPropData().getPropName(), prop);
				// Without a newline, the previous sibling is marked horizontal. For containers the
				// newline flag comes from the frame node.
				if (!bNewline)
					setHorizontalLayout(findPrevLayout(prop));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public XoneLayout getRootLayout(){return _rootDocument;}

}
