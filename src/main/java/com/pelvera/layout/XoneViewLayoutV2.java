/*
 * Builds and caches a tree of XoneDataLayout nodes that shows how a collection's properties are
 * grouped, framed and placed, filtered by a visibility bit mask. Build walks the collection's
 * properties in order and creates one group container per group name under the root. It places
 * each property either straight in its group or, through AddPropToFrame, inside a frame that may
 * be nested or floating, and it gives the property line and column numbers from its newline
 * setting. Build signals a manual-reset event when it ends, even on failure, so callers blocked in
 * Wait are released. Clone makes a mask-filtered copy that is marked ready at once, and the static
 * Find helpers search the tree recursively.
 */
package com.pelvera.layout;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import xone.utils.ManualResetEvent;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Estructura para el cacheo del layout de cada colección
 * */

public class XoneViewLayoutV2 {

	/**
	 * Collection and mask are stored by Build so that Rebuild can repeat the same build later.
	 */
	protected IXoneCollection m_coll;
	protected IXoneObject m_obj;
	/**
	 * Set by Build, true only when the build ended with an exception; m_bReady is true in both
	 * cases.
	 */
	protected boolean m_bError;
	protected boolean m_bReady;
	protected int m_nMask;

	/**
	 * Starts unset and is set at the end of every Build, successful or not, and by CloneComplete;
	 * Rebuild resets it first so Wait blocks again.
	 */
	protected ManualResetEvent m_ready = new ManualResetEvent(false);
	protected String m_strColorViewField;
	protected List<String> m_lstSubjectFields = new ArrayList<String>();
	public String DateFromField;
	public String DateToField;
	
	/**
	 * Root container whose direct children are the group layouts, keyed by group name.
	 */
	protected  XoneDataLayout m_rootDocument = new XoneDataLayout(null, true,false,false);
	 
	public XoneViewLayoutV2() 
	{
	}

	/**
	 * Finds the child at the given position through the container's ordered keys; a null container
	 * or an index at or past the size gives null.
	 */
	public static XoneDataLayout getElementPosition(XoneDataLayout container,int index) {
		if (container == null)
			return null;
		
		if (index >= container.size())
			return null;
		
		String key = container.getOrderedKeys().get(index);
		return container.get(key);
	}
	
	/**
	 * Only groups whose visibility shares a bit with Mask are copied, and a copied group is kept
	 * only if something survives inside it (children or floating layouts). The clone carries no
	 * collection, host or stored mask.
	 */
	public XoneViewLayoutV2 Clone(int Mask) {
		XoneViewLayoutV2 ret = new XoneViewLayoutV2();
		
		ret.setColorViewField(m_strColorViewField);
		ret.DateFromField = DateFromField;
		ret.DateToField = DateToField;
		
		for (String strFieldName:m_lstSubjectFields)
		{
			ret.getSubjectFieldNames().add(strFieldName);
		}
		
		for (String key:m_rootDocument.getOrderedKeys())
		{
			XoneDataLayout odl = m_rootDocument.get(key);
			int nVi = odl.getVisibility();
			// Groups built by Build have Visibility -1, so every bit is set and any non-zero Mask
			// passes here; the filtering happens in odl.Clone.
			if ( (nVi & Mask) != 0) 
			{
				XoneDataLayout ni = odl.Clone(Mask);
				
				if ( (ni.size() > 0) || (ni.getFloatLayouts().size() > 0) )
					ret.getRootLayout().AddLayout(key, ni);
			}
		}
		
		// The clone is never built, so it must be marked ready here or Wait would block on it.
		ret.CloneComplete();
		
		return ret;
	}
	
	/**
	 * Resets the flags and the event before building so that Wait blocks until the new tree is
	 * done. The host is reattached afterwards because the fresh root does not have it.
	 */
	public void Rebuild() {
		m_bError = false;
		m_bReady = false;
		m_ready.reset();
		m_rootDocument = new XoneDataLayout(null, true,false,false);
		Build(m_coll, m_nMask);
		m_rootDocument.setHost(m_obj);
	}	
	
	/**
	 * Any exception ends the loop early; the tree built so far stays in place and getLoadErrors
	 * reports true.
	 */
	public void Build(IXoneCollection coll, int Mask)
	{
		try
		{		
			int nLine = 0, nXPos = 0;
			XoneDataLayout layoutGroup;
			XonePropData activeGroup;
			
			m_coll = coll;
			m_nMask = Mask;
			nLine++;
			nXPos++;
			
			XoneDataLayout layoutProp = null;
			String sLastGroup = null, sLastFrame = null;
			
			for(int i = 0; i < coll.getPropertyCount(); i++)
			{
				String propName = coll.PropertyName(i);
				// Only the bits allowed by Mask are kept, e.g. a property visibility of 3 with
				// Mask 1 gives 1 and the property is placed, while with Mask 4 it gives 0 and the
				// property is skipped. The masked value is what is stored on the property.
				int Visibility = NumberUtils.SafeToInt(coll.PropVisibility(propName)) & Mask;
				if (Visibility != 0)
				{
					String grupo = coll.FieldPropertyValue(propName, "group");
					// The number is parsed before the empty check, with 1 as the fallback given to
					// SafeToInt; properties with no group name are skipped entirely.
					int group = NumberUtils.SafeToInt(grupo,1);

					if (StringUtils.IsEmptyString(grupo))
						continue;
					
					if (!m_rootDocument.containsKey(grupo))
					{
						activeGroup = new XonePropData(grupo, grupo, 0, 0);
						layoutGroup = new XoneDataLayout(activeGroup, true,false,false, true, StringUtils.ParseBoolValue(coll.CollPropertyValue("paging-enable"),false));
						
						activeGroup.Visibility = -1; // Por defecto, los grupos son todos visibles	
						
						m_rootDocument.AddLayout(grupo,layoutGroup);
						
						String strFormula = coll.GroupPropertyValue(grupo,"disableedit");
						// The formula is registered with the collection and then fetched by its
						// trimmed text only when AddFormula reports success.
						if (!StringUtils.IsEmptyString(strFormula) && coll.AddFormula(strFormula)) {
							activeGroup.setDisableEdit(coll.getFormulas().get(strFormula.trim()));
						}
						
						strFormula = coll.GroupPropertyValue(grupo,"disablevisible");
						if (!StringUtils.IsEmptyString(strFormula) && coll.AddFormula(strFormula)) {
							activeGroup.setDisableVisible(coll.getFormulas().get(strFormula.trim()));
						}
					}
					else
					{
						layoutGroup = m_rootDocument.get(grupo);
					}
					
					String sFrame = coll.FieldPropertyValue(propName, "frame");
					boolean bFrameExist = false; 
					
					if (!StringUtils.IsEmptyString(sFrame)) {
						// A frame name with no matching frame node sends the field straight into
						// its group, as if no frame were named.
						bFrameExist = coll.NodeExists("frame", sFrame);
					}
						
					boolean bLastNewLine = StringUtils.ParseBoolValue(coll.FieldPropertyValue(propName, "newline"),true);
					
					// Sin salto de línea en el mismo grupo y frame: el campo sigue en la fila del anterior
					if (!bLastNewLine && grupo.equals(sLastGroup) && (StringUtils.IsEmptyString(sFrame) || sFrame.equals(sLastFrame))) {
						if (layoutProp != null)
							layoutProp.setHorizontalLayout(true);
						nXPos++;
					} else {
						// Only the line advances here; nXPos keeps its running value.
						nLine++;
					}

					// The tracking values are updated for every placed property, so the comparison
					// above always looks at the property placed just before.
					sLastGroup = grupo;
					sLastFrame = sFrame;
					layoutProp = new XoneDataLayout(new XonePropData(propName, coll.PropertyTitle(propName),nLine,nXPos,group,0),false,false,false);
					XonePropData prop = layoutProp.getPropData();
					prop.Visibility = Visibility;

					// Sorting is initialised only when the MASK_LIST_VISIBLE bit is set and auto-sort
					// is not false. The sort flag itself defaults to true.
					if (((Visibility & Utils.MASK_LIST_VISIBLE) != 0) && StringUtils.ParseBoolValue(coll.FieldPropertyValue(propName, "auto-sort"),true))
					{//Inicialização do Ordenamento da coluna
						boolean bSort = StringUtils.ParseBoolValue(coll.FieldPropertyValue(propName, "sort"),true);
						prop.setSortable(bSort);
					}
					
					String strFormula = coll.FieldPropertyValue(propName,"disableedit");
					if (!StringUtils.IsEmptyString(strFormula) && coll.AddFormula(strFormula)) {
						prop.setDisableEdit(coll.getFormulas().get(strFormula.trim()));
					}
					
					strFormula = coll.FieldPropertyValue(propName,"disablevisible");
					if (!StringUtils.IsEmptyString(strFormula) && coll.AddFormula(strFormula)) {
						prop.setDisableVisible(coll.getFormulas().get(strFormula.trim()));
					}						

					// Without a frame, or with an unknown frame, the property is keyed by its own
					// name directly under the group.
					if (StringUtils.IsEmptyString(sFrame))
					{
						layoutGroup.AddLayout(propName, layoutProp);
					}
					else
					{
						if (bFrameExist)
						{
							AddPropToFrame(layoutGroup,coll,sFrame,layoutProp);
						}	
						else
						{
							layoutGroup.AddLayout(propName, layoutProp);
						}						
					}
				}
			}
			
			// The event is set only after the flags, so a thread released by Wait sees the final
			// state.
			m_bReady = true;
			m_bError = false;
			m_ready.set();
		}
		catch (Exception ex) {
			m_bReady = true;
			m_bError = true;
			m_ready.set();
		}
	}
	
	private void fixOldVersionMainFrame(XoneDataLayout layoutGroup)
	{
		if (layoutGroup == null)
			return;
		
		for (String k:layoutGroup.getOrderedKeys())
		{
			XoneDataLayout v = layoutGroup.get(k);
			if (v.size() > 1)
				continue;
			
		}
		
	}
	
	/**
	 * Looks first among the direct children of layoutGroup, then in each child's children, then
	 * recurses depth-first, and returns the first match's prop data. Any exception gives null.
	 */
	public XonePropData getPropDataFromFrame(XoneDataLayout layoutGroup,String sFrameName)
	{
		if (layoutGroup == null)
			return null;
		
		try
		{
			if (layoutGroup.containsKey(sFrameName))
			{
				return layoutGroup.get(sFrameName).getPropData();
			}	
			
			for (XoneDataLayout layout:layoutGroup.values())
			{
				if (layout.containsKey(sFrameName))
					return layout.get(sFrameName).getPropData();
				
				XonePropData p = getPropDataFromFrame(layout,sFrameName);
				if (p != null)
					return p;
			}
		}
		catch (Exception ex) {
			return null;
		}
		
		return null;
	}
	
	/**
	 * Marks both the prop data and the layout as horizontal; the null guard covers FindPrevLayout
	 * finding no previous sibling.
	 */
	private void setHorizontalLayout(XoneDataLayout layout)
	{
		if (layout == null)
			return;
		
		layout.getPropData().setHorizontalLayout(true);
		layout.setHorizontalLayout(true);
	}

	/**
	 * Returns the sibling that comes just before currentLayout in its parent's key order, matched
	 * by identity. It gives null when there is no parent, when the layout is first, or when it is
	 * not found.
	 */
	private XoneDataLayout FindPrevLayout(XoneDataLayout currentLayout)
	{
		XoneDataLayout ant = null;
			
		if (currentLayout.getParent() != null)
		{
			XoneDataLayout parent = currentLayout.getParent();
			Collection<String> keys = parent.getOrderedKeys();
			
			for (String strProp:keys)
			{
				XoneDataLayout l = parent.get(strProp);
				if (l == currentLayout)
					return ant;
				ant = l;
			}
		}
		
		return null;
	}
	
	/**
	 * Only successful lookups are cached on currentLayout, so a miss is searched again on every
	 * call.
	 */
	public static XoneDataLayout FindLayoutWithCache(XoneDataLayout currentLayout, String propName)
	{
		if (!currentLayout.isContainer() || TextUtils.isEmpty(propName))
			return null;

		if (currentLayout.getCachedChildLayout().containsKey(propName))
			return currentLayout.getCachedChildLayout().get(propName);

		XoneDataLayout l = FindLayout(currentLayout, propName);
		if (l==null)
			return l;
		
		if (!currentLayout.getCachedChildLayout().containsKey(propName))
			currentLayout.getCachedChildLayout().put(propName,l);
			
		return l;
	}
	
	/**
	 * Search order: the container's own prop name, a direct child key, a floating child key, then
	 * depth-first through regular children and finally through floating children. A non-container
	 * never matches, so a field is found through its parent's key.
	 */
	public static XoneDataLayout FindLayout(XoneDataLayout currentLayout, String propName)
	{
		if (!currentLayout.isContainer() || TextUtils.isEmpty(propName))
			return null;
		
		if(currentLayout.getPropData()!= null && currentLayout.getPropData().getPropName() != null){
			if (currentLayout.getPropData().getPropName().equals(propName))
				return currentLayout;			
		}

		if (currentLayout.containsKey(propName))
			return currentLayout.get(propName);
		
		if ((currentLayout.getFloatLayouts() != null) && currentLayout.getFloatLayouts().containsKey(propName))
			return currentLayout.getFloatLayouts().get(propName);

		XoneDataLayout child = null;
		for (XoneDataLayout l:currentLayout.values())
		{
			child = FindLayout(l, propName);
			if (child != null)
				break;
		}
		
		if (child==null && (currentLayout.getFloatLayouts() != null))
		{
			for (XoneDataLayout l:currentLayout.getFloatLayouts().values())
			{
				child = FindLayout(l, propName);
				if (child != null)
					break;
			}
		}
		
		return child;
	}

	/**
	 * Climbs while the parent itself has a parent, so the result is the ancestor directly under
	 * the topmost layout. The input is returned when it has no parent or its parent is topmost.
	 * For example, field, frame, group, root gives the group.
	 */
	public static XoneDataLayout FindFirstFrameLayout(XoneDataLayout currentLayout)
	{
		XoneDataLayout layout = currentLayout.getParent();

		if ((layout != null) && (layout.getParent() != null))
			return FindFirstFrameLayout(layout);

		return currentLayout;
	}
	
	/**
	 * Counts every value in rootContainer's iteration order and compares by identity; the result
	 * is -1 when lFloat is not a direct child.
	 */
	public static int getLayoutPosition(XoneDataLayout rootContainer,
			XoneDataLayout lFloat) {
		Collection<XoneDataLayout> arr = rootContainer.values();
		int nPosition = -1;
		for (XoneDataLayout item:arr) {
			nPosition++;
			if (lFloat == item)
				return nPosition;
		}
		
		return -1;
	}		

	/**
	 * Places prop inside the frame sFrame, first creating the frame and, recursively, its parent
	 * frames when they are not yet in the tree. prop may be a field or a frame being nested. Any
	 * exception ends the call silently and Build goes on with the next property.
	 */
	private void AddPropToFrame(XoneDataLayout layoutGroup,IXoneCollection coll, String sFrame,XoneDataLayout prop)
	{
		if ((coll == null) || (layoutGroup == null) || (prop==null))
			return;
		
		try
		{
			// The frame node's own frame attribute names its parent frame; a name with no matching
			// node is cleared, so the frame is placed at group level.
			String strFrame = coll.NodePropertyValue("frame",sFrame, "frame");

			if (!StringUtils.IsEmptyString(strFrame))
			{
				if (!coll.NodeExists("frame", strFrame))
				{
					strFrame = "";
				}	
			}
		
			boolean bIsFloat = StringUtils.ParseBoolValue(coll.NodePropertyValue("frame", sFrame, "floating"), false);
			boolean bScrollDefaultValue = false;
			boolean bScroll = StringUtils.ParseBoolValue(coll.NodePropertyValue("frame", sFrame, "scroll"), bScrollDefaultValue);

			String propName = prop.getPropData().getPropName();
			
			boolean bNewLine;
			// When prop is a nested frame, its newline comes from its frame node, otherwise from
			// the field's own attribute; both default to true.
			if (prop.isContainer())
				bNewLine = StringUtils.ParseBoolValue(coll.NodePropertyValue("frame", propName, "newline"), true);
			else
				bNewLine = StringUtils.ParseBoolValue(coll.FieldPropertyValue(propName, "newline"), true);
			
			// The frame is searched through the whole group, so a frame already created at any
			// depth is reused.
			XoneDataLayout layout = FindLayout(layoutGroup, sFrame);
			boolean bNewFrame = layout == null;

			if (bNewFrame)
			{ 
				int g = 0;
				if (layoutGroup.getPropData() != null)
				{
					// For a group container the group number is parsed from the group name; for a
					// frame it is copied from that frame's prop data.
					if (layoutGroup.IsGroup)
						g = NumberUtils.SafeToInt(layoutGroup.getPropData().getPropName());
					else 
						g = layoutGroup.getPropData().getGroup();
				}

				XonePropData newFrame = new XonePropData(sFrame, sFrame,0,0,g,0);
				newFrame.Visibility=-1;
				
				String strFormula = coll.NodePropertyValue("frame",sFrame,"disableedit");
				if (!StringUtils.IsEmptyString(strFormula) && coll.AddFormula(strFormula)) {
					newFrame.setDisableEdit(coll.getFormulas().get(strFormula.trim()));
				}
				
				strFormula = coll.NodePropertyValue("frame",sFrame,"disablevisible");
				if (!StringUtils.IsEmptyString(strFormula) && coll.AddFormula(strFormula)) {
					newFrame.setDisableVisible(coll.getFormulas().get(strFormula.trim()));
				}					

				layout = new XoneDataLayout(newFrame,true,bIsFloat, bScroll);
				
				if (!StringUtils.IsEmptyString(strFrame))
				{
					// The new frame is itself placed into its parent frame, which builds a nested
					// chain from the inside out.
					AddPropToFrame(layoutGroup,coll,strFrame,layout);
				} else {
					// Groups named ##MAINFRAME## place every top-level frame inside a frame of
					// that name, which this same method creates on first use.
					if (layoutGroup.getPropData().getPropName().equals("##MAINFRAME##"))
					{
						AddPropToFrame(layoutGroup, coll,  "##MAINFRAME##", layout);
					} 
					else if (bIsFloat)
					{
						layoutGroup.AddFloatLayout(sFrame, layout);
					}
					else
					{
						layoutGroup.AddLayout(sFrame, layout);
						
						// bNewLine now takes the frame's own newline setting, and that value is
						// also used below when prop itself is placed.
						if (layout.isContainer() && bNewLine)
							bNewLine = StringUtils.ParseBoolValue(coll.NodePropertyValue("frame",sFrame,"newline"), true);
						
						if (!bNewLine)
							setHorizontalLayout(FindPrevLayout(layout));
					}
				}
			}
			
			// Only the first property with a given key is kept in a frame; a later one with the
			// same name is not added.
			if (!layout.containsKey(propName))
			{
				layout.AddLayout(prop.getPropData().getPropName(), prop);
				
				if (!bNewLine)
					setHorizontalLayout(FindPrevLayout(prop));
			}
		}
		catch (Exception ex) {
			;
		}
	}

	public IXoneCollection getOwnerCollection()
	{
		return m_coll;
	}
	
	
	public int getVisibilityMask() {
		return m_nMask;
	}
	
	public boolean getIsReady()
	{
		return m_bReady;
	}	

	public boolean getLoadErrors()
	{
		return m_bError;
	}	
	
	public String getColorViewField()
	{
		return m_strColorViewField;
	}
	
	public void setColorViewField(String value)
	{
		m_strColorViewField = value;
	}	

	public List<String> getSubjectFieldNames()
	{
		return m_lstSubjectFields;
	}

	public XoneDataLayout getRootLayout()
	{
		return m_rootDocument;
	}

	public IXoneObject getHost()
	{
		return m_obj;
	}

	public void setHost(IXoneObject value)
	{
		m_obj = value;
		m_rootDocument.setHost(value);
	}

	/**
	 * Adds the name only once, under a lock on the list; getSubjectFieldNames returns the same
	 * list, and Clone adds to it without this lock.
	 */
	public void AddSubjectField(String FieldName)
	{
		synchronized(m_lstSubjectFields)
		{
			if (!m_lstSubjectFields.contains(FieldName))
				m_lstSubjectFields.add(FieldName);
		}
	}

	public XoneDataLayout FindFieldLayout(String PropName)
	{
		return m_rootDocument.FindFieldLayout(PropName);
	}

	/**
	 * Blocks until the build or clone is marked ready; the result is true only when the wait was
	 * interrupted, and false when it completed.
	 */
	public boolean Wait()
	{
		try {
			m_ready.waitOne();
			return false;
		} catch (InterruptedException e) {
			return true;
		}
	}		

	/**
	 * Marks a cloned layout ready without building, using the same flag and event order as a
	 * successful Build.
	 */
	public void CloneComplete() {
		m_bReady = true;
		m_bError = false;
		
		m_ready.set();
	}
		
}
