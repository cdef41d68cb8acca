/*
 * Stands for one named property of a host object so scripts can read or assign it like a value.
 * Reads and writes both forward to the host's Invoke with the property name, optional index
 * parameters and a function type. Array-style access is not supported, and those methods raise
 * script errors. The host passed at construction is required for every read or write.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IArrayEvaluator;
import com.pelvera.interfaces.IScriptRuntime;

import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.XoneScriptException;

public class XoneVBSPropertyManager extends XoneVBSItem implements IRuntimePropertyManager{

    /**
     * Index parameters passed along on every read and write; null means none.
     */
    protected Object[] m_parameters;

    protected Object m_variant;

    protected IRuntimeTypeInfo m_typeInfo;

    protected IRuntimeObject m_host;

    public XoneVBSPropertyManager(String PropertyName, IRuntimeObject ItemData, IScriptRuntime Executor, IRuntimeTypeInfo TypeInfo){
        super(PropertyName, ItemData, Executor);

        m_typeInfo = TypeInfo;
        m_host = ItemData;
    }

    public Object[] getParameters(){
            return m_parameters;
        }

        public void setParameters(Object[] value) {
        m_parameters = value;
    }

        public Object getValue() throws Exception{
            // Reads by calling the host with function type 2 and the stored parameters, which may
            // be null.
            return Invoke(this.getName(), 2, m_parameters);
        }

        public void AssignValue(Object Value) throws Exception{
            Object val = Value;

            if (val!=null && val instanceof VbsVariant){
                val = ((VbsVariant)val).getValue();
            }

            // With parameters {3} and value "x" the call gets {3, "x"}; with no parameters it gets
            // just {"x"}.
            int nParams = 1;

            if (m_parameters != null){
                nParams += m_parameters.length;
            }

            Object[] params = new Object[nParams];

            if (m_parameters!=null){
                for (int i=0; i < m_parameters.length;i++){
                    params[i] = m_parameters[i];
                }
            }

            // The assigned value goes last, after any index parameters
            params[params.length-1] = val;

            Invoke(this.getName(), 1, params);

        }

        @Override
        public String getDefaultMethod()
        {
            // The property name doubles as the default method. Code that invokes the default
            // method with one argument, as VbsSet does for a target that is not assignable,
            // therefore writes this property through the host with type 1.
            return this.getName();
        }

        @Override
        public Object GetPropertyManager(String PropertyName, Object[] PropertyParams){
            if (PropertyName.compareToIgnoreCase(this.getName())==0){
            }

            return null;
        }

        public Object Invoke (String FunctionName, int FunctionType, Object[] FunctionParams) throws Exception
            {
                // Without a host object this raises an error tagged with the runtime's current
                // line.
                // Se llama a las propiedades del objeto anfitrión
                if (this.m_host == null)
                {
                        throw new XoneScriptException("Error de ejecuci\u00ef\u00bf\u00bdn. La propiedad no tiene un objeto propietario asignado", -1, m_runtime.getCurrentCodeLine());
                }

                // Passes the call through unchanged; the host decides which member runs.
                return this.m_host.Invoke(FunctionName, FunctionType, FunctionParams);
            }

        @Override
        public Object getValue(int[] IndexList) throws Exception
        {
                // Indexed reads and writes through an index list are rejected; index values travel
                // through setParameters instead.
                throw new XoneScriptException("Error de ejecuci\u00ef\u00bf\u00bdn. Evaluaci\u00ef\u00bf\u00bdn incorrecta de una propiedad.", -1, m_runtime.getCurrentCodeLine());
        }

        @Override
        public void AssignValue(Object Value, int[] IndexList) throws Exception
        {
                    throw new XoneScriptException("Error de ejecuci\u00ef\u00bf\u00bdn. Asignaci\u00ef\u00bf\u00bdn incorrecta a una propiedad.", -1, m_runtime.getCurrentCodeLine());
        }

        @Override
        public int[] GetDimensions() throws Exception
        {
            throw new XoneScriptException("Error de ejecuci\u00ef\u00bf\u00bdn. Llamada ilegal para una propiedad.", -1, m_runtime.getCurrentCodeLine());
        }

        @Override
        public boolean IsArray()
        {
            // Always false, matching the array methods below, which all throw.
            return false;
        }

        @Override
        public IArrayEvaluator GetEvaluator(int[] IndexList) throws Exception
        {
                throw new XoneScriptException("Error de ejecuci\u00ef\u00bf\u00bdn. Llamada ilegal para una propiedad.", -1, m_runtime.getCurrentCodeLine());
        }

        @Override
        public Vector<Object> GetContents() throws XoneScriptException 
        {
        	throw new XoneScriptException("Error de ejecuci\u00ef\u00bf\u00bdn. Llamada ilegal para una propiedad.", -1, m_runtime.getCurrentCodeLine());
        }
    }
