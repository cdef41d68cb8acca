/*
 * Builds the display settings for one image property of a data object from its style attributes:
 * the source path, cache timeout, plain and gallery sizes, title, four margins and a flag that
 * hides the image. The collection constructor reads everything at once on the calling thread. The
 * object constructor splits the same reads into three jobs handed to addJob, then calls
 * cleanWorkers. Mask 2 reads the "grid-" prefixed attributes. Any exception is printed, and fields
 * not yet set keep their Java defaults.
 */
package com.pelvera.android.CSS;

import android.text.TextUtils;

import com.pelvera.absclass.EvaluatedAttributes;
import com.pelvera.android.utils.Utils;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;

import java.io.File;

import xone.utils.NumberUtils;

public class XoneCSSImage extends XoneCSSBaseObject
{
	/**
	 * Set to -1 when the cache-timeout attribute is missing or not a number, because -1 is the
	 * default given to SafeToLong.
	 */
	public long cacheTimeOut;
	/**
	 * Only the object constructor evaluates the disablevisible formula; every other path leaves
	 * this false.
	 */
	public boolean disableVisible;
	
	public String imagenPath;
	/**
	 * Each margin falls back to 0.0, the default passed to getDoubleValue when the attribute gives
	 * no usable number.
	 */
	public Double tMargin;
	public Double bMargin;
	public Double lMargin;
	public Double rMargin;
	public String src;
	public String Name;
	public String width;
	public String height;
	public String gallerywidth;
	public String galleryheight;
	public String title;

	@Override
	public EvaluatedAttributes[] updateAttribute(IXoneObject objItem, String sProp, String AttrName, String sPrefix) { return null; }

	/**
	 * The object is typed as IXoneObject here, so this call goes to the IXoneObject constructor,
	 * with its jobs, rather than the collection one.
	 */
	public XoneCSSImage(IXoneObject objItem, PropData prop, int mask) throws Exception
	{
		this(objItem, prop.getPropName(), mask);
	}

	public XoneCSSImage(final IXoneCollection objItem, final String sProp, int mask) throws Exception
	{
		super(objItem.getOwnerApp().getThreadPool(), objItem, sProp, mask);
		try
		{
			// With mask 2 each lookup adds the "grid-" prefix, so "src" is read as the grid
			// variant.
			String sPrefix = mask == 2 ? "grid-" : "";

			// "src" takes precedence, and "path" is read only when "src" is empty.
			String sParentPath = XoneCSS.getPropertyWithPrefix(objItem, sProp, "src", sPrefix);
			if (TextUtils.isEmpty(sParentPath))
				sParentPath = XoneCSS.getPropertyWithPrefix(objItem, sProp, "path", sPrefix);

			if (!TextUtils.isEmpty(sParentPath))
			{
				// The path is resolved against the app's name and folder. If neither a file nor a
				// directory exists there, src stays null.
				sParentPath = Utils.getAbsolutePath(objItem.getOwnerApp().getApplicationName(), objItem.getOwnerApp().getAppPath(), sParentPath);
				File file = new File(sParentPath);
				if (file.isFile())
					src = file.getAbsolutePath();
				else if (file.isDirectory())
					src = sParentPath;
			}
			else
				src = "";

			cacheTimeOut = NumberUtils.SafeToLong(XoneCSS.getPropertyWithPrefix(objItem, sProp, "cache-timeout", sPrefix), -1L);

			// Trimming happens after the file check, so stray spaces are removed only from the
			// stored value.
			if (!TextUtils.isEmpty(src)) src = src.trim();
			width = XoneCSS.getPropertyWithPrefix(objItem, sProp, "width", sPrefix);
			height = XoneCSS.getPropertyWithPrefix(objItem, sProp, "height", sPrefix);
			// Gallery sizes come from the "gallery-" attributes, with the plain width and height
			// passed as the second value.
			gallerywidth = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, sProp, "width", "gallery-"), width);
			galleryheight = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, sProp, "height", "gallery-"), height);
			title = objItem.PropertyTitle(sProp);
			
			this.lMargin = Utils.getDoubleValue(objItem.FieldPropertyValue(sProp, "lmargin"), 0.0d);
			this.rMargin = Utils.getDoubleValue(objItem.FieldPropertyValue(sProp, "rmargin"), 0.0d);
			this.tMargin = Utils.getDoubleValue(objItem.FieldPropertyValue(sProp, "tmargin"), 0.0d);
			this.bMargin = Utils.getDoubleValue(objItem.FieldPropertyValue(sProp, "bmargin"), 0.0d);
			
			// Both branches set false, so this constructor never hides the image.
			String sDisable = objItem.FieldPropertyValue(sProp, "disablevisible");
			if (!TextUtils.isEmpty(sDisable))
				disableVisible = false;
			else 
				disableVisible = false;
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public XoneCSSImage(IXoneObject objItem, final String sProp, int mask) throws Exception
	{
		super(objItem.getOwnerApp().getThreadPool(), objItem, sProp, mask);
		String sPrefix = mask == 2 ? "grid-" : "";

		try
		{
			// Unlike the collection constructor, this path uses the field's raw value. A directory
			// gets it appended: a directory "/app/img" and the value "a.png" give
			// "/app/img/a.png". With no src or path, the raw value becomes src.
			addJob(new Runnable(){
				@Override
				public void run()
				{
					try
					{
						String sParentPath = XoneCSS.getPropertyWithPrefix(objItem, sProp, "src", sPrefix);
						if (TextUtils.isEmpty(sParentPath))
							sParentPath = XoneCSS.getPropertyWithPrefix(objItem, sProp, "path", sPrefix);

						if (!TextUtils.isEmpty(sParentPath))
						{
							sParentPath = Utils.getAbsolutePath(objItem.getOwnerApp().getApplicationName(), objItem.getOwnerApp().getAppPath(), sParentPath);
							File file = new File(sParentPath);
							if (file.isFile())
								src = file.getAbsolutePath();
							else if (file.isDirectory())
								src = sParentPath + "/" + objItem.GetRawStringField(sProp);
						}
						else
							src = objItem.GetRawStringField(sProp);
					}
					catch(Exception e){ e.printStackTrace(); }

					cacheTimeOut = NumberUtils.SafeToLong(XoneCSS.getPropertyWithPrefix(objItem, sProp, "cache-timeout", sPrefix), -1L);
				}
			});

			addJob(new Runnable(){
				@Override
				public void run()
				{
					try
					{
						// The trim runs on whatever src holds when this job runs.
						if (!TextUtils.isEmpty(XoneCSSImage.this.src)) XoneCSSImage.this.src = XoneCSSImage.this.src.trim();
						XoneCSSImage.this.width = XoneCSS.getPropertyWithPrefix(objItem, sProp, "width", sPrefix);
						XoneCSSImage.this.height = XoneCSS.getPropertyWithPrefix(objItem, sProp, "height", sPrefix);
						XoneCSSImage.this.gallerywidth = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, sProp, "width", "gallery-"), XoneCSSImage.this.width);
						XoneCSSImage.this.galleryheight = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, sProp, "height", "gallery-"), XoneCSSImage.this.height);
						XoneCSSImage.this.title = objItem.PropertyTitle(sProp);
						
						XoneCSSImage.this.lMargin = Utils.getDoubleValue(objItem.FieldPropertyValue(sProp, "lmargin"), 0.0d);
						XoneCSSImage.this.rMargin = Utils.getDoubleValue(objItem.FieldPropertyValue(sProp, "rmargin"), 0.0d);
						XoneCSSImage.this.tMargin = Utils.getDoubleValue(objItem.FieldPropertyValue(sProp, "tmargin"), 0.0d);
						XoneCSSImage.this.bMargin = Utils.getDoubleValue(objItem.FieldPropertyValue(sProp, "bmargin"), 0.0d);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			});
			
			addJob(new Runnable(){
				@Override
				public void run()
				{
					try
					{
						// The attribute holds a formula, which is evaluated against objItem to
						// decide whether the image is hidden.
						String sDisable = objItem.FieldPropertyValue(sProp, "disablevisible", true);
						if (!TextUtils.isEmpty(sDisable))
							XoneCSSImage.this.disableVisible = FormulaUtils.evalFormula(objItem, sDisable);
						else 
							XoneCSSImage.this.disableVisible = false;
					}
					catch(Exception ex){
						ex.printStackTrace();
					}
				}
			});
			
			// Called after all three jobs have been queued.
			cleanWorkers();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
