package com.pelvera.android.framework;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvera.android.utils.Utils;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import xone.runtime.core.XoneDataCollection;
import xone.utils.StringUtils;

/**
 * XoneASFilter
 *  - Genera un filtro de busqueda según la configuracion tipo asfilter
 *  - Cada campo tiene un label o título que se calcula de la siguiente manera
 *    valor de config asfilter, propiedad coll field, propiedad name como última instancia
 * */
public class XoneASFilter extends LinearLayout implements
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private MainListCollection _parent;
    private XmlNode _filterNode;

    public XoneASFilter(Context context, XoneDataCollection collData) {
        super(context);

        setOrientation(LinearLayout.VERTICAL);
        _parent = (MainListCollection)context;
        this._filterNode =collData.getProperties().SelectSingleNode("asfilter");

        if (this._filterNode != null) {
            XmlNodeList lstFields = this._filterNode.SelectNodes("field");

            int nFixedWidth;
            // For example, a 1080 px wide screen gives 972 px in portrait and 648 px in landscape.
            // Every row and every field use this one width.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Si estamos en vertical :: 90% de la pantalla
                nFixedWidth = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.9);
            }else{
                // Si estamos en apaisado :: 60%
                nFixedWidth = (int)(context.getResources().getDisplayMetrics().widthPixels * 0.6);
            }            
            
            LinearLayout.LayoutParams lpMain = new LinearLayout.LayoutParams(
            		nFixedWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            
            // Se generan contenedores que sea necesario
            RelativeLayout rl = new RelativeLayout(context);
            addView(rl, lpMain);
            // Each field gets id lastid, and the next field in the same row is placed RIGHT_OF
            // the id of the last view already in that row. For example, the first field is 10000 and a
            // second field in that row is 10001, placed right of 10000. lastid grows once per
            // field node even when no view is made.
            int lastid = 10000;

            // Por cada nodo se crean los nuevos contenedores.
            View v;
            RelativeLayout.LayoutParams lp;
            int orienta = context.getResources().getConfiguration().orientation;
            if (lstFields != null) {
                for (int i = 0; i < lstFields.count(); i++) {
                    XmlNode nd = lstFields.get(i);
                    v = AddNewNodeToFilter(context, rl, collData, nd, lastid);
                    if (v != null) {
                        lp = new RelativeLayout.LayoutParams(nFixedWidth,
                                LinearLayout.LayoutParams.WRAP_CONTENT);

                        // The first view of a row is pinned to the left edge; the rest are chained
                        // to the right of the one before.
                        if (rl.getChildCount() > 0) {
                            lp.addRule(RelativeLayout.RIGHT_OF, rl.getChildAt(rl.getChildCount() - 1).getId());
                        } else {
                            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        }
                        try {
                            // getItemLayout can return a layout already found by tag in this row,
                            // so it is detached before being re-added with new rules.
                            rl.removeView(v);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        rl.addView(v, lp);
                    }
                    // A new row starts after each field unless newline="false"; in portrait every
                    // field always gets its own row. A row is added only when more fields follow,
                    // so the last row is never empty.
                    if (!StringUtils.StringsAreEqual("false", nd.getAttrValue("newline")) || orienta == Configuration.ORIENTATION_PORTRAIT) {
                        // Se establecen el siguiente contenedor
                        if (lstFields.count() > i + 1) {
                            rl = new RelativeLayout(context);
                            addView(rl, lpMain);
                        }
                    }
                    lastid++;
                }
            }
        }
    }

    /**
     * The tag "##ITEM##" plus the property name lets a repeat call reuse the layout already in
     * parent. The lookup only searches parent. Inflating with a null root drops the template's
     * root layout params, so the caller must supply them.
     */
    private static LinearLayout getItemLayout(Context context,ViewGroup parent,int id,String sProp){
    	LinearLayout ll;
    	StringBuilder sTag = new StringBuilder("##ITEM##");
    	sTag.append(sProp);
    	
    	// Se recupera si está el contenedor 
    	ll = (LinearLayout)parent.findViewWithTag(sTag.toString());
    	if(ll==null){
    		ll = (LinearLayout)View.inflate(context,id,null);
    		ll.setTag(sTag.toString());
    	}
    	return ll;
    }
    
    /**
     * Evalua las macros sobre el objeto
     * FIRSTMONTHDAY / ##FIRSTMONTHDAY## se reemplaza por el 'primer dia del mes'
     * FIRSTYEARDAY / ##FIRSTYEARDAY## se reemplaza por el 'primer dia del año'
     * LASTMONTHDAY / ##LASTMONTHDAY## se reemplaza por el 'ultimo dia del mes'
     * TODAY / ##TODAY## se reemplaza por la 'fecha de hoy'
     * NOW / ##NOW## se reemplaza por la 'fecha ahora'
     * DATEADD se reemplaza por la 'fecha seleccionada agregando dias'
     * DATEDIFF se reemplaza por la 'fecha seleccionada restando dias'
     * Para DateAdd y DateDiff la función tiene la sintaxis (cFecha, nDias)
     */
	private String EvaluateMacro(String sMacro,String sFormat,String[] params){
		Calendar cal;
		String sTmp;
		String sfunc;
		String[] sparams;
		int start,end;
		
		// A null macro returns null. Any exception below also makes the result null. A text that
		// matches no macro comes back unchanged.
		if(sMacro==null) return null;
		try{
			if (sMacro.equals("FIRSTMONTHDAY") || sMacro.equals("##FIRSTMONTHDAY##")){
				cal = Calendar.getInstance();
				// Only the day changes; the current time of day stays but is not formatted.
				cal.set(Calendar.DAY_OF_MONTH, 1);
				sMacro = Utils.getDateFormatLocale(_parent,cal.getTime());
			}else if (sMacro.equals("FIRSTYEARDAY")  || sMacro.equals("##FIRSTYEARDAY##")){
				cal = Calendar.getInstance();
				cal.set(Calendar.DAY_OF_YEAR, 1);
				sMacro = Utils.getDateFormatLocale(_parent,cal.getTime());
			}else if (sMacro.equals("LASTMONTHDAY")  || sMacro.equals("##LASTMONTHDAY##")){
				cal = Calendar.getInstance();
				// getActualMaximum follows the current month, giving 28 to 31 (29 for February in
				// a leap year).
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
				sMacro = Utils.getDateFormatLocale(_parent,cal.getTime());
			}else if (sMacro.equals("TODAY") || sMacro.equals("##TODAY##")){
				if(sFormat==null){
					sMacro = Utils.getDateFormatLocale(_parent,Calendar.getInstance().getTime());
				}else if(sFormat.equals("##FFVAL##")){
					sTmp = Utils.getDateFormatLocale(_parent,Calendar.getInstance().getTime());
					sMacro = new StringBuilder()
					.append(sTmp)
					.append(" 00:00:00")
					.toString();
				}else if(sFormat.equals("##FTVAL##")){
					sTmp = Utils.getDateFormatLocale(_parent,Calendar.getInstance().getTime());
					sMacro = new StringBuilder()
					.append(sTmp)
					.append(" 23:59:59")
					.toString();
				}else{
					sMacro = Utils.getDateFormatLocale(_parent,Calendar.getInstance().getTime());
				}
				
			}else if (sMacro.equals("NOW") || sMacro.equals("##NOW##")){
				sMacro = Utils.getDateTimeFormatLocale(_parent,Calendar.getInstance().getTime());
			}else if (sMacro.equals("DATEADD") || sMacro.equals("DATEDIFF")){
				// Needs exactly two arguments, otherwise the name comes back unchanged. A null
				// params array throws and the result is null.
				if(params.length==2){
					// Each argument is evaluated first, so the date can itself be a macro such as
					// TODAY.
					String sDate = EvaluateMacro(params[0].trim(),sFormat,null);
					String sDays = EvaluateMacro(params[1].trim(),sFormat,null);

					// Calculo de la fecha + los dias especificados, convierto esos días a enteros
					SimpleDateFormat sdfSource;
					// A "-" anywhere in the date selects dd-MM-yyyy; otherwise dd/MM/yyyy is used.
					if(sDate.indexOf("-")>=0){
						sdfSource = new SimpleDateFormat("dd-MM-yyyy");
					}else{
						sdfSource = new SimpleDateFormat("dd/MM/yyyy");
					}
					// Throws on a non-numeric day count. The whole macro then becomes null.
					int nday = Integer.parseInt(sDays);
					cal = Calendar.getInstance() ;
					cal.setTime(sdfSource.parse(sDate));
					if(sMacro.equals("DATEADD")){
						// Adding days rolls the month and year over as needed; for example, 30
						// days from the last day of a month lands in the next month.
						cal.add(Calendar.DAY_OF_YEAR, nday);
					}else{
						// DATEDIFF is the same addition with the count negated.
						cal.add(Calendar.DAY_OF_YEAR, nday*-1);
					}
					sMacro = Utils.getDateFormatLocale(_parent,cal.getTime());
				}
			}else if (sMacro.indexOf("(")>=0 && sMacro.indexOf(")")>=0){
				// Es una funcion. buscamos el function y los parámetros
				start = sMacro.indexOf("(");
				end = sMacro.indexOf(")");
				if(sMacro.startsWith("##")){
					// Una funcion vista como propiedad
					sfunc = sMacro.substring(2,start);
				}else{
					sfunc = sMacro.substring(0,start);
				}
				// Arguments are split on "," and not trimmed.
				sparams = sMacro.substring(start+1,end).split(",");
				
				sMacro = EvaluateMacro(sfunc,sFormat,sparams);
			}
		}catch(Exception ex){
			sMacro = null;
		}
		return sMacro;
	}
	
	
    private View setDateItem(Context context, ViewGroup parent,
            String sProp, String sLabel, Integer nLabelWidth, Object value) {
    	LinearLayout v = null;
        try {

        	Boolean bOnlyTime = false;
        	StringBuilder sDate = null;
        	if(value!=null){
                // Si es un string que vuelve serilalizado como fecha 
                String sTmp = (String)value;
                if (sTmp.length() > 0) {
                    try {
                    	sDate = new StringBuilder(sTmp);
                    } catch (Exception ex) {
                        // No hacer nada
                    }
                }                
            }                

        	v = getItemLayout(context,parent,R.layout.filterdatetemplate,sProp);
            // Children are expected in template order: label, text, open button, clear button.
            TextView label = (TextView)v.getChildAt(0);
            if (nLabelWidth.equals(0)) {
                label.setVisibility(View.GONE);
            } else {
                label.setVisibility(View.VISIBLE);
                label.setText(sLabel);
            }

            // Elemento que muestra el texto 
            TextView txt = (TextView)v.getChildAt(1);
            String sOldText = (String)txt.getText();
            // Text is only set when the field is empty, so a date already shown in a reused layout
            // is kept.
            if(StringUtils.IsEmptyString(sOldText)){
	            if (sDate == null) {
	                txt.setText(null);
	            } else {
	            	txt.setText(sDate.toString());
	            }
            }
            txt.setTag(sProp);
            txt.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            
            // Si puede ver el tamaño de la fuente se ajusta al ancho
            // igual a la cantidad de letras
            Rect bounds = new Rect(); 
            Paint textPaint = txt.getPaint(); 
            textPaint.getTextBounds("M", 0, 1, bounds);            
            // Minimum width is the width of "M" times the field width in letters. For example, a
            // 20 px "M" with width 12 gives 240 px. A width of 0 also hides the label.
            txt.setMinWidth((bounds.right-bounds.left) * nLabelWidth);

            // Si se usa onlytime se oculta el dia
            if(bOnlyTime){
            	txt.setVisibility(View.GONE);
            }

            // Imagen para abrir el dialogo de fecha
            ImageView img = (ImageView)v.getChildAt(2);
            img.setTag(sProp);
            if (img != null) {
                img.setOnClickListener(this);
                img.setVisibility(View.VISIBLE);
            }

            // Si usa Only time se oculta el ícono
            if(bOnlyTime){
            	img.setVisibility(View.GONE);
            }

            // Imagen para borrar la fecha 
            ImageView imgClear = (ImageView)v.getChildAt(3);
            imgClear.setTag(sProp);
            if (imgClear != null) {
                imgClear.setOnClickListener(this);
                imgClear.setVisibility(View.VISIBLE);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return v;
    }
    
    private View setCheckBoxItem(Context context, ViewGroup parent,
            String sProp, String sLabel, Integer nLabelWidth, Object value) {
    	LinearLayout v = null;
        try {
        	Boolean bValue = false;
        	if ((value instanceof Double) || (value instanceof Float)) {
            	Boolean.valueOf(Double.doubleToRawLongBits((Double)value) != 0);
            } else if (value instanceof String) {
            	try {
            		bValue = Double.parseDouble(((String)value).trim()) != 0;
            	} catch (NumberFormatException ex) {
            		bValue = false;
            	}
            } else if (value != null) {
            	bValue = (((Long)value) != 0);
            }

        	v = getItemLayout(context,parent,R.layout.filtercheckboxtemplate,sProp);
        	CheckBox chk = (CheckBox)v.getChildAt(0);
        	chk.setText(sLabel);
            chk.setChecked(bValue);
            chk.setTag(sProp);
            chk.setOnCheckedChangeListener(this);

            // Si puede ver el tamaño de la fuente se ajusta al ancho
            // igual a la cantidad de letras
            Rect bounds = new Rect(); 
            Paint textPaint = chk.getPaint(); 
            textPaint.getTextBounds("M", 0, 1, bounds);            
            chk.setMinWidth((bounds.right-bounds.left) * nLabelWidth);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return v;
    }

    private View setEditItem(Context context, ViewGroup parent,
            String sProp, String sLabel, Integer nLabelWidth, Object value) {
        LinearLayout v = null;;
        try {
        	v = getItemLayout(context,parent,R.layout.filterviewitems,sProp);
            TextView label = (TextView)v.getChildAt(0);
            if (nLabelWidth.equals(0)) {
                label.setVisibility(View.GONE);
            } else {
                label.setVisibility(View.VISIBLE);
                label.setText(sLabel);
            }            

            // Se recupera el valor para setearlo 
            String sValue = null;
            if(value!=null) sValue = String.valueOf(value);

            EditText txt = (EditText)v.getChildAt(1);
            String sOldText = Utils.getValueFromView(txt);
            if(StringUtils.IsEmptyString(sOldText)){
            	txt.setText(sValue);
            }
            txt.setTag(sProp);
            txt.setFocusable(true);
            txt.setGravity(Gravity.LEFT);

            // Si puede ver el tamaño de la fuente se ajusta al ancho
            // igual a la cantidad de letras
            Rect bounds = new Rect(); 
            Paint textPaint = txt.getPaint(); 
            textPaint.getTextBounds("M", 0, 1, bounds);            
            txt.setMinWidth((bounds.right-bounds.left) * nLabelWidth);

            // Configuración de la imagenes
            ImageButton imgDel = (ImageButton)v.findViewById(R.id.editdelete);
            ImageButton imgUndo = (ImageButton)v.findViewById(R.id.editundo);

            // The delete button is shown and tagged only when both buttons exist in the template;
            // the undo button is always hidden.
            if ((imgDel != null) && (imgUndo != null)) {
                imgDel.setTag(sProp);
                imgDel.setVisibility(View.VISIBLE);
                imgUndo.setVisibility(View.GONE);
                imgDel.setOnClickListener(this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return v;
    }

    /**
     * Crea un campo de texto con imagenes de combobox y borrado
     * @param context
     * @param parent
     * @param sProp
     * @param sLabel
     * @param nLabelWidth
     * @param value
     * @param sDropColl
     * @return la vista creada o null si falla
     */
    private View setEditInlineItem(Context context, ViewGroup parent,
            String sProp, String sLabel, Integer nLabelWidth, Object value, String sDropColl) {

    	LinearLayout v = null;
        try {
        	// Se busca primero el contenedor para el objeto
        	v = getItemLayout(context,parent,R.layout.filtercombotemplate,sProp);
            TextView label = (TextView) Utils.getViewFirstID(v,R.id.editcombolabel);
            if (nLabelWidth.equals(0)) {
                label.setVisibility(View.GONE);                
            } else {
                label.setVisibility(View.VISIBLE);                                                
                label.setText(sLabel);
            }            

            // Se recupera el valor para setearlo 
            String sValue = null;
            if(value!=null){
            	sValue = String.valueOf(value);	
            }
            EditText txt = (EditText) Utils.getViewFirstID(v,R.id.editcombotext);
            String sOldText = Utils.getValueFromView(txt);
            if(StringUtils.IsEmptyString(sOldText)){
            	txt.setText(sValue);
            }
            // The text is not editable directly; its value comes from the dropdown or is cleared
            // by the clear button.
            txt.setEnabled(false);
            txt.setFocusableInTouchMode(true);
            txt.setTag(sProp);
            txt.setFocusable(true);

            // Imagen para abrir el desplegable del dropcoll
            ImageView img = (ImageView) Utils.getViewFirstID(v,R.id.editcombobutton);
            if (img != null) {
                // The open button carries the dropcoll name, while the text and clear button carry
                // the property name.
                img.setTag(sDropColl);
                img.setVisibility(View.VISIBLE);
                img.setOnClickListener(this);
            }            

            // Imagen para borrar el valor 
            ImageView imgClear = (ImageView)v.findViewById(R.id.editcomboclear);
            imgClear.setTag(sProp);
            if (imgClear != null) {
                imgClear.setOnClickListener(this);
                imgClear.setVisibility(View.VISIBLE);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return v;
    }

    
    /**
     * Crea una vista para un nodo especifico
     * @param context
     * @param rl
     * @param collData
     * @param nd
     * @param lastid
     * @return la vista creada o null
     */
    private View AddNewNodeToFilter(Context context, RelativeLayout rl,
            XoneDataCollection collData, XmlNode nd, int lastid) {

        View v;
        if (collData == null || nd == null) {
            return null;
        }
        try {
            String name = nd.getAttrValue("name");
            // Field nodes without a name are skipped and produce no view.
            if (StringUtils.IsEmptyString(name)) {
                return null;
            } else {
                String fldname = nd.getAttrValue("fldname");
                // Ancho del campo en letras, 12 por defecto
                Integer nWidth = 12;
                String sWidth = nd.getAttrValue("width");
                if (!StringUtils.IsEmptyString(sWidth)) {
                    try {
                        nWidth = Integer.valueOf(sWidth.trim());
                    } catch (NumberFormatException ex) {
                        nWidth = 12;
                    }
                }
                String sLabel = nd.getText();

                // Si no tiene label personalizado le busco el title del field
                if (StringUtils.IsEmptyString(sLabel)) {
                    // The label falls back from the node text, to the field's title, to the node
                    // name.
                    sLabel = collData.FieldPropertyValue(fldname, "title");
                }

                // Name como valor alternativo y seguro
                if (StringUtils.IsEmptyString(sLabel)) {
                    sLabel = name;
                }

                // Recupero un dato en particular 
                String value = EvaluateMacro(nd.getAttrValue("value"),null,null);

                // Tipo de dato de entrada 
                String sType = collData.FieldPropertyValue(fldname, "type");
                if (StringUtils.IsEmptyString(sType)) {
                    // A field with no declared type is treated as text ("T").
                    sType = "T";
                }                

                // Son iguales el tipo de dato
                if ("NC".equals(sType)) {
                    v = setCheckBoxItem(context, rl, name, sLabel, nWidth, value);
                } else if(!TextUtils.isEmpty(nd.getAttrValue("dropcoll"))){
                	// Hay un dropcoll con el nombre para utilizar 
                	v = setEditInlineItem(context, rl, name, sLabel, nWidth, value, nd.getAttrValue("dropcoll"));
                } else if (sType.startsWith("D")) {
                    v = setDateItem(context, rl, name, sLabel, nWidth, value);
                } else {
                    v = setEditItem(context, rl, name, sLabel, nWidth, value);
                }

                if (v != null) {
                    // The id set here is what the next field's RIGHT_OF rule in the caller points
                    // to.
                    v.setId(lastid);
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            v = null;
        }
        return v;
    }
    
    /* (non-Javadoc)
     * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Sin acción
    }


    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
    	String sProp;
    	View vtxt;
        try {
            // The clicked button is identified by its template id. The matching text view is then
            // found from it.
            int id = v.getId();
            if (id == R.id.editundo) {
                vtxt = Utils.getViewFirstID(v,R.id.edittext);
                // No se ejecuta ninguna acción
            } else if (id == R.id.editdelete) {
            	vtxt = Utils.getViewFirstID(v,R.id.edittext);
                if (vtxt != null) {
                    // The delete action only runs when the text view carries a property tag.
                    sProp = (String)vtxt.getTag();
                    if (!StringUtils.IsEmptyString(sProp)) {
                        ((EditText)vtxt).setText(null);
                        ((EditText)vtxt).requestFocus();
                    }
                }
            } else if (id == R.id.editdatebutton) {
            	vtxt = Utils.getViewFirstID(v,R.id.editdatetext);
                // Se recupera el tag del texto
                sProp = (String)vtxt.getTag();
                if (!StringUtils.IsEmptyString(sProp)) {
                    // The parent records which property and view are being edited before opening
                    // dialog DATE_DIALOG_ID, so the dialog result can be written back to that view.
                    _parent.setPropSelected(sProp);
                    _parent.setViewSelected(vtxt);
                    _parent.showDialog(Utils.DATE_DIALOG_ID);
                }
            } else if (id == R.id.editdateclear) {
            	vtxt = Utils.getViewFirstID(v,R.id.editdatetext);
                if (vtxt != null) {
                    // The clear button carries the same property tag as its text, so the tag is
                    // read from the clicked button.
                    sProp = (String)v.getTag();
                    if (!StringUtils.IsEmptyString(sProp)) {
                        ((TextView) vtxt).setText(null);
                    }
                }
            } else if (id == R.id.editcombobutton) {
            // Se selecciona un elemento del dropdown coll asociado
            	vtxt = Utils.getViewFirstID(v,R.id.editcombotext);
                // Se recupera el tag del texto
                sProp = (String)vtxt.getTag();
                if (!StringUtils.IsEmptyString(sProp)) {
                    _parent.setPropSelected(sProp);
                    _parent.setViewSelected(vtxt);
                    // Dialog EDITINLINE_DIALOG_ID opens the dropdown selection for the property recorded just
                    // before.
                    _parent.showDialog(Utils.EDITINLINE_DIALOG_ID);
                }

            } else if (id == R.id.editcomboclear) {
            	// Se resetean los valores del control
            	vtxt = Utils.getViewFirstID(v,R.id.editcombotext);
                if (vtxt != null) {
                    sProp = (String)v.getTag();
                    if (!StringUtils.IsEmptyString(sProp)) {
                        ((TextView)vtxt).setText(null);
                    }
                }            	
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
