package xone.runtime.core;

/**
 * Excepci贸n cuando no se ecuentra una colecci贸n.
 */
public class XoneCollectionNotFoundException extends XoneGenericException {

    /**
     * A fixed serial version keeps serialized instances readable across builds.
     */
    private static final long serialVersionUID = -285794000695963666L;

    private String sCollectionName = null;

    public XoneCollectionNotFoundException(int Code, String Description, String sCollectionName) {
        super(Code, Description);
        setCollectionName(sCollectionName);
    }

    /**
     * Coloca el nombre de la colecci贸n que no se encontr贸.
     */
    private void setCollectionName(String sCollectionName) {
        // A null name is stored as an empty string, so getCollectionName never returns null.
        this.sCollectionName = sCollectionName == null ? "" : sCollectionName;
    }

    /**
     * Nombre de la coleccion que no se encontro.
     * 
     * @return
     *          nombre de la colleccion
     */
    public String getCollectionName() {
        return this.sCollectionName;
    }

}
