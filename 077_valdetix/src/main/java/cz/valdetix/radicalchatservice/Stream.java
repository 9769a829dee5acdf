/*
 * Holds two optional string properties and tells axis how to map them to and from XML. The static
 * block fills one TypeDesc, and getSerializer and getDeserializer build axis's bean serializer and
 * deserializer over it for each message. equals and hashCode compare the two properties, each with
 * a guard for re-entrant calls.
 */
package cz.valdetix.radicalchatservice;

/**
 * The chat service's Stream type: a stream a client publishes or plays: its identity and a free text of informations.
 * A bean in the form an axis 1.4 JAX-RPC client uses: the type description below tells axis's
 * bean serializer and deserializer the XML name and type of each property.
 */
public class Stream implements java.io.Serializable {
    /**
     * Mapped by field name to the element UID in the service namespace.
     */
    private String UID;

    private String informations;

    public Stream() {
    }

    public Stream(
           String UID,
           String informations) {
           this.UID = UID;
           this.informations = informations;
    }

    public String getUID() {
        return UID;
    }

    public void setUID(String UID) {
        this.UID = UID;
    }

    public String getInformations() {
        return informations;
    }

    public void setInformations(String informations) {
        this.informations = informations;
    }

    /**
     * Holds the object an equals call is comparing; a nested call during that comparison returns
     * whether it got the same object instead of recursing.
     */
    private Object __equalsCalc = null;
    /**
     * Property-wise equality; a guard against cycles returns the pending answer.
     */
    public synchronized boolean equals(Object obj) {
        // A null argument or one of another class gives false before any field is read.
        if (!(obj instanceof Stream)) return false;
        Stream other = (Stream) obj;
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Two null properties count as equal, one null and one not as different.
        _equals = true && 
            ((this.UID==null && other.getUID()==null) || 
             (this.UID!=null &&
              this.UID.equals(other.getUID()))) &&
            ((this.informations==null && other.getInformations()==null) || 
             (this.informations!=null &&
              this.informations.equals(other.getInformations())));
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        // A re-entrant call during hashing adds 0 instead of recursing.
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // The hash is 1 plus the hash of each non-null property; with UID "a" and no informations
        // it is 1 + 97 = 98.
        int _hashCode = 1;
        if (getUID() != null) {
            _hashCode += getUID().hashCode();
        }
        if (getInformations() != null) {
            _hashCode += getInformations().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(Stream.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://radicalchatservice.valdetix.cz/", "Stream"));
        org.apache.axis.description.ElementDesc elemField = null;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("UID");
        elemField.setXmlName(new javax.xml.namespace.QName("http://radicalchatservice.valdetix.cz/", "UID"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        // minOccurs 0 lets the element be missing from the XML; the bean deserializer then leaves
        // the field null.
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("informations");
        elemField.setXmlName(new javax.xml.namespace.QName("http://radicalchatservice.valdetix.cz/", "informations"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           String mechType, 
           Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // A new serializer is made on every call, all sharing the one static typeDesc.
        return 
          new  org.apache.axis.encoding.ser.BeanSerializer(
            _javaType, _xmlType, typeDesc);
    }

    /**
     * Get Custom Deserializer
     */
    public static org.apache.axis.encoding.Deserializer getDeserializer(
           String mechType, 
           Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
